/*
 * Wraps a TopOn interstitial. init creates the ad object and its listener and must run before show
 * or isReady, since both use that object. show passes three gates (no interstitial already on
 * screen, throttle flag set, activity not stopped), then clears the throttle flag in AdManager,
 * shows a ready ad or starts a load, and sets the flag again 30 seconds later. A shown ad reports
 * success to GameApi with the shared rewardParam2, and a closed ad triggers the next load so a
 * later show finds one ready.
 */
package celb.work.topon;

import android.os.Handler;
import android.util.Log;

import celb.utils.LogEvent;
import celb.utils.MLog;
import celb.work.ADType;
import celb.work.AdManager;
import celb.work.Adpos.AdTypeImpl;
import celb.work.SKUPlayerAcitvity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.yyxx.buin.activity.MyMainActivity;

import gamelib.GameApi;

public class Interstitial extends AdTypeImpl {
    /**
     * Null until init runs.
     */
    ATInterstitial mInterstitialAd;
    @Override
    public ADType getADType() {
        return ADType.Inline;
    }

    public Interstitial(SKUPlayerAcitvity activity) {
        super(activity);
    }

    @Override
    public void init() {
        mInterstitialAd = new ATInterstitial(MyMainActivity.sInstance, Topon_Constans.INTERSTITIAL_ID);
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                Log.i(TAG, "onInterstitialAdLoaded");
                LogEvent.log("TOPON","onInterstitialAdLoaded");
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                Log.i(TAG, "onInterstitialAdLoadFail:\n" + adError.printStackTrace());
                LogEvent.log("TOPON","onInterstitialAdLoadFail");
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdClicked:\n" + entity.toString());
                LogEvent.log("TOPON","onInterstitialAdClicked");
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdShow:\n" + entity.toString());
                LogEvent.log("TOPON","onInterstitialAdShow");
                // The shared reward value is reported when the ad appears, then cleared so it is
                // not reported twice.
                GameApi.onRewardAdsSuccess(rewardParam2);
                rewardParam2 = "";
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdClose:\n" + entity.toString());
                LogEvent.log("TOPON","onInterstitialAdClose");
                // Reloading on close preloads the next ad for the following show.
                mInterstitialAd.load();
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdVideoStart:\n" + entity.toString());
                LogEvent.log("TOPON","onInterstitialAdVideoStart");
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdVideoEnd:\n" + entity.toString());
                LogEvent.log("TOPON","onInterstitialAdVideoEnd");
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                Log.i(TAG, "onInterstitialAdVideoError:\n" + adError.printStackTrace());
                LogEvent.log("TOPON","onInterstitialAdVideoError");
            }
        });
    }

    @Override
    public void show(String source, String param2) {
        // Each check returns before the throttle flag is touched, so a rejected call does not
        // start a new 30-second window.
        if(AdManager.instance().isInterstitialADShown()){
            MLog.info("celb", "插屏展示中 " + source);
            return;
        }
        if(!AdManager.instance().isInterstitialShowAgain()){
            MLog.info("celb", "插屏展示频繁 " + source);
            return;
        }

        if(MyMainActivity.sInstance.getStopped()){
            MLog.info("celb", "暂停模式 " + source);
            return;
        }
        LogEvent.log("TOPON_InterstitialCallShow");
        // The window starts even when only a load is triggered below, so a call that finds no
        // ready ad still blocks further attempts for 30 s.
        AdManager.instance().setInterstitialShowAgain(false);
        if (mInterstitialAd.isAdReady()) {

            mInterstitialAd.show(MyMainActivity.sInstance);
        } else {
            mInterstitialAd.load();
        }
        // The Handler uses the Looper of the thread calling show; the runnable reopens the gate
        // after 30 000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.instance().setInterstitialShowAgain(true);
            }

        }, 30 * 1000);
    }

    @Override
    public boolean isReady() {

        // Asking for readiness starts a load as a side effect, so a false answer is usually
        // followed by a ready ad later.
        if (!mInterstitialAd.isAdReady()){
            mInterstitialAd.load();
        }
        return mInterstitialAd.isAdReady();
    }

    @Override
    public void hidden() {

    }
}
