// Stand-in for Google Mobile Ads (MobileAds): there is no ad network here, initializing just checks its argument.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
    }
}
