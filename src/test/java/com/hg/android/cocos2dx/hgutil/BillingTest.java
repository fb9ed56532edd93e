package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.hg.android.cocos2dx.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String BACKEND = "com.hg.android.cocos2dx.hgutil.BillingBackendGooglePlay";
	/**
	 * Key and value pairs: coins as a consumable, gold as a managed item, and a developer key
	 * entry.
	 */
	private static final String[] CONFIG = { "billingmanager.consumable.item.0", "coins", "billingmanager.managed.item.1", "gold", "googleplay.developer.key", "not-a-key" };

	private Application app;
	private final RecordingReceiver receiver = new RecordingReceiver();
	private StandInBillingService store;

	@Before
	public void start() throws JSONException {
		app = Robolectric.setupActivity(Application.class);
		store = new StandInBillingService(app);
		// Prices are given in micros: 990000 is reported as 0.99 EUR. other is never configured,
		// so it must not show up in item information.
		store.addProduct("coins", "Coins", 990000, "EUR");
		store.addProduct("other", "Other", 1990000, "EUR");
		bind(store);
		BillingManager.configure(receiver);
	}

	@After
	public void dispose() {
		// BillingManager's modules are static and outlive a test, so every id any test may use is
		// disposed.
		for (String id : new String[] { "store", "nokey", "noitems", "broken" }) {
			BillingManager.dispose(id);
		}
	}

	private void bind(IBinder service) {
		// Any later bindService with this intent receives service; calling bind again swaps the
		// binder for modules initialised afterwards.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "Billing"), service);
	}

	private void init(String id, String... keysAndValues) {
		HashMap<String, String> config = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		assertTrue(BillingManager.init(id, BACKEND, config));
		// Lets the service connection queued on the main looper arrive, so the module is connected
		// before any request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String purchase(String sku, String token) throws JSONException {
		return new JSONObject().put("productId", sku).put("purchaseToken", token).put("orderId", "order-" + token).toString();
	}

	@Test
	public void billingSupportFollowsServiceAndConfiguration() throws Exception {
		init("store", CONFIG);
		init("noitems", "googleplay.developer.key", "not-a-key");
		init("nokey", "billingmanager.consumable.item.0", "coins");
		BillingManager.requestInAppPurchaseSupported("store");
		assertEquals(List.of("3 store [1]"), receiver.await(1));
		BillingManager.requestInAppPurchaseSupported("unknown");
		BillingManager.requestInAppPurchaseSupported("noitems");
		BillingManager.requestInAppPurchaseSupported("nokey");
		// An unknown id, a missing item list and a missing developer key each report 0.
		assertEquals(List.of("3 store [1]", "3 unknown [0]", "3 noitems [0]", "3 nokey [0]"), receiver.await(4));
	}

	@Test
	public void itemInformationForKnownSkusThenFinished() throws Exception {
		init("store", CONFIG);
		init("nokey", "billingmanager.consumable.item.0", "coins");
		BillingManager.requestItemInformation("store");
		// Only skus both configured and offered by the store are described: gold is configured but
		// unknown to the store, and other is offered but not configured. Callback 4 with null
		// params closes the list.
		assertEquals(List.of("5 store [coins, 0.99 EUR, Coins]", "4 store null"), receiver.await(2));
		BillingManager.requestItemInformation("nokey");
		assertEquals("4 nokey null", receiver.await(3).get(2));
	}

	private void purchaseThroughScreen(String item) throws InterruptedException {
		IntentSenderRequest before = shadowOf(app).getLastIntentSenderRequest();
		BillingManager.requestPurchase("store", item);
		long end = System.currentTimeMillis() + 5000;
		// The launch happens asynchronously, so poll every 10 ms, for up to 5 s, until a new
		// intent sender request appears.
		while (shadowOf(app).getLastIntentSenderRequest() == before && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Delivers the store's preset result under the request code the backend launched with, as
		// the system would on return.
		shadowOf(app).callOnActivityResult(shadowOf(app).getLastIntentSenderRequest().requestCode, store.getPurchaseResultCode(), store.getPurchaseResultData());
	}

	@Test
	public void purchaseResultsComeBackThroughTheApplication() throws Exception {
		init("store", CONFIG);
		purchaseThroughScreen("coins");
		store.setPurchaseResult(Activity.RESULT_OK, null);
		purchaseThroughScreen("coins");
		store.setPurchaseResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase("gold", "t1")).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		purchaseThroughScreen("coins");
		init("nokey", "billingmanager.consumable.item.0", "coins");
		BillingManager.requestPurchase("nokey", "coins");
		// Status 1 for the store's default result, 8 for RESULT_OK without data and for signed
		// data that does not verify, 5 without a key; the third names gold, taken from the
		// returned data, although coins was requested.
		assertEquals(List.of("1 store [coins, 1]", "1 store [coins, 8]", "1 store [gold, 8]", "1 nokey [coins, 5]"), receiver.await(4));
	}

	@Test
	public void restoreSkipsUnverifiedPurchasesAndStopsOnAMissingList() throws Exception {
		final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
		StandInBillingService broken = new StandInBillingService(app) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				tokens.add(String.valueOf(continuationToken));
				Bundle reply = super.getPurchases(apiVersion, packageName, type, continuationToken);
				reply.remove("INAPP_DATA_SIGNATURE_LIST");
				return reply;
			}
		};
		for (String token : new String[] { "t1", "t2", "t3" }) {
			store.addOwnedPurchase(purchase("coins", token), "c2lnbmF0dXJl");
			broken.addOwnedPurchase(purchase("coins", token), "c2lnbmF0dXJl");
		}
		init("store", CONFIG);
		// Rebinding before the second init makes only the broken module talk to the broken
		// service.
		bind(broken);
		init("broken", CONFIG);
		BillingManager.requestRestorePurchases("store");
		BillingManager.requestInAppPurchaseSupported("store");
		BillingManager.requestRestorePurchases("broken");
		BillingManager.requestInAppPurchaseSupported("broken");
		List<String> calls = receiver.await(2);
		// Each supported request follows its restore, so with both [1] callbacks in and no others,
		// neither restore reported a purchase.
		assertTrue(calls.containsAll(List.of("3 store [1]", "3 broken [1]")));
		assertEquals(2, calls.size());
		// The broken service was asked once, with a null continuation token, so restore stopped at
		// the first reply lacking signatures.
		assertEquals(List.of("null"), tokens);
	}

	@Test
	public void disposeUnbindsAndEndsTheWorker() throws Exception {
		List<Thread> before = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		// statics outlive a test here: start the counter as a new process does, so store takes the first code
		Field nextRequestCode = PluginRegistry.class.getDeclaredField("sNextRequestCode");
		nextRequestCode.setAccessible(true);
		nextRequestCode.setInt(null, 0);
		init("store", CONFIG);
		Thread worker = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("BillingWorkerThread") && !before.contains(thread)) {
				worker = thread;
			}
		}
		// nokey registered no request code, so its dispose leaves store's purchase results
		init("nokey", "billingmanager.consumable.item.0", "coins");
		BillingManager.dispose("nokey");
		purchaseThroughScreen("coins");
		assertEquals(List.of("1 store [coins, 1]"), receiver.await(1));
		BillingManager.dispose("store");
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals(1, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
	}
}
