package com.solvito.newer.tiku;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public class ExamApplication extends Application {

	/** the order being paid */
	public static Intent intent;

	/** the screen that began the payment */
	public static Activity payChoiceActivity;
}
