/*
 * Stand-in for the AnyThink ad SDK (not served): a rewarded video, a plain full-screen placeholder
 * whose "video" ends right after it starts, earning the reward; the close button closes it.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.FullScreenAd;
import com.anythink.core.api.PlaceholderAd;

import java.util.Map;

public class ATRewardVideoAd extends FullScreenAd {
    private ATRewardVideoListener listener;
    private Map<String, Object> localExtra;

    public ATRewardVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * The scenario is ignored, and play end and the reward follow the start at once with no video;
     * the AnyThink SDK rewards only after the video has played.
     */
    public void show(Activity activity, String scenario) {
        final ATAdInfo info = showDialog(activity, "Rewarded video ad", Color.rgb(239, 108, 0));
        if (info == null || listener == null) {
            return;
        }
        listener.onRewardedVideoAdPlayStart(info);
        PlaceholderAd.post(() -> {
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
        });
    }

    protected void onLoaded() {
        if (listener != null) listener.onRewardedVideoAdLoaded();
    }

    protected void onFailed(AdError error) {
        if (listener != null) listener.onRewardedVideoAdFailed(error);
    }

    protected void onClosed(ATAdInfo info) {
        if (listener != null) listener.onRewardedVideoAdClosed(info);
    }
}
