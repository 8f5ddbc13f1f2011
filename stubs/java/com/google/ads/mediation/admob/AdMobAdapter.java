/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves. It holds only the
 * members the app calls and shows no ads.
 */
package com.google.ads.mediation.admob;

/** Only named as the receiver of the non-personalised-ads extras. */
public class AdMobAdapter {
}
