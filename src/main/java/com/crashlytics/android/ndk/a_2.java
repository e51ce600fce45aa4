/*
 * Implements h using a Context, a d_2 and a b_2. initialize passes the canonical path of the
 * directory from c_4.b(), together with the app's assets, to b.a. It returns false when that
 * directory is null or resolving its path throws IOException, which is logged. a() builds a ca
 * from the files of c_4.a() minus the first one.
 */
package com.crashlytics.android.ndk;

import android.content.Context;

import com.crashlytics.android.core.ca;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

class a_2 implements h {
    private final Context a;
    private final d_2 b;
    private final b_2 c_4;

    a_2(Context context, d_2 nativeLibrary, b_2 fileSource) {
        this.a = context;
        this.b = nativeLibrary;
        this.c_4 = fileSource;
    }

    @Override
    public boolean initialize() {
        boolean nativeCrashInit = false;
        File directory = this.c_4.b();
        if (directory != null) {
            try {
                nativeCrashInit = this.b.a(directory.getCanonicalPath(), this.a.getAssets());
            } catch (IOException e) {
                c.a.a.a.f.e().b("CrashlyticsNdk", "Error initializing CrashlyticsNdk", e);
            }
        }
        return nativeCrashInit;
    }

    @Override
    public ca a() throws IOException {
        TreeSet<File> initialFiles = this.c_4.a();
        if (!initialFiles.isEmpty()) {
            // pollFirst removes the lowest file in the TreeSet's ordering; an empty set is passed
            // through to ca unchanged.
            initialFiles.pollFirst();
        }
        return new ca(initialFiles);
    }
}
