package twa.launcher;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import braytech.org.twa.R;

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;

import customtabs.SessionCallback;
import customtabs.TabsServiceConnection;
import customtabs.TabsSession;
import support.TabsClient;
import tabsservice.TabsService;
import tabsservice.TabsServiceProxy;

/**
 * Opens a session for ManageDataLauncherActivity and asks the provider to validate the settings
 * URL. The answer arrives through callback (kind 0), which passes session on to the activity.
 */
public final class SettingsServiceConnection extends TabsServiceConnection {
    public TabsSession session;
    public final ManageDataLauncherActivity activity;
    public final PostMessageCallback callback;

    public SettingsServiceConnection(ManageDataLauncherActivity activity) {
        this.activity = activity;
        this.callback = new PostMessageCallback(0, this);
    }

    @Override
    public final void onTabsServiceConnected(ComponentName componentName, TabsClient client) {
        ManageDataLauncherActivity manageDataLauncherActivity = activity;
        if (manageDataLauncherActivity.isFinishing()) {
            return;
        }
        Uri uri = manageDataLauncherActivity.getUrlForManagingSpace();
        // Without a URL there is nothing to validate, so this fails hard.
        if (uri == null) {
            throw new RuntimeException("Can't launch settings without an url");
        }
        this.session = client.newSession(this.callback, null);
        boolean warmedUp = false;
        try {
            warmedUp = ((TabsServiceProxy) (TabsService) client.service).warmup();
        } catch (RemoteException e) {
        }
        // A failed or throwing warmup is shown as a long toast and closes the activity instead of
        // continuing.
        if (!warmedUp) {
            Toast.makeText(manageDataLauncherActivity, manageDataLauncherActivity.getString(R.string.manage_space_error), 1).show();
            manageDataLauncherActivity.finish();
            return;
        }
        TabsSession tabsSession = this.session;
        Bundle bundle = new Bundle();
        PendingIntent pendingIntent = (PendingIntent) tabsSession.id;
        if (pendingIntent != null) {
            // The session id is attached so the provider can tie the request to this session.
            bundle.putParcelable("android.support.customtabs.extra.SESSION_ID", pendingIntent);
        }
        try {
            TabsService service = (TabsService) tabsSession.service;
            SessionCallback sessionCallback = (SessionCallback) tabsSession.callback;
            ((TabsServiceProxy) service).validateRelationship(sessionCallback, uri, bundle);
        } catch (RemoteException e) {
            Toast.makeText(manageDataLauncherActivity, manageDataLauncherActivity.getString(R.string.manage_space_error), 1).show();
            manageDataLauncherActivity.finish();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
