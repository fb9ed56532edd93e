package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A static module that shows a page of other games from a zip kept in the app cache dir and
 * refreshes that cache on a background thread.
 */
public class MoreGames {

  public static final String INTENT_EXTRA_MODULE_IDENTIFIER = "com.hg.moregames.extra.moduleidentifier";
  public static final String INTENT_EXTRA_LOAD_WITH_URL = "com.hg.moregames.extra.loadwithUrl";
  public static final String INTENT_EXTRA_WEBVIEW_URL = "com.hg.moregames.extra.url";

  public static final String BACKEND_KEY_PLATFORM = "moregames.platform";
  public static final String BACKEND_KEY_BASE_URL = "moregames.base.url";
  public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "moregames.debug.logs";

  private static boolean enableDebugLogs = false;
   
  public static final String TAG = "MoreGames";

  public static final String CACHE_SUBDIR = "moregames";

  // The enum order has to correspond with the callback order
  // expected by the native code
  public enum CallbackMethods {
    CALLBACK_ON_PLAY_BUTTON_CLICKED,
  }

  private static INativeMessageReceiver sNativeMessageReceiver = null;

  private static MoreGames moreGamesInstance;

  private static String platform;

  private static String baseUrl;

  // to be called by application setup routine
  public static void configure(INativeMessageReceiver nativeMessageReceiver) {
    sNativeMessageReceiver = nativeMessageReceiver;
  }

  private static String moreGamesCacheUrl = null;

  // initializes more games module.
  public static boolean init(final String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
    enableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
    if (moreGamesInstance == null) {
      moreGamesInstance = new MoreGames();
    }

    platform = Utility.getStringProperty(BACKEND_KEY_PLATFORM, backendData, "android");
    baseUrl = Utility.getStringProperty(BACKEND_KEY_BASE_URL, backendData, "https://more.games.example/");

    // The listener ignores the request and result codes, so any result it receives reports a play
    // button click. Each init registers a new listener and overwrites the stored request code.
    moreGamesRequestCode = PluginRegistry.registerActivityResultListener(new IActivityResultListener() {
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
		fireOnPlayButtonClicked(moduleIdentifier);
      }
    });

