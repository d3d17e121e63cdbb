/*
 * Moves a view vertically as a spring runs, by mapping the spring's current value linearly onto a
 * Y range. Values 0 and 1 map to the lower and upper bound. Each callback also brings the view to
 * the front of its siblings. setStartAndEndY changes the range for later updates.
 */
package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

public class TileAnimationSpring extends SimpleSpringListener {

    private static final String TAG = TileAnimationSpring.class.getSimpleName();

    private View view;
    private int floor;
    private int roof;
    private float factor;
    /**
     * Unboxed in every callback, so it must not be null; when true, each move also requests a
     * layout pass and a redraw.
     */
    private Boolean legacyFrameLayout;

    /**
     * The bounds are stored in ascending order, so a start of 400 and an end of 100 behave like
     * 100 and 400: value 0 still maps to 100.
     */
    public void setStartAndEndY(int startY, int endY) {
        this.floor = Math.min(startY, endY);
        this.roof = Math.max(startY, endY);
        this.factor = roof - floor;
    }

    public TileAnimationSpring(View view, int startY, int endY, Boolean legacyFrameLayout) {
        this.view = view;
        this.floor = Math.min(startY, endY);
        this.roof = Math.max(startY, endY);
        this.factor = roof - floor;
        Logging.log(TAG, "TileAnimationSpring created");
        this.legacyFrameLayout = legacyFrameLayout;
    }

    @Override
    public void onSpringActivate(Spring spring) {
        super.onSpringActivate(spring);
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        super.onSpringAtRest(spring);
        view.bringToFront();
        if(legacyFrameLayout){
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
        super.onSpringEndStateChange(spring);
        view.bringToFront();
        if(legacyFrameLayout){
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override
    public void onSpringUpdate(Spring spring) {

        // floor plus the spring value times the span: with floor 100, roof 400 and value 0.5 the
        // view sits at 250, and overshoot past 1 goes beyond roof.
        float currentSpringState = (float)(this.floor + spring.getCurrentValue() * factor);
        view.setY(currentSpringState);
        view.bringToFront();
        if(legacyFrameLayout){
            view.requestLayout();
            view.invalidate();
        }
    }
}
