/*
 * Static helpers for an activity's window and views: immersive system UI, finding the first leaf
 * view and its parent, screen size, orientation and resolution, and posting work to the main
 * thread. getRootContainer builds on getLeafView, and enableImmersive applies the flags from
 * getSystemUIFlags. getScreenDimension caches its first result in a static field shared by all
 * callers.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renratia.Logging;

public class ViewUtil {

	private static final String TAG = ViewUtil.class.getSimpleName();
	
	/**
	 * Filled by the first getScreenDimension call and never reset, so later rotations or other
	 * activities still get the first value.
	 */
	private static Point screenDimensions = null;
	
	public static void enableImmersive(Activity activity) {
        if(Logging.isDebuggingEnabled()){
            Logging.log(TAG, "enableImmersive called from: " + activity.getClass().getSimpleName());
        }
		// Flags are applied only on KitKat and later, and only on devices without a hardware menu
		// key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !ViewConfiguration.get(activity).hasPermanentMenuKey()) {
			activity.getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
		}
	}

    /**
     * Depth-first search: a view that is not a ViewGroup is returned as is; otherwise the first
     * leaf among the children in index order is returned, or null if no leaf exists at any depth.
     */
    public static View getLeafView(View view){
        if (view instanceof  ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++){
                View leafView = getLeafView(viewGroup.getChildAt(i));
                if (leafView != null){
                    return leafView;
                }
            }
            return null;
        }
        else{
            return view;
        }
    }

    public static ViewGroup getRootContainer(Activity activity) {
        ViewGroup androidRootView = activity.findViewById(android.R.id.content);
        View leafView = ViewUtil.getLeafView(androidRootView);
        // Returns the parent of the first leaf under the content view; if that subtree has no
        // leaf, getLeafView returns null and this throws a NullPointerException.
        return (ViewGroup)leafView.getParent();

    }

    public static Point getScreenDimension(Activity activity){
    	if(screenDimensions == null){
    		Display screen = activity.getWindowManager().getDefaultDisplay();
        	screenDimensions = new Point();
        	// Before JELLY_BEAN_MR1 getRealSize is not called, so the cached point stays at (0,
        	// 0).
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		screen.getRealSize(screenDimensions);
        	}
    	}
		
		return screenDimensions;
	}

    private static int getScreenOrientation(Activity activity)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The natural orientation is inferred from rotation and current size. A phone turned 90
        // degrees has width > height, takes the first branch and reports LANDSCAPE. A tablet at
        // rotation 0 with width > height takes the else branch, where rotation 90 maps to
        // PORTRAIT.
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Logging.logError(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    public static Pair<Integer, Integer> getScreenResolution(Context appContext) {
        final WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Sizes come from getMetrics, which can leave out system decorations, unlike the
        // getRealSize value from getScreenDimension; the pair holds width first, then height.
        return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);

    }

    public static void postOnMainThread(Runnable r) {
        // A new Handler is made on each call; r always runs later on the main looper, even when
        // called from the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

	public static int getSystemUIFlags(){
		// IMMERSIVE_STICKY exists only from KitKat on, so older versions get the same flags
		// without it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}else {
			return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
	}
	
	public static Point getViewDimension(View view){
		int[] location = new int[]{0,0};
		view.getLocationOnScreen(location);
		// Returns the view's bottom-right corner on screen, not its size: a view at (10, 20) sized
		// 100x50 gives (110, 70).
		return new Point(location[0] + view.getWidth(), location[1] + view.getHeight());
		
	}
}
