/*
 * Seeds HydraSocial's push preferences, starts the game, and on the GL thread schedules a local
 * notification through MyLib, which shows up as an AlarmManager alarm. Firing sends the alarm's
 * PendingIntent and reads the notifications the shadow NotificationManager recorded. The tests
 * check the trigger time and the notification's content, that nothing shows while Google push is
 * active, and which arguments cancel must match.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dradavex.hydra.HydraSocial;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MyLibPushNotificationTest
{
	private MyActivity mActivity;

	/**
	 * Starts the program; the engine brings push notifications up (already registered this week,
	 * so nothing is sent) and schedules one.
	 */
	private ShadowAlarmManager schedule() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("HydraSocialGooglePushNotifications", Context.MODE_PRIVATE).edit()
			.putString("registration_id", "gcm-registered").putInt("appVersion", 1000).putLong("onServerExpirationTimeMs", Long.MAX_VALUE).commit();
		mActivity = GLHost.start();
		GLHost.onGlThread(mActivity, new Runnable()
		{
			public void run()
			{
				HydraSocial.getInstance().initGooglePushNotifications("sender-7", "uuid-7");
				// Scheduled as (60, 42L, "daily_reminder", 3, ...); the cancel test matches on
				// 42L, the id string and 3.
				MyLib.getInstance().scheduleAndroidPushNotification(60, 42L, "daily_reminder", 3, "Composer", "Your song misses you");
			}
		});
		return shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
	}

	private void engine(Runnable call) throws Exception
	{
		GLHost.onGlThread(mActivity, call);
	}

	/** The alarm goes off: its broadcast is sent. */
	private List<Notification> fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
	{
		// The broadcast goes through the main looper, so it is idled before the notifications are
		// read.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void scheduledNotificationShowsTheMessageAndOpensTheGame() throws Exception
	{
		long before = System.currentTimeMillis();
		ShadowAlarmManager alarms = schedule();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger lies 60 s after the scheduling call: no earlier than the clock before it, no
		// later than the clock after it.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

		List<Notification> shown = fire(alarm);
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("Your song misses you", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(mActivity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_stat_notification, notification.icon);
		assertEquals(MyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noNotificationWhilePushIsActive() throws Exception
	{
		ShadowAlarmManager alarms = schedule();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// The active flag is set on the GL thread, where the engine would set it.
		engine(new Runnable() { public void run() { HydraSocial.getInstance().setGooglePushNotificationsActive(true); } });
		try
		{
			assertEquals(0, fire(alarm).size());
		}
		finally
		{
			// Reset in finally, so a failed assertion does not leave push marked active.
			HydraSocial.getInstance().setGooglePushNotificationsActive(false);
		}
		// Once push is inactive the same alarm shows a notification again.
		assertEquals(1, fire(alarm).size());
	}

	@Test
	public void cancelNeedsTheSameThreeArguments() throws Exception
	{
		ShadowAlarmManager alarms = schedule();
		// Each of these three calls differs from the scheduled call in exactly one argument, and
		// none of them cancels the alarm.
		engine(new Runnable() { public void run() { MyLib.getInstance().cancelAndroidPushNotification(42L, "weekly_reminder", 3); } });
		engine(new Runnable() { public void run() { MyLib.getInstance().cancelAndroidPushNotification(43L, "daily_reminder", 3); } });
		engine(new Runnable() { public void run() { MyLib.getInstance().cancelAndroidPushNotification(42L, "daily_reminder", 4); } });
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Only the first six characters of the id count.
		engine(new Runnable() { public void run() { MyLib.getInstance().cancelAndroidPushNotification(42L, "daily_", 3); } });
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
