/*
 * Callable that passes the first file of a's set to S.access$4200 when a session id is available,
 * then passes the whole set to S.access$4500. It always returns TRUE once both steps complete
 * without throwing.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.util.TreeSet;
import java.util.concurrent.Callable;

class v implements Callable<Boolean> {
    final S b;
    final ca a;

    v(S crashHandler, ca reportUploader) {
        this.b = crashHandler;
        this.a = reportUploader;
    }

    @Override
    public Boolean call() throws Exception {
        TreeSet<File> fileList = this.a.a;
        String firstSessionId = this.b.p();
        // Skips the first-file step when the id is null or the set is empty. TreeSet.first() gives
        // the lowest file in the set's ordering. The later access$4500 call runs in every case.
        if (!(firstSessionId == null || fileList.isEmpty())) {
            File fileToSend = fileList.first();
            if (fileToSend != null) {
                S.access$4200(this.b, this.b.j.f(), fileToSend, firstSessionId);
            }
        }
        S.access$4500(this.b, fileList);
        return Boolean.TRUE;
    }
}
