package com.dradavex.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.IStoreVerifier;
import com.dradavex.msmcomposer.GLHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the store: provides the billing service stand-in to a bind, as the
 * device would, and waits for what reaches the engine stand-in.
 */
public final class BillingHost
{
	private BillingHost()
	{
	}

	/** Provides the billing service to the bind IabHelper makes; call before the program starts. */
	public static InAppBillingService provide()
	{
		InAppBillingService service = new InAppBillingService(RuntimeEnvironment.getApplication());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
		return service;
	}

	/**
	 * A store over a new StoreManager of the activity with a verifier that gives payload and
	 * answers codes by product id (RESULT_FAILED for the rest); consumables are the ids listed.
	 */
	public static HydraStore store(Activity activity, final String payload, final Map<String, HydraStore.ResponseCode> codes, String... consumables)
	{
		final List<String> consumable = Arrays.asList(consumables);
		HydraStore store = new HydraStore(new IStoreVerifier()
		{
			public HydraStore.ResponseCode validate(HashMap data)
			{
				HydraStore.ResponseCode code = codes.get(data.get("productId"));
				return code != null ? code : HydraStore.ResponseCode.RESULT_FAILED;
			}

			public String getPayload()
			{
				return payload;
			}
		}, new StoreManager(activity, activity))
		{
			@Override
			public boolean isConsumable(String productId)
			{
				return consumable.contains(productId);
			}
		};
		shadowOf(Looper.getMainLooper()).idle();
		return store;
	}

	/** Runs the main looper until the engine stand-in has logged line. */
	public static void waitForEngine(final String line) throws InterruptedException
	{
		waitFor(line, new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return GLHost.engineLog().contains(line);
			}
		});
	}

	/** Runs the main looper until done, for at most 10 s. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("no " + what + " in " + GLHost.engineLog());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
	}

	/** The engine stand-in's lines that start with prefix. */
	public static int count(String prefix)
	{
		int n = 0;
		for (String line : GLHost.engineLog())
			if (line.startsWith(prefix))
				n++;
		return n;
	}
}
