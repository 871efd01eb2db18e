// Stand-in for the WeChat SDK's constants: WeChat pay is a billing service, not rebuilt here.
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
	int COMMAND_PAY_BY_WX = 5;
}
