/*
 * Task with IMMEDIATE priority whose call simply returns whatever d.e() returns.
 */
package com.crashlytics.android.core;

class V extends c.a.a.a.a.c.n<Void> {
    final Y d;

    V(Y delegate) {
        this.d = delegate;
    }

    @Override
    public Void call() throws Exception {
        return this.d.e();
    }

    @Override
    public c.a.a.a.a.c.k getPriority() {
        return c.a.a.a.a.c.k.IMMEDIATE;
    }
}
