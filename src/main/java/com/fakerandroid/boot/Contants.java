package com.fakerandroid.boot;

import android.widget.RelativeLayout;

import celb.utils.StringUtils;

/** The ad helpers' settings, from the ad layer's config (assets/ad_config.properties). */
public class Contants {
    /** TOP, BOTTOM, or anything else for a centred banner; BannerAd turns it into banner_position. */
    public static String banner_position_value = StringUtils.getConfig("banner_position");
    public static int banner_position = RelativeLayout.ALIGN_PARENT_BOTTOM;
    public static String BANNER_ID = StringUtils.getConfig("banner");
    public static String InterstitialAd_ID = StringUtils.getConfig("inline");
    public static String RewardVideoAd_ID = StringUtils.getConfig("reward_video");
}
