/*
 * Tests WXPayEntryActivity under Robolectric with a WXAPIFactory that answers each intent with a
 * pay response whose errCode is 0 only after answerPaidForTest(true). Each test puts an order into
 * the static ExamApplication.intent and a plain activity into ExamApplication.payChoiceActivity,
 * then opens the screen with an empty intent, so the screen has to read the order from those
 * statics. The answer is reset to unpaid after each test because the factory keeps it in a static
 * field.
 */
package com.solvito.xinliZX.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.xinliZX.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	private Activity payChoice;

	@Before
	public void openPayChoice() {
		payChoice = Robolectric.buildActivity(Activity.class).setup().get();
		ExamApplication.payChoiceActivity = payChoice;
	}

	@After
	public void answerUnpaid() {
		WXAPIFactory.answerPaidForTest(false);
	}

	/** opens the screen as WeChat does, on an order of that type */
	private WXPayEntryActivity open(int type) {
		// type picks what is shown: 2 shows the purchase time and duration under 有效日期, 1 hides the
		// time and shows ExpireDesc under 有效期至, and 3 closes the screen at once with RESULT_OK.
		ExamApplication.intent = new Intent().putExtra("type", type).putExtra("time", "3 months")
				.putExtra("ordername", "course").putExtra("duration", "2027-03-16").putExtra("ExpireDesc", "2027-12-31");
		return Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheOrderAndItsPaymentResult() {
		// The order is read from ExamApplication statics, so the test expects the app to run as
		// that class.
		assertTrue(RuntimeEnvironment.getApplication() instanceof ExamApplication);
		WXPayEntryActivity unpaid = open(2);
		assertEquals("购买时长 : 3 months", text(unpaid, R.id.tv_time));
		assertEquals("course", text(unpaid, R.id.tv_ordername));
		assertEquals("有效日期：", text(unpaid, R.id.tv_limittime));
		assertEquals("2027-03-16", text(unpaid, R.id.tv_duration));
		// An unpaid answer must show the error panel, hide the info panel, show no toast and leave
		// the choosing screen open.
		assertEquals(View.VISIBLE, unpaid.findViewById(R.id.ll_error).getVisibility());
		assertEquals(View.GONE, unpaid.findViewById(R.id.slv_info).getVisibility());
		assertFalse(payChoice.isFinishing());
		assertNull(ShadowToast.getLatestToast());

		WXAPIFactory.answerPaidForTest(true);
		WXPayEntryActivity paid = open(2);
		assertEquals(View.GONE, paid.findViewById(R.id.ll_error).getVisibility());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.slv_info).getVisibility());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// A paid answer must also close the screen that began the payment, with RESULT_OK.
		assertTrue(payChoice.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payChoice).getResultCode());
	}

	@Test
	public void showsEachOrderTypeAndClosesOnTheButton() {
		WXPayEntryActivity validUntil = open(1);
		assertEquals(View.GONE, validUntil.findViewById(R.id.tv_time).getVisibility());
		assertEquals("有效期至：", text(validUntil, R.id.tv_limittime));
		assertEquals("2027-12-31", text(validUntil, R.id.tv_duration));
		validUntil.findViewById(R.id.btn_submit).performClick();
		assertTrue(validUntil.isFinishing());
		// Closing with the button must set the slide-in and right-out transition animations.
		assertEquals(R.anim.animation, shadowOf(validUntil).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(validUntil).getPendingTransitionExitAnimationResourceId());

		WXPayEntryActivity closed = open(3);
		assertTrue(closed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
	}
}
