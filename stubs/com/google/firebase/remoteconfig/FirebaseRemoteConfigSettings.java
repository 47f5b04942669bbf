/*
 * Stand-in for FirebaseRemoteConfigSettings (firebase-config, not served here): the stand-in
 * FirebaseRemoteConfig has no server, so the settings carry nothing.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
