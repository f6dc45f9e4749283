package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;

import com.BriraRix.Host;
import com.BriraRix.pay.PayService;
import com.BriraRix.scene.Panel;
import com.BriraRix.scene.WidgetGroup;

/**
 * Script 503 (the main menu's services 充值 button) opens the top-up screen (ShopScene, layout 61); tab 0 pays the
 * chosen amount through the phone's payment service (MainActivity.pay). The billing stand-in answers unpaid:
 * the player is told the payment did not go through. A result that claims to be paid but whose RSA
 * signature does not verify (PayResultChecker) is not a payment either.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopUpPayTest {
	@Test
	public void aPaymentThatIsNotProvenPaidIsRefused() throws Exception {
		Host host = enter();
		openTopUp(host);
		assertTrue("script 503 opens the top-up screen", host.waitFor(5000, () -> topUpView() != null));
		WidgetGroup values = (WidgetGroup) topUpPage(0).findChildById(1);
		tap(host, values.findChildById(3));
		host.expect(3000, "20 yuan buys 200 coins", () -> "200".equals(text(values, 14)));

		tap(host, topUpPage(0), 26);
		assertTrue("the stand-in answers unpaid: the player is told",
				host.waitFor(5000, () -> "支付未完成".equals(ShadowToast.getTextOfLatestToast())));

		// the service says paid (9000), but the signature is not the payment service's
		ShadowToast.reset();
		PayService.current = new PayService() {
			@Override
			protected String order(Context context, int amount) {
				return "resultStatus={9000};memo={};result={partner=\"1\"&total_fee=\"" + amount
						+ "\"&success=\"true\"&sign_type=\"RSA\"&sign=\"AAAAAAAA\"}";
			}
		};
		tap(host, topUpPage(0), 26);
		assertTrue("a forged result is no payment",
				host.waitFor(5000, () -> "支付未完成".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("the balance the server holds is unchanged", 0, held().balance);
		host.shot("items_topup_pay");
	}
}
