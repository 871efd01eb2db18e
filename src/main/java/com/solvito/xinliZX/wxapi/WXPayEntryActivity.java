/*
 * Shows the result of a WeChat payment. onCreate fills an order summary from the intent that
 * ExamApplication holds statically, choosing labels by its "type" extra. It then hands the
 * launching intent to the WeChat SDK, which calls back onReq or onResp on this activity.
 * onNewIntent does the same for intents that arrive later. onResp switches between the info and
 * error panels by the response code, and on success it also closes the payment-choice activity
 * kept on ExamApplication.
 */
package com.solvito.xinliZX.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.alipay.Keys;
import com.solvito.newer.tiku.BaseActivity;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.xinliZX.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

	public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
		
		private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
		
		/**
		 * Created in onCreate, so onNewIntent depends on onCreate having run first.
		 */
		private IWXAPI api;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentLayout(R.layout.activity_securepay_result);
			ll_Error = findViewById(R.id.ll_error);
			slv_Info = findViewById(R.id.slv_info);
			mTvTime = findViewById(R.id.tv_time);
			mTvOrderName = findViewById(R.id.tv_ordername);
			mTvDuration = findViewById(R.id.tv_duration);
			mBtnSubmit = findViewById(R.id.btn_submit);
			setTitle("安全支付");
			
			// The extras are read from the shared ExamApplication.intent, not from this activity's
			// own intent. A missing "type" reads as -1, matches no branch and leaves the layout's
			// default texts.
			if(ExamApplication.intent.getIntExtra("type", -1)==2){
				//购买时长类型
				mTvTime.setText(Html.fromHtml("购买时长  :    <font color='"+getResources().getString(R.color.new_color8)+"'>"+ ExamApplication.intent.getStringExtra("time") +"</font>"));
				mTvOrderName.setText(ExamApplication.intent.getStringExtra("ordername"));
				mTvDuration.setText(ExamApplication.intent.getStringExtra("duration"));
				TextView mTvLimitTime = findViewById(R.id.tv_limittime);
				mTvLimitTime.setText("有效日期：");	
			}else if(ExamApplication.intent.getIntExtra("type", -1)==1){
				//有效期类型
				mTvTime.setVisibility(View.GONE);
				TextView mTvLimitTime = findViewById(R.id.tv_limittime);
				mTvLimitTime.setText("有效期至：");
				mTvDuration.setText(ExamApplication.intent.getStringExtra("ExpireDesc"));
				mTvOrderName.setText(ExamApplication.intent.getStringExtra("ordername"));
				
			}else if(ExamApplication.intent.getIntExtra("type", -1)==3){
				// Type 3 returns RESULT_OK and closes without showing details. finish() does not
				// end onCreate, so the listener and SDK setup below still run.
				setResult(Activity.RESULT_OK);
				finish();
			}
			
			mBtnSubmit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					// Called after finish() so the closing uses these enter and exit animations.
					overridePendingTransition(R.anim.animation ,R.anim.animation_right_out);
				}
			});
			
			
			api = WXAPIFactory.createWXAPI(this, Keys.APP_ID);
			// Parses the payment result carried by the launching intent and dispatches it to onReq
			// or onResp on this handler.
			api.handleIntent(getIntent(), this);
		}

		
		
		
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// Replaces the stored intent so later getIntent() calls see the newest one.
			setIntent(intent);
			api.handleIntent(intent, this);
		}

		@Override
		public void onReq(BaseReq req) {
		}


		private LinearLayout ll_Error;
		private ScrollView slv_Info;
		private TextView mTvTime,mTvOrderName,mTvDuration;
		private Button mBtnSubmit;
		

		/**
		 * Set from the latest pay response in onResp.
		 */
		private boolean success = false;

		@Override
		public void onResp(BaseResp resp) {
			Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

			// Only pay responses are handled; any other response type leaves the screen unchanged.
			if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				// Only errCode 0 counts as success; every other value shows the error panel and
				// logs both failure events.
				if (resp.errCode != 0) {// 支付失败
					
					success = false;
					slv_Info.setVisibility(View.GONE);
					ll_Error.setVisibility(View.VISIBLE);
					
					MobclickAgent.onEvent(this,"V2_5_BuyFAIL_WX");
					MobclickAgent.onEvent(this,"V2_5_BuyFAIL");
					
				} else {// 支付成功							
					
					MobclickAgent.onEvent(this,"V2_5_BuySuccess");
					MobclickAgent.onEvent(this,"V2_5_BuySuccess_WX");
					
					success = true;
					
					slv_Info.setVisibility(View.VISIBLE);
					ll_Error.setVisibility(View.GONE);
					
					Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
					
					// Closes the payment-choice screen with RESULT_OK so that its caller learns
					// the purchase went through.
					ExamApplication.payChoiceActivity.setResult(Activity.RESULT_OK);
					ExamApplication.payChoiceActivity.finish();
				}
			}
		}
	}
