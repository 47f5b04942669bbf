/*
 * Stand-in for InterstitialAdLoadCallback of Google Mobile Ads (play-services-ads, not served
 * here). With the stand-in InterstitialAd only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
