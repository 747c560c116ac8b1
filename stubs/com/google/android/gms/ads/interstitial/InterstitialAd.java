// Stand-in for Google Mobile Ads (InterstitialAd): loading always yields an ad; showing it
// displays nothing and reports "showed" then "dismissed", each posted to the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        if (context == null || adUnitId == null || request == null || callback == null) {
            throw new NullPointerException("context, adUnitId, request and callback are required");
        }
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

    /** An ad shows once; showing it again reports a failure. */
    public void show(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }
        final FullScreenContentCallback cb = callback;
        if (cb == null) {
            shown = true;
            return;
        }
        if (shown) {
            main().post(new Runnable() {
                @Override
                public void run() {
                    cb.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown."));
                }
            });
            return;
        }
        shown = true;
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
