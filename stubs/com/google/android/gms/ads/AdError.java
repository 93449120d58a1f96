// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is served in no
// usable version. Only the members the app calls; it shows a placeholder ad and grants nothing by itself.
package com.google.android.gms.ads;

public class AdError {
    private final String mMessage;

    public AdError(int code, String message, String domain) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
