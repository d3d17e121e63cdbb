/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): the real engine is a
 * host program that is not rebuilt here. A plain FrameLayout with the members the app calls; it
 * logs and records every UnitySendMessage(object, method, value) so runs and tests can read them,
 * and it records whether the game is paused.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;
    /** Every message sent to the game, as "object.method(value)". */
    public static final List<String> sentMessages = new ArrayList<>();

    private final Bundle settings = new Bundle();
    private boolean paused = true;
    private boolean quit = false;
    private int receivedEvents = 0;

    public UnityPlayer(Context context) {
        super(context);
        // The game's surface: the engine draws here; the stand-in shows a label on a green field.
        TextView surface = new TextView(context);
        surface.setText("Unity game (stand-in)");
        surface.setTextColor(Color.WHITE);
        surface.setTextSize(24);
        surface.setGravity(Gravity.CENTER);
        surface.setBackgroundColor(Color.rgb(46, 125, 50));
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String value) {
        String message = gameObject + "." + method + "(" + value + ")";
        Log.i(TAG, "UnitySendMessage " + message);
        synchronized (sentMessages) {
            sentMessages.add(message);
        }
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean translucent) {
        Log.i(TAG, "init(" + glesMode + ", " + translucent + ")");
    }

    public View getView() {
        return this;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void quit() {
        quit = true;
        paused = true;
    }

    public boolean hasQuit() {
        return quit;
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged(orientation " + newConfig.orientation + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    public boolean injectEvent(InputEvent event) {
        receivedEvents++;
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    /** How many key, touch and motion events the game has received. */
    public int getReceivedEvents() {
        return receivedEvents;
    }
}
