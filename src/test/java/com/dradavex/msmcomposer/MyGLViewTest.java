/*
 * Sends synthetic multi-touch MotionEvents to the game view and compares the touch calls the
 * engine logs. After each event the engine gets a touchState line with ten x slots and ten y
 * slots, -1 marking a free slot; only the primary finger also produces touchDown, touchMove and
 * touchUp. GLHost.drain waits for the GL thread to run the queued calls before the log is read.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyGLViewTest
{
	@Test
	public void twoFingersReachTheEngineOnTheGlThread() throws Exception
	{
		MyActivity activity = GLHost.start();
		MyGLView view = GLHost.view(activity);

		touch(view, MotionEvent.ACTION_DOWN, 0, 0, 100, 50);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 100, 50, 1, 300, 200);
		touch(view, MotionEvent.ACTION_MOVE, 0, 0, 110, 60, 1, 310, 210);
		touch(view, MotionEvent.ACTION_POINTER_UP, 1, 0, 110, 60, 1, 310, 210);
		touch(view, MotionEvent.ACTION_UP, 0, 0, 110, 60);
		GLHost.drain(activity);

		// The second finger adds a slot without a touchDown, only the primary finger's move
		// produces touchMove, and lifting the second finger frees slot 1.
		assertEquals(Arrays.asList(
			"MyLib.touchDown(100.000, 50.000)", state("100", "50"),
			state("100 300", "50 200"),
			"MyLib.touchMove(110.000, 60.000)", state("110 310", "60 210"),
			state("110", "60"),
			"MyLib.touchUp(110.000, 60.000)", state("", "")), touchLog());
	}

	@Test
	public void fingersKeepTheirSlotsAndOnlyANewFirstFingerBecomesPrimary() throws Exception
	{
		MyActivity activity = GLHost.start();
		MyGLView view = GLHost.view(activity);

		touch(view, MotionEvent.ACTION_DOWN, 0, 0, 10, 10);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 10, 10, 1, 20, 20);
		// The primary finger lifts: the other one keeps its slot and takes no single touches.
		touch(view, MotionEvent.ACTION_POINTER_UP, 0, 0, 10, 10, 1, 20, 20);
		touch(view, MotionEvent.ACTION_MOVE, 0, 1, 25, 25);
		// A new finger takes the free slot, and as a second finger it does not become primary.
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 30, 30, 1, 25, 25);
		touch(view, MotionEvent.ACTION_POINTER_UP, 0, 0, 30, 30, 1, 25, 25);
		// The last finger to lift was never primary, so it sends no touchUp, only an empty state.
		touch(view, MotionEvent.ACTION_UP, 0, 1, 25, 25);
		// A fresh first finger after all fingers are up becomes primary again and produces
		// touchDown.
		touch(view, MotionEvent.ACTION_DOWN, 0, 0, 40, 40);
		GLHost.drain(activity);

		// Lifting the primary finger gives touchUp at its last position and frees slot 0, while
		// the other finger stays in slot 1.
		assertEquals(Arrays.asList(
			"MyLib.touchDown(10.000, 10.000)", state("10", "10"),
			state("10 20", "10 20"),
			"MyLib.touchUp(10.000, 10.000)", state("-1 20", "-1 20"),
			state("-1 25", "-1 25"),
			state("30 25", "30 25"),
			state("-1 25", "-1 25"),
			state("", ""),
			"MyLib.touchDown(40.000, 40.000)", state("40", "40")), touchLog());
	}

	/** Sends a touch event; pointers are given as id, x, y triples, index is the acting pointer's. */
	private static void touch(MyGLView view, int action, int index, float... pointers)
	{
		// Each pointer takes three floats, so six floats make two pointers.
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) pointers[3 * i];
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		// Puts the acting pointer's index into the action bits, as POINTER_DOWN and POINTER_UP
		// need.
		int indexed = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, indexed, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** The touchState line for the given leading slots; the rest are -1. */
	private static String state(String x, String y)
	{
		// Builds the exact touchState text the engine logs, with ten slots for each axis.
		return "MyLib.touchState(float[10]{" + slots(x) + "}, float[10]{" + slots(y) + "})";
	}

	private static String slots(String leading)
	{
		StringBuilder slots = new StringBuilder(leading);
		// Pads with -1 up to ten entries, space-separated: "100 300" gains eight, and an empty
		// string becomes ten -1 entries.
		for (int i = leading.isEmpty() ? 0 : leading.split(" ").length; i < 10; i++)
			slots.append(slots.length() == 0 ? "-1" : " -1");
		return slots.toString();
	}

	/**
	 * Keeps only the engine lines for touch calls, in log order.
	 */
	private static List<String> touchLog()
	{
		List<String> lines = new ArrayList<String>();
		for (String line : GLHost.engineLog())
		{
			if (line.startsWith("MyLib.touch"))
				lines.add(line);
		}
		return lines;
	}
}
