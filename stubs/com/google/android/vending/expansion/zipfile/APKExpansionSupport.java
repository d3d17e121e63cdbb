/* Stand-in for Google's APK expansion zip library: opens the app's expansion (OBB) files as one zip. */
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    /**
     * Unlike the library, this stub doesn't skip a zero version or check that external storage is
     * mounted.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        ZipResourceFile result = null;
        for (String name : new String[]{"main." + mainVersion, "patch." + patchVersion}) {
            File file = new File(dir, name + "." + ctx.getPackageName() + ".obb");
            if (file.exists()) {
                if (result == null) {
                    result = new ZipResourceFile(file.getPath());
                } else {
                    result.addPatchFile(file.getPath());
                }
            }
        }
        return result;
    }
}
