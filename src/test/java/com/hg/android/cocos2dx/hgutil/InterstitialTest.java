/*
 * Runs InterstitialManager with an Admob backend over the stubbed Google Mobile Ads classes, an
 * AdColony backend and a counting backend of its own. It checks the callbacks that reach a
 * RecordingReceiver. Backends are registered by class name under an identifier, with settings
 * parsed from a "key=value" string; tests then request, query readiness and show. Ad events arrive
 * through the main looper, so tests read calls through await, which idles the looper until the
 * count they need has arrived. After each test, the identifiers used are disposed.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private static final String ADMOB = "com.hg.android.cocos2dx.hgutil.InterstitialBackendAdmob";
	private static final String ADCOLONY = "com.hg.android.cocos2dx.hgutil.InterstitialBackendAdColony";
	/**
	 * Ends in an empty zone value, so callers append the zone: APP_AND_ZONE + "z1" gives zone z1.
	 */
	private static final String APP_AND_ZONE = "adcolony.application.identifier=app adcolony.zone.identifier=";

	private ActivityController<Application> controller;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Application.class).setup();
		InterstitialManager.configure(receiver);
	}

	@After
	public void dispose() {
		// Disposes the identifiers the tests register so backends do not carry over between tests;
		// "unknown" is left out because its init returns false.
		for (String id : new String[] { "admob", "dfp", "nounit", "plain", "rewarded", "invalid", "late", "counting" }) {
			InterstitialManager.dispose(id);
		}
	}

	/** backendData from "key=value key=value". */
	private static boolean init(String id, String backendClass, String backendData) {
		HashMap<String, String> data = new HashMap<String, String>();
		// Splits at spaces and then at the first '='. Pieces without '=' are dropped, so "" gives
		// an empty map, and "admob.test.devices=a;b" keeps "a;b" as one value.
		for (String pair : backendData.split(" ")) {
			if (pair.contains("=")) {
				data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		return InterstitialManager.init(id, backendClass, data);
	}

	@Test
	public void admobLoadsShowsAndDismisses() throws Exception {
		init("admob", ADMOB, "admob.application.identifier=unit admob.test.devices=a;b");
		init("dfp", ADMOB, "admob.application.identifier=unit admob.use.dfp=true");
		// No ad unit id: the stubbed InterstitialAd fails its load, which is expected to come back
		// as code 3 with [5].
		init("nounit", ADMOB, "");
		InterstitialManager.requestInterstitial("admob");
		InterstitialManager.requestInterstitial("dfp");
		InterstitialManager.requestInterstitial("nounit");
		// Loads finish on the main looper, so await(3) idles it until all three results arrive.
		assertEquals(List.of("0 admob null", "0 dfp null", "3 nounit [5]"), receiver.await(3));
		assertTrue(InterstitialManager.isInterstitialReady("admob"));
		assertFalse(InterstitialManager.isInterstitialReady("nounit"));
		InterstitialManager.showInterstitial("admob");
		// nounit never loaded, and its report is expected before admob's, whose open and close the
		// stubbed ad posts to the main looper; await(6) then gives calls 3 to 5.
		InterstitialManager.showInterstitial("nounit");
		assertEquals(List.of("5 nounit null", "4 admob null", "5 admob null"), receiver.await(6).subList(3, 6));
		// Showing clears the stubbed ad's loaded flag, so admob must be requested again before it
		// is ready.
		assertFalse(InterstitialManager.isInterstitialReady("admob"));
	}

	@Test
	public void adColonyZonesRewardsAndPause() throws Exception {
		init("plain", ADCOLONY, APP_AND_ZONE + "z1");
		init("rewarded", ADCOLONY, APP_AND_ZONE + "z2 adcolony.use.rewarded.interstitial=true");
		// No application identifier, so this identifier is expected to fail each request.
		init("invalid", ADCOLONY, "adcolony.zone.identifier=z1");
		InterstitialManager.requestInterstitial("plain");
		// Requested before any postInit, plain is expected to fail first and then to load on the
		// request made after postInit.
		InterstitialManager.postInit();
		// Registered after the first postInit; even after the second postInit, its request is
		// expected to fail.
		init("late", ADCOLONY, APP_AND_ZONE + "z3 adcolony.use.rewarded.interstitial=true");
		InterstitialManager.postInit();
		shadowOf(Looper.getMainLooper()).idle();
		for (String id : new String[] { "plain", "rewarded", "invalid", "late" }) {
			InterstitialManager.requestInterstitial(id);
		}
		assertEquals(List.of("3 plain [5]", "0 plain null", "1 rewarded [10]", "3 invalid [5]", "3 late [5]"), receiver.calls);
		assertTrue(InterstitialManager.isInterstitialReady("rewarded"));
		InterstitialManager.showInterstitial("plain");
		InterstitialManager.showInterstitial("rewarded");
		// Calls 5 to 9: both ads open, then plain closes, and rewarded reports [10] and closes.
		assertEquals(List.of("4 plain null", "4 rewarded null", "5 plain null", "2 rewarded [10]", "5 rewarded null"), receiver.await(10).subList(5, 10));

		// While paused, a rewarded show is expected to open and close without the [10] report;
		// after resume the report comes back.
		controller.pause();
		InterstitialManager.requestInterstitial("rewarded");
		InterstitialManager.showInterstitial("rewarded");
		assertEquals(List.of("1 rewarded [10]", "4 rewarded null", "5 rewarded null"), receiver.await(13).subList(10, 13));
		controller.resume();
		InterstitialManager.requestInterstitial("rewarded");
		InterstitialManager.showInterstitial("rewarded");
		// After 13 calls, the request adds one at index 13, then the show adds open at 14, [10] at
		// 15 and close at 16.
		assertEquals("2 rewarded [10]", receiver.await(17).get(15));
	}

	/**
	 * Reports ready at once and counts dispose calls in a static field, because the manager builds
	 * its own instance from the class name.
	 */
	public static class CountingBackend implements InterstitialBackend {
		static int disposed;

		public void init(String moduleIdentifier, HashMap<String, String> backendData) {
		}

		public void postInit() {
		}

		public void dispose() {
			disposed++;
		}

		public void requestInterstitial() {
		}

		public boolean isInterstitialReady() {
			return true;
		}

		public void showInterstitial() {
		}
	}

	@Test
	public void managerRegistersKnownClassesAndDisposesOnce() {
		// An unloadable class makes init return false and leaves nothing registered to be ready.
		assertFalse(init("unknown", "com.example.NoSuchBackend", ""));
		assertFalse(InterstitialManager.isInterstitialReady("unknown"));
		assertTrue(init("counting", CountingBackend.class.getName(), ""));
		assertTrue(InterstitialManager.isInterstitialReady("counting"));
		InterstitialManager.dispose("counting");
		// The second dispose must not reach the backend again, so the count stays 1 and the
		// identifier is no longer ready.
		InterstitialManager.dispose("counting");
		assertEquals(1, CountingBackend.disposed);
		assertFalse(InterstitialManager.isInterstitialReady("counting"));
	}
}
