// Stand-in for Google Mobile Ads (InterstitialAd): loading always yields an ad; showing it
// displays nothing and reports "showed" then "dismissed", each posted to the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        // The context and request are ignored, whereas the real load fetches an ad over the
        // network.
        main().post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback cb = callback;
        // Without a callback nothing happens, whereas the Mobile Ads InterstitialAd still shows
        // its ad.
        if (cb == null) {
            return;
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                cb.onAdShowedFullScreenContent();
            }
        });
        main().post(new Runnable() {
            @Override
            public void run() {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
