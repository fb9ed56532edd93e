/*
 * Drives the info dialog backend through DialogManager under Robolectric. It checks both what
 * appears on screen and what the game side hears. Before each test, a fresh Application activity
 * starts and DialogManager is pointed at a new RecordingReceiver, whose calls list holds each
 * callback as "callback handle [params]". The request helper registers the backend under an
 * identifier with fixed texts and a policy URL, asks for the dialog, and returns the latest
 * AlertDialog. Tests run the main looper with idle() before they read the receiver or the next
 * started activity.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest {

	/**
	 * Fully qualified name handed to DialogManager.init; a name with no loadable class makes init
	 * return false, as the last test shows.
	 */
	private static final String BACKEND = "com.hg.android.cocos2dx.hgutil.DialogBackendInfoDialog";

	private Application app;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void start() {
		app = Robolectric.setupActivity(Application.class);
		DialogManager.configure(receiver);
	}

	/**
	 * useWebView goes in as the text "true" or "false"; the 0 given to requestDialog matches the
	 * leading 0 of every call the tests expect.
	 */
	private AlertDialog request(String id, String useWebView) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("info.title", "About");
		data.put("info.message", "Made with care");
		data.put("info.back.button", "Back");
		data.put("info.policy.button", "Privacy");
		data.put("info.policy.url", "http://127.0.0.1/policy.html");
		data.put("info.use.webview", useWebView);
		DialogManager.init(id, BACKEND, data);
		DialogManager.requestDialog(0, id);
		// Null when no AlertDialog has shown since Robolectric's reset before the test, which the
		// last test relies on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void infoDialogShowsAndReportsBack() {
		AlertDialog dialog = request("info", "false");
		assertEquals("About", shadowOf(dialog).getTitle());
		assertEquals("Made with care", shadowOf(dialog).getMessage());
		// The policy label is on the negative button and the back label on the positive one.
		assertEquals("Privacy", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Both ways out are checked, pressing back and cancelling a second request, and each is
		// expected to report [1].
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DialogManager.requestDialog(0, "info");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals(List.of("0 info [1]", "0 info [1]"), receiver.calls);
	}

	private static void assertWebViewShows(String title, String closeText) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		// The content view holds one layout whose first child is the WebView and whose second is
		// the close button; the casts below fail if that order changes.
		ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		assertEquals("http://127.0.0.1/policy.html", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
		Button close = (Button) layout.getChildAt(1);
		assertEquals(closeText, close.getText());
		close.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void policyButtonOpensTheUrl() {
		// With WebView off, the policy button is expected to start an ACTION_VIEW intent for the
		// URL and report [0].
		request("info", "false").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/policy.html", view.getDataString());

		// With WebView on, no activity starts and the page opens instead in a dialog titled with
		// the policy label.
		request("webview", "true").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertWebViewShows("Privacy", "Back");

		// With checkActivities(true), Robolectric throws when no activity resolves an intent, so
		// the ACTION_VIEW path fails here and the backend is expected to fall back to the WebView
		// dialog.
		shadowOf(app.getApplication()).checkActivities(true);
		request("info", "false").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertWebViewShows("Privacy", "Back");
		assertEquals(List.of("0 info [0]", "0 webview [0]", "0 info [0]"), receiver.calls);
	}

	@Test
	public void unknownClassOrIdentifierShowsNothing() {
		// init returns false for a class that cannot be loaded, and a later request for that
		// identifier shows no dialog at all.
		assertFalse(DialogManager.init("none", "com.example.NoSuchBackend", new HashMap<String, String>()));
		DialogManager.requestDialog(0, "none");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
