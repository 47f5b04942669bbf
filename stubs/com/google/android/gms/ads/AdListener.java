/*
 * Stand-in for AdListener of Google Mobile Ads (play-services-ads, not served here). The stand-in
 * AdView never loads an ad, so onAdLoaded is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
