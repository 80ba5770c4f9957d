// Stand-in for Google Mobile Ads (not served; an ad service is not rebuilt): only the members the app calls.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int mCode;
    private final String mDomain;
    private final String mMessage;

    public LoadAdError(int code, String domain, String message) {
        mCode = code;
        mDomain = domain;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getMessage() {
        return mMessage;
    }
}
