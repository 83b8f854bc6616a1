/*
 * Handles custom tabs callbacks for two hosts, chosen by kind. For kind 1 the host is
 * LauncherActivity. Once navigation ends it opens a post-message channel to the companion origin
 * and sends "SYN" when the channel is ready. It then answers JSON messages that read or switch the
 * enabled launcher icon alias, or save user defaults for a widget. For kind 0 the host is a
 * SettingsServiceConnection, and a successful relationship check opens the data-management
 * settings with that connection's session.
 */
package twa.launcher;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;

import braytech.org.twa.LauncherActivity;

import callbacks.TabsCallback;

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;

import customtabs.SessionCallback;
import customtabs.TabsSession;
import text.StringChecks;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class PostMessageCallback extends TabsCallback {
    /**
     * 1 selects the LauncherActivity behaviour and 0 the settings-connection behaviour; the host
     * is cast to match.
     */
    public final int kind;
    public final Object host;


    public PostMessageCallback(int kind, Object host) {
        super();
        this.kind = kind;
        this.host = host;
    }

    @Override // callbacks.TabsCallback
    public void onMessageChannelReady() {
        switch (this.kind) {
            case 1:
                Log.d("PostMessageService", "Message channel ready.");
                LauncherActivity launcherActivity = (LauncherActivity) host;
                TabsSession session = launcherActivity.session;
                Objects.requireNonNull(session);
                // Sends the opening "SYN" once the browser reports the channel is ready.
                int result = session.postMessage("SYN");
                // A failed post is logged and breaks; a success falls through to default and
                // returns, so both paths end here.
                if (result != CustomTabsService.RESULT_SUCCESS) {
                    Log.d("PostMessageService", "postMessage returned: " + result);
                    break;
                }
            default:
                return;
        }
    }

    @Override // callbacks.TabsCallback
    public void onNavigationEvent(int code) {
        switch (kind) {
            case 1:
                // The channel is requested only when a page finishes loading and a session still
                // exists; other events fall to the break below.
                if (code == CustomTabsCallback.NAVIGATION_FINISHED) {
                    LauncherActivity launcherActivity = (LauncherActivity) host;
                    TabsSession session = launcherActivity.session;
                    if (session != null) {
                        // The channel origin and the target origin are the same companion site.
                        Uri postMessageOrigin = Uri.parse("https://companion.example");
                        Uri targetOrigin = Uri.parse("https://companion.example");
                        Bundle extras = new Bundle();
                        boolean success = false;
                        try {
                            Bundle channelExtras = new Bundle();
                            // targetOrigin is never null here, so channelExtras always holds
                            // target_origin and the extras request below is the one used.
                            if (targetOrigin != null) {
                                channelExtras.putParcelable("target_origin", targetOrigin);
                            }
                            // The session id goes into the extras only when the session has one.
                            PendingIntent pendingIntent = session.id;
                            if (pendingIntent != null) {
                                channelExtras.putParcelable("android.support.customtabs.extra.SESSION_ID", pendingIntent);
                            }
                            // An empty bundle turns into null, which selects the plain request
                            // without extras.
                            Bundle channelExtrasOrNull = channelExtras.isEmpty() ? null : channelExtras;
                            SessionCallback sessionCallback = session.callback;
                            if (channelExtrasOrNull != null) {
                                extras.putAll(channelExtrasOrNull);
                                success = session.service.requestPostMessageChannelWithExtras(sessionCallback, postMessageOrigin, extras);
                            } else {
                                success = session.service.requestPostMessageChannel(sessionCallback, postMessageOrigin);
                            }
                        } catch (RemoteException ignored) {
                        }
                        Log.d("PostMessageService", "Requested Post Message Channel: " + success);
                        return;
                    }
                }
                break;
            default:
                return;
        }
    }

    @Override // callbacks.TabsCallback
    public void onPostMessage(String message) {
        try {
            switch (this.kind) {
                case 1:
                    Log.d("PostMessageService", "Got message: ".concat(message));
                    // A message that StringChecks.matches pairs with "ACK" needs no reply.
                    if (StringChecks.matches(message, "ACK")) {
                        return;
                    }
                    // Any message other than that acknowledgement must be JSON with a type field;
                    // a JSONException is rethrown through sneakyThrow.
                    JSONObject jsonObject = new JSONObject(message);
                    boolean isIconQuery = Objects.equals(jsonObject.getString("type"), "getAlternateAppIcon");
                    String enabledAlias = null;
                    LauncherActivity launcherActivity = (LauncherActivity) host;
                    if (isIconQuery) {
                        TabsSession session = launcherActivity.session;
                        Objects.requireNonNull(session);
                        PackageManager packageManager = launcherActivity.getApplicationContext().getPackageManager();
                        // Replies with the key of the first enabled alias in the map's iteration
                        // order, or "undefined" when none is enabled.
                        for (Map.Entry<String, ComponentName> entry : launcherActivity.iconAliases.value().entrySet()) {
                            if (packageManager.getComponentEnabledSetting(entry.getValue()) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                enabledAlias = entry.getKey();
                                break;
                            }
                        }
                        session.postMessage(enabledAlias == null ? "undefined" : enabledAlias);
                        return;
                    }
                    if (Objects.equals(jsonObject.getString("type"), "setAlternateAppIcon")) {
                        String requestedAlias = jsonObject.getString("payload");
                        PackageManager packageManager = launcherActivity.getApplicationContext().getPackageManager();
                        Map<String, ComponentName> aliases = launcherActivity.iconAliases.value();
                        // An unknown alias falls back to the entry under the null key; if the map
                        // has no such entry, requireNonNull throws.
                        ComponentName target = aliases.get(requestedAlias);
                        if (target == null) {
                            target = aliases.get(null);
                            Objects.requireNonNull(target);
                        }
                        // The target is enabled before the others are disabled, so at no point are
                        // all aliases off; DONT_KILL_APP keeps the process running.
                        packageManager.setComponentEnabledSetting(target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        for (ComponentName componentName : aliases.values()) {
                            if (!Objects.equals(componentName, target)) {
                                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            }
                        }
                        return;
                    }
                    if (Objects.equals(jsonObject.getString("type"), "setUserDefaults")) {
                        // membershipType and groupId are read as ints and stored as strings; a
                        // missing payload key throws JSONException.
                        SharedPreferences.Editor editor = launcherActivity.getApplicationContext().getSharedPreferences("widget_data", Context.MODE_PRIVATE).edit();
                        editor.putString("membershipType", String.valueOf(jsonObject.getJSONObject("payload").getInt("membershipType")));
                        editor.putString("membershipId", jsonObject.getJSONObject("payload").getString("membershipId"));
                        editor.putString("groupId", String.valueOf(jsonObject.getJSONObject("payload").getInt("groupId")));
                        // apply writes asynchronously, so the values may reach disk after this
                        // returns.
                        editor.apply();
                        return;
                    }
                    // JSON messages with any other type are ignored.
                    return;
                default:
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // callbacks.TabsCallback
    public final void onRelationshipValidationResult(Uri origin, boolean result) {
        switch (this.kind) {
            case 0:
                SettingsServiceConnection settingsServiceConnection = (SettingsServiceConnection) host;
                // Nothing happens if the settings activity is already finishing.
                if (!settingsServiceConnection.activity.isFinishing()) {
                    ManageDataLauncherActivity manageDataLauncherActivity = settingsServiceConnection.activity;
                    // A failed origin validation is treated as fatal instead of opening settings
                    // on an unverified origin.
                    if (!result) {
                        throw new RuntimeException("Failed to validate origin " + origin);
                    }
                    ManageDataLauncherActivity.launchSettings(manageDataLauncherActivity, settingsServiceConnection.session);
                }
                break;
            default:
                // For kind 1 the result is only logged.
                Log.d("PostMessageService", "Relationship result: " + result);
                break;
        }
    }

    /**
     * Rethrows the original throwable unwrapped, as in the other launcher classes.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
