/*
 * Tests HydraTextEntryActivity, the screen the engine opens to collect typed text. open starts the
 * program and has MyLib ask for either a plain or a password entry. It then takes the intent the
 * game activity started and builds the entry activity from it with Robolectric's full setup. Each
 * test types into the EditText, presses Done or back, or destroys the screen. It then checks the
 * activity result and the HydraGame.sendMsgKeyboardEntryResult line the engine receives, which
 * carries the text and a cancel flag.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.dradavex.msmcomposer.MyLib;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HydraTextEntryActivityTest
{
	/**
	 * The engine line for a cancel: empty text, and true for canceled.
	 */
	private static final String CANCELED = "HydraGame.sendMsgKeyboardEntryResult(, true)";

	private MyActivity game;

	/** Starts the program, lets the engine ask for an entry, and opens the screen it asked for. */
	private ActivityController<HydraTextEntryActivity> open(boolean password, boolean cancelable) throws Exception
	{
		game = GLHost.start();
		// The arguments are the title, the initial text, the invalid-text message (password only),
		// cancelable, the minimum and maximum length, and a final flag.
		if (password)
			MyLib.getInstance().showPasswordEntry("Password", "", "Too short", cancelable, 4, 8, true);
		else
			MyLib.getInstance().showKeyboardEntry("Name", "Ann", cancelable, 3, 8, true);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(HydraTextEntryActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the views exist when the test reads them.
		return Robolectric.buildActivity(HydraTextEntryActivity.class, intent).setup();
	}

	private static EditText editText(Activity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expects the EditText to be the first child of the content view's first child; if the
		// layout changes, every test breaks.
		return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private String lastEngineLine() throws Exception
	{
		// Drains first so the engine line from the last action is present.
		GLHost.drain(game);
		List<String> log = GLHost.engineLog();
		return log.get(log.size() - 1);
	}

	@Test
	public void keyboardEntryResultReachesTheEngineAndTheCaller() throws Exception
	{
		ActivityController<HydraTextEntryActivity> controller = open(false, true);
		HydraTextEntryActivity activity = controller.get();
		EditText edit = editText(activity);
		assertEquals("Ann", edit.getText().toString());
		edit.setText("Bobby");
		// Done with valid text finishes the screen with RESULT_OK and puts the text under
		// USER_LABEL.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(activity.isFinishing());
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("Bobby", shadow.getResultIntent().getStringExtra(HydraTextEntryActivity.USER_LABEL));
		// The engine line is checked after destroy; it carries the typed text, with false for not
		// canceled.
		controller.pause().stop().destroy();
		assertEquals("HydraGame.sendMsgKeyboardEntryResult(Bobby, false)", lastEngineLine());
	}

	@Test
	public void entryKeepsLengthAndCharacterLimits() throws Exception
	{
		HydraTextEntryActivity activity = open(true, false).get();
		EditText edit = editText(activity);
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		// Printable ASCII only: a chunk with anything else is dropped whole; the rest is cut at 8.
		edit.setText("abé");
		assertEquals("", edit.getText().toString());
		edit.setText("abcdefghij");
		assertEquals("abcdefgh", edit.getText().toString());

		// Shorter than 4: the invalid-text dialog, and the screen stays.
		edit.setText("abc");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Too short", shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		edit.setText("abcd");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// At 4 characters Done succeeds, and the engine receives the text.
		assertEquals("HydraGame.sendMsgKeyboardEntryResult(abcd, false)", lastEngineLine());
	}

	@Test
	public void backCancelsOnlyWhenAllowed() throws Exception
	{
		HydraTextEntryActivity locked = open(false, false).get();
		int before = GLHost.engineLog().size();
		// When not cancelable, back neither finishes the screen nor sends a cancel line.
		locked.onBackPressed();
		assertFalse(locked.isFinishing());
		// Called for its drain only; the line it returns is not used.
		lastEngineLine();
		assertFalse(GLHost.engineLog().subList(before, GLHost.engineLog().size()).contains(CANCELED));

		ActivityController<HydraTextEntryActivity> controller = open(false, true);
		HydraTextEntryActivity open = controller.get();
		before = GLHost.engineLog().size();
		// When cancelable, back finishes with RESULT_CANCELED and sends the cancel line.
		open.onBackPressed();
		assertTrue(open.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(open).getResultCode());
		assertEquals(CANCELED, lastEngineLine());
		// The cancel is reported once, not again when the screen is destroyed.
		controller.pause().stop().destroy();
		lastEngineLine();
		assertEquals(1, Collections.frequency(GLHost.engineLog().subList(before, GLHost.engineLog().size()), CANCELED));
	}

	@Test
	public void closingWithoutAResultReportsACancel() throws Exception
	{
		ActivityController<HydraTextEntryActivity> controller = open(false, false);
		// Destroyed with neither Done nor back, the screen still sends a cancel but sets no result
		// intent.
		controller.pause().stop().destroy();
		assertEquals(CANCELED, lastEngineLine());
		assertNull(shadowOf(controller.get()).getResultIntent());
	}
}
