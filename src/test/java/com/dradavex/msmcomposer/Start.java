package com.dradavex.msmcomposer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dradavex.metrics.BBBMetrics;
import com.dradavex.store.BillingHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.MetricsServer;

/**
 * The start: run by name (README), not part of the test run. Brings MyActivity up under
 * Robolectric with the metrics pointed at their stand-in server and the billing stand-in
 * provided as the host would, plays the GL host's surface and
 * frame callbacks, prints what the metrics posted and the engine stand-in's calls, and writes a
 * screenshot of the window to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Start
{
	@Test
	public void start() throws Exception
	{
		MetricsServer metrics = new MetricsServer();
		System.setProperty("metrics.url", metrics.url());
		BillingHost.provide();
		MyActivity activity = GLHost.start();
		BBBMetrics.flush();
		for (MetricsServer.Request post : metrics.await(0, 3000))
			System.out.println("metrics: " + post.path + "?" + post.query + " " + post.body);
		for (String line : GLHost.engineLog())
			System.out.println("engine: " + line);

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/start-screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
