/*
 * Screen base class whose setContentLayout just passes a layout id to setContentView.
 */
package com.solvito.newer.tiku;

import android.app.Activity;

public class BaseActivity extends Activity {

	public void setContentLayout(int layoutResID) {
		setContentView(layoutResID);
	}
}
