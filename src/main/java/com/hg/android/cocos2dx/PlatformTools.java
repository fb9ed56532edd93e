/*
 * Bridges native game calls to Android UI services: a system alert dialog whose button choice is
 * sent back through NativeMessageHandler, and local notifications scheduled with AlarmManager.
 * Each public method posts its work to the UI thread of the activity returned by
 * Application.getInstance(). A scheduled notification is built up front, packed into a broadcast
 * intent, and posted later by NotificationReceiver. Its id is also kept in the "alarm" shared
 * preference as a list such as "12;-5;". removeAllSystemNotifications reads that list to cancel
 * the pending alarms and then clears it, while NotificationReceiver removes an id once its
 * notification is posted, when an activity is available.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.hg.android.cocos2dx.hgutil.INativeMessageReceiver;
import com.hg.android.cocos2dx.hgutil.NativeMessageHandler;

public class PlatformTools
{
  /**
   * The ordinal of each constant is the callback method number sent to native code, so reordering
   * the constants changes the number that is sent.
   */
  private enum CallbackMethods
  {
    CALLBACK_FIRE_ON_MESSAGEBOX_BUTTON_CLICKED
  }

  /**
   * Intent extra keys shared with NotificationReceiver, which reads the built Notification and its
   * id from the alarm broadcast.
   */
  public static final String EXTRA_NOTIFICATION = "com.hg.android.cocos2dx.hgext.NOTI_DATA";
  public static final String EXTRA_NOTIFICATION_ID = "com.hg.android.cocos2dx.hgext.NOTI_IDENTIFIER";

  // MARK: - Public Methods
  public static void displaySystemDialog(final INativeMessageReceiver callbackObject, final String title, final String message, final String defaultButtonText, final String cancelButtonText)
  {
    Activity activity = Application.getInstance();
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Application.getInstance());

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(defaultButtonText, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            onDialogButtonClicked(callbackObject, 1/*YES*/);
          }
        });

        if (cancelButtonText != null)
        {
          dialog.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              onDialogButtonClicked(callbackObject, 0/*NO*/);
            }
          });
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Back or a tap outside the dialog cancels it: with only the default button this
            // counts as that button (1), otherwise as the cancel button (0).
            onDialogButtonClicked(callbackObject, (cancelButtonText == null) ? 1 : 0);
          }
        });

        dialog.create();
        dialog.show();
      }
    });
  }

  static void onDialogButtonClicked(final INativeMessageReceiver callbackObject, final int buttonId)
  {
    // The button id goes as the single string argument, e.g. {"1"} for the default button, with an
    // empty string as the third argument.
    NativeMessageHandler.fireNativeCallback(callbackObject, CallbackMethods.CALLBACK_FIRE_ON_MESSAGEBOX_BUTTON_CLICKED.ordinal(), "", new String[] { String.valueOf(buttonId) });
  }

  public static void scheduleSystemNotification(final String title, final String message, final String soundName, final String iconName, final boolean displayBadge, final int delaySeconds)
  {
    // TODO: Use displayBadge and add it to notification

    Activity activity = Application.getInstance();
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // The id is the message's hash, so scheduling the same message again reuses the id, and
        // the same request code with FLAG_UPDATE_CURRENT replaces the earlier alarm instead of
        // adding one; a null message uses id 0.
        int notificationIdentifier = 0;
        if (message != null)
          notificationIdentifier = message.hashCode();

        Context context = Application.getInstance();

        int iconResource = 0;
        if (iconName != null)
          iconResource = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, so a null or unknown icon
        // name falls back to the app's own icon.
        if (iconResource == 0)
          iconResource = context.getApplicationInfo().icon;

        // if clicked, the notification starts the application
        Intent applicationIntent = new Intent(Intent.ACTION_MAIN);
        applicationIntent.setComponent(Application.getInstance().getComponentName());
        applicationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, applicationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
          .setContentTitle(title)
          .setContentText(message)
          .setSmallIcon(iconResource)
          .setAutoCancel(true)
          .setContentIntent(contentIntent);

        // sound
        if (soundName != null && !soundName.equals(""))
        {
          mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
          mBuilder.setDefaults( Notification.DEFAULT_LIGHTS );
        }
        else
        {
          mBuilder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS );
        }

        Notification notification = mBuilder.build();

        // schedule a notification
        Intent alarmIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        alarmIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationIdentifier);
        alarmIntent.putExtra(EXTRA_NOTIFICATION, notification);

        PendingIntent pending = PendingIntent.getBroadcast(context, notificationIdentifier, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is measured on the elapsed-realtime clock that ELAPSED_REALTIME_WAKEUP uses;
        // 1000L makes the product a long, so 30 days (2592000 s) gives 2592000000 ms, past the int
        // range, without overflow.
        long time = SystemClock.elapsedRealtime() + delaySeconds * 1000L;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pending);

        // remember the alarm in an internal list
        String identifier = notificationIdentifier + ";";

        SharedPreferences sharedPref = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
        String alarmList = sharedPref.getString("alarm", "");
        // Only add the alarm if it hasn't been added before: a whole entry, at the start or after a ";"
        if (!(";" + alarmList).contains(";" + identifier))
        {
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.putString("alarm", alarmList + identifier);
          editor.commit();
        }
      }
    });
  }

  public static void removeAllSystemNotifications()
  {
    Activity activity = Application.getInstance();
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        Context c = Application.getInstance();
        NotificationManager manager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sharedPref = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
        String alarmList = sharedPref.getString("alarm", "");

        // split drops trailing empty strings, so "12;-5;" gives ["12", "-5"]; an empty list still
        // gives one empty element, which is skipped below.
        String[] scheduledAlarms = alarmList.split(";");
        int iterator;
        for (iterator = 0; iterator < scheduledAlarms.length; iterator++)
        {
          try
          {
            // entries that aren't valid numbers are logged and skipped
            if (scheduledAlarms[iterator].length() == 0)
              continue;

            int identifier = Integer.parseInt(scheduledAlarms[iterator]);
            Intent alarmIntent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
            // A PendingIntent matches the scheduled one by component and request code, with extras
            // not compared, so this rebuilds a handle to each stored alarm; it is then cancelled
            // itself and in AlarmManager.
            PendingIntent alarmPending = PendingIntent.getBroadcast(activity, identifier, alarmIntent, 0);
            alarmPending.cancel();
            am.cancel(alarmPending);
          }
          catch (NumberFormatException e)
          {
            Log.e("cc", "Error Unscheduling alarm: " + scheduledAlarms[iterator]);
          }
        }
        // The list is cleared after the loop, including any entries that failed to parse.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("alarm", "");
        editor.commit();

      }
    });
  }

}
