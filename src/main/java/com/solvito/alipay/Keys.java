package com.solvito.alipay;

public final class Keys {

	/** the app's WeChat app id: a placeholder, the real one is not known here */
	public static final String APP_ID = "wx_app_id_placeholder";
}
