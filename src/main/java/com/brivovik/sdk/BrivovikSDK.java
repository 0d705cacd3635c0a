package com.brivovik.sdk;

import androidx.annotation.WorkerThread;

/**
 * Public facade. All of the work is delegated to one BrivovikSDKImpl instance.
 */
public final class BrivovikSDK
{
	private BrivovikSDKImpl mImpl;

	/**
	 * Creates an instance which should be cached in order to re-use across an Activity lifespan.
	 * @param options The SDK is configured through this class.
	 */
	public BrivovikSDK( BrivovikOptions options )
	{
		// Keep this instance and reuse it. It caches the cellular IP and remembers the IP lookup
		// in progress, and a new instance starts again without either.
		mImpl = new BrivovikSDKImpl(options);
	}

	/**
	 * Retrieves the device's IP address as seen over the cellular connection.
	 * @return The device's cellular IP, or null if it failed to identify one.
	 */
	@WorkerThread
	public String getDeviceCellularIP()
	{
		return mImpl.getDeviceCellularIP();
	}

	/**
	 * Call as a prerequisite to {@link #authenticate(String, IResultCallback)},
	 * when workflows dictate that the presence or absence of a mobile IP connection must be
	 * checked before attempting authentication.
	 *
	 * @return Whether the device can authenticate against a cellular IP address.
	 */
	@WorkerThread
	public boolean isAuthenticationPossible()
	{
		return mImpl.isAuthenticationPossible();
	}

	/**
	 * Starts authentication by calling the given URL over a cellular connection.
	 * The query parameter r=f is appended to the URL.
	 * This method must run on a background thread.
	 * @param baseURL The entire authentication URL without the query parameter r=f.
	 * @param result Callbacks from the SDK on success or failure must call back with an
	 *               {@link IResultCallback} subclass.
	 */
	@WorkerThread
	public void authenticate( String baseURL, IResultCallback result )
	{
		mImpl.authenticate(baseURL, result);
	}
}
