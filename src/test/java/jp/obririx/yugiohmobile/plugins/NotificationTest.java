/*
 * Robolectric tests of LocalPushNotification, the notification on/off setting and the two push
 * services, each run against a freshly started YgomMainActivity. LocalPushNotification.Set
 * schedules an alarm. The test marks the process as background or foreground, then fires that
 * alarm on the main looper and reads what the notification manager shadow holds. The importance
 * has to be set before the alarm fires, since whether a notification appears depends on it then.
 */
package jp.obririx.yugiohmobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Rebuilt by startTheGame before every test, along with the two shadows below, which belong to
	 * this activity's alarm and notification services.
	 */
	YgomMainActivity activity;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;

	@Before
	public void startTheGame() {
		activity = Robolectric.buildActivity(YgomMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Replaces the whole process list the app can see with one entry under the activity's own
	 * package name. It is IMPORTANCE_CACHED for background and IMPORTANCE_FOREGROUND otherwise.
	 */
	void runInBackground(boolean background) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = activity.getPackageName();
		info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/**
	 * Fires the earliest scheduled alarm, then idles the main looper so the broadcast it sends is
	 * delivered and handled before the test asserts anything.
	 */
	void fireNextAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setSchedulesAnAlarmThatNotifiesInTheBackground() {
		runInBackground(true);
		// No trigger or repeat keys here, and the alarm comes out one-shot: interval 0.
		new LocalPushNotification().Set(7, "{\"ticker\":\"tick\",\"title\":\"Duel\",\"msg\":\"Come back\"}");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(0, alarm.getIntervalMs());
		fireNextAlarm();
		Notification notification = notifications.getNotification(7);
		assertEquals("tick", notification.tickerText.toString());
		assertEquals("Duel", shadowOf(notification).getContentTitle().toString());
		assertEquals("Come back", shadowOf(notification).getContentText().toString());

		// trigger_at_millis 5000 and repeat_interval_millis 60000 become the alarm's trigger time
		// and interval as given. With no title key, the title falls back to "Ygom".
		new LocalPushNotification().Set(8, "{\"msg\":\"Daily\",\"trigger_at_millis\":5000,\"repeat_interval_millis\":60000}");
		alarm = alarms.peekNextScheduledAlarm();
		assertEquals(5000, alarm.getTriggerAtMs());
		assertEquals(60000, alarm.getIntervalMs());
		fireNextAlarm();
		assertEquals("Ygom", shadowOf(notifications.getNotification(8)).getContentTitle().toString());
		// Posting notification 8 leaves the pending intent of notification 7 live, so the two do
		// not share one intent that the second would cancel.
		assertFalse(shadowOf(notifications.getNotification(7).contentIntent).isCanceled());
	}

	@Test
	public void noNotificationWhileTheGameIsInTheForeground() {
		runInBackground(false);
		// The alarm still fires, but in the foreground it posts nothing.
		new LocalPushNotification().Set(7, "{\"msg\":\"Come back\"}");
		fireNextAlarm();
		assertEquals(0, notifications.size());
	}

	@Test
	public void cancelRemovesTheAlarmAndClearRemovesShownNotifications() {
		runInBackground(true);
		LocalPushNotification push = new LocalPushNotification();
		push.Set(3, "{\"msg\":\"a\",\"trigger_at_millis\":5000,\"repeat_interval_millis\":60000}");
		// Cancel on the same id removes even a repeating alarm, leaving nothing scheduled.
		push.Cancel(3);
		assertNull(alarms.peekNextScheduledAlarm());

		push.Set(4, "{\"msg\":\"b\"}");
		fireNextAlarm();
		assertEquals(1, notifications.size());
		// Clear removes every notification already shown, here the one posted for id 4.
		push.Clear();
		assertEquals(0, notifications.size());
	}

	@Test
	public void notificationSettingIsEnabledUntilSetOff() {
		// Enabled is the default, and a null context is accepted by both calls here.
		assertTrue(YgomUtility.IsEnabledNotification(null));
		YgomUtility.SetNotificationEnabled(false);
		assertFalse(YgomUtility.IsEnabledNotification(null));
	}

	@Test
	public void tokenRefreshServiceSetsTheRefreshFlag() {
		YgomUtility.SetTokenRefreshed(false);
		assertFalse(YgomUtility.IsTokenRefresed());
		// Starting the instance-id listener service with this action is enough to set the
		// refreshed flag back to true.
		Robolectric.buildService(YgomInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
				.create().startCommand(0, 1);
		assertTrue(YgomUtility.IsTokenRefresed());
	}

	@Test
	public void pushMessageIsShownUnlessNotificationsAreDisabled() {
		// A GCM receive intent whose "message" extra becomes the notification text under the title
		// "Ygom".
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("message", "New event");
		Robolectric.buildService(YgomGcmListenerService.class, push).create().startCommand(0, 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Ygom", shadowOf(notification).getContentTitle().toString());
		assertEquals("New event", shadowOf(notification).getContentText().toString());
		// A second delivery of the same message adds a notification and leaves the first one's
		// content intent uncanceled.
		Robolectric.buildService(YgomGcmListenerService.class, push).create().startCommand(0, 2);
		assertFalse(shadowOf(notification.contentIntent).isCanceled());

		YgomUtility.SetNotificationEnabled(false);
		Robolectric.buildService(YgomGcmListenerService.class, push).create().startCommand(0, 3);
		// Still 2 after the third delivery: with notifications switched off, the listener posts
		// nothing.
		assertEquals(2, notifications.size());
	}
}
