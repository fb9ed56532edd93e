/*
 * Exercises PlatformTools under Robolectric. System dialogs are driven through their buttons, and
 * notifications are checked through the shadow alarm and notification managers and the "alarm"
 * preference, which lists ids as "id;" entries. Each test starts an Application and runs queued
 * main-looper work with idle before checking what the receiver recorded. Helpers find an alarm by
 * the notification id in its intent, which the tests expect to be the message's hashCode, or 0 for
 * a null message.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.hg.android.cocos2dx.hgutil.RecordingReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlatformToolsTest {

  private Application app;
  private RecordingReceiver receiver = new RecordingReceiver();

  @Before
  public void start() {
    // Runs the activity through its startup callbacks, which sets the instance
    // Application.getInstance returns before any call below.
    app = Robolectric.setupActivity(Application.class);
  }

  private AlertDialog showDialog(String cancelText) {
    PlatformTools.displaySystemDialog(receiver, "Title", "Message", "Yes", cancelText);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void idle() {
    // Callbacks reach receiver only once queued main-looper tasks run, so every check of calls
    // follows this.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void systemDialogReportsItsButtonsAndCancel() {
    AlertDialog dialog = showDialog("No");
    assertEquals("Title", shadowOf(dialog).getTitle());
    assertEquals("Message", shadowOf(dialog).getMessage());
    assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    showDialog("No").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    showDialog("No").cancel();
    idle();
    // Positive reports param 1, while both the negative button and a plain cancel report 0.
    assertEquals(List.of("0  [1]", "0  [0]", "0  [0]"), receiver.calls);

    dialog = showDialog(null);
    // With a null cancel text the negative button is hidden, and a cancel then reports 1, as the
    // positive button does.
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    dialog.cancel();
    idle();
    assertEquals("0  [1]", receiver.calls.get(3));
  }

  private ScheduledAlarm schedule(String message, String icon) {
    return schedule(message, icon, 60);
  }

  private ScheduledAlarm schedule(String message, String icon, int delaySeconds) {
    PlatformTools.scheduleSystemNotification("Title", message, null, icon, false, delaySeconds);
    // Mirrors the id the tests expect PlatformTools to use: the message's hashCode, or 0 for null.
    int id = message == null ? 0 : message.hashCode();
    // Searched by the id extra rather than by position, as several alarms can be pending at once;
    // null if none matches.
    for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
      if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(PlatformTools.EXTRA_NOTIFICATION_ID, -1) == id)
        return alarm;
    return null;
  }

  private ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  private String alarmList() {
    return app.getPreferences(Context.MODE_PRIVATE).getString("alarm", "");
  }

  private void setAlarmList(String list) {
    app.getPreferences(Context.MODE_PRIVATE).edit().putString("alarm", list).commit();
  }

  @Test
  public void scheduledNotificationIsAWakeUpAlarmListedOnce() {
    long now = SystemClock.elapsedRealtime();
    ScheduledAlarm alarm = schedule("Come back", "no_such_icon");
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    // 60 seconds becomes 60000 ms past elapsed realtime; the exact match relies on the clock not
    // moving during the call.
    assertEquals(now + 60000, alarm.getTriggerAtMs());
    Intent intent = shadowOf(alarm.operation).getSavedIntent();
    assertEquals("Come back".hashCode(), intent.getIntExtra(PlatformTools.EXTRA_NOTIFICATION_ID, -1));
    Notification notification = intent.getParcelableExtra(PlatformTools.EXTRA_NOTIFICATION);
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    // An icon name that resolves to nothing falls back to the application's own icon.
    assertEquals(app.getApplicationInfo().icon, notification.icon);

    // 28 days, past what an int of milliseconds holds
    assertEquals(now + 2419200000L, schedule("Come back", null, 2419200).getTriggerAtMs());
    // Rescheduling the same message replaces its alarm and keeps a single list entry.
    assertEquals(1, alarms().getScheduledAlarms().size());
    assertEquals("Come back".hashCode() + ";", alarmList());
    setAlarmList(alarmList() + "1556837290;");
    schedule(null, null);
    // Entries the test did not schedule survive, and a null message is listed as 0.
    assertEquals("Come back".hashCode() + ";1556837290;0;", alarmList());
  }

  @Test
  public void firedAlarmPostsItsNotificationAndLeavesTheList() {
    schedule("Other", null);
    // fireAlarm hands on the alarm's PendingIntent; idle then lets the fired intent be handled and
    // the notification posted.
    alarms().fireAlarm(schedule("Come back", null));
    idle();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals("Come back", shadowOf(manager).getNotification("Come back".hashCode()).extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Other".hashCode() + ";", alarmList());

    ScheduledAlarm zero = schedule(null, null);
    setAlarmList(alarmList() + "1556837290;");
    alarms().fireAlarm(zero);
    idle();
    // Removing id 0 drops only its own entry, leaving the hand-added one after it.
    assertEquals("Other".hashCode() + ";1556837290;", alarmList());
  }

  @Test
  public void removeAllCancelsPostedAndListedAlarms() {
    ScheduledAlarm alarm = schedule("Come back", null);
    alarms().fireAlarm(schedule("Other", null));
    idle();
    setAlarmList(alarmList() + "junk;");
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    assertEquals(1, alarms().getScheduledAlarms().size());
    PlatformTools.removeAllSystemNotifications();
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    assertEquals(0, alarms().getScheduledAlarms().size());
    assertEquals(true, shadowOf(alarm.operation).isCanceled());
    assertEquals("", alarmList());
  }
}
