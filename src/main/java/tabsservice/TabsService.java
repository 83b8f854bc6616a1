package tabsservice;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import customtabs.SessionCallback;

/**
 * The calls the app makes on the browser's custom tabs service.
 */
public interface TabsService {
    boolean warmup() throws RemoteException;

    boolean newSession(SessionCallback callback, PendingIntent id) throws RemoteException;

    boolean requestPostMessageChannel(SessionCallback callback, Uri origin) throws RemoteException;

    boolean requestPostMessageChannelWithExtras(SessionCallback callback, Uri origin, Bundle extras) throws RemoteException;

    boolean validateRelationship(SessionCallback callback, Uri origin, Bundle extras) throws RemoteException;

    int postMessage(SessionCallback callback, String message, Bundle extras) throws RemoteException;

    boolean receiveFile(SessionCallback callback, Uri uri, int purpose, Bundle extras) throws RemoteException;
}
