/*
 * Wraps one AnyThink rewarded-video placement as the RewardedVideo ad type for the player
 * activity. init creates the ad object and a listener that logs every event, reloads after each
 * close, and reports a granted reward to GameApi. show records the caller's reward parameter in a
 * static field, then shows a ready ad or starts a load. isReady creates the ad on demand and
 * starts loads at most once per cache-key lifetime. The static rewardParam2 is the only state
 * shared between show and the onReward callback.
 */
package celb.work.topon;

import android.util.Log;

import celb.utils.LogEvent;
import celb.utils.MLog;
import celb.utils.StringUtils;
import celb.work.ADType;
import celb.work.Adpos.AdTypeImpl;
import celb.work.SKUPlayerAcitvity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.blankj.utilcode.util.CacheDiskUtils;
import com.yyxx.buin.activity.MyMainActivity;

import gamelib.GameApi;

import java.util.HashMap;
import java.util.Map;

public class RewardVideo extends AdTypeImpl {
    private static Boolean rewardVideoMark = false;
    /**
     * Static, so it is shared by every instance: show writes it and onReward reads it, then resets
     * it to empty.
     */
    protected   static String rewardParam2 = "";
    /**
     * Stays null until init runs; show and isReady both call init when it is null.
     */
    ATRewardVideoAd mRewardVideoAd;
    public RewardVideo(SKUPlayerAcitvity act) {
        super(act);
    }

    @Override
    public ADType getADType() {
        return ADType.RewardedVideo;
    }

    @Override
    public void init() {
        // The ad is bound to MyMainActivity.sInstance and the configured placement, so both must
        // be set before init runs.
        mRewardVideoAd = new ATRewardVideoAd(MyMainActivity.sInstance, Topon_Constans.REWARD_VIDEO_ID);
        Map<String, Object> localMap = new HashMap<>();
        localMap.put("user_id", "test_userid_001");
        localMap.put("user_custom_data", "test_userdata_001");
        mRewardVideoAd.setLocalExtra(localMap);
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.i(TAG, "onRewardedVideoAdLoaded");
                LogEvent.log("TOPON", "onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdFailed(AdError errorCode) {
                Log.i(TAG, "onRewardedVideoAdFailed error:" + errorCode.printStackTrace());
                LogEvent.log("TOPON", "onRewardedVideoAdFailed");
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayStart:\n" + atAdInfo.toString());
                LogEvent.log("TOPON", "onRewardedVideoAdPlayStart");
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayEnd:\n" + atAdInfo.toString());
                LogEvent.log("TOPON", "onRewardedVideoAdPlayEnd");
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError errorCode, ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayFailed error:" + errorCode.printStackTrace());
                LogEvent.log("TOPON", "onRewardedVideoAdPlayFailed");
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdClosed:\n" + atAdInfo.toString());
                LogEvent.log("TOPON", "onRewardedVideoAdClosed");
                // Reloading on close means the next show can find a ready ad without waiting for
                // isReady to start a load.
                mRewardVideoAd.load();
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayClicked:\n" + atAdInfo.toString());
                LogEvent.log("TOPON", "onRewardedVideoAdPlayClicked");
            }

            @Override
            public void onReward(ATAdInfo atAdInfo) {
                Log.e(TAG, "onReward:\n" + atAdInfo.toString());
                LogEvent.log("TOPON", "onReward");
                // The parameter is cleared after use, so a reward that arrives without a fresh
                // show reports an empty string.
                GameApi.onRewardAdsSuccess(rewardParam2);
                rewardParam2 = "";
            }
        });
    }

    @Override
    public void show(String whichAd,  String rewardParam2) {
        LogEvent.log("TOPON", "RewardCallShow");
        // The parameter shadows the static field, hence the class-qualified assignment; it is
        // stored even when the ad only loads, and stays until a reward arrives or the next show
        // overwrites it.
        RewardVideo.rewardParam2 = rewardParam2;
        if (mRewardVideoAd != null) {
            if (mRewardVideoAd.isAdReady()) {
                mRewardVideoAd.show(MyMainActivity.sInstance, Topon_Constans.REWARD_VIDEO_ID);
            } else {
                // Nothing is shown on this call; the caller must call show again once the load
                // completes.
                mRewardVideoAd.load();
            }
        } else {
            // init only creates the ad and its listener without loading, so this call shows
            // nothing.
            init();
        }
    }

    @Override
    public void hidden() {
    }

    @Override
    public boolean isReady() {
        if (mRewardVideoAd == null){
            init();
            return false;
        }
        if (!mRewardVideoAd.isAdReady()) {
            // Throttle reloads: the cached key blocks another load for a few seconds
            String status = CacheDiskUtils.getInstance().getString("rewardLoadKey");
            if (StringUtils.isEmpty(status)) {
                MLog.info(TAG, "mRewardVideo-begin-load");
                mRewardVideoAd.load();
                // Example: a poll at time 0 starts a load and stores the key for 3 seconds; polls
                // within those 3 seconds find the key and skip loading; once it expires, the next
                // poll loads again.
                CacheDiskUtils.getInstance().put("rewardLoadKey", "1", 3);
            }
            return false;
        }
        // Always true here, because the not-ready case has already returned false.
        return mRewardVideoAd.isAdReady();
    }
}
