/*
 * Loads and shows an AnyThink rewarded video and reloads it after each close. The reward is handed
 * out through the native GiveReward method and an optional Java callback. Apart from OpenRoom,
 * which grants the reward directly, the listener built in loadAd is the only source of reward and
 * load notices. showAd moves to the UI thread to display a ready ad and otherwise starts a new
 * load.
 */
package com.lanvadex.ads;

import android.app.Activity;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.fakerandroid.boot.Contants;

/**
 * Wraps one ATRewardVideoAd for Contants.RewardVideoAd_ID. loadAd must be called before showAd
 * does anything.
 */
public class RewardedVideoAdHelper {
    private static final String TAG = "RewardedVideoAdHelper";
    private Activity activity;

    private ATRewardVideoAd mRewardVideoAd;

    private Callback callback;
    private String extra;

    public RewardedVideoAdHelper(Activity activity){
        this.activity = activity;
    }

    /**
     * 只加载广告
     */
    public void loadAd() {
        // A new ad object on each call. The listener below reads this field, so it acts on
        // whichever ad the field holds when it fires.
        mRewardVideoAd = new ATRewardVideoAd(activity, Contants.RewardVideoAd_ID);
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                if(callback != null)
                {
                    callback.onLoaded();
                }
                Log.i(TAG, "onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                Log.e(TAG, "onRewardedVideoAdFailed error:" + adError.printStackTrace());
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayStart:\n"+atAdInfo.toString());
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayEnd:\n"+atAdInfo.toString());
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayFailed error:" + adError.printStackTrace());
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                // Reloads the ad the field holds at close time, so the next showAd finds one
                // ready.
                mRewardVideoAd.load();
                Log.i(TAG, "onRewardedVideoAdClosed:\n"+atAdInfo.toString());
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayClicked:\n"+atAdInfo.toString());
            }

            @Override
            public void onReward(ATAdInfo atAdInfo) {
                // The native reward runs first, with null data. Then the Java callback receives
                // the current value of the extra field.
                GiveReward(null);
                Log.e(TAG, "onReward:\n"+atAdInfo.toString());
                if(callback != null)
                {
                    callback.onReward(extra);
                }
            }
        });
        mRewardVideoAd.load();
    }

    /**
     * Declared native, so a native library implementing it must be loaded before any reward is
     * given. Otherwise the call throws UnsatisfiedLinkError.
     */
    public native void GiveReward(Object adExtraData);
    /**
     * Grants the same native reward as onReward, without any ad being shown and without telling
     * the callback.
     */
    public void OpenRoom()
    {
        GiveReward(null);
    }

    public void showAd() {
        if(mRewardVideoAd == null) {
            return;
        }
        if (mRewardVideoAd.isAdReady()) {
            // Only the show call is posted to the UI thread. The ready check and the fallback load
            // run on the caller's thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRewardVideoAd.show(activity);
                }
            });

        } else {
            mRewardVideoAd.load();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Empty default hooks. onReward receives the extra string that the reward listener passes in.
     */
    public static class Callback {
        public void onLoaded() {
        }
        public void onReward(String extra) {
        }
    }
}
