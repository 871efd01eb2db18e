// Stand-in for the Gensee SDK's download states, which no registry serves.
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN(0), WAIT(1), START(2), STOP(3), FINISH(4), FAILED(5), DENY(6);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
