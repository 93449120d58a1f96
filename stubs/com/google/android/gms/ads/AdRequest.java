// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is served in no
// usable version. Only the members the app calls; it shows a placeholder ad and grants nothing by itself.
package com.google.android.gms.ads;

/**
 * An ad request. The placeholder ads need no targeting, so it carries nothing.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
