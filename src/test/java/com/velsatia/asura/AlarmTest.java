/*
 * Checks AsuraAlarmSystem under Robolectric: scheduling and cancelling alarms by integer handle,
 * the alarm firing into AsuraAlarmReceiver, the notifications and shared-preference records this
 * leaves, and what tapping or dismissing the summary notification does. fire() sends the scheduled
 * PendingIntent itself, as AlarmManager would.
 */
package com.velsatia.asura;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();
	@Rule public RunningActivity m_xMain = new RunningActivity();
	private Context m_xContext;

	@Before
	public void start()
	{
		// The application context, used for the system services each test inspects.
		m_xContext = Asura.getAppContext();
	}

	private static AsuraAlarmProperties properties(String xTitle, String xText)
	{
		AsuraAlarmProperties xProperties = new AsuraAlarmProperties();
		xProperties.setTitle(xTitle);
		xProperties.setText(xText);
		// The group text holds a %d that the summary fills with the number of waiting alarms, as
		// in "2 rewards waiting".
		xProperties.setGroupText("%d rewards waiting");
		xProperties.setChannelID("rewards");
		return xProperties;
	}

	/** AlarmManager fires the alarm: its broadcast reaches AsuraAlarmReceiver. */
	private void fire(int iHandle) throws Exception
	{
		AlarmManager xAlarms = (AlarmManager) m_xContext.getSystemService(Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm xAlarm : shadowOf(xAlarms).getScheduledAlarms())
		{
			// The handle given to schedule is expected to be the request code of the alarm's
			// PendingIntent; every matching alarm is sent.
			if (shadowOf(xAlarm.operation).getRequestCode() == iHandle)
			{
				xAlarm.operation.send();
			}
		}
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scheduledAlarmsAreFoundAndCancelledByHandle()
	{
		// Importance 2 from the caller is expected to become IMPORTANCE_DEFAULT on the channel.
		assertTrue(AsuraAlarmSystem.createNotificationChannel("rewards", "Rewards", "Reward alarms", 2));
		NotificationManager xManager = m_xContext.getSystemService(NotificationManager.class);
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, xManager.getNotificationChannel("rewards").getImportance());

		// Anything other than an AsuraAlarmProperties is refused, and the refused handle stays
		// invalid.
		assertFalse(AsuraAlarmSystem.schedule(0, 60, "not properties", null));
		assertFalse(AsuraAlarmSystem.isValid(0));
		assertTrue(AsuraAlarmSystem.schedule(0, 60, properties("A", "a"), null));
		assertTrue(AsuraAlarmSystem.schedule(1, 60, properties("B", "b"), null));
		assertTrue(AsuraAlarmSystem.isValid(1));
		// With handles 0 and 1 taken the next free one is 2; once 1 is cancelled it is 1 again, so
		// the lowest free handle is returned.
		assertEquals(2, AsuraAlarmSystem.findNextUnusedHandle());

		// Cancelling removes the AlarmManager alarm, leaving only handle 0's; cancelling a handle
		// twice, or one never scheduled, returns false.
		assertTrue(AsuraAlarmSystem.cancel(1));
		assertEquals(1, shadowOf((AlarmManager) m_xContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertFalse(AsuraAlarmSystem.isValid(1));
		assertEquals(1, AsuraAlarmSystem.findNextUnusedHandle());
		assertFalse(AsuraAlarmSystem.cancel(1));
		assertFalse(AsuraAlarmSystem.cancel(5));
	}

	@Test
	public void firedAlarmsNotifyAndATapReachesTheEngine() throws Exception
	{
		ShadowNotificationManager xNotifications = shadowOf((NotificationManager) m_xContext.getSystemService(Context.NOTIFICATION_SERVICE));
		AsuraAlarmSystem.schedule(3, 60, properties("First", "first text"), new byte[] { 7, 8 });
		// Scheduling a handle again replaces the alarm's text and data.
		AsuraAlarmSystem.schedule(4, 60, properties("Second", "stale text"), new byte[] { 1 });
		AsuraAlarmSystem.schedule(4, 60, properties("Second", "second text"), new byte[] { 9 });

		// A fired alarm's handle is no longer valid, and with one alarm shown the notification
		// under Integer.MAX_VALUE carries that alarm's own title and text.
		fire(3);
		assertFalse(AsuraAlarmSystem.isValid(3));
		Notification xFirst = xNotifications.getNotification(Integer.MAX_VALUE);
		assertEquals("First", xFirst.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("first text", xFirst.extras.getString(Notification.EXTRA_TEXT));

		fire(4);
		// After a second alarm fires, the same id holds a summary with the fixed title, the group
		// text formatted with the count and number 2, while alarm 4 gets its own notification
		// under its handle; messages are stored as AlarmMessage plus arrival index, with
		// AlarmCount holding how many.
		Notification xSummary = xNotifications.getNotification(Integer.MAX_VALUE);
		assertEquals("Asura alarms", xSummary.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2 rewards waiting", xSummary.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, xSummary.number);
		assertNotNull(xNotifications.getNotification(4));
		assertEquals("second text", AsuraSharedPreferences.getStringValue("AlarmMessage1", ""));
		assertEquals(2, AsuraSharedPreferences.getIntValue("AlarmCount", 0));

		// The user taps the notification: the main activity gets its intent.
		m_xMain.m_xController.newIntent(shadowOf(xSummary.contentIntent).getSavedIntent());
		// Delivering the summary's content intent clears the stored count and messages.
		assertEquals(0, AsuraSharedPreferences.getIntValue("AlarmCount", 0));
		assertEquals("", AsuraSharedPreferences.getStringValue("AlarmMessage0", ""));
		// Two updates print exactly one alarmCallback line, for handle 4 with its latest data.
		AsuraAlarmSystem.update();
		AsuraAlarmSystem.update();
		assertTrue(m_xEngine.has("alarmCallback(4, [9])"));
		assertEquals(m_xEngine.text().indexOf("alarmCallback"), m_xEngine.text().lastIndexOf("alarmCallback"));
	}

	@Test
	public void dismissingClearsTheStoredAlarms() throws Exception
	{
		AsuraAlarmSystem.schedule(6, 60, properties("Only", "only text"), null);
		fire(6);
		assertEquals("only text", AsuraSharedPreferences.getStringValue("AlarmMessage0", ""));

		// Dismissing the summary sends its delete intent, which also clears the stored count and
		// message.
		PendingIntent xDelete = shadowOf((NotificationManager) m_xContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.MAX_VALUE).deleteIntent;
		xDelete.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AsuraSharedPreferences.getIntValue("AlarmCount", 0));
		assertEquals("", AsuraSharedPreferences.getStringValue("AlarmMessage0", ""));
	}
}
