/*
 * Holds the app credentials and placement IDs, each read from config by key when the class is
 * first initialized.
 */
package celb.work.topon;

import celb.utils.StringUtils;

public class Topon_Constans {
    public static String APPID              = StringUtils.getConfig("appid");
    public static String APP_KEY            = StringUtils.getConfig("appkey");
    public static String SPLASH_POSITION_ID = StringUtils.getConfig("splash");
    public static String REWARD_VIDEO_ID    = StringUtils.getConfig("reward_video");
    public static String BANNER_ID          = StringUtils.getConfig("banner");
    /**
     * Some config keys differ from the field names: "inline" feeds INTERSTITIAL_ID, and
     * "information" feeds NATIVE_ID.
     */
    public static String INTERSTITIAL_ID     = StringUtils.getConfig("inline");
    public static String NATIVE_ID          = StringUtils.getConfig("information");
}
