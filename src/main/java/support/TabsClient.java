package support;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.RemoteException;

import callbacks.TabsCallback;

import customtabs.SessionCallback;
import customtabs.TabsSession;
import tabsservice.TabsServiceProxy;

/**
 * A connected browser: opens sessions on its custom tabs service.
 */
public final class TabsClient {
    public final TabsServiceProxy service;
    public final ComponentName componentName;

    public TabsClient(TabsServiceProxy service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }

    /**
     * Returns null when the browser refuses the session or the call fails.
     */
    public TabsSession newSession(TabsCallback callback, PendingIntent id) {
        // The wrapper is made before the call, so the session keeps the very binder the browser
        // registered. Later posts and intents name the session by it.
        SessionCallback sessionCallback = new SessionCallback(callback);
        try {
            if (!service.newSession(sessionCallback, id)) {
                return null;
            }
        } catch (RemoteException e) {
            return null;
        }
        return new TabsSession(service, sessionCallback, componentName, id);
    }
}
