package com.brivovik.sdk;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.UiThread;

/**
 *  These Options configure the SDK for a specific Activity and contain the callbacks for identifying the device's IP and handling errors.
 */
public abstract class BrivovikOptions
{
	/**
	 * The Failure Modes defined by {@link BrivovikSDK}
	 */
	public enum FailureMode
	{
		/**
		 * Airplane mode is enabled preventing authentication from occurring
		 */
		AIRPLANE_MODE,

		/**
		 * Wi-Fi Calling is enabled preventing authentication from occurring
		 */
		WIFI_CALLING_ENABLED,

		/**
		 * No cellular internet connection was available
		 */
		NO_CELLULAR_INTERNET,

		/**
		 * The IP URL is incorrect
		 */
		BAD_IP_URL,
	}

	/**
	 * These fields are public and mutable. Set them before building BrivovikSDK so the messages and
	 * the IP lookup URL apply.
	 */
	public String mAirplaneModeFailure = "Authentication isn't possible when airplane mode is enabled.";
	public String mNoCellularInternet = "Can't find a working cellular connection, which is required for secure authentication.";
	public String mWifiCallingEnabled = "Wi-Fi calling setting is set to \"Wi-Fi preferred\" in Android Wireless & Networks settings. \n\nYou must disable that mode in settings in order to use secure authentication.";
	/**
	 * The IP lookup URL is fetched over the cellular connection. Its body is taken as the device's
	 * IP address.
	 */
	public String mIPQueryURL = "http://device.vendor.example/whatismyip";
	/**
	 * Any value above 0 turns on verbose logging and adds more detailed status messages.
	 */
	public int mDebugMode = 0;

	/**
	 * Must return a live Activity. The SDK uses it for system services and to post callbacks to
	 * the UI thread, starting from the constructor.
	 */
	public abstract Activity getActivity();

	/**
	 * Run on UI thread. Called when the device's state prevents an authentication or the IP lookup fails.
	 * The default implementation shows a {@link Toast} with the message
	 * to the user. Override this method to alter that behaviour.
	 * @param failureMode An embellishing classification for the current failure state
	 * @param failureMessage A human-readable description of the failure
	 */
	@UiThread
	public void handleFailure(FailureMode failureMode, String failureMessage)
	{
		Toast.makeText(getActivity(), failureMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Run on UI thread. Called when the SDK identifies the device's cellular IP address.
	 * This is merely a helper to provide the IP for any other use required by the client.
	 * The default implementation is to do nothing.
	 * Override this method to alter that behaviour.
	 * @param deviceCellularIP The device's IP address as seen over the cellular connection
	 */
	@UiThread
	public void identifiedCellularIP(String deviceCellularIP)
	{

	}
}
