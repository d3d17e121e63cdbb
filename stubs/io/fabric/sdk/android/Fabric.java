/* Stand-in for Fabric, the crash-reporting host (not served): it records the kits it was started with. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... newKits) {
        kits.addAll(Arrays.asList(newKits));
        Log.i("Fabric", "Initialized with " + newKits.length + " kit(s)");
    }

    public static boolean isInitialized() {
        return !kits.isEmpty();
    }
}
