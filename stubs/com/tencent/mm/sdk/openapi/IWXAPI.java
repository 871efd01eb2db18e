// Stand-in for the WeChat SDK's API: WeChat pay is a billing service, not rebuilt here.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
