/*
 * Runs HydraStore.checkPurchases against a billing service holding five owned products. From the
 * engine log it checks the purchase and validation answers sent for each product in turn, and it
 * checks which products stay owned. Validation answers come from the codes map by SKU. The SKUs
 * listed after the codes in BillingHost.store are the consumable ones.
 */
package com.dradavex.hydrastore;

import static org.junit.Assert.assertEquals;

import com.android.vending.billing.InAppBillingService;
import com.dradavex.msmcomposer.GLHost;
import com.dradavex.store.BillingHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseManagerTest
{
	@Test
	public void validatesInOrderConsumingConsumablesOnSuccessOrFailureAndDroppingOtherProductsAndCodes() throws Exception
	{
		InAppBillingService billing = BillingHost.provide();
		// Two products that are not consumable come first: each moves the queue on.
		for (String sku : new String[] { "level", "badge", "coins", "gems", "hat" })
			billing.addOwned(sku, "payload");
		HashMap<String, HydraStore.ResponseCode> codes = new HashMap<String, HydraStore.ResponseCode>();
		codes.put("coins", HydraStore.ResponseCode.RESULT_SUCCESS);
		codes.put("hat", HydraStore.ResponseCode.RESULT_INVALID_USER);
		codes.put("level", HydraStore.ResponseCode.RESULT_SUCCESS);
		HydraStore store = BillingHost.store(GLHost.start(), "payload", codes, "coins", "gems", "hat");

		store.checkPurchases();
		// hat is last in the queue, so its answer means all five have been handled.
		BillingHost.waitForEngine("HydraStore.onValidationResponse(hat, RESULT_INVALID_USER)");
		List<String> results = new ArrayList<String>();
		for (String line : GLHost.engineLog())
			if (line.startsWith("HydraStore.onPurchaseResponse") || line.startsWith("HydraStore.onValidationResponse"))
			{
				// Takes the first two arguments: "HydraStore.onValidationResponse(hat,
				// RESULT_INVALID_USER)" becomes "hat RESULT_INVALID_USER", and the replace strips
				// the closing parenthesis when the second argument is also the last.
				String[] args = line.substring(line.indexOf('(') + 1).split(", ");
				results.add(args[0] + " " + args[1].replace(")", ""));
			}
		// A SKU with no code in the map gets a false purchase response and RESULT_FAILED.
		assertEquals(Arrays.asList("level true", "level RESULT_SUCCESS", "badge false", "badge RESULT_FAILED", "coins true",
				"coins RESULT_SUCCESS", "gems false", "gems RESULT_FAILED", "hat false", "hat RESULT_INVALID_USER"), results);
		// coins and gems, consumables that got SUCCESS or FAILED, are consumed; hat's
		// RESULT_INVALID_USER leaves it owned, as are level and badge, which are not consumable.
		assertEquals(Arrays.asList("level", "badge", "hat"), billing.ownedSkus());
	}
}
