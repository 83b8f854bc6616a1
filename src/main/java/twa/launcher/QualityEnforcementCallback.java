/*
 * Answers extra browser callbacks: with no crash_reason it returns Bundle.EMPTY. For
 * quality_enforcement.crash it reports success and posts an ActionRunnable with the reason to the
 * main thread. Other callback names get an empty new Bundle.
 */
package twa.launcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import callbacks.TabsCallback;

import tasks.ActionRunnable;

public final class QualityEnforcementCallback extends TabsCallback {
    @Override
    public final Bundle extraCallbackWithResult(Bundle args, String callbackName) {
        String crashReason = args != null ? args.getString("crash_reason") : null;
        if (crashReason == null) {
            return Bundle.EMPTY;
        }
        Bundle result = new Bundle();
        if (callbackName.equals("quality_enforcement.crash")) {
            result.putBoolean("success", true);
            new Handler(Looper.getMainLooper()).post(new ActionRunnable(7, crashReason));
        }
        return result;
    }
}
