package com.hg.android.cocos2dx;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Fires when an alarm set by PlatformTools.scheduleSystemNotification goes off and posts the
 * notification carried in the intent under its identifier.
 */
public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(PlatformTools.EXTRA_NOTIFICATION);
        // Defaults to 0, the same identifier the scheduler uses for a null message.
        int notificationId = intent.getIntExtra(PlatformTools.EXTRA_NOTIFICATION_ID, 0);
        notificationManager.notify(notificationId, notification);
        Activity activity = Application.getInstance();
        
        // remove the alarm from the internal list
        if (activity != null){
            // Entries are stored as "<id>;", so a whole entry is matched here: at the start or
            // after a ";". Without an activity, the notification is still posted but the entry
            // stays in the list.
            String identifier = ";" + notificationId + ";";

            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            String alarmList = ";" + sharedPref.getString("alarm", "");
            if (alarmList.contains(identifier)) {
                alarmList = alarmList.replace(identifier, ";").substring(1);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("alarm", alarmList);
                editor.commit();
            }
        }

    }
}
