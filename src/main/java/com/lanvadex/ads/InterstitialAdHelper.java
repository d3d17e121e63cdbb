/*
 * Wraps one AnyThink interstitial for Contants.InterstitialAd_ID that loads on demand and reloads
 * itself after each close. loadAd builds the ad and its listener and starts the first load. showAd
 * either shows a ready ad or starts another load. setCallback registers a hook that is told when a
 * load finishes. loadAd must be called first, because showAd returns at once while no ad object
 * exists.
 */
package com.lanvadex.ads;

import android.app.Activity;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.fakerandroid.boot.Contants;

public class InterstitialAdHelper {
    private static final String TAG = "InterstitialAdHelper";
    private Activity activity;
    private ATInterstitial atInterstitial;
    private Callback callback;

    public InterstitialAdHelper(Activity activity){
        this.activity = activity;
    }

    /**
     * 只加载广告
     */
    public void loadAd() {
        // Each call replaces any earlier ad object held by this helper.
        atInterstitial = new ATInterstitial(activity, Contants.InterstitialAd_ID);
        atInterstitial.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {

                // The callback field is read only when the load finishes, so a callback set after
                // loadAd is still told.
                if(callback != null)
                {
                    callback.onLoaded();
                }
                Log.i(TAG, "onInterstitialAdLoaded");
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                // A failed load is only logged. Nothing retries until showAd starts another load.
                Log.e(TAG, "onInterstitialAdLoadFail:\n" + adError.printStackTrace());
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdClicked:\n"+atAdInfo.toString());
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdShow:\n"+atAdInfo.toString());
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdClose:\n"+atAdInfo.toString());
                // Reloading after each close lets the next showAd find an ad ready.
                atInterstitial.load();
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdVideoStart:\n"+atAdInfo.toString());
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdVideoEnd:\n"+atAdInfo.toString());
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                Log.i(TAG, "onInterstitialAdVideoError:\n" + adError.printStackTrace());
            }
        });
        atInterstitial.load();
    }

    /**
     * 显示广告
     */
    public void showAd() {
        if(atInterstitial == null) {
            return;
        }
        // When no ad is ready, this only starts a load, and nothing is shown when it finishes. The
        // caller must call showAd again, for example from Callback.onLoaded.
        if (atInterstitial.isAdReady()) {
            atInterstitial.show(activity);
        } else {
            atInterstitial.load();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A plain class with empty methods, so a subclass overrides only the hooks it needs.
     */
    public static class Callback {
        public void onLoaded() {
        }
    }
}
