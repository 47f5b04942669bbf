/*
 * Base activity that lets subclasses load and show interstitial ads, gated by per-screen counters
 * stored in LApplication and by frequency limits from RemoteConfig. onCreate builds and fetches
 * adConfig, so subclasses must call the load and show methods only after super.onCreate.
 * loadInterstitialAd keeps the loaded ad in a field. showInterstitialIfReady shows that ad once
 * the counter for the given key reaches its limit, then drops the ad and resets the counter to 0.
 * getBannerAdSize computes an anchored adaptive banner size from the screen width in dp.
 */
package in.fenridex.diarybook.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.RemoteConfig;

/**
 * Parent Activity for adding/showing interstitial ads.
 */

public class InterstitialAdActivity extends AppCompatActivity {

    /**
     * Null when no ad has loaded, after a failed load, and after the ad has been shown.
     */
    private InterstitialAd interstitialAd;

    /**
     * Set to true when an ad is shown. Nothing in this class resets it.
     */
    protected boolean adShown;
    protected RemoteConfig adConfig;

    /**
     * Blocks overlapping load requests. Both load callbacks clear it.
     */
    private boolean adLoading;

    /**
     * Loads interstitial ad based on frequency.
     */
    protected void loadInterstitialAd(String id, String key) {
        // Loading is skipped while the counter is below the limit. For example, with a limit of 3,
        // a count of 2 returns early and a count of 3 continues. Any key other than these two
        // skips the frequency check.
        if (key.equals("ad_loaded_count_main")) {
            if (LApplication.getInt(key, 0)
                    < adConfig.getInterstitialFrequencyMain())
                return;

        } else if (key.equals("ad_loaded_count_add_view")) {
            if (LApplication.getInt(key, 0)
                    < adConfig.getInterstitialFrequencyAdd())
                return;
        }


        // Loading continues only when the stored value is exactly 1. An unset value reads as 2,
        // which stops here.
        if (1 != LApplication.getInt("product_remove_ads_dairy_book_1", 2)) {
            return;
        }

        if (adLoading)
            return;
        adLoading = true;

        InterstitialAd.load(this, id,
                AppUtils.buildAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        adLoading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        interstitialAd = null;
                        adLoading = false;
                    }
                });
    }

    /**
     * Shows interstitial ad if loaded before.
     */
    protected boolean showInterstitialIfReady(String key) {
        if (1 != LApplication.getInt("product_remove_ads_dairy_book_1", 2)) {
            return false;
        }

        // If no ad is loaded, this returns false even when the frequency is reached, and the
        // counter is left as it is.
        if (interstitialAd != null) {
            boolean frequencyReached = false;
            // This is the same comparison loadInterstitialAd uses. A key that matches neither
            // branch never sets frequencyReached, so no ad is shown for it.
            if (key.equals("ad_loaded_count_main")) {
                if (LApplication.getInt(key, 0)
                        >= adConfig.getInterstitialFrequencyMain())
                    frequencyReached = true;

            } else if (key.equals("ad_loaded_count_add_view")) {
                if (LApplication.getInt(key, 0)
                        >= adConfig.getInterstitialFrequencyAdd())
                    frequencyReached = true;
            }
            if (frequencyReached) {
                LApplication.interstitialShown = true;
                this.adShown = true;
                interstitialAd.show(this);
                // An interstitial is shown once, so the reference is dropped and a fresh load is
                // needed before the next show.
                interstitialAd = null;
                // Resetting the counter to 0 makes both methods wait until it climbs back to the
                // limit.
                LApplication.putInt(key, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an anchored adaptive banner size for the screen width.
     */
    protected AdSize getBannerAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts pixels to dp, the unit the adaptive size API takes. For example, 1080 px at
        // density 2.75 gives 392.7, which truncates to 392.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that adConfig is non-null for subclasses once super.onCreate returns.
        adConfig = new RemoteConfig(this);
        adConfig.fetchConfig();
    }

}
