package com.brivovik.sdk;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

/**
 * Interface for allowing delegates to the SDK to pass back their input after the SDK completes
 * or fails a transaction
 */

public interface IResultCallback
{
    /**
     * The types of errors that {@link BrivovikSDK} can return
     */
    enum ErrorType
    {
        /**
         * Unrecoverable error
         */
        FATAL,

        /**
         * The authentication failed
         */
        AUTH_FAILURE,

        /**
         * A potentially transient error
         */
        TRANSIENT,

        /**
         * A cellular connection could not be forced and Wi-Fi calling is set to "Wi-Fi preferred".
         */
        WIFI_CALLING_ENABLED
    }

    /**
     * Successfully completed retrieving the VFP or token. Will be called on a background thread.
     * @param vfp The verified phone number
     */
    @WorkerThread
    void success(String vfp);

    /**
     * A number of errors can occur in attempting to retrieve the VFP. This callback will be run on the UI thread.
     * @param errorType An embellishing classification for the error
     * @param error The human-readable description of the error
     */
    @UiThread
    void failure(ErrorType errorType, String error);

    /**
     * Callback to receive progress updates on the process of retrieving a VFP or token.
     * This method will run on the UI thread.
     * @param text A human readable string describing a single step progress
     */
    @UiThread
    void status(String text);
}
