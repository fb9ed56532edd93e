package com.hg.android.cocos2dx.hgutil.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the signature over that data.
 */
public class Purchase {

	private final String mSku;
	private final String mToken;
	private final String mOrderId;

	public Purchase(String purchaseJson, String signature) throws JSONException {
		JSONObject object = new JSONObject(purchaseJson);
		mSku = object.getString("productId");
		mToken = object.optString("purchaseToken");
		mOrderId = object.optString("orderId");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOrderId() {
		return mOrderId;
	}

}
