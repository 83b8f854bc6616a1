/*
 * Stand-in for android-browser-helper's ManageDataLauncherActivity (that library is not served):
 * binds the browser with SettingsServiceConnection and opens the browser's screen that manages the
 * data of the site named in its meta-data.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.TrustedWebUtils;

import braytech.org.twa.R;

import customtabs.TabsSession;
import twa.TwaIntentBuilder;
import twa.launcher.SettingsServiceConnection;

public class ManageDataLauncherActivity extends Activity {
    private SettingsServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connection = new SettingsServiceConnection(this);
        String browser = CustomTabsClient.getPackageName(this, null);
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * The site whose data this activity manages, from its meta-data.
     */
    public Uri getUrlForManagingSpace() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString("android.support.customtabs.trusted.MANAGE_SPACE_URL");
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void launchSettings(ManageDataLauncherActivity activity, TabsSession session) {
        if (session == null) {
            Toast.makeText(activity, activity.getString(R.string.manage_space_error), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new TwaIntentBuilder(activity.getUrlForManagingSpace()).build(session).intent;
            activity.startActivity(intent.setAction(TrustedWebUtils.ACTION_MANAGE_TRUSTED_WEB_ACTIVITY_DATA));
        }
        activity.finish();
    }
}
