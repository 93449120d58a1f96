// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is served in no
// usable version. Only the members the app calls; it shows a placeholder ad and grants nothing by itself.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
