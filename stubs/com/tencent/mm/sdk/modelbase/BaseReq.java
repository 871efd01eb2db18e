// Stand-in for the WeChat SDK's request from WeChat: WeChat pay is a billing service, not rebuilt here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
