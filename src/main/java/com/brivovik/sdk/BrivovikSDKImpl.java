/*
 * Does the work behind the public SDK facade: it finds the device's IP address over a cellular
 * network and runs an authentication request over cellular, reporting through BrivovikOptions and
 * IResultCallback. Each public method first calls attemptToAcquireIP, which starts at most one
 * background AcquireIPTask. That task asks NetworkUtils for a cellular network and reads the
 * lookup URL. mIPAddress and mAcquireIPTask are guarded by the mIPLatch monitor. The latch is
 * released once, on the first successful lookup, so later waits return at once. authenticate
 * forces a cellular connection and maps the HTTP result to success, status or failure callbacks.
 */
package com.brivovik.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class BrivovikSDKImpl
{
	private final String TAG = "BrivovikSDKImpl";
	private NetworkUtils mNetworkUtils;
	private BrivovikOptions mOptions;
	private Context mContext;
	/**
	 * Set only on the task's success path; nothing in this class sets it back to null.
	 */
	private String mIPAddress = null;
	/**
	 * Non-null while a lookup is running. It is cleared on success and in onPostExecute, so a
	 * lookup that failed lets a later call start a new one.
	 */
	private AcquireIPTask mAcquireIPTask;
	/**
	 * Has a count of one and is counted down only after a successful lookup, so waits that follow
	 * a failed lookup run until their 15 second timeout. Its monitor also guards mIPAddress and
	 * mAcquireIPTask.
	 */
	private final CountDownLatch mIPLatch = new CountDownLatch( 1 );

	@WorkerThread
	private void handleFailure(final BrivovikOptions.FailureMode mode, final String message)
	{
		// Failures are raised on worker threads, but BrivovikOptions.handleFailure expects the UI
		// thread.
		mOptions.getActivity().runOnUiThread(new Runnable() {
			@Override
			@UiThread
			public void run() {
				mOptions.handleFailure(mode, message);
			}
		});
	}

	/**
	 * getActivity is called here, so the options must already return an Activity. The application
	 * context is kept for isMobileConnected.
	 */
	BrivovikSDKImpl( BrivovikOptions options )
	{
		mOptions = options;
		mNetworkUtils = new NetworkUtils(options.getActivity(), options.mDebugMode);
		mContext = options.getActivity().getApplicationContext();
	}

	/**
	 * Returns without waiting. It does nothing when an IP is already known or a lookup task is
	 * still running.
	 */
	private void attemptToAcquireIP()
	{
		// The checks and the start run inside the lock, so two threads calling together start
		// one task.
		synchronized( mIPLatch ) {
			if( null != mIPAddress ) {
				return;
			}

			if( null != mAcquireIPTask ) {
				return;
			}

			mAcquireIPTask = new AcquireIPTask();
			// Runs on the shared thread pool instead of the default serial executor, so the lookup
			// is not queued behind other AsyncTasks.
			mAcquireIPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{ null });
		}
	}

	/**
	 * Returns the cached IP when there is one. In airplane mode it reports a failure and returns
	 * null. Otherwise it waits up to 15 seconds and returns whatever mIPAddress holds then, which
	 * is null after a timeout; lookup failures are reported by the task itself.
	 */
	@WorkerThread
	public String getDeviceCellularIP()
	{
		synchronized (mIPLatch) {
			if( null != mIPAddress ) {
				return mIPAddress;
			}
		}

		if( mNetworkUtils.isAirplaneModeOn() ) {
			handleFailure(BrivovikOptions.FailureMode.AIRPLANE_MODE, "Airplane mode is enabled");
		}
		else {
			attemptToAcquireIP();

			try {
				mIPLatch.await(15, TimeUnit.SECONDS);
			}
			catch ( InterruptedException ie ) {
				Log.e(TAG, "Failed to get device cellular IP");
				handleFailure(BrivovikOptions.FailureMode.NO_CELLULAR_INTERNET, "Can't connect to cellular internet");
			}
		}

		return mIPAddress;
	}

	@SuppressLint("StaticFieldLeak")
	private class AcquireIPTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * forceMobileConnectionForAddress blocks, and its callbacks run on this pool thread before
		 * it returns.
		 */
		protected @WorkerThread Boolean doInBackground(Void... voids)
		{
			final String []urls = new String[ 1 ];
			urls[ 0 ] = mOptions.mIPQueryURL;

			mNetworkUtils.forceMobileConnectionForAddress(urls, new NetworkUtils.MobileConnectionResult() {
				@Override
				public void success(Network n)
				{
					try {
						final URL obj = new URL(mOptions.mIPQueryURL);
						HttpURLConnection urlConnection;

						if( mOptions.mDebugMode > 0 ) {
							Log.i(TAG, "Making connection");
						}

						// A null network comes from the legacy path, where host routes were
						// already bound, so the default connection is used.
						if( null != n )
						{
							// Network.openConnection exists only from Lollipop on.
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
								urlConnection = (HttpURLConnection) n.openConnection(obj);
							}
							else {
								urlConnection = (HttpURLConnection) obj.openConnection();
							}
						}
						else {
							urlConnection = (HttpURLConnection) obj.openConnection();
						}

						InputStream stream = urlConnection.getInputStream();
						ByteArrayOutputStream received = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int count;
						try {
							while ((count = stream.read(buffer)) != -1) {
								received.write(buffer, 0, count);
							}
						}
						finally {
							stream.close();
						}
						// An empty body does not release the latch, so callers that are waiting
						// time out.
						if (received.size() == 0) {
							handleFailure(BrivovikOptions.FailureMode.NO_CELLULAR_INTERNET, "Failed to connect to internet");
						} else {
							// Keeps only hex digits, dots and colons, so trailing newlines and
							// whitespace are stripped, both for mIPAddress and identifiedCellularIP.
							final String deviceIp = new String(received.toByteArray()).replaceAll("[^0-9.:a-fA-F]", "");
							synchronized (mIPLatch) {
								mIPAddress = deviceIp;
								mIPLatch.countDown();
								mAcquireIPTask = null;
							}

							mOptions.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mOptions.identifiedCellularIP(deviceIp);
								}
							});
						}
					}
					catch ( MalformedURLException mue ) {
						Log.e(TAG, "Bad URL: " + mOptions.mIPQueryURL);
						handleFailure(BrivovikOptions.FailureMode.BAD_IP_URL, "The URL for IP lookup is incorrect");
					}
					catch ( IOException ioe ) {
						Log.e(TAG, "Failed to communicate with " + mOptions.mIPQueryURL);
						handleFailure(BrivovikOptions.FailureMode.NO_CELLULAR_INTERNET, "The IP URL didn't respond.");
					}
				}

				@Override
				public @WorkerThread void failure()
				{
					Log.e(TAG, "Failed to force mobile connection for " + mOptions.mIPQueryURL);
					handleFailure(BrivovikOptions.FailureMode.NO_CELLULAR_INTERNET, "Failed in attempting to force a cellular internet connection.");
				}
			});

			// The result is always true and is unused. The connection callbacks have run by the
			// time doInBackground returns.
			return true;
		}

		/**
		 * Runs after every outcome, including failures that never cleared the task, so a later
		 * call can retry the lookup.
		 */
		protected @UiThread void onPostExecute(final Boolean success)
		{
			super.onPostExecute(success);
			synchronized (mIPLatch) {
				mAcquireIPTask = null;
			}
			Log.w(TAG, "IP Acquire: Done.");
		}
	}

	/**
	 * Checks run in order: airplane mode, then any active connection, then the cached or newly
	 * looked-up IP (waiting up to 15 seconds), then mobile data. Each of the first three reports a
	 * failure before returning false.
	 */
	@WorkerThread
	public boolean isAuthenticationPossible()
	{
		if( mNetworkUtils.isAirplaneModeOn() ) {
			handleFailure(BrivovikOptions.FailureMode.AIRPLANE_MODE, mOptions.mAirplaneModeFailure);
			return false;
		}

		if( !mNetworkUtils.isInternetConnection() ) {
			handleFailure(BrivovikOptions.FailureMode.NO_CELLULAR_INTERNET, mOptions.mNoCellularInternet);
			return false;
		}

		attemptToAcquireIP();

		if( null == mIPAddress ) {
			try {
				mIPLatch.await(15, TimeUnit.SECONDS);
			}
			catch ( InterruptedException ie ) {
				Log.w(TAG, "Failed to get device cellular IP");
			}
		}

		if( null == mIPAddress ) {
			handleFailure(BrivovikOptions.FailureMode.NO_CELLULAR_INTERNET, mOptions.mNoCellularInternet);
			return false;
		}

		// The final answer comes from the mobile data setting on Lollipop and later, or from
		// whether the active network is connected on older versions.
		return NetworkUtils.isMobileConnected(mContext);
	}

	/**
	 * Called directly on the worker thread, while status and failure are posted to the UI thread,
	 * as the IResultCallback annotations say.
	 */
	private @WorkerThread void authenticationSuccess(final IResultCallback result, final String vfp)
	{
		result.success(vfp);
	}

	private @WorkerThread void authenticationStatus(final IResultCallback result, final String msg)
	{
		mOptions.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				result.status(msg);
			}
		});
	}

	private @WorkerThread void authenticationFailure(final IResultCallback result, final IResultCallback.ErrorType type, final String msg)
	{
		mOptions.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				result.failure(type, msg);
			}
		});
	}

	/**
	 * @param result Callbacks on success or failure to perform authentication
	 */
	@WorkerThread
	public void authenticate( final String baseURL, final IResultCallback result )
	{
		// Starts the IP lookup in the background; authentication does not wait for it.
		attemptToAcquireIP();

		// Adds r=f to the query string, starting one when baseURL has none.
		final String url = baseURL + (baseURL.contains("?") ? "&" : "?") + "r=f";
		final String[] urls = new String[ 1 ];
		urls[ 0 ] = url;
		authenticationStatus(result, "Starting secure connection sequence");
		if ( mOptions.mDebugMode > 0 ) {
			authenticationStatus(result,"Authenticating to: " + url);
		}

		mNetworkUtils.forceMobileConnectionForAddress(urls, new NetworkUtils.MobileConnectionResult() {
			@Override
			public void success(Network n)
			{
				HttpURLConnection urlConnection;

				try {
					authenticationStatus(result,"Secure mobile connection enabled; making connection.");
					final URL obj = new URL(url);
					if( null != n )
					{
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
							urlConnection = (HttpURLConnection) n.openConnection(obj);
						}
						else {
							urlConnection = (HttpURLConnection) obj.openConnection();
						}
					}
					else {
						urlConnection = (HttpURLConnection) obj.openConnection();
					}

					// A 200, 201 or 202 response has its body read as JSON. A 404 maps to
					// AUTH_FAILURE. A 410 and every other code map to FATAL.
					switch ( urlConnection.getResponseCode() ) {
						case 200:
						case 201:
						case 202: {
							authenticationStatus(result,"Secure connection complete.");

							// Read the contents of the stream and close stream:
							final String resultVFPJSON = NetworkUtils.convertStreamToString(urlConnection.getInputStream());
							// A body that is not a JSON object throws JSONException, which is
							// reported as TRANSIENT.
							final JSONObject responseParsed = new JSONObject(resultVFPJSON);

							if( mOptions.mDebugMode > 0 ) {
								if (responseParsed.has("vfp")) {
									authenticationStatus(result, "Received VFP: " + responseParsed.getString("vfp"));
								} else if (responseParsed.has("token")) {
									authenticationStatus(result, "Received Token: " + responseParsed.getString("token"));
								} else {
									authenticationStatus(result, "Received unknown payload: " + resultVFPJSON);
								}
							}
							else {
								if (responseParsed.has("vfp")) {
									authenticationStatus(result, "Received VFP.");
								} else if (responseParsed.has("token")) {
									authenticationStatus(result, "Received Token.");
								} else {
									authenticationStatus(result, "Received unknown payload.");
								}
							}

							// When the response has both fields, vfp wins over token.
							if (responseParsed.has("vfp")) {
								authenticationSuccess(result, responseParsed.getString("vfp"));
							} else if (responseParsed.has("token")) {
								authenticationSuccess(result, responseParsed.getString("token"));
							} else {
								// toString(2) indents the JSON by two spaces in the failure
								// message.
								authenticationFailure(result, IResultCallback.ErrorType.FATAL, "Unknown response:" + responseParsed.toString(2));
							}
						}
						break;

						case 404:
							authenticationFailure(result, IResultCallback.ErrorType.AUTH_FAILURE, "Authentication Failure");
							break;

						case 410:
							authenticationFailure(result, IResultCallback.ErrorType.FATAL, "410: Resource No Longer Available");
							break;

						default:
							authenticationFailure(result, IResultCallback.ErrorType.FATAL, "Unknown response code:" + urlConnection.getResponseCode());
							break;
					}
				}
				catch ( MalformedURLException mue ) {
					Log.e(TAG, "Bad URL: " + url);
					authenticationFailure(result, IResultCallback.ErrorType.FATAL, "Unexpected URL Failure");
				}
				catch ( IOException ioe ) {
					Log.e(TAG, "Failed to communicate with " + url);
					authenticationFailure(result, IResultCallback.ErrorType.TRANSIENT, "Failed to connect with ExampleCorp");
				}
				catch ( JSONException jsonex ) {
					Log.e(TAG, "Received invalid response from " + url);
					authenticationFailure(result, IResultCallback.ErrorType.TRANSIENT, "Failed to connect with ExampleCorp");
				}
			}

			@Override
			public void failure()
			{
				Log.e(TAG, "Failed to force mobile connection for " + url );

				// When the cellular connection could not be forced, the Wi-Fi calling mode decides
				// the error: "Wi-Fi preferred" gives WIFI_CALLING_ENABLED, and anything else gives
				// TRANSIENT.
				if( mNetworkUtils.isWifiCallingEnabled() ) {
					authenticationFailure(result, IResultCallback.ErrorType.WIFI_CALLING_ENABLED, mOptions.mWifiCallingEnabled);
				}
				else {
					authenticationFailure(result, IResultCallback.ErrorType.TRANSIENT, "Failed to connect with ExampleCorp");
				}
			}
		});
	}
}
