package gamelib;

import com.unity3d.player.UnityPlayer;

import celb.work.ADType;
import celb.work.AdManager;

/** The ad layer's side of the game: the game shows ads through it, and hears of rewards. */
public class GameApi {
    private static final String UNITY_RECEIVER = "GameApi";

    /** Sends the reward of an ad to the game, with the parameter the game showed the ad with. */
    public static void onRewardAdsSuccess(String param) {
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnRewardAdsSuccess", param == null ? "" : param);
    }

    /** Called by the game: shows an ad of the type (Banner, Inline, Native, RewardedVideo) at a source. */
    public static void showAd(String type, String source, String param) {
        AdManager.instance().show(ADType.valueOf(type), source, param);
    }
}
