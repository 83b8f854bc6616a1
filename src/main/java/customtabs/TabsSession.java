/*
 * Holds what makes up one browser session: the service proxy, the callback binder, the browser's
 * component name and an optional id. It sends session calls through the proxy. Both calls pass the
 * callback as the session key and turn a RemoteException into a failure value rather than
 * throwing.
 */
package customtabs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import tabsservice.TabsServiceProxy;

/**
 * One session with the browser, named by its callback binder and, when set, its id.
 */
public final class TabsSession {
    public final TabsServiceProxy service;
    public final SessionCallback callback;
    public final ComponentName componentName;
    public final PendingIntent id;

    public TabsSession(TabsServiceProxy service, SessionCallback callback, ComponentName componentName, PendingIntent id) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
        this.id = id;
    }

    public int postMessage(String message) {
        Bundle extras = new Bundle();
        // The id is added only when set, matching how TabsServiceProxy.newSession opened the
        // session with or without it.
        if (id != null) {
            extras.putParcelable(CustomTabsIntent.EXTRA_SESSION_ID, id);
        }
        try {
            return service.postMessage(callback, message, extras);
        } catch (RemoteException e) {
            return CustomTabsService.RESULT_FAILURE_REMOTE_ERROR;
        }
    }

    public boolean receiveFile(Uri uri, int purpose, Bundle extras) {
        try {
            return service.receiveFile(callback, uri, purpose, extras);
        } catch (RemoteException e) {
            return false;
        }
    }
}
