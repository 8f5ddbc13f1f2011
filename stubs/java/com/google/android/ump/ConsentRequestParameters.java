/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no package registry serves. It
 * holds only the members the app calls and always answers that no consent form is required.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
