package com.brivovik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brivovik.sdk.stubs.ShadowCellularNetwork;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the SDK, against the carrier stand-in:
 * mvn -q test -Dtest=Example -Dip.url=http://127.0.0.1:8080/whatismyip -Dauth.url='http://127.0.0.1:8080/verify?session=1'
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws InterruptedException
	{
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final BrivovikOptions options = new BrivovikOptions() {
			@Override
			public Activity getActivity() { return activity; }

			@Override
			public void handleFailure(FailureMode failureMode, String failureMessage) { say("handleFailure: " + failureMode + ": " + failureMessage); }

			@Override
			public void identifiedCellularIP(String deviceCellularIP) { say("identifiedCellularIP: " + deviceCellularIP); }

			// Prints on the UI thread, so that lines keep the order in which the SDK posts its callbacks.
			void say(String line) { activity.runOnUiThread(() -> System.out.println(line)); }
		};
		// Null when -Dip.url is not given.
		options.mIPQueryURL = System.getProperty("ip.url");
		final BrivovikSDK sdk = new BrivovikSDK(options);
		ShadowCellularNetwork.putDeviceOnCellular(activity);

		final CountDownLatch done = new CountDownLatch(1);
		// The SDK calls block, so they run here while the loop below keeps the UI thread serving
		// callbacks.
		new Thread(() -> {
			final String ip = sdk.getDeviceCellularIP();
			activity.runOnUiThread(() -> System.out.println("getDeviceCellularIP: " + ip));
			final boolean possible = sdk.isAuthenticationPossible();
			activity.runOnUiThread(() -> System.out.println("isAuthenticationPossible: " + possible));
			sdk.authenticate(System.getProperty("auth.url"), new IResultCallback() {
				@Override
				public void success(String vfp) {
					// Called on a background thread: handed to the UI thread like the other callbacks.
					activity.runOnUiThread(() -> { System.out.println("success: " + vfp); done.countDown(); });
				}

				@Override
				public void failure(ErrorType errorType, String error) { System.out.println("failure: " + errorType + ": " + error); done.countDown(); }

				@Override
				public void status(String text) { System.out.println("status: " + text); }
			});
		}).start();

		// Status, failure and the options' callbacks are posted to the UI thread: run them until
		// authentication ends.
		while( done.getCount() > 0 ) {
			// Without idling, posted callbacks never run and the latch never reaches zero.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
