/*
 * Callable that runs a fixed sequence of calls on the S instance f for the stored date, thread and
 * throwable. It reads a settings pair from d.a(), and a missing result leaves both settings values
 * null. Some steps depend on that data or on the forceSend flag e. The call always returns null.
 */
package com.crashlytics.android.core;

import java.util.Date;
import java.util.concurrent.Callable;

class P implements Callable<Void> {
    final Date a;
    final Throwable c_4;
    final boolean e;
    final S f;
    final Thread b;
    final fa.b_2 d;

    P(S crashlyticsCore, Date date, Thread thread, Throwable ex, fa.b_2 ouiSource, boolean forceSend) {
        this.f = crashlyticsCore;
        this.a = date;
        this.b = thread;
        this.c_4 = ex;
        this.d = ouiSource;
        this.e = forceSend;
    }

    @Override
    public Void call() throws Exception {
        this.f.j.y();
        S.access$4400(this.f, this.a, this.b, this.c_4);
        c.a.a.a.a.g.q settingsData;
        c.a.a.a.a.g.n sessionSettingsData;
        // When this is null, both settings values stay null, and f.a(settingsData) below still
        // runs with null.
        c.a.a.a.a.g.v oui = this.d.a();
        if (oui != null) {
            settingsData = oui.b;
            sessionSettingsData = oui.d;
        } else {
            settingsData = null;
            sessionSettingsData = null;
        }
        // Runs when there are no session settings, when their e flag is true, or when the e flag
        // given to the constructor is true, even if session settings say otherwise.
        if ((sessionSettingsData == null || sessionSettingsData.e) || this.e) {
            S.access$4100(this.f, this.a.getTime());
        }
        this.f.a(settingsData);
        this.f.m();
        if (settingsData != null) {
            this.f.a(settingsData.g);
        }
        // Both conditions must hold; the second is the negation of S.access$4600 applied to the
        // same oui value, which may be null.
        if (c.a.a.a.a.b.o.a(this.f.j.f()).a() && !S.access$4600(this.f, oui)) {
            S.access$4900(this.f, oui);
        }
        return null;
    }
}
