package com.anythink.basead.a;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.anythink.basead.e_2;

public final class a_2 {

    public interface a {
        void a();
    }

    e_2 a;
    private View trackingView;
    private com.anythink.core.common.e.j adInfo;
    private a callback;

    private Activity trackedActivity = null;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private boolean started = false;

    public a_2(final View trackingView, com.anythink.core.common.e.j adInfo, a callback) {
        this.trackingView = trackingView;
        this.adInfo = adInfo;
        this.callback = callback;

        // When this is not an Application, another context is used instead. A failed cast or
        // registration below is caught and only logged.
        Context context =  trackingView.getContext().getApplicationContext();
        if (!(context instanceof Application)) {
            context = com.anythink.core.common.b.j.a().e();
        }

        final Context appContext = context;

        // Follows the hosting activity to pause and resume the timer
        lifecycleCallbacks = new com.anythink.basead.a_2() {

            @Override
            public final void onActivityResumed(Activity activity) {
                // The first resumed activity becomes the tracked one. When showsOverAnyActivity()
                // holds, every activity counts.
                if (trackedActivity == null && !showsOverAnyActivity()) {
                    trackedActivity = activity;
                }

                if (trackedActivity == activity || showsOverAnyActivity()) {
                    resumeIfStarted();
                }
            }

            @Override
            public final void onActivityPaused(Activity activity) {
                if (trackedActivity == activity || showsOverAnyActivity()) {
                    pause();
                }
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
                // Unregisters itself once the tracked activity is destroyed. Nulling lifecycleCallbacks
                // keeps b() from unregistering a second time.
                if (trackedActivity == activity || showsOverAnyActivity()) {
                    if (lifecycleCallbacks != null) {
                        ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                        lifecycleCallbacks = null;
                    }
                }
            }
        };
        try {
            ((Application) context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception e) {
            com.anythink.core.common.i.c.a("Error", "Error, cannot registerActivityLifecycleCallbacks here!", com.anythink.core.common.b.j.a().p());
        }

        // The timer's Runnable calls notifyIfShown(false), so a timer firing reaches the callback only if the
        // view is attached and shown.
        this.a = new e_2(adInfo.l.B(), new Runnable() {
            @Override
            public final void run() {
                notifyIfShown(false);
            }
        });
    }

    public final void a() {
        // Once started is set, every later resume of the tracked activity runs a() again through
        // resumeIfStarted().
        started = true;
        com.anythink.core.common.e.k adLoadInfo = adInfo.l;
        if (adLoadInfo.A() == 2 && adLoadInfo.B() >= 0) {
            a.a();
        }
    }

    public final void b() {
        if (lifecycleCallbacks != null) {
            ((Application) com.anythink.core.common.b.j.a().e()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        a.c();
    }

    private boolean showsOverAnyActivity() {
        return adInfo.j == 4;
    }

    public final void c() {
        // Only when A() is 3 does this force the callback. The forced path skips the view checks
        // but still stops when j is 2.
        if (adInfo.l.A() == 3) {
            notifyIfShown(true);
        }
    }

    private void resumeIfStarted() {
        if (started) {
            a();
        }
    }

    private void pause() {
        a.b();
    }

    // Without force, the callback only fires while the view is attached and shown
    private void notifyIfShown(boolean force) {
        if (adInfo.j == 2) {
            return;
        }
        if (force) {
            notifyCallback();
        } else if (trackingView != null && trackingView.getParent() != null && trackingView.isShown()) {
            notifyCallback();
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            com.anythink.core.common.b.j.a().a(new Runnable() {
                @Override
                public final void run() {
                    callback.a();
                }
            });
        }
    }
}
