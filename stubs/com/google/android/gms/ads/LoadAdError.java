/*
 * Stand-in for LoadAdError of Google Mobile Ads (play-services-ads, not served here): the reason
 * an ad failed to load, which with the stand-in is always "no fill".
 */
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
