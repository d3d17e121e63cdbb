package celb.utils;

import com.blankj.utilcode.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * String helpers, and the ad layer's config: assets/ad_config.properties, read once.
 */
public class StringUtils {
    private static Properties config;

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** The config value of key, or "" when the key is missing. */
    public static synchronized String getConfig(String key) {
        if (config == null) {
            config = new Properties();
            try (InputStream in = Utils.getApp().getAssets().open("ad_config.properties")) {
                config.load(in);
            } catch (IOException e) {
                MLog.info("StringUtils", "No ad config: " + e.getMessage());
            }
        }
        return config.getProperty(key, "");
    }
}
