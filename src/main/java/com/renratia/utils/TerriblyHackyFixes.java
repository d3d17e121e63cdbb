/*
 * Two workarounds tied to the running activity: finding the main expansion (OBB) file in a fixed
 * list of folders, and adding a nearly invisible image view to the view hierarchy.
 * findThalesExpansionFile builds an ordered list of candidate folders and runs
 * findFirstFileRecursively on each folder, then on its package-name subfolder, and returns the
 * first match. viewOverlayAlphaBug builds the view on the calling thread and posts only the
 * addView call to the UI thread.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TerriblyHackyFixes {
	private static final String TAG = TerriblyHackyFixes.class.getSimpleName();

	/**
	 * Depth-first search for a file whose name equals pattern_name exactly. Returns its canonical
	 * path, or null when path_name is missing, is not a folder, cannot be listed or holds no
	 * match. Children are visited in listFiles order, which is not sorted.
	 */
	private static String findFirstFileRecursively(String path_name, String pattern_name) throws IOException {
		String found = null; // If this is null we return null

		File dir = new File(path_name);
		if (dir.exists() && dir.isDirectory()) {
            Log.i(TAG, "***** Directory [" + dir.getCanonicalPath() + "] exists, scanning for obb.");
			File[] children = dir.listFiles();
			if (children == null) {
                Log.w(TAG, "Could not list directory: ["+ dir.getCanonicalPath() +"] read permission might be missing.");
			} else {
				for (File child : children) {
					if (child.exists()) {
						if (child.isFile() && child.getName().equals(pattern_name)) {
							found = child.getCanonicalPath();
							break; // In case this is not the last child
						} else if (child.isDirectory()) {
							// A match found deeper also ends the scan at this level; a miss lets
							// the loop go on to the next sibling.
							found = findFirstFileRecursively(child.getCanonicalPath(), pattern_name);
							if (found != null) {
								break; // In case this is not the last child
							}
						}
					}
				}
			}
		}
		return found;
	}

	public static String findThalesExpansionFile(Activity activity) throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, PackageManager.NameNotFoundException {
        String packageName = activity.getPackageName();
        // getPackageInfo throws NameNotFoundException if the package cannot be found; versionCode
        // becomes part of the expected file name.
        int version = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        List<String> search_dirs = new ArrayList<String>();

        // External storage folders are added only while storage is mounted. Narrower folders come
        // first, because a broader one such as "/Android" would also reach them by recursion.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String external = Environment.getExternalStorageDirectory().getCanonicalPath();
			search_dirs.add(external + "/Android/obb/thales/content");
			search_dirs.add(external + "/Android/thales/content");
			search_dirs.add(external + "/thales/content/Android/obb");
			search_dirs.add(external + "/Android/obb");
			search_dirs.add(external + "/thales/content/Android");
			search_dirs.add(external + "/Android");
			search_dirs.add(external + "/thales/content");
			search_dirs.add(external + "/thales");

			// getExternalFilesDir can return null when shared storage is unavailable, in which
			// case these entries are skipped.
			File applicationFolder = activity.getExternalFilesDir(null);

            if (applicationFolder != null) {
                String application = applicationFolder.getCanonicalPath();
    			search_dirs.add(application + "/Android/obb/thales/content");
    			search_dirs.add(application + "/Android/thales/content");
    			search_dirs.add(application + "/thales/content/Android/obb");
    			search_dirs.add(application + "/Android/obb");
    			search_dirs.add(application + "/thales/content/Android");
    			search_dirs.add(application + "/Android");
    			search_dirs.add(application + "/thales/content");
    			search_dirs.add(application + "/thales");
    			search_dirs.add(application);
            }
		}

		search_dirs.add("/system/glibc/Android/obb/thales/content");
		search_dirs.add("/system/glibc/Android/thales/content");
		search_dirs.add("/system/glibc/thales/content/Android/obb");
		search_dirs.add("/system/glibc/thales/content/Android");
		search_dirs.add("/system/glibc/thales/content");
		search_dirs.add("/system/glibc/thales");

		search_dirs.add("/thales/content/Android/obb");
		search_dirs.add("/thales/content");
		search_dirs.add("/thales");

		// With versionCode 12 and package com.example.app, this gives
		// "main.12.com.example.app.obb".
		String pattern_name = "main." + version + "." + packageName + ".obb";

        for (String path_name : search_dirs) {
            Log.d(TAG, "***** Looking for " + pattern_name + " in: " + path_name);
            String found = findFirstFileRecursively(path_name, pattern_name);
			// Have you been looking in the package-name subfolder?
            if (found == null) {
                Log.d(TAG, "***** Looking for " + pattern_name + " in: " + path_name + "/" + packageName);
                // The second pass searches path_name/<package>/, for example
                // "/thales/com.example.app/".
                found = findFirstFileRecursively(path_name + "/" +  packageName + "/", pattern_name);
            }
            if (found != null) {
                Log.d(TAG, "***** Found OBB at: " + found);
                return found;
            }
        }
	// An empty string, not null, means no candidate folder held the file.
	return "";
	}

	public static void viewOverlayAlphaBug(Activity context) {
		Logging.log(TAG, "viewOverlayAlphaBug");
		// The view is built on the calling thread; only attaching it to the hierarchy is posted to
		// the UI thread below.
		final ImageView x86Pixel = new ImageView(context);

		// A nearly transparent pixel placed in the bottom left corner
		FrameLayout.LayoutParams mainLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		mainLayoutParam.setMargins(0 ,0 ,0 ,0);
		x86Pixel.setPadding(0 ,0 ,0 ,0);

		// Set the image of the Imageview...
		x86Pixel.setImageResource(R.drawable.x86);

		// FrameLayout gravity places the pixel, drawn at 10% opacity, in the bottom-left corner of
		// a FrameLayout container.
		mainLayoutParam.gravity = Gravity.BOTTOM | Gravity.LEFT;
		x86Pixel.setBackgroundColor(Color.TRANSPARENT);
		x86Pixel.setAlpha(0.1f);
		x86Pixel.setLayoutParams(mainLayoutParam);
		// The container is the parent of the first leaf view under the root container, so the
		// pixel becomes a sibling of that leaf; every call adds another view.
		View rootContainer = ViewUtil.getLeafView(ViewUtil.getRootContainer(context));
		final ViewGroup container = (ViewGroup)rootContainer.getParent();

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logging.log(TAG, "x86 hack pixel added");
				container.addView(x86Pixel);
			}
		} );
	}

}
