package com.yyxx.crglib.core;

import android.content.Context;

/** Looks up the app's resources by name. */
public class ResourceUtil {
    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
