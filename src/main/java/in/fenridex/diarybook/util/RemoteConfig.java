/*
 * Wraps Firebase Remote Config. fetchConfig gets the shared instance, registers local defaults and
 * starts an asynchronous fetch, and the fetched values are activated when the fetch succeeds.
 * Every getter reads the instance, so fetchConfig must run first. Until a fetch is activated, the
 * getters return these defaults or values activated earlier. Yes/no flags become booleans through
 * an exact match with "yes", and the version checks compare the remote current_version_code with
 * the built-in 117 and with the dismissed code kept through LApplication.
 */
package in.fenridex.diarybook.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import in.fenridex.dairybook.R;

import java.util.HashMap;

public class RemoteConfig {
    private final Activity   activity;
    /**
     * Null until fetchConfig runs, so calling any getter earlier throws NullPointerException.
     */
    private       FirebaseRemoteConfig remoteConfig; //FIrebase remote config instance

    public RemoteConfig(Activity activity) {
        this.activity = activity;
    }

    private long currentVersionCode() {
        return remoteConfig.getLong("current_version_code");
    }

    /**
     * Sets Firebase remote config settings and fetches remote config data from cloud.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void fetchConfig() {
        // 15 min
        int cacheExpiration = 15 * 60; // 15min in seconds.

        // getInstance returns the shared instance, so the defaults and activated values set here
        // are what every other user of it sees.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Built with no options, so the library's default settings apply.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);

        // The defaults cover every key the getters read, so each getter has a value before any
        // fetch completes.
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("current_version_code", 117);
        defaults.put("interstitial_frequency_main", 13);
        defaults.put("interstitial_frequency_add", 12);
        defaults.put("whats_new", "");
        defaults.put("show_ads_in_home", "no");
        defaults.put("show_ads_in_add", "no");
        defaults.put("show_ads_in_view", "no");
        defaults.put("force_update", "no");
        defaults.put("show_smart_ads_home", "no");
        defaults.put("show_smart_ads_view", "no");
        defaults.put("show_ads_add_bottom", "no");
        defaults.put("email_id", LApplication.getAppContext().getString(R.string.feedback_mail_id));
        defaults.put("app_download_link", "https://downloads.example/android");
        defaults.put("min_entries_count_for_ads", 0);

        remoteConfig.setDefaults(defaults);

        // The argument is 900 seconds. A cached fetch younger than that is reused instead of
        // contacting the server.
        Task<Void> fetch = remoteConfig.fetch(cacheExpiration);

        // The listener is bound to the activity, so it is removed if the activity stops before the
        // fetch finishes, and nothing is activated in that case.
        fetch.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values reach the getters only after activation. A failed fetch
                    // leaves the current values in place.
                    remoteConfig.activateFetched();
                    DebugLog.log("RemoteConfig", "Fetch Succeeded "
                        + remoteConfig.getLong("current_version_code")
                        + ", " + remoteConfig.getString("whats_new"));
                }
            }
        });

        // This runs right after the fetch starts, not when it ends, so it logs the values in
        // effect before this fetch.
        DebugLog.log("RemoteConfig", "checkForUpdate: " + remoteConfig.getString("current_version_code")
            + ", " + remoteConfig.getString("whats_new"));
    }

    public long getInterstitialFrequencyMain() {
        return remoteConfig.getLong("interstitial_frequency_main");
    }

    public long getInterstitialFrequencyAdd() {
        return remoteConfig.getLong("interstitial_frequency_add");
    }

    public String getWhatsNew() {
        return remoteConfig.getString("whats_new");
    }

    public void dismissUpdate() {
        LApplication.putLong("dismissed_version_code", currentVersionCode());
    }

    /**
     * Example: a remote value of 118 gives true, and the default 117 gives false.
     */
    public boolean isUpdateAvailable() {
        return 117L < currentVersionCode();
    }

    /**
     * Only an exact match with the stored code counts. After dismissing 118, a remote bump to 119
     * is no longer dismissed. 0 is read when nothing has been stored.
     */
    public boolean isUpdateDismissed() {
        return LApplication.getLong("dismissed_version_code", 0L) == currentVersionCode();
    }

    /**
     * Exact, case-sensitive match: "Yes", "no" or any other value gives false.
     */
    public boolean shouldShowAdsInHome() {
        return remoteConfig.getString("show_ads_in_home").equals("yes");
    }

    public boolean shouldShowSmartAdsHome() {
        return remoteConfig.getString("show_smart_ads_home").equals("yes");
    }

    public boolean shouldShowAdsInAdd() {
        return remoteConfig.getString("show_ads_in_add").equals("yes");
    }

    public boolean shouldShowAdsAddBottom() {
        return remoteConfig.getString("show_ads_add_bottom").equals("yes");
    }

    public boolean shouldShowAdsInView() {
        return remoteConfig.getString("show_ads_in_view").equals("yes");
    }

    public boolean shouldShowSmartAdsView() {
        return remoteConfig.getString("show_smart_ads_view").equals("yes");
    }

    public boolean isForceUpdate() {
        return remoteConfig.getString("force_update").equals("yes");
    }

    public String getEmailId() {
        return remoteConfig.getString("email_id");
    }

    public String getAppDownloadLink() {
        return remoteConfig.getString("app_download_link");
    }

    public long getMinEntriesCountForAds() {
        return remoteConfig.getLong("min_entries_count_for_ads");
    }
}
