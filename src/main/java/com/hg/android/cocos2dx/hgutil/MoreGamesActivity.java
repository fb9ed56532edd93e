package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Shows the more games page that MoreGames starts: the url where loadWithUrl is set, else the
 * cached index.html. Back finishes it, and MoreGames' result listener hears of it.
 */
public class MoreGamesActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();

    WebView webView = new WebView(this);
    webView.setWebViewClient(new WebViewClient());
    if (intent.getBooleanExtra(MoreGames.INTENT_EXTRA_LOAD_WITH_URL, false)) {
      webView.loadUrl(intent.getStringExtra(MoreGames.INTENT_EXTRA_WEBVIEW_URL));
    } else {
      File cacheDir = new File(getCacheDir(), MoreGames.CACHE_SUBDIR);
      webView.loadUrl(Uri.fromFile(new File(cacheDir, "index.html")).toString());
    }
    setContentView(webView);
  }
}
