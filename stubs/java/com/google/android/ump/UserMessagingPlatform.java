/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no package registry serves. It
 * holds only the members the app calls and always answers that no consent form is required.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    /** The update always succeeds: consent information is up to date at once. */
    public static ConsentInformation getConsentInformation(Context context) {
        return (activity, params, onSuccess, onFailure) -> onSuccess.onConsentInfoUpdateSuccess();
    }

    /** No form is required, so the listener is told at once, with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
