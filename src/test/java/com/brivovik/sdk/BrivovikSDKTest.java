package com.brivovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.provider.Settings;

import com.brivovik.sdk.stubs.CarrierServer;
import com.brivovik.sdk.stubs.ShadowCellularNetwork;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrivovikSDKTest
{
	private static final String NUMBER = "+15550100";

	/**
	 * Synchronized because entries come from the worker, the UI thread and the HTTP server's
	 * handler threads.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpServer carrier;
	private HttpServer server;
	/**
	 * Read by the handler when a request arrives, so answer() only needs to be called before the
	 * SDK call it should affect.
	 */
	private int answerCode;
	private String answerBody;
	private Activity activity;
	private BrivovikOptions options;
	private BrivovikSDK sdk;

	@Before
	public void setUp() throws Exception
	{
		carrier = CarrierServer.start(0, Collections.singletonMap("127.0.0.1", NUMBER));
		// Answers what a test sets, for codes and bodies that the carrier stand-in never gives.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The root context catches every path, and the full URI is kept so that tests can check
		// what the SDK appended to the URL it was given.
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			CarrierServer.answer(exchange, answerCode, answerBody);
		});
		server.start();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// handleFailure records "MODE: message" and then calls super, so the default behaviour, a
		// toast of the message, still happens.
		options = new BrivovikOptions() {
			@Override
			public Activity getActivity() { return activity; }

			@Override
			public void handleFailure(FailureMode failureMode, String failureMessage)
			{
				events.add(failureMode + ": " + failureMessage);
				super.handleFailure(failureMode, failureMessage);
			}

			@Override
			public void identifiedCellularIP(String deviceCellularIP) { events.add("ip: " + deviceCellularIP); }
		};
		options.mIPQueryURL = url(carrier, "/whatismyip");
		// Without this the device has no connected cellular network with internet, and
		// isAuthenticationPossible would be false.
		ShadowCellularNetwork.putDeviceOnCellular(activity);
	}

	@After
	public void tearDown()
	{
		carrier.stop(0);
		server.stop(0);
	}

	private static String url(HttpServer s, String path)
	{
		// The port is read back from the server because both servers bind to port 0, which picks a
		// free one.
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	private void answer(int code, String body)
	{
		answerCode = code;
		answerBody = body;
	}

	private void setting(String name, int value)
	{
		Settings.Global.putInt(activity.getContentResolver(), name, value);
	}

	/** Runs an SDK call on a worker thread, as an app must, running the UI thread's callbacks meanwhile. */
	private <T> T onWorker(Callable<T> call) throws Exception
	{
		// The one idle after isDone runs callbacks posted just before the call ended; task.get
		// rethrows a failure in the call wrapped in ExecutionException.
		final FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		idleUntil(task::isDone);
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// Sixty seconds leaves room for the SDK's 15 s wait after a failed lookup or an unanswered
		// network request.
		final long deadline = System.currentTimeMillis() + 60000;
		while( !done.getAsBoolean() ) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Authenticates and returns the callbacks in the order the UI thread gets them, once success or failure has come. */
	private List<String> authenticate(String url) throws Exception
	{
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		onWorker(() -> {
			sdk.authenticate(url, new IResultCallback() {
				@Override
				public void success(String vfp) { activity.runOnUiThread(() -> calls.add("success: " + vfp)); }

				@Override
				public void failure(ErrorType errorType, String error) { calls.add("failure: " + errorType + ": " + error); }

				@Override
				public void status(String text) { calls.add("status: " + text); }
			});
			return null;
		});
		// A second wait is needed because the result can arrive after sdk.authenticate has
		// returned on the worker.
		idleUntil(() -> calls.stream().anyMatch(call -> call.startsWith("success") || call.startsWith("failure")));
		return calls;
	}

	@Test
	public void getDeviceCellularIPReturnsTheCleanedLookupOnceAndCachesIt() throws Exception
	{
		answer(200, "10.1.2.3\n");
		options.mIPQueryURL = url(server, "/whatismyip");
		sdk = new BrivovikSDK(options);

		assertEquals("10.1.2.3", onWorker(sdk::getDeviceCellularIP));
		assertEquals(List.of("ip: 10.1.2.3"), events);
		assertEquals("10.1.2.3", onWorker(sdk::getDeviceCellularIP));
		// The second call is answered from the cache, so the server saw only one request.
		assertEquals(1, requests.size());
	}

	@Test
	public void getDeviceCellularIPFailures() throws Exception
	{
		sdk = new BrivovikSDK(options);
		setting(Settings.Global.AIRPLANE_MODE_ON, 1);
		assertNull(onWorker(sdk::getDeviceCellularIP));
		assertEquals(List.of("AIRPLANE_MODE: Airplane mode is enabled"), events);
		// Reset here so that the later lookups get as far as the URL.
		setting(Settings.Global.AIRPLANE_MODE_ON, 0);

		// Each failed lookup is followed by the full 15 s wait.
		events.clear();
		options.mIPQueryURL = "not a URL";
		assertNull(onWorker(sdk::getDeviceCellularIP));
		assertEquals(List.of("BAD_IP_URL: The URL for IP lookup is incorrect"), events);

		events.clear();
		// The socket is closed when the block ends, so the port is known but nothing listens on it
		// and the connection is refused.
		try( ServerSocket closed = new ServerSocket(0) ) {
			options.mIPQueryURL = "http://127.0.0.1:" + closed.getLocalPort() + "/whatismyip";
		}
		assertNull(onWorker(sdk::getDeviceCellularIP));
		assertEquals(List.of("NO_CELLULAR_INTERNET: The IP URL didn't respond."), events);
	}

	@Test
	public void isAuthenticationPossibleNeedsCellularInternetAndMobileData() throws Exception
	{
		sdk = new BrivovikSDK(options);
		assertTrue(onWorker(sdk::isAuthenticationPossible));

		setting("mobile_data", 0);
		assertFalse(onWorker(sdk::isAuthenticationPossible));
		setting("mobile_data", 1);

		events.clear();
		// With no active network info the check fails and reports the options' mNoCellularInternet
		// text.
		shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(onWorker(sdk::isAuthenticationPossible));
		assertEquals(List.of("NO_CELLULAR_INTERNET: " + options.mNoCellularInternet), events);

		events.clear();
		// The active network info is still null here, yet only the airplane-mode failure is
		// reported, so airplane mode is checked first.
		setting(Settings.Global.AIRPLANE_MODE_ON, 1);
		assertFalse(onWorker(sdk::isAuthenticationPossible));
		assertEquals(List.of("AIRPLANE_MODE: " + options.mAirplaneModeFailure), events);
	}

	@Test
	public void authenticateReturnsTheVerifiedNumber() throws Exception
	{
		sdk = new BrivovikSDK(options);
		assertEquals(List.of(
				"status: Starting secure connection sequence",
				"status: Secure mobile connection enabled; making connection.",
				"status: Secure connection complete.",
				"status: Received VFP.",
				"success: " + NUMBER), authenticate(url(carrier, "/verify?session=1")));
	}

	@Test
	public void authenticateReadsEachAnswer() throws Exception
	{
		sdk = new BrivovikSDK(options);
		// A "token" key is accepted in place of "vfp".
		answer(200, "{\"token\":\"t1\"}");
		assertTrue(authenticate(url(server, "/verify?session=1")).contains("success: t1"));
		// The SDK sends the URL with "&r=f" appended to the query.
		assertEquals(List.of("/verify?session=1&r=f"), requests);

		// 404 maps to AUTH_FAILURE, 410 and a JSON body with no known key map to FATAL, and a body
		// that isn't JSON maps to TRANSIENT.
		answer(404, "");
		assertTrue(authenticate(url(server, "/verify?session=1")).contains("failure: AUTH_FAILURE: Authentication Failure"));
		answer(410, "");
		assertTrue(authenticate(url(server, "/verify?session=1")).contains("failure: FATAL: 410: Resource No Longer Available"));
		answer(200, "{}");
		assertTrue(authenticate(url(server, "/verify?session=1")).contains("failure: FATAL: Unknown response:{}"));
		answer(200, "not JSON");
		assertTrue(authenticate(url(server, "/verify?session=1")).contains("failure: TRANSIENT: Failed to connect with ExampleCorp"));
	}

	@Test
	public void authenticateRequestsACellularNetworkAndReleasesIt() throws Exception
	{
		sdk = new BrivovikSDK(options);
		// The IP is looked up while the cellular network set up in setUp still exists.
		onWorker(sdk::getDeviceCellularIP);
		// Mobile data is off: no cellular network is up until the system answers the SDK's request.
		final ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
		cm.clearAllNetworks();
		final Network cellular = ShadowNetwork.newInstance(100);
		// Stands in for the system: it spins until the SDK registers a network callback and then
		// reports network 100 as available.
		new Thread(() -> {
			while( cm.getNetworkCallbacks().isEmpty() ) {
				Thread.onSpinWait();
			}
			cm.getNetworkCallbacks().iterator().next().onAvailable(cellular);
		}).start();
		assertTrue(authenticate(url(carrier, "/verify?session=1")).contains("success: " + NUMBER));
		// No callback stays registered once authentication has finished.
		assertTrue(cm.getNetworkCallbacks().isEmpty());

		// No answer: failure after the wait, and the request is released too.
		assertTrue(authenticate(url(carrier, "/verify?session=1")).contains("failure: TRANSIENT: Failed to connect with ExampleCorp"));
		assertTrue(cm.getNetworkCallbacks().isEmpty());
	}

	@Test
	public void authenticateWithoutConnectivityManagerBlamesWifiCallingWhenPreferred() throws Exception
	{
		ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
		// The SDK is built without a ConnectivityManager, so it cannot request a cellular network.
		context.removeSystemService(Context.CONNECTIVITY_SERVICE);
		sdk = new BrivovikSDK(options);
		assertTrue(authenticate(url(carrier, "/verify?session=1")).contains("failure: TRANSIENT: Failed to connect with ExampleCorp"));

		// With wfc_ims_mode set to 2 the same failure is reported as WIFI_CALLING_ENABLED with the
		// options' message.
		setting("wfc_ims_mode", 2);
		assertTrue(authenticate(url(carrier, "/verify?session=1")).contains("failure: WIFI_CALLING_ENABLED: " + options.mWifiCallingEnabled));
	}

	@Test
	public void defaultHandleFailureShowsTheOptionsMessage() throws Exception
	{
		// Set before the SDK is built; the default handleFailure shows this text as a toast.
		options.mNoCellularInternet = "Turn on mobile data.";
		sdk = new BrivovikSDK(options);
		shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		onWorker(sdk::isAuthenticationPossible);
		assertEquals("Turn on mobile data.", ShadowToast.getTextOfLatestToast());
	}
}
