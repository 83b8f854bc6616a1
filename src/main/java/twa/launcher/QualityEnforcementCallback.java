package twa.launcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import callbacks.TabsCallback;

import tasks.ActionRunnable;

public final class QualityEnforcementCallback extends TabsCallback {
    @Override
    public final Bundle extraCallbackWithResult(Bundle bundle, String str) {
        // Only calls carrying a "crash_reason" string get a new bundle; all others receive
        // Bundle.EMPTY.
        String string = bundle != null ? bundle.getString("crash_reason") : null;
        if (string == null) {
            return Bundle.EMPTY;
        }
        Bundle bundle2 = new Bundle();
        // Only "quality_enforcement.crash" sets success and posts the reason to the main thread.
        // Other commands get an empty bundle.
        if (str.equals("quality_enforcement.crash")) {
            bundle2.putBoolean("success", true);
            new Handler(Looper.getMainLooper()).post(new ActionRunnable(7, string));
        }
        return bundle2;
    }
}
