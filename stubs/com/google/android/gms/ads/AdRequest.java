/*
 * Stand-in for AdRequest of Google Mobile Ads (play-services-ads, not served here): an empty
 * request, made with new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
