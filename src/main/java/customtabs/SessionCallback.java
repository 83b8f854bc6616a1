/*
 * Receives the browser's binder calls for one custom tabs session and passes the five events that
 * TabsCallback declares on to it. The extras bundle is dropped from each, and the relation code is
 * dropped from relationship results. Every other interface method is an empty override, so those
 * events are ignored. A null callback turns each forwarded call into a no-op, and
 * extraCallbackWithResult then returns null.
 */
package customtabs;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;

import callbacks.TabsCallback;

/**
 * The binder the browser calls back on. Forwards the calls the app handles to its TabsCallback,
 * which may be null; the rest of the interface is ignored.
 */
public final class SessionCallback extends ICustomTabsCallback.Stub {
    public final TabsCallback callback;

    /**
     * TabsSession passes this same instance to each service call, and TwaIntentBuilder puts its
     * binder into the launch intent as the session.
     */
    public SessionCallback(TabsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        if (callback != null) {
            callback.onNavigationEvent(navigationEvent);
        }
    }

    @Override
    public void onMessageChannelReady(Bundle extras) {
        if (callback != null) {
            callback.onMessageChannelReady();
        }
    }

    @Override
    public void onPostMessage(String message, Bundle extras) {
        if (callback != null) {
            callback.onPostMessage(message);
        }
    }

    @Override
    public void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras) {
        if (callback != null) {
            callback.onRelationshipValidationResult(origin, result);
        }
    }

    @Override
    public Bundle extraCallbackWithResult(String callbackName, Bundle args) {
        return callback == null ? null : callback.extraCallbackWithResult(args, callbackName);
    }

    @Override
    public void extraCallback(String callbackName, Bundle args) {
    }

    @Override
    public void onActivityResized(int height, int width, Bundle extras) {
    }

    @Override
    public void onWarmupCompleted(Bundle extras) {
    }

    @Override
    public void onActivityLayout(int left, int top, int right, int bottom, int state, Bundle extras) {
    }

    @Override
    public void onMinimized(Bundle extras) {
    }

    @Override
    public void onUnminimized(Bundle extras) {
    }
}
