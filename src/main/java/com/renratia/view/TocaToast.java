/*
 * Shows a single in-app message bar with an optional icon at the bottom centre of an activity. It
 * fades in over 300 ms, stays for 2 s, then fades out. Every view change is posted with
 * runOnUiThread, and the fade-out is scheduled on a main-looper Handler. The singleton keeps
 * _isShowing, _context and _container, which the show path and outAnimator share. While a toast is
 * showing, a new call reuses its view, swaps the text and icon, and restarts the 2 s timer instead
 * of inflating again.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {

    private static final String TAG = "TocaToast";

    public enum ToastIcon {
        OK,
        FAIL,
        NONE
    }

    private static TocaToast _instance = null;
    private boolean _isShowing = false;
    /**
     * Bound to the main looper, so outAnimator always runs on the UI thread and can be cancelled
     * as a group.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Activity _context = null;
    private ViewGroup _container = null;

    /**
     * Created lazily on first use, and the same instance is returned afterwards.
     */
    public static TocaToast getInstance() {
        if (_instance == null) {
            _instance = new TocaToast();
        }
        return _instance;
    }

    /**
     * NONE hides the icon view with GONE so it takes no space. OK selects toast_ok and FAIL
     * selects toast_fail.
     */
    private void setIcon(Activity context, ImageView iconView, ToastIcon toastIcon) {
        iconView.setVisibility(toastIcon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
        if (toastIcon == ToastIcon.NONE) {
            return;
        }
        int resourceId;
        if (toastIcon == TocaToast.ToastIcon.OK) {
            resourceId = R.drawable.toast_ok;
        } else {
            resourceId = R.drawable.toast_fail;
        }

        Drawable drawable;
        // From API 21 the drawable is loaded through Context.getDrawable, and older releases use
        // Resources.getDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getApplicationContext().getDrawable(resourceId);
        } else {
            drawable = context.getResources().getDrawable(resourceId);
        }
        iconView.setImageDrawable(drawable);

    }

    public void toastMessage(final Activity context, final String message, final ToastIcon toastIcon, int duration) {

        Runnable r;
        // See if we are already showing a popup, if so we want to reuse it, just change
        // the message and icon
        if (_isShowing && _context != null && _container != null) {
            // Cancels the pending fade-out so the 2 s timer starts again from this update.
            handler.removeCallbacksAndMessages(null);
            r = new Runnable() {
                @Override
                public void run() {

                    TextView messageTextView = _container.findViewById(R.id.toca_toast_message);
                    messageTextView.setText(message);
                    setIcon(context, _container.findViewById(R.id.toca_toast_icon), toastIcon);
                    Logging.log(TAG, "Will call Animate out in two seconds.");
                    handler.postDelayed(outAnimator, 2000);
                }
            };

        } else {

            // Set right away rather than on the UI thread, so outAnimator and the next call
            // already see this activity.
            _context = context;

            r = new Runnable() {
                @Override
                public void run() {
                    Logging.log(TAG, "Now on UI thread, will post toast message: " + message);
                    LayoutInflater inflater = context.getLayoutInflater();
                    // A toast still on screen from an earlier call is taken off before this one
                    // replaces it.
                    if (_container != null && _container.getParent() != null) {
                        ((ViewGroup)_container.getParent()).removeView(_container);
                    }
                    //inflate the layout
                    _container = (ViewGroup)inflater.inflate(R.layout.toca_toast, null, false);

                    ImageView imageView = _container.findViewById(R.id.toca_toast_icon);
                    TextView messageTextView = _container.findViewById(R.id.toca_toast_message);

                    setIcon(context, imageView, toastIcon);

                    // The font is loaded from the app's assets on each new toast.
                    messageTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf"));
                    messageTextView.setText(message);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    int margin = (int)(context.getResources().getDimension(R.dimen.toast_margins));
                    // Margins are kept on the left, right and bottom only, so the bar stays off
                    // the screen edges.
                    params.setMargins(margin, 0, margin, margin);
                    _container.setLayoutParams(params);
                    // make visible but fully transparent so it can fade in
                    _container.setVisibility(View.VISIBLE);
                    // Alpha starts at 0 so the fade-in below goes from invisible to fully shown.
                    _container.setAlpha(0);

                    // The bar is added to the view group returned by ViewUtil.getRootContainer for
                    // the stored activity.
                    ViewGroup rootContainer = ViewUtil.getRootContainer(_context);
                    rootContainer.addView(_container);

                    // Waits for the first layout pass before fading in. The listener removes
                    // itself so this runs only once. _isShowing turns true only here, so a call
                    // made before layout takes the new-toast path.
                    _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            _isShowing = true;
                            _container.animate().alpha(1F).setDuration(300).start();
                            Logging.log(TAG, "Will animate in TocaToast");
                            handler.postDelayed(outAnimator, 2000);
                        }
                    });
                }
            };
        }
        // Both paths end here, so the views are touched only on the activity's UI thread.
        context.runOnUiThread(r);
    }

    /**
     * Fades the current bar out. _isShowing is cleared as the fade starts, so a call made during
     * the fade builds a new toast instead of reusing the one that is leaving.
     */
    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {

            // Nothing to hide if the fields were already cleared.
            if (_context == null || _container == null) {
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
                return;
            }
            _isShowing = false;
            // Keeps a reference to the view being faded, because _container may point to a newer
            // toast by the time the animation ends.
            final ViewGroup fading = _container;
            _container.animate().alpha(0F).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    _context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the faded view is removed. The fields are cleared only if no
                            // newer toast has replaced it meanwhile.
                            if(_context != null && _container == fading) {
                                ViewGroup parent = (ViewGroup)_container.getParent();
                                parent.removeView(_container);
                                // get rid of all references to context and views
                                _container = null;
                                _context = null;
                            }
                        }
                    });

                }
            }).start();
        }
    };
}
