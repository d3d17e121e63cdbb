/*
 * Reads values from the app's own resources by name and parses the Unity version string stored
 * among them. The three lookup methods resolve a name against the package's resources, using a
 * DefType constant's name as the resource type. getUnityVersion reads the private unityVersion
 * string into a UnityVersion, and getSharedPreferenceName uses its major and minor numbers to
 * choose the player-prefs file name.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ResourceUtil {
    /**
     * Resource names meant to be passed as the resource argument of the lookups below.
     */
    public static final String minsdk = "minsdk";
    public static final String platform = "platform";
    public static final String mixpanel_app_name = "mixpanel_app_name";
    public static final String mixpanel_token = "mixpanel_token";
    public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String video = "video";
    public static final String screenorientation = "screenorientation";
    public static final String google_play_pass = "google_play_pass";
    public static final String webview = "webview";
    public static final String is_landscape_app = "is_landscape_app";
    public static final String google_play_license_key = "google_play_license_key";
    public static final String remoteConfigEnabled = "remote_config_enabled";
    public static final String remoteConfigDefaults = "remote_config_defaults";
    public static final String enable_crashlytics = "enable_crashlytics";
    public static final String downloader = "downloader";
    public static final String is_system_app = "is_system_app";
    public static final String adjust_app_token = "adjust_app_token";
    public static final String adjust_production_environment = "adjust_production_environment";
    public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";
    private static final String unityVersion = "unityVersion";
    //Add if needed


    public enum DefType {
        /**
         * Constant names match Android resource type names, because an enum constant's toString()
         * returns its name, which is passed on as the resource type.
         */
        integer, layout, anim, id, drawable, style, string, bool, assets, raw, xml
    }



    public static Integer getResourceIdentifier(Context context, String resource, DefType type) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, so a missing name yields 0 rather
        // than an exception.
        return res.getIdentifier(resource, type.toString(), context.getPackageName());
    }

    public static String getResourceString(Context context, String resource) {
        try {
        	Resources res = context.getResources();
        	return res.getString(res.getIdentifier(resource, DefType.string.toString(), context.getPackageName()));
        } catch (Resources.NotFoundException nf) {
            // A missing name resolves to id 0, which getString rejects with NotFoundException, so
            // an absent string reads as "".
            return "";
        }
    }

    public static Boolean getResourceBoolean(Context context, String resource) {
        Resources res = context.getResources();
        // Nothing is caught here: a missing or non-boolean resource throws
        // Resources.NotFoundException to the caller.
        return res.getBoolean(res.getIdentifier(resource, DefType.bool.toString(), context.getPackageName()));
    }

    /**
     * Parsed form of a version string such as "2019.4.31f1": numbers holds major, minor, patch and
     * suffix version, and suffix holds the 'p' or 'f' between patch and suffix version, or 0 if
     * neither appears.
     */
    public static class UnityVersion {
        private final int[] numbers = new int[4];
        private final String originalString;
        private char suffix = 0;

        UnityVersion(String version) {
            this.originalString = version;

            try {
                for (int i = 0; i < this.numbers.length; i++) {
                    // For example, "2019.4" leaves patch and suffix version at -1.
                    this.numbers[i] = -1;
                }

                // A string containing elements between dots, p and f
                StringBuilder buffer = new StringBuilder();

                int outputIndex = 0;

                // Each '.', 'p' or 'f' closes the current digit group: "5.3.4p2" stores 5, 3 and
                // 4, sets suffix to 'p', and the final "2" goes into slot 3. Any other character,
                // such as 'b', stays in the buffer and makes parseInt fail.
                for (char c : version.toCharArray()) {
                    if (c == '.') {
                        // Encountered a dot, add the current buffer to the
                        // structured output
                        numbers[outputIndex] = Integer.parseInt(buffer.toString());
                        buffer.setLength(0);
                        // A fifth group would index past numbers and throw
                        // ArrayIndexOutOfBoundsException, which the catch below does not wrap.
                        outputIndex++;

                    } else if (c == 'p' || c == 'f') {
                        // Main numbers have been completed, we hit a suffix.
                        // Fill buffer and continue into the suffix version
                        numbers[outputIndex] = Integer.parseInt(buffer.toString());
                        buffer.setLength(0);
                        suffix = c;
                        outputIndex++;
                    } else {

                        // Not a delimiter, assume a number.
                        buffer.append(c);
                    }
                }

                // The last group has no delimiter after it, so it is stored here; an empty buffer,
                // as after a trailing dot, is skipped.
                if (buffer.length() > 0) {
                    numbers[outputIndex] = Integer.parseInt(buffer.toString());
                }

            } catch (NumberFormatException e) {
                // Rethrown with the whole version string in the message and the original parse
                // error kept as the cause.
                NumberFormatException exception =
                        new NumberFormatException("Unable to parse Unity version string: " + version);
                exception.initCause(e);
                throw exception;
            }
        }

        public int getMajor() {
            return this.numbers[0];
        }

        public int getMinor() {
            return this.numbers[1];
        }

        public int getPatch() {
            return this.numbers[2];
        }

        public char getSuffix() {
            return this.suffix;
        }

        public int getSuffixVersion() {
            return this.numbers[3];
        }

        public String getVersionString() {
            // Missing parts print as -1, so "2019.4" gives "2019.4.-1"; the suffix is not
            // included.
            return String.format("%s.%s.%s", getMajor(), getMinor(), getPatch());
        }

        @Override
        public String toString() {
            return "Major: [" + getMajor() +
                    "] Minor: [" + getMinor() +
                    "] Patch: [" + getPatch() +
                    "] Suffix: [" + getSuffix() +
                    "] Suffix version: [" + getSuffixVersion() +
                    "] Original: [" + this.originalString + "]";
        }
    }

    public static UnityVersion getUnityVersion(Context context) {
        // A missing unityVersion resource resolves to id 0, so getString throws
        // Resources.NotFoundException instead of NumberFormatException.
        return new UnityVersion(context.getString(getResourceIdentifier(context, unityVersion, DefType.string)));
    }

    public static String getSharedPreferenceName(Activity activity) {
        //Return the old name as default as we have to be backwards compatible
        String sharedPrefsPname = activity.getPackageName();

        //If the current unity version is above 5.3. Save the playerprefs in another preference file
        try {
            UnityVersion unityVersion = ResourceUtil.getUnityVersion(activity);
            // Version 5.3 or later, for example 2019.4, selects "<package>.v2.playerprefs"; 5.2 or
            // 4.x keeps the package name.
            if (unityVersion.getMajor() > 5 || (unityVersion.getMajor() == 5 && unityVersion.getMinor() >= 3)) {
                sharedPrefsPname = activity.getPackageName() + ".v2" + ".playerprefs";
            }
        } catch (NumberFormatException e) {
            // A version string that cannot be parsed keeps the package-name default.
            Log.d("RU.getSharedPreference" ,e.getMessage());
        }

        return sharedPrefsPname;
    }
}
