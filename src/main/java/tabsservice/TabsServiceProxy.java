/*
 * Turns the browser's bound binder into an ICustomTabsService and forwards each call to it,
 * passing the session's SessionCallback as the session key. A RemoteException reaches the caller;
 * TabsSession and TabsClient catch it and turn it into a failure value.
 */
package tabsservice;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import customtabs.SessionCallback;

/**
 * The calls the app makes on the browser's custom tabs service, over its binder.
 */
public final class TabsServiceProxy {
    public final ICustomTabsService service;

    public TabsServiceProxy(IBinder binder) {
        this.service = ICustomTabsService.Stub.asInterface(binder);
    }

    public boolean warmup() throws RemoteException {
        // The 0 is the flags argument of warmup.
        return service.warmup(0);
    }

    /**
     * A session with an id is opened with that id in its extras.
     */
    public boolean newSession(SessionCallback callback, PendingIntent id) throws RemoteException {
        if (id == null) {
            return service.newSession(callback);
        }
        Bundle extras = new Bundle();
        // The id goes under EXTRA_SESSION_ID, the same key TabsSession.postMessage and
        // TwaIntentBuilder.build use for it.
        extras.putParcelable(CustomTabsIntent.EXTRA_SESSION_ID, id);
        return service.newSessionWithExtras(callback, extras);
    }

    public boolean requestPostMessageChannel(SessionCallback callback, Uri origin) throws RemoteException {
        return service.requestPostMessageChannel(callback, origin);
    }

    public boolean requestPostMessageChannelWithExtras(SessionCallback callback, Uri origin, Bundle extras) throws RemoteException {
        return service.requestPostMessageChannelWithExtras(callback, origin, extras);
    }

    public boolean validateRelationship(SessionCallback callback, Uri origin, Bundle extras) throws RemoteException {
        // The relation is always RELATION_HANDLE_ALL_URLS; the result arrives later through
        // SessionCallback.onRelationshipValidationResult.
        return service.validateRelationship(callback, CustomTabsService.RELATION_HANDLE_ALL_URLS, origin, extras);
    }

    public int postMessage(SessionCallback callback, String message, Bundle extras) throws RemoteException {
        return service.postMessage(callback, message, extras);
    }

    public boolean receiveFile(SessionCallback callback, Uri uri, int purpose, Bundle extras) throws RemoteException {
        return service.receiveFile(callback, uri, purpose, extras);
    }
}
