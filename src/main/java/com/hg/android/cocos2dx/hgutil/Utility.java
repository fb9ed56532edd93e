package com.hg.android.cocos2dx.hgutil;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

/**
 * Helpers shared by the managers and backends.
 */
public class Utility {

	/**
	 * A missing key gives the default; any other value is true only for "true", in any case.
	 */
	public static boolean getBooleanProperty(String key, HashMap<String, String> properties, boolean defaultValue) {
		String value = properties.get(key);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public static String getStringProperty(String key, HashMap<String, String> properties, String defaultValue) {
		String value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Thread name and id, as "name/id".
	 */
	public static String getThreadInfo() {
		return Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
	}

	/**
	 * Shows the url in a web view over the Application, under the title, closed by a button with
	 * closeButtonText. Links open inside the view.
	 */
	public static void openWebViewForUrl(String title, String url, String closeButtonText) {
		Application activity = Application.getInstance();
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(title);

		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		Button closeButton = new Button(activity);
		closeButton.setText(closeButtonText);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(closeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		dialog.show();
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

}
