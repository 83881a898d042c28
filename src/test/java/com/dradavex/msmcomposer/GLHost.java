package com.dradavex.msmcomposer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the GL host's part that Robolectric has no EGL for: the renderer's surface and frame
 * callbacks, run on the GL thread as the host would run them.
 */
public final class GLHost
{
	private GLHost()
	{
	}

	/** Starts MyActivity as the launcher would, then gives the renderer a surface and a few frames. */
	public static MyActivity start() throws Exception
	{
		return start(null);
	}

	/** Starts MyActivity with the intent that opens it, as start() does. */
	public static MyActivity start(Intent intent) throws Exception
	{
		// The device has external storage. Each test has folders of its own, and FileProvider keeps
		// its roots for the process: it reads them anew, as in a new process.
		if (RuntimeEnvironment.getApplication().getExternalMediaDirs().length == 0)
			ShadowEnvironment.addExternalDir("storage");
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider("com.dradavex.msmcomposer.provider", 0));
		MyActivity activity = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
		final MyRenderer renderer = renderer(activity);
		onGlThread(activity, new Runnable()
		{
			public void run()
			{
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 800, 480);
				for (int i = 0; i < 3; i++)
					renderer.onDrawFrame(null);
			}
		});
		return activity;
	}

	public static MyGLView view(MyActivity activity)
	{
		MyLayout layout = (MyLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (MyGLView) layout.getChildAt(0);
	}

	public static MyRenderer renderer(MyActivity activity) throws Exception
	{
		Field field = MyGLView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		return (MyRenderer) field.get(view(activity));
	}

	/** Runs the runnable on the GL thread and waits for it and for what it posted to the main looper. */
	public static void onGlThread(MyActivity activity, final Runnable runnable) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		view(activity).queueEvent(new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				finally
				{
					done.countDown();
				}
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("GL thread did not run the event");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the GL thread has run everything queued before now. */
	public static void drain(MyActivity activity) throws InterruptedException
	{
		onGlThread(activity, new Runnable()
		{
			public void run()
			{
			}
		});
	}

	/** The engine stand-in's log lines, oldest first. */
	public static List<String> engineLog()
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			lines.add(item.msg);
		return lines;
	}
}
