// Stand-in for the WeChat SDK's entry point: WeChat pay is a billing service, not rebuilt here.
// Its API answers every intent with a pay response that says unpaid; only a test's own call to answerPaidForTest makes it say paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static boolean paid;

	/** for tests alone */
	public static void answerPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return (intent, handler) -> {
			BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return ConstantsAPI.COMMAND_PAY_BY_WX;
				}
			};
			resp.errCode = paid ? 0 : -1;
			handler.onResp(resp);
			return true;
		};
	}
}
