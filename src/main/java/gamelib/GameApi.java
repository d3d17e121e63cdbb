package gamelib;

import com.unity3d.player.UnityPlayer;

import celb.work.ADType;
import celb.work.AdManager;
import com.yyxx.buin.activity.MyMainActivity;

/** The ad layer's side of the game: the game shows ads through it, and hears of rewards. */
public class GameApi {
    private static final String UNITY_RECEIVER = "GameApi";

    /** Sends the reward of an ad to the game, with the parameter the game showed the ad with. */
    public static void onRewardAdsSuccess(String param) {
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnRewardAdsSuccess", param == null ? "" : param);
    }

    /**
     * Called by the game, from its own thread: shows an ad of the type (Banner, Inline, Native,
     * RewardedVideo) at a source, on the game activity's UI thread.
     */
    public static void showAd(String type, String source, String param) {
        MyMainActivity.sInstance.runOnUiThread(() -> AdManager.instance().show(adType(type), source, param));
    }

    /** Called by the game: whether an ad of the type is ready to show. */
    public static boolean isReady(String type) {
        return AdManager.instance().isReady(adType(type));
    }

    /** Called by the game, from its own thread: hides the ad of the type. */
    public static void hideAd(String type) {
        MyMainActivity.sInstance.runOnUiThread(() -> AdManager.instance().hide(adType(type)));
    }

    /** The ad type of a name; null, which no ad is registered for, for a name that is none. */
    private static ADType adType(String name) {
        for (ADType type : ADType.values()) {
            if (type.name().equals(name)) return type;
        }
        return null;
    }
}
