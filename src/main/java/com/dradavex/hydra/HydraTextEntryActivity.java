/*
 * Shows a single-line text entry screen whose behaviour is set by intent extras keyed by the label
 * constants. onCreate copies those extras into fields, and setupEditText builds the editor from
 * them: length and character filters, password masking, the default text preselected, and the
 * title as the hint. Pressing Done, Go or Enter validates the length. Valid text is returned as
 * RESULT_OK and also queued to the game, while invalid text keeps the screen open and can show a
 * message. Back, when allowed, or destruction without a result reports a cancel with empty text,
 * and finishedActivity keeps the game from receiving a second report.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HydraTextEntryActivity extends Activity {
	// Constants
	/***
	 * Exported constants for intents
	 */
	public static final int RESULT_CODE = 27960;
	// /////BUNDLE LABELS/////
	public static final String DEFAULT_TEXT_LABEL = "defaultText";
	public static final String TITLE_LABEL = "titleText";
	/**
	 * getIntentData does not read this key. finishActivity uses it to store the entered text in
	 * the result intent.
	 */
	public static final String USER_LABEL = "userText";
	public static final String MIN_LEN_LABEL = "minLimit";
	public static final String MAX_LEN_LABEL = "maxLimit";
	public static final String INVALID_TEXT_LABEL = "invalidText";
	public static final String LIMIT_CHARS_LABEL = "limitChars";
	public static final String ALLOW_CANCEL_LABEL = "allowCancel";
	public static final String IS_PASSWORD_LABEL = "isPassword";

	private EditText editText;

	private String defaultText = "default text";
	private String titleText = "";
	private String invalidText = "";

	/**
	 * A value of -1 means unset. A negative maximum adds no length filter and no upper bound, and
	 * a minimum of -1 accepts any length.
	 */
	private int minLength = -1;
	private int maxLength = -1;

	/**
	 * When true, input containing characters outside printable ASCII (codes 32 to 126) is
	 * rejected.
	 */
	private boolean limitChars = false;
	private boolean allowCancel = false;
	private boolean isPassword = false;

	// Locals
	private boolean hasLimit = false;
	/**
	 * Set once a result or a cancel has been reported. onDestroy checks it so a closed activity
	 * without a result still reports a cancel, and a reported cancel is not reported again.
	 */
	private boolean finishedActivity = false;

	/*
	 * Sends a message to cancel the keyboard.
	 */
	protected void cancelActivity() {
		// The flag is set before finish so that the onDestroy that follows does not send a second
		// cancel.
		finishedActivity = true;
		setResult(RESULT_CANCELED);
		// The game receives the cancel as an empty string with the flag set to true, posted
		// through HydraGame's queue instead of called directly.
		HydraGame.GetInstance().queueEvent(new Runnable() {

			@Override
			public void run() {
				HydraGame.GetInstance().sendMsgKeyboardEntryResult("", true);
			}

		});
		finish();
	}

	/**
	 * create the view, called in onCreate
	 */
	protected View createView() {
		RelativeLayout layout = new RelativeLayout(this);
		editText = new EditText(this);
		// Must run after editText exists and after getIntentData has filled the fields, because it
		// reads all of them.
		setupEditText();
		layout.addView(editText);
		return layout;
	}

	/*
	 * Sends a message to finish the keyboard with the given result.
	 */
	protected void finishActivity(final String result) {
		finishedActivity = true;
		Intent i = new Intent();
		i.putExtra(USER_LABEL, result);
		setResult(RESULT_OK, i);
		HydraGame.GetInstance().queueEvent(new Runnable() {

			@Override
			public void run() {
				HydraGame.GetInstance().sendMsgKeyboardEntryResult(result, false);
			}

		});
		finish();
	}

	/**
	 * Sets local member variables with the intent values or defaults
	 *
	 * @return true if bundle data was used, false otherwise
	 */
	protected boolean getIntentData(Bundle bundle) {
		if (bundle == null) {
			// With no extras, every field keeps its initial value and hasLimit stays false, so any
			// text is accepted.
			return false;
		}
		String s = bundle.getString(DEFAULT_TEXT_LABEL);
		if (s != null) {
			defaultText = s;
		}
		s = bundle.getString(TITLE_LABEL);
		if (s != null) {
			titleText = s;
		}
		s = bundle.getString(INVALID_TEXT_LABEL);
		if (s != null) {
			invalidText = s;
		}
		// The current value is passed as the default, so an absent key keeps -1 or false.
		minLength = bundle.getInt(MIN_LEN_LABEL, minLength);
		maxLength = bundle.getInt(MAX_LEN_LABEL, maxLength);
		limitChars = bundle.getBoolean(LIMIT_CHARS_LABEL, limitChars);
		allowCancel = bundle.getBoolean(ALLOW_CANCEL_LABEL, allowCancel);
		isPassword = bundle.getBoolean(IS_PASSWORD_LABEL, isPassword);
		// Set a few constants/locals based on variables above
		hasLimit = (maxLength == -1 && minLength == -1 ? false : true);
		// The default text is masked in the log when the field is a password.
		Log.d("HydraText", "BundleData:\n\tdefaultText"
				+ ": "
				+ (isPassword ? "*HIDDEN*" : defaultText)
				+ "\n\t"
				+ TITLE_LABEL
				+ ": "
				+ titleText
				+ "\n\t"
				+ MIN_LEN_LABEL
				+ ": "
				+ minLength
				+ "\n\t"
				+ MAX_LEN_LABEL
				+ ": "
				+ maxLength
				+ "\n\t"
				+ LIMIT_CHARS_LABEL
				+ ": "
				+ limitChars
				+ "\n\t"
				+ ALLOW_CANCEL_LABEL
				+ ": "
				+ allowCancel
				+ "\n\t"
				+ IS_PASSWORD_LABEL
				+ ": "
				+ isPassword);
		return true;
	}

	@Override
	public void onBackPressed() {
		// cancelActivity reports the cancel and finishes before the default back handling runs.
		// When cancelling is not allowed, back is ignored apart from the log line.
		if (allowCancel) {
			cancelActivity();
			super.onBackPressed();
		} else {
			Log.d("HydraText", "User pressed back but not allowed to cancel");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("HydraText", "Activity (" + this + ") Created ...");
		super.onCreate(savedInstanceState);

		// populate our variables
		Intent i = getIntent();
		// getExtras can return null, which getIntentData treats as "use defaults".
		Bundle b = i.getExtras();
		getIntentData(b);

		// finish creating view
		setContentView(createView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If the activity closes without a result, this sends a cancel, so the game receives
		// exactly one report in every case.
		if (!finishedActivity)
			cancelActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Returning true consumes the key, so the default back handling is skipped once the
			// cancel has been sent.
			if (allowCancel) {
				cancelActivity();
				return true;
			} else {
				Log.d("HydraText", "User pressed back but not allowed to cancel");
			}
			break;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void setupEditText() {
		editText.setMinLines(1);
		editText.setMaxLines(1);
		editText.setMinEms(4);
		ArrayList<InputFilter> filterArray = new ArrayList<InputFilter>();
		// A maximum of 0 would add a filter that blocks all typing.
		if (maxLength >= 0) {
			filterArray.add(new InputFilter.LengthFilter(maxLength));
		}
		if (limitChars) {
			filterArray.add(new InputFilter() {
				public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						// Returning "" drops the whole inserted chunk if any one character is out
						// of range. Example: pasting "ab\t" inserts nothing. Returning null keeps
						// the input unchanged.
						if (src.charAt(i) < 32 || src.charAt(i) >= 127) {
							return "";
						}
					}
					return null;
				}
			});
		}
		// setFilters replaces any filters the EditText already had.
		editText.setFilters(filterArray.toArray(new InputFilter[filterArray.size()]));
		if (isPassword)
			editText.setTransformationMethod(new PasswordTransformationMethod());
		editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		editText.setText(defaultText);
		// Selecting everything means the first keystroke replaces the default text.
		editText.selectAll();
		editText.setHint(titleText);
		editText.setImeOptions(HydraGame.isKindleFire() ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the IME Done or Go action, or a hardware Enter key release. The method
				// returns true for every action, so all editor actions are consumed.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || ((event != null) && (event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					CharSequence s = editText.getText();
					if (validText(s)) {
						Log.d("HydraText", "Valid user Text '" + (isPassword ? "*HIDDEN*" : s) + "'");
						finishActivity(s.toString());
					} else {
						Log.d("HydraText", "Error: Invalid user Text '" + (isPassword ? "*HIDDEN*" : s) + "'");
						// With no invalidText, nothing is shown and the user simply stays in the
						// editor.
						if (invalidText != null && invalidText.length() > 0) {
							HydraTextEntryActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder b = new AlertDialog.Builder(HydraTextEntryActivity.this);
											b.setMessage(invalidText);
											// The dialog cannot be dismissed by back or an outside
											// tap. The null listener on OK just closes it.
											b.setCancelable(false);
											b.setPositiveButton("OK", null);
											b.create().show();
										}
							});
						}
					}
				}
				return true;
			}
		});
	}

	protected boolean validText(CharSequence text) {
		if (hasLimit) {
			// Example with min 3 and max 8: "ab" fails, "abcdefghi" (9 characters) fails, and
			// "abcd" passes.
			if (text.length() < minLength) {
				return false;
			}
			// a negative maximum means no upper limit
			if (maxLength >= 0 && text.length() > maxLength) {
				return false;
			}
		}
		return true;
	}
}
