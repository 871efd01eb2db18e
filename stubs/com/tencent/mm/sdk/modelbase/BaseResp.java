// Stand-in for the WeChat SDK's response from WeChat: WeChat pay is a billing service, not rebuilt here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/** 0 when WeChat did what was asked */
	public int errCode;

	public abstract int getType();
}
