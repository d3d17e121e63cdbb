/*
 * Stand-in for the AnyThink ad SDK (not served): what interstitial and rewarded ads share. load
 * makes an ad ready (or fails without a placement id); show puts the placeholder full screen in a
 * dialog over the activity, and its close button closes that ad.
 */
package com.anythink.core.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

public abstract class FullScreenAd {
    protected final Context mContext;
    protected final String mPlacementId;
    private boolean ready = false;

    protected FullScreenAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    protected abstract void onLoaded();

    protected abstract void onFailed(AdError error);

    protected abstract void onClosed(ATAdInfo info);

    public void load() {
        PlaceholderAd.post(() -> {
            if (mPlacementId == null || mPlacementId.isEmpty()) {
                onFailed(new AdError("3001", "placement id is empty"));
                return;
            }
            ready = true;
            onLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    /** Shows the ready ad; returns what the ad is about, or null when none is ready. */
    protected ATAdInfo showDialog(Activity activity, String label, int color) {
        if (!ready) {
            return null;
        }
        ready = false;
        final ATAdInfo info = new ATAdInfo(mPlacementId, label);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(PlaceholderAd.view(activity, label, color, () -> {
            dialog.dismiss();
            onClosed(info);
        }), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
        return info;
    }
}
