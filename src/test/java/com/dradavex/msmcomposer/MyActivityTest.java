/*
 * Starts the game through GLHost and checks the layout it builds, the MyLib and HydraStore
 * singletons, and the order of calls in the engine log. A second test shows the
 * billing-unsupported dialog appears only once even when the activity starts twice in one install.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.dradavex.hydrastore.HydraStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
	@Test
	public void startBringsUpTheGameAndInitialisesTheEngineAfterTheSurface() throws Exception
	{
		MyActivity activity = GLHost.start();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof MyLayout);
		assertNotNull(MyLib.getInstance());
		assertSame(MyLib.getInstance().getActivity(), activity);
		assertNotNull(HydraStore.getInstance());

		List<String> log = GLHost.engineLog();
		int initGL = log.indexOf("MyLib.initGL()");
		// The last two arguments are the 800 by 480 surface scaled by 2/3, which brings the height
		// to 320.
		int init = log.indexOf("MyLib.init(" + MyLib.getInstance().getApkPath() + ", 800, 480, 533.333, 320.000)");
		// initGL must come before init, and the first tick after init.
		assertTrue(log.toString(), initGL >= 0 && init > initGL);
		assertTrue(log.toString(), log.indexOf("MyLib.tick()") > init);
		assertTrue(MyLib.getInstance().isJniInititalized());

		// No billing service here: the store's setup fails and says so once.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(com.dradavex.store.R.string.billing_not_supported_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void billingUnsupportedDialogShowsOncePerInstall() throws Exception
	{
		GLHost.start();
		// A second start in the same install builds a new store manager whose setup fails again.
		GLHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		// Two starts, yet only one dialog has been shown.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}
}
