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
    private View b;
    private com.anythink.core.common.e.j c_3;
    private a d;

    private Activity e = null;
    private Application.ActivityLifecycleCallbacks g;

    private boolean f = false;

    public a_2(final View trackingView, com.anythink.core.common.e.j adInfo, a callback) {
        this.b = trackingView;
        this.c_3 = adInfo;
        this.d = callback;

        // When this is not an Application, another context is used instead. A failed cast or
        // registration below is caught and only logged.
        Context context =  trackingView.getContext().getApplicationContext();
        if (!(context instanceof Application)) {
            context = com.anythink.core.common.b.j.a().e();
        }

        final Context appContext = context;

        // Follows the hosting activity to pause and resume the timer
        g = new com.anythink.basead.a_2() {

            @Override
            public final void onActivityResumed(Activity activity) {
                // The first resumed activity becomes the tracked one. When d() holds, every
                // activity counts.
                if (a_2.this.e == null && !a_2.this.d()) {
                    a_2.this.e = activity;
                }

                if (a_2.this.e == activity || a_2.this.d()) {
                    a_2.this.e();
                }
            }

            @Override
            public final void onActivityPaused(Activity activity) {
                if (a_2.this.e == activity || a_2.this.d()) {
                    a_2.this.f();
                }
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
                // Unregisters itself once the tracked activity is destroyed. Nulling g keeps b()
                // from unregistering a second time.
                if (a_2.this.e == activity || a_2.this.d()) {
                    if (a_2.this.g != null) {
                        ((Application) appContext).unregisterActivityLifecycleCallbacks(a_2.this.g);
                        a_2.this.g = null;
                    }
                }
            }
        };
        try {
            ((Application) context).registerActivityLifecycleCallbacks(g);
        } catch (Exception e) {
            com.anythink.core.common.i.c.a("Error", "Error, cannot registerActivityLifecycleCallbacks here!", com.anythink.core.common.b.j.a().p());
        }

        com.anythink.core.common.e.k adLoadInfo = this.c_3.l;
        // The timer's Runnable calls a(false), so a timer firing reaches the callback only if the
        // view is attached and shown.
        this.a = new e_2((adLoadInfo.B()), new Runnable() {
            @Override
            public final void run() {
                a_2.this.a(false);
            }
        });
    }

    public final void a() {
        // Once f is set, every later resume of the tracked activity runs a() again through e().
        f = true;
        com.anythink.core.common.e.k adLoadInfo = c_3.l;
        if (adLoadInfo.A() == 2 && adLoadInfo.B() >= 0) {
            a.a();
        }
    }

    public final void b() {
        if (g != null) {
            ((Application) com.anythink.core.common.b.j.a().e()).unregisterActivityLifecycleCallbacks(g);
            g = null;
        }
        a.c();
    }

    private boolean d() {
        return c_3.j == 4;
    }

    public final void c() {
        // Only when A() is 3 does this force the callback. The forced path skips the view checks
        // but still stops when j is 2.
        if (c_3.l.A() == 3) {
            a(true);
        }
    }

    private void e() {
        if (f) {
            a();
        }
    }

    private void f(){
        a.b();
    }

    // Without force, the callback only fires while the view is attached and shown
    private void a(boolean second) {
        if (c_3.j == 2) {
            return;
        }
        if (second) {
            g();
        } else if (b != null && b.getParent() != null && b.isShown()) {
            g();
        }
    }

    private void g() {
        if (d != null) {
            com.anythink.core.common.b.j.a().a(new Runnable() {
                @Override
                public final void run() {
                    a_2.this.d.a();
                }
            });
        }
    }
}
