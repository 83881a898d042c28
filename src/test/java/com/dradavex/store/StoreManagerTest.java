package com.dradavex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest
{
	/**
	 * The map is empty, so the BillingHost verifier answers RESULT_FAILED for every product it
	 * validates.
	 */
	private static final HashMap<String, HydraStore.ResponseCode> FAILED = new HashMap<String, HydraStore.ResponseCode>();

	@Test
	public void setupWithTheServiceShowsNoDialog() throws Exception
	{
		BillingHost.provide();
		GLHost.start();
		// Idling runs the setup callbacks posted to the main looper. With the service bound, setup
		// shows no alert dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checkInventoryFetchesPricesAndAnEmptyAnswerKeepsThem() throws Exception
	{
		BillingHost.provide();
		GLHost.start();
		final HydraStore store = HydraStore.getInstance();

		store.checkInventory(new String[] { "coins", "gems" });
		// Prices arrive asynchronously, so the main looper is run until "gems" has a non-empty
		// price, for at most 10 s.
		BillingHost.waitFor("gems price", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return store.requestPrice("gems").length() > 0;
			}
		});
		assertEquals(InAppBillingService.PRICE, store.requestPrice("gems"));
		// A sku that was never requested has the empty string as its price.
		assertEquals("", store.requestPrice("hat"));

		store.checkInventory(new String[0]);
		// The wait is over when HydraStore has logged "Check purchases" twice, once per inventory
		// check. After that, "coins" still has PRICE, which shows an empty answer leaves earlier
		// prices in place.
		BillingHost.waitFor("second inventory", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				int n = 0;
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HydraStore"))
					if (item.msg.startsWith("Check purchases"))
						n++;
				return n == 2;
			}
		});
		assertEquals(InAppBillingService.PRICE, store.requestPrice("coins"));
	}

	@Test
	public void checkPurchasesValidatesOnlyPurchasesMadeWithThePayload() throws Exception
	{
		InAppBillingService billing = BillingHost.provide();
		billing.addOwned("other", "someone else");
		billing.addOwned("mine", "payload");
		HydraStore store = BillingHost.store(GLHost.start(), "payload", FAILED);

		store.checkPurchases();
		BillingHost.waitForEngine("HydraStore.onValidationResponse(mine, RESULT_FAILED)");
		// "mine" was bought with the verifier's payload, so it is validated, gets RESULT_FAILED
		// from the empty map and is reported as an unsuccessful purchase. "other" carries a
		// different payload and never reaches onPurchaseResponse.
		assertEquals(1, BillingHost.count("HydraStore.onPurchaseResponse(mine, false, "));
		assertEquals(0, BillingHost.count("HydraStore.onPurchaseResponse(other"));
	}

	@Test
	public void requestPurchaseNeedsAPayloadAndReportsACancel() throws Exception
	{
		InAppBillingService billing = BillingHost.provide();
		MyActivity activity = GLHost.start();
		ShadowActivity shadow = shadowOf(activity);

		// MyLib's verifier gives no payload.
		HydraStore.getInstance().requestPurchase("coins");
		// The singleton's verifier supplies no payload, so no purchase screen is launched.
		assertNull(shadow.getLastIntentSenderRequest());

		BillingHost.store(activity, "payload", FAILED).requestPurchase("coins");
		ShadowActivity.IntentSenderRequest screen = shadow.getLastIntentSenderRequest();
		assertEquals(HydraStore.REQUEST_PURCHASE, screen.requestCode);
		Instrumentation.ActivityResult result = billing.purchaseScreenResult();
		shadow.callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultData());
		assertTrue(GLHost.engineLog().contains("HydraStore.onPurchaseCancelled(coins)"));
	}

	@Test
	public void requestPurchaseOfAnOwnedItemValidatesThatItem() throws Exception
	{
		InAppBillingService billing = BillingHost.provide();
		billing.addOwned("coins", "payload");
		billing.addOwned("gems", "payload");
		MyActivity activity = GLHost.start();
		HydraStore store = BillingHost.store(activity, "payload", FAILED);

		store.requestPurchase("gems");
		BillingHost.waitForEngine("HydraStore.onValidationResponse(gems, RESULT_FAILED)");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(0, BillingHost.count("HydraStore.onPurchaseResponse(coins"));
	}

	@Test
	public void aPurchaseThatCannotLaunchShowsThePurchaseFailedDialog() throws Exception
	{
		// No billing service: setup fails, so the purchase flow cannot start.
		MyActivity activity = GLHost.start();
		// Setup fails without a provided service. Idling lets the purchase attempt run, and the
		// latest dialog must carry the purchase_failed_title string.
		BillingHost.store(activity, "payload", FAILED).requestPurchase("coins");
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.purchase_failed_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void destroyDisposesTheHelperAndLaterCallsDoNothing() throws Exception
	{
		InAppBillingService billing = BillingHost.provide();
		billing.addOwned("coins", "payload");
		MyActivity activity = GLHost.start();
		HydraStore store = BillingHost.store(activity, "payload", FAILED);

		// destroy reports kill() to the engine. Afterwards, none of the calls below start a screen
		// or a purchase response, and even the owned "coins" has no price.
		store.destroy();
		assertTrue(GLHost.engineLog().contains("HydraStore.kill()"));
		store.checkPurchases();
		store.checkInventory(new String[] { "coins" });
		store.requestPurchase("gems");
		store.requestPurchase("coins");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(0, BillingHost.count("HydraStore.onPurchaseResponse"));
		assertEquals("", store.requestPrice("coins"));
	}
}
