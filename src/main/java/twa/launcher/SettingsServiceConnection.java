/*
 * Opens the browser's data-management page for ManageDataLauncherActivity. Once the service binds,
 * it makes a session whose callback refers back to this connection, and warms the service. It then
 * asks the browser to validate the relationship with the managing-space URL. The
 * PostMessageCallback's validation result reads the stored session to launch settings. A failed
 * warmup or a RemoteException shows an error toast and finishes the activity.
 */
package twa.launcher;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import braytech.org.twa.R;

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;

import customtabs.TabsServiceConnection;
import customtabs.TabsSession;
import support.TabsClient;

public final class SettingsServiceConnection extends TabsServiceConnection {
    /**
     * Set on connect and read later by the kind-0 PostMessageCallback when validation succeeds.
     */
    public TabsSession session;
    public final ManageDataLauncherActivity activity;
    /**
     * Kind 0 with this as host routes the validation result back to this connection's activity and
     * session.
     */
    public final PostMessageCallback callback;

    public SettingsServiceConnection(ManageDataLauncherActivity activity) {
        this.activity = activity;
        this.callback = new PostMessageCallback(0, this);
    }

    @Override
    public final void onTabsServiceConnected(ComponentName componentName, TabsClient client) {
        if (activity.isFinishing()) {
            return;
        }
        Uri uri = activity.getUrlForManagingSpace();
        // A null managing-space URL is fatal, since there is nothing to validate or open.
        if (uri == null) {
            throw new RuntimeException("Can't launch settings without an url");
        }
        this.session = client.newSession(this.callback, null);
        boolean warmedUp = false;
        try {
            warmedUp = client.service.warmup();
        } catch (RemoteException e) {
        }
        // A warmup returning false or throwing RemoteException shows an error toast and ends the
        // activity.
        if (!warmedUp) {
            Toast.makeText(activity, activity.getString(R.string.manage_space_error), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        Bundle bundle = new Bundle();
        PendingIntent pendingIntent = session.id;
        if (pendingIntent != null) {
            bundle.putParcelable("android.support.customtabs.extra.SESSION_ID", pendingIntent);
        }
        try {
            // The result comes back later through onRelationshipValidationResult on the session
            // callback, not as a return value.
            session.service.validateRelationship(session.callback, uri, bundle);
        } catch (RemoteException e) {
            Toast.makeText(activity, activity.getString(R.string.manage_space_error), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
