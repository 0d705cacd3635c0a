package com.brivovik.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device network helpers bound to one Activity. Calls that block, such as
 * forceMobileConnectionForAddress, belong on a worker thread.
 */
public class NetworkUtils
{
	private static final String TAG = "NetworkUtils";
	private int mDebugLevel;
	
	public interface MobileConnectionResult
	{
		void success(Network n);
		void failure();
	}
	
	private Activity mActivity;

	NetworkUtils(Activity act, int debugLevel)
	{
		mActivity = act;
		mDebugLevel = debugLevel;
	}
	
	/**
	 * On Lollipop and later this reads only the mobile data setting, which defaults to 1 when
	 * absent, so it does not prove a live cellular link. Older versions check the active network
	 * instead.
	 */
	public static boolean isMobileConnected(Context c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return Settings.Global.getInt(c.getContentResolver(), "mobile_data",1) == 1;
		}
		else {
			ConnectivityManager connect = (ConnectivityManager) c.getSystemService( Context.CONNECTIVITY_SERVICE );
			if( connect == null ) {
				return false;
			}
			NetworkInfo activeNetwork = connect.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		}
	}

	/**
	 * Checks if the device is in airplane mode.
	 *
	 * @return <code>true</code> if enabled.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isAirplaneModeOn()
	{
		// Before API 17 the airplane flag is read from Settings.System, from 17 on from
		// Settings.Global. A missing setting counts as off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.System.getInt(mActivity.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			return Settings.Global.getInt(mActivity.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
	}

	/**
	 * True for any active network, Wi-Fi included, so it does not confirm cellular data.
	 */
	public boolean isInternetConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		if ( cm != null )
		{
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return ( activeNetwork != null && activeNetwork.isConnectedOrConnecting() );
		}

		return false;
	}
	

	/**
	 * Extract the host part from URL to then be transformed to host address
	 */
	private String extractAddressFromUrl(String urlString)
	{
		// When the string does not parse as a URL it is returned unchanged, which lets a bare host
		// name pass through.
		try
		{
			URL url = new URL(urlString);
			return url.getHost();
		}
		catch ( MalformedURLException e )
		{
			if( mDebugLevel > 0 ) {
				Log.e(TAG, e.getMessage());
			}
		}

		return urlString;
	}
	
	/**
	 * Convert host part to it's address
	 */
	private static int lookupHost(String hostname)
	{
		InetAddress inetAddress;
		try
		{
			// Resolving the name may block on DNS. An unresolvable host yields -1.
			inetAddress = InetAddress.getByName(hostname);
		}
		catch ( UnknownHostException e )
		{
			return -1;
		}
		
		final byte[] addrBytes = inetAddress.getAddress();
		return ( (addrBytes[3] & 0xff) << 24 )
				| ( (addrBytes[2] & 0xff) << 16 )
				| ( (addrBytes[1] & 0xff) << 8 )
				| ( addrBytes[0] & 0xff );
	}

	/**
	 * Requests host routes for the given URLs over the given network type via the hidden
	 * requestRouteToHost method (pre-Marshmallow devices).
	 */
	private void bindURLsLegacy(String urls[], int itype)
	{
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for( String url : urls ) {
			final String address = extractAddressFromUrl(url);
			// Run a second time on the host, where parsing usually fails and the host comes back
			// unchanged. If the host is empty, the first result is used instead.
			String hostname = extractAddressFromUrl(address);
			if( mDebugLevel > 0 ) {
				Log.i(TAG, "Source address: " + address);
				Log.i(TAG, "Destination host address to route: " + hostname);
			}

			if (TextUtils.isEmpty(hostname)) {
				hostname = address;
			}

			final int hostAddress = lookupHost(hostname);
			if (hostAddress == -1) {
				if (mDebugLevel > 0) {
					Log.w(TAG, "Wrong host address transformation, result was -1");
				}

				// Only this URL goes unrouted; the ones after it are still routed.
				continue;
			}

			if (cm != null) {
				try {
					final Method requestRouteToHost = cm.getClass().getMethod
							("requestRouteToHost", Integer.TYPE, Integer.TYPE);
					// A false result is only logged, so the caller still goes on to report
					// success.
					final Boolean resultBool = (Boolean) requestRouteToHost.invoke(cm, itype, hostAddress);
					if( mDebugLevel > 0 ) {
						Log.i(TAG, "requestRouteToHost result: " + resultBool);
					}

					if ( !resultBool ) {
						if( mDebugLevel > 0 ) {
							Log.i(TAG, "Wrong requestRouteToHost result: expected true, but was false");
						}
					}
				}
				catch (final Exception e)
				{
					Log.i(TAG, "Wrong requestRouteToHost result: Unable to call requestRouteToHost");
				}
			}
		}

	}

	/**
	 * Tries to obtain a mobile (cellular) connection for the given URLs and reports the result through
	 * the callback. On Lollipop and later an already connected cellular network with internet capability
	 * is used if present; on Marshmallow and later a cellular network is requested otherwise.
	 * On older versions the deprecated startUsingNetworkFeature is used to enable HIPRI and routes
	 * to the specified URLs are created over the mobile interface, in which case the Network
	 * parameter is null and should be ignored. This function must run on a worker thread as it
	 * may block for about 6 seconds while waiting for the mobile connection; the callback runs on
	 * that thread.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void forceMobileConnectionForAddress(final String urls[], final MobileConnectionResult mobileConnectionResult)
	{
		// Every exit reports through the callback, once. On Marshmallow and later a cellular
		// network that is not available within about 6 seconds is reported as failure.
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( null == cm) {
            if( mDebugLevel > 0 ) {
                Log.w(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
            }

            mobileConnectionResult.failure();
            return;
        }

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
        {
            final Network n[] = cm.getAllNetworks();
            // Uses a connected cellular network with internet capability if one already
            // exists, so no new network request is needed.
            for( final Network eachNet : n ) {
                final NetworkCapabilities nc = cm.getNetworkCapabilities(eachNet);
                /* check for transport */
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        final NetworkInfo ni = cm.getNetworkInfo(eachNet);
                        if (ni != null && ni.isAvailable() && ni.isConnected()) {
                            mobileConnectionResult.success(eachNet);
                            return;
                        }
                    }
                }
            }
        }

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
			final NetworkRequest.Builder builder = new NetworkRequest.Builder();
			// Requires a cellular, non-VPN, unrestricted network with internet. Wi-Fi is excluded
			// so the request cannot be met by Wi-Fi.
			builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			final NetworkRequest networkRequest = builder.build();

			// onAvailable only hands the network to this thread, which reports once and then
			// releases the request.
			final Network available[] = new Network[ 1 ];
			final CountDownLatch availableLatch = new CountDownLatch( 1 );
			final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					available[ 0 ] = network;
					availableLatch.countDown();
				}
			};

			cm.requestNetwork( networkRequest, callback );
			try {
				if( availableLatch.await(6, TimeUnit.SECONDS) ) {
					mobileConnectionResult.success(available[ 0 ]);
				}
				else {
					mobileConnectionResult.failure();
				}
			}
			catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				mobileConnectionResult.failure();
			}
			finally {
				cm.unregisterNetworkCallback(callback);
			}
		}
		else
		{
			try {
				final Method startUsingNetworkFeature = cm.getClass().getMethod
						("startUsingNetworkFeature", Integer.TYPE, String.class);
				// A result of -1 reports failure and stops there.
				final int result = ((Integer) startUsingNetworkFeature.invoke(cm, ConnectivityManager.TYPE_MOBILE, "enableHIPRI"));
				if( mDebugLevel > 0 ) {
					Log.i(TAG, "startUsingNetworkFeature for enableHIPRI result: " + result);
				}

				switch (result) {
					case -1:
						Log.w(TAG, "Unexpected result from startUsingNetworkFeature. There may be problems.");
						mobileConnectionResult.failure();
						return;
				}

				try {
					// Polls the HIPRI state for up to 30 × 200 ms, about 6 seconds. If it never
					// connects, routing still runs. An interrupt keeps the interrupt flag and
					// reports failure.
					for (int counter = 0; counter < 30; counter++) {
						final NetworkInfo.State checkState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
						if (0 == checkState.compareTo(NetworkInfo.State.CONNECTED)) {
							break;
						}

						Thread.sleep(200);
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					mobileConnectionResult.failure();
					return;
				}

				bindURLsLegacy(urls, ConnectivityManager.TYPE_MOBILE_HIPRI);
				// Null tells the caller to use the default socket path, since the routes added
				// above carry the traffic.
				mobileConnectionResult.success(null);
			} catch (Exception e) {
				Log.w(TAG, "Could not call startUsingNetworkFeature.");
				mobileConnectionResult.failure();
			}
		}
	}
	

	/**
	 * @param is
	 * @return string content from {@link InputStream}
	 */
	public static String convertStreamToString(InputStream is)
	{
		// Lines are joined with '\n', so a trailing newline is added and the original line endings
		// are lost. A read error returns whatever was read so far. The stream is always closed.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try
		{
			while ( (line = reader.readLine()) != null)
			{
				sb.append(line).append('\n');
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns false when the setting is missing, because the value stays 0.
	 */
	public boolean isWifiCallingEnabled()
	{
		int value = 0;
		try {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
				value = Settings.Global.getInt(mActivity.getContentResolver(), "wfc_ims_mode");
			}
			else {
				value = Settings.System.getInt(mActivity.getContentResolver(), "wfc_ims_mode");
			}
		}
		catch (Settings.SettingNotFoundException ignored) {
		}

		// A mode value of 2 means "Wi-Fi preferred"
		return value == 2;
	}

}
