/*
 * Stand-in for the device's cellular network, for Robolectric. It is not part of the library.
 * Robolectric's android.net.Network cannot open connections, so this shadow opens them through
 * the machine's own network stack, and putDeviceOnCellular gives the device a connected cellular
 * network with internet, which Robolectric's default ConnectivityManager does not have.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.brivovik.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(Network.class)
public class ShadowCellularNetwork extends ShadowNetwork
{
	private static final int CELLULAR_NET_ID = 100;

	@Implementation
	protected URLConnection openConnection(URL url) throws IOException
	{
		// Unlike Android, where this connection goes over this particular network, here it uses
		// the machine's default route.
		return url.openConnection();
	}

	/**
	 * Adds a connected, available cellular network with the INTERNET capability and makes it the
	 * active one.
	 */
	public static void putDeviceOnCellular(Context context)
	{
		final ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final Network network = ShadowNetwork.newInstance(CELLULAR_NET_ID);
		final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		cm.addNetwork(network, info);
		cm.setNetworkCapabilities(network, capabilities);
		cm.setActiveNetworkInfo(info);
	}
}
