/*
 * Drives UpdateService under Robolectric against a local HTTP server that records each request
 * body and answers with a reply the test may change. setUp stores the server URL and registers
 * apps. runTasks drains background tasks and the main looper before the assertions on request
 * counts, bodies and broadcasts.
 */
package com.sysalix.ota.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.sysalix.ota.DatabaseHelper;
import com.sysalix.ota.common.DownloadFileFromURL;
import com.sysalix.ota.common.Utils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * Filled on the server's handler thread while the test thread reads it, hence a thread-safe
	 * list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Read at each request, so a test may change it before starting the service.
	 */
	private String reply = "{\"IsUpdateAvailable\": false}";
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(Utils.UPDATE_CHECK_API, exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes()));
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Each test starts with one app: com.example.a, version 1.0, webshop id 7.
		setUp(url, "com.example.a", "1.0", "7");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The host's part: the update server's URL and the registered apps. */
	static void setUp(String url, String... apps) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("OTA_SERVICE_URL_PREF", url).commit();
		DatabaseHelper db = new DatabaseHelper(context);
		// apps holds triples of package, version and webshop id, so its length must be a multiple
		// of three; a repeated package breaks the primary key and the insert throws.
		for (int i = 0; i < apps.length; i += 3) {
			db.getWritableDatabase().execSQL("INSERT INTO " + DatabaseHelper.TABLE_APPS
					+ " VALUES (?, ?, ?)", new String[] { apps[i], apps[i + 1], apps[i + 2] });
		}
		db.close();
	}

	/** Waits for the service's AsyncTasks, then runs what they posted to the main looper. */
	static void runTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Intent> broadcasts(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	private void start() throws InterruptedException {
		Intent intent = new Intent().putExtra("PackegeName", "com.example.a");
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 0);
		runTasks();
	}

	@Test
	public void startForPackageBroadcastsItsApkUrl() throws Exception {
		reply = "{\"IsUpdateAvailable\": true, \"ApkUrl\": \"http://host/a.apk\"}";
		setUp(url, "com.example.0", "3", "9");
		start();
		// Two requests come from create, one per app in package order (com.example.0 before
		// com.example.a); the third is for the intent's own package.
		assertEquals(3, requests.size());
		assertEquals("{\"PackageName\":\"com.example.a\",\"Version\":\"1.0\",\"WebShopId\":\"7\"}",
				requests.get(2));
		assertEquals("http://host/a.apk", broadcasts("com.example.a").get(0).getStringExtra("APK_URL"));
	}

	@Test
	public void noUpdateGivesNoBroadcast() throws Exception {
		start();
		assertTrue(broadcasts("com.example.a").isEmpty());
	}

	@Test
	public void noRequestWithoutUrlOrWhileDownloadingOrOffline() throws Exception {
		// An uncaught exception on any thread adds an entry and so fails the zero count.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> requests.add("crash"));
		// Three runs should each send nothing: with an empty URL, with a nonzero download
		// progress, then with no active network.
		setUp("");
		start();
		setUp(url);
		prefs.edit().putInt(DownloadFileFromURL.DOWNLOAD_PROG_PREF, 40).commit();
		start();
		prefs.edit().putInt(DownloadFileFromURL.DOWNLOAD_PROG_PREF, 0).commit();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		start();
		assertEquals(0, requests.size());
	}

	@Test
	public void createChecksEveryAppAndAgainAfterAMinute() throws Exception {
		setUp(url, "com.example.b", "2.1", "8");
		// With no intent, only the checks made by create run.
		Robolectric.buildService(UpdateService.class).create();
		runTasks();
		assertEquals(2, requests.size());
		assertTrue(requests.get(1).contains("\"com.example.b\""));
		// Advancing the main clock by 60 seconds runs the delayed recheck of both apps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		runTasks();
		assertEquals(4, requests.size());
	}

	@Test
	public void postDataMarksInvalidRepliesAndGivesNullWithoutServer() throws Exception {
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		reply = "not json";
		assertTrue(service.postData("com.example.a", "1.0", "7").has("INVALID_RESPONSE"));
		server.stop(0);
		// Once the server stops, the request fails and gives null.
		assertNull(service.postData("com.example.a", "1.0", "7"));
	}

	@Test
	public void isJSONValidAcceptsObjectsAndArraysOnly() {
		UpdateService service = new UpdateService();
		assertTrue(service.isJSONValid("{\"a\": 1}"));
		assertTrue(service.isJSONValid("[1]"));
		assertFalse(service.isJSONValid("plain text"));
	}

	@Test
	public void destroyBroadcastsForceStopService() {
		Robolectric.buildService(UpdateService.class).create().destroy();
		assertEquals(1, broadcasts("ForceStopService").size());
	}
}
