// Stand-in for the Gensee SDK's download entry, which no registry serves: one recording in a VodDownLoader's list.
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String downLoadId;
	final String vodSubject;
	final long length;
	volatile int status = VodDownLoadStatus.WAIT.getStatus();
	volatile int percent;

	VodDownLoadEntity(String downLoadId, String vodSubject, long length) {
		this.downLoadId = downLoadId;
		this.vodSubject = vodSubject;
		this.length = length;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	/** the name it is shown by: its subject */
	public String getNickName() {
		return vodSubject;
	}

	public int getnStatus() {
		return status;
	}

	public int getnPercent() {
		return percent;
	}

	public long getnLength() {
		return length;
	}
}
