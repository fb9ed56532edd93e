package com.hg.android.cocos2dx.hgutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.PlatformTools;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example: launches the Application under Robolectric and plays the native game's part,
 * printing each callback that comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private final INativeMessageReceiver receiver = new INativeMessageReceiver() {
		@Override
		public void onNativeMessageReceived(int callbackID, String handleID, ArrayList<String> params, ArrayList<byte[]> buffers) {
			System.out.println("callback " + callbackID + " handle \"" + handleID + "\" params " + params);
		}
	};

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		Application app = Robolectric.setupActivity(Application.class);
		System.out.println("started " + app.getComponentName().flattenToShortString());

		System.out.println("system dialog, positive button:");
		PlatformTools.displaySystemDialog(receiver, "Quit?", "Leave the game?", "Yes", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		System.out.println("notification scheduled in 60 s, then fired:");
		PlatformTools.scheduleSystemNotification("Game", "Come back and play", null, null, false, 60);
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0));
		idle();
		System.out.println("posted: " + shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0).extras.getString("android.text"));
	}
}
