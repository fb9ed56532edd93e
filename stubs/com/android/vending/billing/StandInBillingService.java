/*
 * Stand-in for the store's billing service, not the store: bound under Robolectric for the
 * intent that BillingBackendGooglePlay binds. It answers from what it holds: a catalogue of SKUs
 * and the purchases it owns. It answers unpaid: it owns nothing, and its purchase screen ends
 * cancelled, unless a test's own call sets otherwise.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final int PAGE_SIZE = 2;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    /** purchase token -> { sku, purchase data, signature } */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    /**
     * The purchase screen here has no user: it ends cancelled with response code 1 unless
     * setPurchaseResult sets otherwise, whereas in the real store the outcome depends on what the
     * user does.
     */
    private int mPurchaseResultCode = Activity.RESULT_CANCELED;
    private Intent mPurchaseResultData = new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);

    public StandInBillingService(Context context) {
        mContext = context;
    }

    public void addProduct(String sku, String title, long priceAmountMicros, String currencyCode) throws JSONException {
        mCatalogue.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", "inapp")
                .put("title", title)
                .put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1000000.0, currencyCode))
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currencyCode));
    }

    /** A test's own call: the store owns this purchase from now on. */
    public void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        mOwned.put(purchase.getString("purchaseToken"), new String[] { purchase.getString("productId"), purchaseData, signature });
    }

    /** A test's own call: how the purchase screen ends. */
    public void setPurchaseResult(int resultCode, Intent data) {
        mPurchaseResultCode = resultCode;
        mPurchaseResultData = data;
    }

    public int getPurchaseResultCode() {
        return mPurchaseResultCode;
    }

    public Intent getPurchaseResultData() {
        return mPurchaseResultData;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku);
        Bundle reply = response(RESULT_OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    /** Pages of PAGE_SIZE purchases; the continuation token is the index of the next page. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String[]> owned = new ArrayList<String[]>(mOwned.values());
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(owned.size(), start + PAGE_SIZE);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.subList(start, end)) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        reply.putString("INAPP_CONTINUATION_TOKEN", end < owned.size() ? String.valueOf(end) : null);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}
