/*
 * Runs MoreGames against a loopback HTTP server that serves a zip of the page and a file holding
 * an MD5. It checks the cache folder that MoreGames fills under the app's cache directory. Before
 * each test, the server starts on a free port, a fresh activity starts, and module "more" is
 * registered with the server as base URL and a RecordingReceiver for callbacks. display() shows
 * the page, closes it if an activity opened, and waits for the cache-updating threads, so the
 * cache files and the requested paths can be read right after.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

	private Application app;
	private final RecordingReceiver receiver = new RecordingReceiver();
	private HttpServer server;
	/** What the loopback server serves, by path; any other path is 404. */
	private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/**
	 * Paths in arrival order; synchronized because the server's handler threads add to it while
	 * the test thread reads.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private File cache;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, read back later through getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = files.get(path);
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();

		app = Robolectric.setupActivity(Application.class);
		cache = new File(app.getCacheDir(), MoreGames.CACHE_SUBDIR);
		MoreGames.configure(receiver);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("moregames.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		MoreGames.init("more", "MoreGames", data);
	}

	@After
	public void stop() {
		MoreGames.dispose("more");
		server.stop(0);
	}

	/** Serves a zip of the entries (name, text, name, text...) under md5, or the zip's own md5. */
	private void serve(String md5, String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// md5 null serves the zip's real digest; any other text serves a digest that need not
		// match the zip.
		byte[] digest = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
		files.put("/android.zip", bytes.toByteArray());
		// %032x on a positive BigInteger keeps leading zeros, so a digest starting with byte 0x0a
		// still gives 32 hex digits starting "0a".
		files.put("/android.md5", (md5 != null ? md5 : String.format("%032x", new BigInteger(1, digest))).getBytes(StandardCharsets.UTF_8));
	}

	/** Shows the page, closes it where it opened, and waits for the cache updaters that started. */
	private void display() throws InterruptedException {
		MoreGames.displayMoreGames("more");
		// Null when no page activity started; otherwise a cancelled result closes it, and only
		// then does the receiver hear the module.
		IntentForResult page = shadowOf(app).getNextStartedActivityForResult();
		if (page != null) {
			shadowOf(app).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		}
		// Waits up to 5 seconds for each live thread whose class name ends in
		// MoreGamesCacheUpdater, so the download has finished or failed before the cache is read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("MoreGamesCacheUpdater")) {
				thread.join(5000);
			}
		}
	}

	private String cached(String name) throws IOException {
		File file = new File(cache, name);
		// Null for a missing file lets tests tell an absent file from an empty one.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	/**
	 * Seeds a cached page and digest as if an earlier download had written them.
	 */
	private void writeCache(String index, String md5) throws IOException {
		cache.mkdirs();
		Files.write(new File(cache, "index.html").toPath(), index.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(cache, "md5").toPath(), md5.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstDisplayFillsTheCacheFromAMatchingZip() throws Exception {
		serve(null, "index.html", "<h1>Games</h1>", "img/logo.png", "logo");
		display();
		assertEquals(List.of("0 more null"), receiver.calls);
		// With an empty cache, the digest is fetched first, and the zip is fetched because that
		// digest differs from what is cached.
		assertEquals(List.of("/android.md5", "/android.zip"), requests);
		assertEquals("<h1>Games</h1>", cached("index.html"));
		assertEquals("logo", cached("img/logo.png"));
		// The stored md5 file holds the served digest text, which the next display compares
		// against.
		assertEquals(new String(files.get("/android.md5"), StandardCharsets.UTF_8), cached("md5"));

		requests.clear();
		display();
		assertEquals(List.of("0 more null", "0 more null"), receiver.calls);
		// The served digest now matches the stored one, so only the md5 path is requested.
		assertEquals(List.of("/android.md5"), requests);
	}

	@Test
	public void badZipFailedDownloadAndEscapingEntriesLeaveTheCache() throws Exception {
		writeCache("old", "0");
		// The declared digest does not match the zip, so the new page must not replace the old
		// one.
		serve("ffffffffffffffffffffffffffffffff", "index.html", "new");
		display();
		assertEquals("old", cached("index.html"));

		// Removing the zip makes its path 404; the digest still differs from the cached "0", so
		// both paths are requested again and the cache stays.
		files.remove("/android.zip");
		display();
		assertEquals("old", cached("index.html"));
		assertEquals(List.of("/android.md5", "/android.zip", "/android.md5", "/android.zip"), requests);

		// An entry leading out of the cache folder must not be written beside it, while the rest
		// of the zip still is.
		serve(null, "../escaped.html", "out", "index.html", "new");
		display();
		assertEquals("new", cached("index.html"));
		assertFalse(new File(app.getCacheDir(), "escaped.html").exists());
	}

	@Test
	public void cachedPageShowsInMoreGamesActivity() throws Exception {
		writeCache("<h1>Games</h1>", "0");
		MoreGames.displayMoreGames("more");
		// With a cached page present, the activity is expected to load from the cache rather than
		// by URL.
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("more", intent.getStringExtra(MoreGames.INTENT_EXTRA_MODULE_IDENTIFIER));
		assertFalse(intent.getBooleanExtra(MoreGames.INTENT_EXTRA_LOAD_WITH_URL, true));
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/android.zip", intent.getStringExtra(MoreGames.INTENT_EXTRA_WEBVIEW_URL));

		MoreGamesActivity page = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Uri.fromFile(new File(cache, "index.html")).toString(), shadowOf(webView).getLastLoadedUrl());
		// Opening the page alone reports nothing; the receiver hears the module only once the
		// result returns to the app after the back press.
		assertEquals(List.of(), receiver.calls);
		page.onBackPressed();
		assertEquals(true, page.isFinishing());
		shadowOf(app).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(List.of("0 more null"), receiver.calls);
	}
}
