/*
 * Converts between dp and pixels with the display's density factor.
 */
package celb.utils;

import android.app.Activity;
import android.content.Context;

public class DensityUtil {
    public static int getScreenWidthDp(Activity activity) {
        return (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel: 10dp at density 2.625 gives 26.75, so 26.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