    return true;
  }

  // disposes more games module
  public static void dispose(final String moduleIdentifier) {
    moreGamesInstance = null;
    PluginRegistry.unregisterActivityResultListener(moreGamesRequestCode);

  }

  /**
   * Shows the More Games overlay.
   */
  public static void displayMoreGames(final String moduleIdentifier) {
    final Activity mainActivity = Application.getInstance();
    mainActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        File cachedir = getMoreGamesCacheDir();
        if (cachedir == null) {
          // there is no cache dir path set.
          fireOnPlayButtonClicked(moduleIdentifier);
        } else {
          // baseUrl and platform become part of the format pattern, so they must not contain '%'.
          String webviewURL = String.format(Locale.US, baseUrl + platform + ".zip", mainActivity.getPackageName());
          boolean loadWithUrl;
          
          if (webviewURL.toLowerCase(Locale.US).endsWith(".zip")) {
            // the url points to a zip file. This will be downloaded and
            // stored at the cache dir
            // the start page is expected to be index.html
            moreGamesCacheUrl = webviewURL;

            // On first use with no cache, nothing is shown. The play callback fires and starts the
            // download, so a later call can show the page.
            if (!isCacheAvailable()) {
              // treat a failed cache check as if the user cancelled the dialog
              fireOnPlayButtonClicked(moduleIdentifier);
              return;
            }

            // in this case, the content is taken from the cache
            // instead of the url
            loadWithUrl = false;
          } else {
            // the url is not a zip archive but pointing to some http location
            loadWithUrl = true;
          }

          Intent moreGamesIntent = new Intent(Application.getInstance(), MoreGamesActivity.class);
          moreGamesIntent.putExtra(INTENT_EXTRA_MODULE_IDENTIFIER, moduleIdentifier);
          moreGamesIntent.putExtra(INTENT_EXTRA_LOAD_WITH_URL, loadWithUrl);
          moreGamesIntent.putExtra(INTENT_EXTRA_WEBVIEW_URL, webviewURL);
          // Uses the request code from registration so the result reaches the listener from init.
          // Before init it is -1, and Android returns no result for a negative code.
          Application.getInstance().startActivityForResult(moreGamesIntent, moreGamesRequestCode);
        }
      }
    });
  }

  private static int moreGamesRequestCode = -1;

  /**
   * Starts a cache update, if a cache url is known, and notifies the native
   * side that the more games screen was left.
   */
  private static void fireOnPlayButtonClicked(final String moduleIdentifier) {

    if (moreGamesCacheUrl != null) {
      // a cache url is known, so check for an update
      MoreGamesCacheUpdater updater = new MoreGamesCacheUpdater(moreGamesCacheUrl);
      updater.start();
    }

    NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), moduleIdentifier);
  }

  /**
   * Checks whether there is a cached copy of the more games page in the
   * application's cache dir.
   * 
   * @return true, if there is a cached copy, false otherwise.
   */
  private static boolean isCacheAvailable() {
    boolean isCacheAvailable = false;
    File cacheDir = getMoreGamesCacheDir();

    if (cacheDir != null && cacheDir.exists()) {
      File indexFile = new File(cacheDir, "index.html");
      if (indexFile.exists()) {
        isCacheAvailable = true;
      }
    }

    return isCacheAvailable;
  }

  private static File getMoreGamesCacheDir() {
    File cacheRoot = Application.getInstance().getCacheDir();
    return cacheRoot != null ? new File(cacheRoot, CACHE_SUBDIR) : null;
  }

  /** @return the cached MD5 Hash of the last download */
  public static String getCachedHash() {
    File cachedir = getMoreGamesCacheDir();
    // A missing or unreadable hash file yields an empty string, never null.
    String cachedHash = "";
    if (cachedir != null && cachedir.exists()) {
      try {
        FileInputStream md5IS = new FileInputStream(new File(cachedir, "md5"));
        byte[] data = readFromStream(md5IS);
        md5IS.close();
        // Lowercased and trimmed the same way as the server hash in run(), so the two compare
        // equal.
        cachedHash = new String(data).toLowerCase(Locale.US).trim();
      } catch (IOException e) {
        Log.e(TAG, "get cached hash", e);
        cachedHash = "";
      }
    }
    return cachedHash;
  }

  private static byte[] readFromStream(InputStream inputStream) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // Stops when read returns 0 or -1. The caller closes the stream.
    for (int len; (len = inputStream.read(buffer)) > 0;) {
      baos.write(buffer, 0, len);
    }
    byte[] data = baos.toByteArray();
    baos.close();
    return data;
  }

  /**
   * Returns null on any IOException, which HttpURLConnection also throws for 4xx and 5xx
   * responses.
   */
  private static byte[] download(String urlString) {
    byte[] data = null;
    HttpURLConnection connection = null;
    InputStream responseInputStream = null;
    try {
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");

      connection.connect();

      responseInputStream = connection.getInputStream();

      data = readFromStream(responseInputStream);

      responseInputStream.close();
    } catch (IOException e) {
      Log.e(TAG, "MoreGames WebActivity: download " + urlString, e);
    } finally {
      // releases the connection and its response stream, also when reading failed
      if (connection != null) {
        connection.disconnect();
      }
    }

    return data;
  }

  private static String computeMd5(byte[] data) {
    String hash = "";

    try {
      MessageDigest messageDigest;
      messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update(data);
      StringBuilder hex = new StringBuilder();
      for (byte md5byte : messageDigest.digest()) {
        // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff" and 10 gives "0a", so a
        // 16-byte digest gives 32 characters.
        hex.append(String.format("%02x", md5byte));
      }
      hash = hex.toString();

    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "compute MD5 Hash", e);
    }

    return hash;
  }

  /**
   * Updates the MoreGames cached content by loading the zip file from the given
   * URL, first checking the md5, than downloading and extracting it.
   */
  private static class MoreGamesCacheUpdater extends Thread {
    private final String url;

    /**
     * Creates a new MoreGamesCacheUpdater with minimum thread priority
     * to update the cache with the given URL
     * 
     * @param url the url pointing to the zip file.
     */
    public MoreGamesCacheUpdater(String url) {
      // Minimum priority keeps the download from competing with the game threads.
      setPriority(Thread.MIN_PRIORITY);
      this.url = url;
    }

    /**
     * loads the moregames cache.
     */
    @Override
    public void run() {
      if (enableDebugLogs)
        Log.i(TAG, "start downloading " + url);

      // The whole URL is lowercased and every ".zip" becomes ".md5", e.g. ".../android.zip"
      // becomes ".../android.md5".
      String md5_url = url.toLowerCase(Locale.US).replace(".zip", ".md5");
      byte[] md5data = download(md5_url);

      if (md5data == null) {
        Log.e(TAG, "failed to load moregames md5 hash.");
      } else {
        String md5_expected = new String(md5data).toLowerCase(Locale.US).trim();
        // A matching stored hash skips the zip download entirely.
        if (md5_expected.equals(getCachedHash())) {
          // cached version is up to date. No need to check further.
          if (enableDebugLogs)
            Log.i(TAG, "moregames hash is up to date.");
        } else {
          // cached version differs from server version.
          // download zip.
          byte[] zipdata = download(url);
          if (zipdata == null) {
            Log.e(TAG, "failed to load moregames cache.");
          } else {
            // Zip was downloaded successfully. Compute MD5 hash
            String md5_computed = computeMd5(zipdata).toLowerCase(Locale.US).trim();
            // The hash is checked before the cache is touched, so a bad download leaves the old
            // cache in place.
            if (!md5_expected.equals(md5_computed)) {
              Log.e(TAG, "md5 hash failed. Has " + md5_computed + ", expected: " + md5_expected);
            } else {
              // zip download and md5 hash are OK. Flush cache and update
              // content.
              File cachedir = getMoreGamesCacheDir();
              
              if (cachedir != null) {
                if (cachedir.exists()) {
                  // listFiles is not recursive, and File.delete fails on non-empty directories, so
                  // nested content can survive this flush.
                  for (File file : cachedir.listFiles()) {
                    file.delete();
                  }
                  cachedir.delete();
                }
  
                cachedir.mkdirs();
  
                // decompress zip stream
                try {
                  ZipInputStream zipstream = new ZipInputStream(new ByteArrayInputStream(zipdata));
                  ZipEntry entry;
                  byte[] buffer = new byte[1024];
  
                  while ((entry = zipstream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                      try {
                        // A name such as "../x" resolves outside the cache dir. Appending the
                        // separator keeps a sibling such as "moregamesx" from passing the prefix
                        // test.
                        File file = new File(cachedir, entry.getName());
                        // reject entries that would be written outside the cache dir
                        if (!file.getCanonicalPath().startsWith(cachedir.getCanonicalPath() + File.separator)) {
                          throw new IllegalArgumentException("zip entry outside of cache dir");
                        }
                        // entries in subfolders need their folders first
                        file.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(file);
                        int len;
  
                        try {
                          while ((len = zipstream.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                          }
                        } finally {
                          fos.close();
                        }
                      } catch (IllegalArgumentException e) {
                        // A failed entry is skipped and extraction goes on with the next one.
                        Log.e(TAG, "store moregames zip #" + entry.getName(), e);
                      } catch (IOException e) {
                        Log.e(TAG, "store moregames zip #" + entry.getName(), e);
                      }
                    }
                    zipstream.closeEntry();
                  }
                } catch (IOException e) {
                  Log.e(TAG, "store moregames zip", e);
                  // Returning before the hash is written makes the next update download again.
                  return;
                }
  
                // The hash is written only after extraction finishes. Entries that failed are then
                // not fetched again until the server hash changes.
                try {
                  FileOutputStream md5fos;
                  md5fos = new FileOutputStream(new File(cachedir, "md5"));
                  md5fos.write(md5data);
                  md5fos.close();
                } catch (IOException e) {
                  Log.e(TAG, "store moregames md5", e);
                  return;
                }
  
                if (enableDebugLogs)
                  Log.i(TAG, "stored moregames cache. hash=" + md5_computed + ", size=" + zipdata.length);
              } //else cache dir is not set.
            }
          }
        }
      }
    }
  }
}
