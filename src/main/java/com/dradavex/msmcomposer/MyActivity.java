/*
 * Builds the game's MyLayout and hands the activity to the HydraSocial, HydraControllerListener,
 * MetricsHooks and MyLib singletons, then relays Android callbacks to them. onResume starts the
 * layout first and the other parts after it, and onPause stops them in the reverse order. Songs
 * opened with the app are queued for import on create and on each new intent. Activity results go
 * first to the screen recorder's request codes, then to HydraSocial, and only when that declines
 * to HydraStore.
 */
package com.dradavex.msmcomposer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydra.controllers.HydraControllerListener;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.metrics.MetricsHooks;
import com.dradavex.newsflash.NewsFlash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The launcher. Holds the layout that builds the game, and forwards the lifecycle, keys and
 * activity results to the parts that ask for them.
 */
public class MyActivity extends Activity
{
	private final String APP_TAG = "libcomposer";

	private MyLayout mLayout;
	private MyScreenRecorder mScreenRecorder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(APP_TAG, "MyActivity onCreate() ...");

		// The layout must exist before onResume, onPause and onDestroy, which all call it.
		mLayout = new MyLayout(this);
		setContentView(mLayout);
		HydraSocial.getInstance().setActivity(this);
		HydraControllerListener.init(this);
		// getScreenRecorder returns null until this line runs.
		mScreenRecorder = new MyScreenRecorder();
		MetricsHooks.onCreate(savedInstanceState, this);
		// This covers the launching intent, and onNewIntent covers later ones.
		importOpenedSong(getIntent());
	}

	/**
	 * A song opened with the app is queued for the engine, which takes it on the next resume: a
	 * file: URI by its path, any other by the bytes read through the ContentResolver.
	 */
	private void importOpenedSong(Intent intent)
	{
		Uri uri = intent.getData();
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null)
			return;
		try
		{
			if ("file".equals(uri.getScheme()))
			{
				// The path goes as bytes in the platform charset, so its length is a byte count: a
				// path holding "é" counts two bytes for that character in UTF-8.
				byte[] path = uri.getPath().getBytes();
				MyLib.getInstance().queueImportSong(path, true, path.length);
				return;
			}
			InputStream in = getContentResolver().openInputStream(uri);
			ByteArrayOutputStream song = new ByteArrayOutputStream();
			try
			{
				// Reads 8 KB at a time until -1; a 20000-byte song takes at least three reads
				// (8192, 8192, 3616), and more if a read returns less.
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					song.write(buffer, 0, n);
			}
			finally
			{
				// Closes the stream even when a read throws, before the outer catch logs it.
				in.close();
			}
			MyLib.getInstance().queueImportSong(song.toByteArray(), false, song.size());
		}
		catch (Exception e)
		{
			// On any failure nothing is queued and the song is dropped.
			Log.e(APP_TAG, "Unable to read the song " + uri, e);
		}
	}

	public MyScreenRecorder getScreenRecorder()
	{
		return mScreenRecorder;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		HydraSocial.getInstance().onStart();
		MetricsHooks.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mLayout.onResume();
		MyLib.getInstance().onResume();
		HydraSocial.getInstance().onResume();
		HydraStore.getInstance().onResume();
		HydraControllerListener.onResume();
		MetricsHooks.onResume();
	}

	@Override
	protected void onPause()
	{
		// Teardown runs in the reverse of onResume's order, with super.onPause last.
		MetricsHooks.onPause();
		HydraControllerListener.onPause();
		HydraStore.getInstance().onPause();
		HydraSocial.getInstance().onPause();
		MyLib.getInstance().onPause();
		mLayout.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		MetricsHooks.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		MetricsHooks.onDestroy();
		HydraControllerListener.onDestroy();
		HydraSocial.getInstance().onDestroy();
		mLayout.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The new intent is passed on directly, so getIntent still returns the old one.
		MetricsHooks.onNewIntent(intent);
		importOpenedSong(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Metrics sees every result before it is routed.
		MetricsHooks.onActivityResult(requestCode, resultCode, data);
		// The recorder's three request codes return early, so neither HydraSocial nor HydraStore
		// sees them.
		switch (requestCode)
		{
		case 271828: mScreenRecorder.onRecordResult(requestCode, resultCode, data); return;
		case 314159: mScreenRecorder.onPreviewResult(requestCode, resultCode, data); return;
		case 602214: mScreenRecorder.onShareResult(requestCode, resultCode, data); return;
		default: break;
		}
		// HydraStore gets the result only when HydraSocial returns false; the store's own answer
		// is ignored.
		if (!HydraSocial.getInstance().onActivityResult(requestCode, resultCode, data))
			HydraStore.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Keys a gamepad consumed stop here; the rest also reach the engine.
		if (HydraControllerListener.dispatchKeyEvent(event))
			return true;
		// Only ACTION_DOWN and ACTION_UP reach the engine, and super still handles every key.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			MyLib.getInstance().keyDown(event.getKeyCode());
		else if (event.getAction() == KeyEvent.ACTION_UP)
			MyLib.getInstance().keyUp(event.getKeyCode());
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// The controller's return value is ignored; super always runs.
		HydraControllerListener.dispatchGenericMotionEvent(event);
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// A shown NewsFlash ad takes the back press; otherwise the engine has the back key and asks
		// for the exit dialog itself.
		NewsFlash.onBackPressed();
	}

	/**
	 * Yes finishes the activity; No only closes the dialog.
	 */
	public void showExitDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.exit_text)
			.setMessage(R.string.exit_prompt_text)
			.setPositiveButton(R.string.exit_prompt_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			})
			.setNegativeButton(R.string.exit_prompt_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
	}

	public boolean hasPermission(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Asks for the permission unless it is granted already. */
	public void requestUngrantedPermission(String permission, int requestCode)
	{
		// The answer comes back in onRequestPermissionsResult with requestCode.
		if (!hasPermission(permission))
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
	}

	/** When the permission is not granted, asks for every permission the manifest declares that is not granted. */
	public void requestManifestPermissions(String permission, int requestCode)
	{
		if (hasPermission(permission))
			return;
		ArrayList<String> ungranted = new ArrayList<String>();
		try
		{
			// GET_PERMISSIONS fills requestedPermissions, which is null when the manifest declares
			// none.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
			{
				for (String requested : info.requestedPermissions)
				{
					if (!hasPermission(requested))
						ungranted.add(requested);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// On failure the list stays empty and only permission itself is requested.
			Log.e(APP_TAG, "Unable to read the manifest's permissions", e);
		}
		// Adds permission when the manifest does not list it. For example, CAMERA and RECORD_AUDIO
		// both declared and ungranted, with permission RECORD_AUDIO, requests exactly [CAMERA,
		// RECORD_AUDIO].
		if (!ungranted.contains(permission))
			ungranted.add(permission);
		ActivityCompat.requestPermissions(this, ungranted.toArray(new String[0]), requestCode);
	}
}
