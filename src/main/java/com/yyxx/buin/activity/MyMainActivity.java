/*
 * Game activity that publishes itself in sInstance and a bottom-centred banner area in
 * banner_layout, registers an ad network implementation with AdManager, and starts the notice
 * fetch with the configured appid and channel. GameApi reaches the activity through sInstance to
 * run ad calls on its UI thread. getStopped tells whether the activity is between onStop and the
 * next onStart.
 */
package com.yyxx.buin.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import celb.utils.StringUtils;
import celb.work.AdManager;
import celb.work.FakeManager;
import celb.work.SKUPlayerAcitvity;
import celb.work.topon.SKUToponImpl;

/**
 * The game screen with the ad layer: a banner area over the game, the ad network's
 * implementation, and the notice fetch.
 */
public class MyMainActivity extends SKUPlayerAcitvity {
    public static MyMainActivity sInstance;
    public static FrameLayout banner_layout;
    private boolean stopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sInstance = this;
        super.onCreate(savedInstanceState);
        banner_layout = new FrameLayout(this);
        addContentView(banner_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        AdManager.instance().init(new SKUToponImpl());
        FakeManager.initNetMgr(StringUtils.getConfig("appid"), StringUtils.getConfig("channel"), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        // Set before super.onStop, so the flag already reads true while the parent stops.
        stopped = true;
        super.onStop();
    }

    public boolean getStopped() {
        return stopped;
    }
}
