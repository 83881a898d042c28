package com.dradavex.msmcomposer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraGame;

import java.util.Arrays;

/**
 * Sends touch, accelerometer and lifecycle events to the renderer through queueEvent, so the
 * native game only runs on the GL thread.
 */
class MyGLView extends GLSurfaceView implements SensorEventListener
{
	private final String APP_TAG = "libcomposer";

	private final MyRenderer mRenderer;
	private final int MAX_POINT_CNT = 10;
	private int mPrimaryTouchID = 0; // For primary touch.  Begins with 0 as valid ID.  Set to -1 to ignore.
	/**
	 * Slot i holds the pointer ID in virtual slot i, or -1 when the slot is free. It is kept
	 * across events so a finger keeps its slot while other fingers come and go.
	 */
	private int[] oldIds = new int[MAX_POINT_CNT];

	public MyGLView(Context context)
	{
		super(context); 
		Log.d(APP_TAG, "GLView Created ...");
		
		// Prevent the screen from turning off during gameplay
		setKeepScreenOn(true);
		
		// Set the openGL ES version we wish to support.
		setEGLContextClientVersion(2);
		
		// Check if we support the preserve EGL context option.
        if (HydraGame.hasMethod(GLSurfaceView.class, "setPreserveEGLContextOnPause", boolean.class))
            setPreserveEGLContextOnPause(true);

        // Set the renderer (which will draw onscreen, and receive touch / accelerometer events)
        mRenderer = new MyRenderer(context, this);
        // The EGL client version must already be set at this point, because GLSurfaceView rejects
        // that call once a renderer is set.
        setRenderer(mRenderer);
        
        Arrays.fill(oldIds, -1); // None to start
	}
	
	// Maps the current pointer IDs onto virtual slots, keeping known IDs in their old slots; returns the number of changed slots
	private int mapIds(int[] newIds, int[] oldIds, int[] currentIds)
	{
		
       Arrays.fill(newIds, -1); // None to start
		
		// The first pass puts pointers that were already tracked back into their old slots, so a
		// new finger can never displace them.
		for (int i = 0; i < currentIds.length; i++)
	    {
			int slot = findId(oldIds, currentIds[i]);
			
			if (slot != -1)
				newIds[slot] = currentIds[i];
			  
		}
		
		// The second pass runs after the first, so a new ID only takes a slot that no continuing
		// pointer still owns.
		for (int i = 0; i < currentIds.length; i++)
	    {
			int slot = findId(oldIds, currentIds[i]);
			
			if (slot == -1)
			{
				int free = findFreeId(newIds);
				
				if (free != -1 && free < newIds.length)
					newIds[free] = currentIds[i];
				else
					Log.e(APP_TAG, "ERROR: Invalid virtual id " + free);
			}
		  }		
		
		// Counts the slots that differ. For example, old [3,-1,...] and new [3,5,...] give 1.
		int changes = 0;
		
		for (int i = 0; i < oldIds.length; i++)
		{
			if (oldIds[i] != newIds[i])
				changes++;
		}
		
		return changes;
	}

	private int findFreeId(int[] ids)
	{
		// -1 marks a free slot, so a free slot is found by searching for -1.
		return findId(ids, -1);
	}

	private int findId(int[] ids, int id)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == id)
				return i;
		}
		
		return -1;
	}

	@Override
	// True if the event was handled, false otherwise.
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	public void onDestroy()
	{
		Log.d(APP_TAG, "MyGLView::onDestroy()");
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.onDestroy();
			}
		});
		
		// Give the queue enough time to run the destroy event before Android destroys the GL context and surface
		try {
			// Blocks the caller for 200 ms. An interrupt ends the wait early, and the interrupt is
			// ignored.
			Thread.sleep(200);
		} catch (InterruptedException e) { }
	}
	
	@Override
	public void onPause()
	{
		Log.d(APP_TAG, "MyGLView::onPause()");
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.onPause();
			}
		});
		
		// The pause is queued before the GL thread is told to pause.
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		Log.d(APP_TAG, "MyGLView::onResume()");
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.onResume();
			}
		});
		
		super.onResume();
	}

	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Ignores other sensor types and events that have fewer than three values.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3)
		{
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];

			// Handle the events on the render thread, which has the openGL ES context.
			queueEvent(new Runnable() {
				public void run() {
					mRenderer.handleAccelEvent(x, y, z);
				}});
		}	
	}
	
	@Override
	// True if the event was handled, false otherwise.
	public boolean onTouchEvent(MotionEvent event)
	{
		// ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match whichever
		// finger caused them.
		final int action = (event.getAction() & MotionEvent.ACTION_MASK);
		int pntCnt = event.getPointerCount();
		
		// With more than 10 pointers the event gets default handling, and the slot state stays
		// unchanged.
		if (pntCnt > MAX_POINT_CNT)
			return super.onTouchEvent(event);		  
		else
		{
			// New arrays are made for each event because the queued runnable reads them later on
			// the GL thread.
			final float[] tx = new float[MAX_POINT_CNT];
			final float[] ty = new float[MAX_POINT_CNT];
			
			// -1 tells touchState that a slot is empty.
			Arrays.fill(tx, -1);
			Arrays.fill(ty, -1);
		  
			// This is the index of the pointer that caused the event. For MOVE it is always 0.
			int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;		
			final int primaryId = event.getPointerId(actionIndex); // This will always give us a valid ID.
			final float x = event.getX(actionIndex);
			final float y = event.getY(actionIndex);
			  
			int[] newIds = new int[MAX_POINT_CNT];
			int[] curIds = new int[pntCnt];
		  
			for (int i = 0; i < curIds.length; i++)
				curIds[i] = event.getPointerId(i);
			
			mapIds(newIds, oldIds, curIds);
			
			for (int i = 0; i < pntCnt; i++)
			{	
				// On UP the lifting pointer is left out, so its slot already reports -1 in this
				// event.
				if (i != actionIndex || (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP)) // Don't include physically 'removed' point
				{
					int virtualId = findId(newIds, event.getPointerId(i)); // Virtual slot this pointer is synced to.
					
					if (virtualId != -1)
					{
						tx[virtualId] = event.getX(i);
						ty[virtualId] = event.getY(i);
					}
				}			
			}
					
			// A lifted ID stays in this array until the next event, when it is no longer in the
			// pointer list and its slot is freed.
			oldIds = newIds;
			
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// Only the first finger becomes primary. A second finger going down never
					// takes over.
					if (pntCnt == 1)
						mPrimaryTouchID = primaryId;
					// FALL THROUGH
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_MOVE:
					// For MOVE, primaryId is the pointer at index 0, so single-touch moves are
					// only sent while the primary finger is index 0.
					if (mPrimaryTouchID == primaryId) // Only send event if this is the primary touch.
					{
						queueEvent(new Runnable() {
							public void run() {
								mRenderer.handleTouchEvent(action, x, y); // To maintain old functionality with pre-MT based functions
							}});
					}
					queueEvent(new Runnable() {
						public void run() {
							mRenderer.handleTouchStateEvent(tx, ty); // To truly handle MT events.
						}});
					
					// After release, -1 matches no pointer ID, so single-touch events stop until a
					// new first finger goes down.
					if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && (mPrimaryTouchID == primaryId))
						mPrimaryTouchID = -1; // Primary touch released, ignore until the next down.
					break;
				default:
					break;
			}
		}
		
		// Returns true even for ignored actions, so the view keeps getting the rest of the
		// gesture.
		return true;
	}
}
