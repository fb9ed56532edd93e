package com.hg.android.cocos2dx.hgutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.PlatformTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example: launches the Application under Robolectric and plays the native game's part.
 * It configures the managers with a receiver that prints each callback, inits one module of each
 * kind, drives one request of each and prints what comes back. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Prints each callback as it arrives, then lets RecordingReceiver record it so await can count
	 * it.
	 */
	private final RecordingReceiver receiver = new RecordingReceiver() {
		@Override
		public void onNativeMessageReceived(int callbackID, String handleID, ArrayList<String> params, ArrayList<byte[]> buffers) {
			System.out.println("    callback " + callbackID + ", handle \"" + handleID + "\", params " + params);
			super.onNativeMessageReceived(callbackID, handleID, params, buffers);
		}
	};

	private static HashMap<String, String> config(String... keysAndValues) {
		HashMap<String, String> config = new HashMap<String, String>();
		// Reads arguments as key, value pairs; an odd count would throw on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return config;
	}

	/** Prints the request and waits for its callback. */
	private void request(String what, Runnable request) throws InterruptedException {
		System.out.println(what);
		// Counted before the request runs, so a callback from an earlier step is not taken for
		// this one.
		int before = receiver.calls.size();
		request.run();
		receiver.await(before + 1);
	}

	@Test
	public void run() throws Exception {
		Application app = Robolectric.setupActivity(Application.class);
		System.out.println("started " + app.getComponentName().flattenToShortString());
		DialogManager.configure(receiver);
		InterstitialManager.configure(receiver);
		MoreGames.configure(receiver);
		BillingManager.configure(receiver);

		request("PlatformTools.displaySystemDialog, positive button:", () -> {
			PlatformTools.displaySystemDialog(receiver, "Quit?", "Leave the game?", "Yes", "No");
			// Clicking positive triggers the dialog callback that request is waiting for.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});

		DialogManager.init("info", "com.hg.android.cocos2dx.hgutil.DialogBackendInfoDialog",
				config("info.title", "About", "info.message", "A game", "info.back.button", "Back", "info.policy.button", "Privacy", "info.policy.url", "http://127.0.0.1/privacy.html"));
		request("DialogManager.requestDialog(info), back button:", () -> {
			DialogManager.requestDialog(0, "info");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});

		InterstitialManager.init("admob", "com.hg.android.cocos2dx.hgutil.InterstitialBackendAdmob", config("admob.application.identifier", "example-unit"));
		request("InterstitialManager.requestInterstitial(admob):", () -> InterstitialManager.requestInterstitial("admob"));

		InterstitialManager.init("adcolony", "com.hg.android.cocos2dx.hgutil.InterstitialBackendAdColony",
				config("adcolony.application.identifier", "example-app", "adcolony.zone.identifier", "example-zone", "adcolony.use.rewarded.interstitial", "true"));
		// Runs after the modules are initialised; idling lets whatever it queued on the main
		// looper finish before the request.
		InterstitialManager.postInit();
		shadowOf(Looper.getMainLooper()).idle();
		request("InterstitialManager.requestInterstitial(adcolony):", () -> InterstitialManager.requestInterstitial("adcolony"));

		MoreGames.init("moregames", "MoreGames", config("moregames.base.url", "http://127.0.0.1:9/"));
		// With nothing cached yet, the request still answers through a callback, which request
		// waits for.
		request("MoreGames.displayMoreGames(moregames), no cached page yet:", () -> MoreGames.displayMoreGames("moregames"));

		StandInBillingService store = new StandInBillingService(app);
		store.addProduct("coins", "Coins", 990000, "EUR");
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "Billing"), store);
		BillingManager.init("billing", "com.hg.android.cocos2dx.hgutil.BillingBackendGooglePlay",
				config("billingmanager.consumable.item.0", "coins", "googleplay.developer.key", "the game's public key"));
		// Delivers the service connection before asking whether billing is supported.
		shadowOf(Looper.getMainLooper()).idle();
		request("BillingManager.requestInAppPurchaseSupported(billing):", () -> BillingManager.requestInAppPurchaseSupported("billing"));
		// Disposing unbinds the service and ends the billing worker thread.
		BillingManager.dispose("billing");

		System.out.println("PlatformTools.scheduleSystemNotification in 60 s, then the alarm fires:");
		PlatformTools.scheduleSystemNotification("Game", "Come back and play", null, null, false, 60);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Fires at once rather than after 60 s; idle then lets the posted notification appear.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("    notification posted: " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
