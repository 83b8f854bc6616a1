/*
 * Reacts to a custom tabs service binding, with mode choosing between two activities. Mode 0 opens
 * the data-management settings in a fresh session, unless the activity is finishing. Other modes
 * make a session for LauncherActivity and warm up the service. They then write an app-platform
 * cookie for the main URL and build the launch intent. A post-message receiver tied to the session
 * is registered before the activity starts. On disconnect the shared session field on
 * LauncherActivity is cleared, so later callers see null.
 */
package twa.launcher;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.content.PermissionChecker;

import braytech.org.twa.LauncherActivity;
import braytech.org.twa.R;

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;

import customtabs.TabsServiceConnection;
import customtabs.TabsSession;
import messaging.PostMessageReceiver;
import support.TabsClient;
import support.TwaIntent;
import twa.TwaIntentBuilder;

import java.net.HttpCookie;
import java.util.Objects;

public final class LauncherServiceConnection extends TabsServiceConnection {
    /**
     * 0 means the activity is a ManageDataLauncherActivity; any other value means a
     * LauncherActivity.
     */
    public final int mode;
    public final Activity activity;

    public LauncherServiceConnection(Activity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Every throwable, checked ones included, is rethrown unchanged through sneakyThrow.
     */
    @Override
    public final void onTabsServiceConnected(ComponentName componentName, TabsClient client) {
        try {
            switch (mode) {
                case 0:
                    ManageDataLauncherActivity manageDataLauncherActivity = (ManageDataLauncherActivity) activity;
                    if (!manageDataLauncherActivity.isFinishing()) {
                        ManageDataLauncherActivity.launchSettings(manageDataLauncherActivity, client.newSession(null, null));
                    }
                    break;
                default:
                    LauncherActivity launcherActivity = (LauncherActivity) activity;
                    // The session is stored on the activity, where the tab callbacks and the
                    // disconnect handler read and clear it.
                    launcherActivity.session = client.newSession(launcherActivity.tabsCallback, null);
                    if (launcherActivity.session != null) {
                        try {
                            // A failed warmup is ignored; the launch goes on without it.
                            client.service.warmup();
                        } catch (RemoteException unused) {
                        }
                        Log.d("CompanionApp", "launchTwaWithSession");
                        if (launcherActivity.session != null) {
                            String mainUrl = launcherActivity.getString(R.string.main_url);
                            CookieManager cookieManager = CookieManager.getInstance();
                            PackageManager packageManager = launcherActivity.getApplicationContext().getPackageManager();
                            String appPackageName = launcherActivity.getApplicationContext().getPackageName();
                            // Starts as granted and is lowered only by the checks on the
                            // pre-Tiramisu path.
                            int permissionResult = PackageManager.PERMISSION_GRANTED;
                            String versionName = packageManager.getPackageInfo(appPackageName, 0).versionName;
                            // The version name is appended as the cookie value; a null version
                            // name falls back to the fixed string "32".
                            String platform = "name=Google Play Store&version="
                                    .concat(versionName == null ? "32" : versionName);
                            HttpCookie cookie = new HttpCookie("app-platform", platform);
                            cookie.setDomain("companion.example");
                            cookie.setPath("/");
                            cookie.setSecure(true);
                            // 31556926 seconds is about 365.24 days, roughly one year.
                            cookie.setMaxAge(31556926L);
                            Log.d("CompanionApp", "platformCookie: \"" + cookie + "\"");
                            cookieManager.setAcceptCookie(true);
                            // CookieManager gets only name=value, so the domain, path, secure flag
                            // and max age set above show in the log line but are not passed to the
                            // stored cookie.
                            cookieManager.setCookie(mainUrl, cookie.getName() + "=" + cookie.getValue());
                            // Flushing writes the cookie to storage before the browser is
                            // launched.
                            cookieManager.flush();
                            Log.d("CompanionApp", "Cookie set: " + cookie.getName());
                            Uri uri = Uri.parse(mainUrl);
                            TwaIntentBuilder builder = new TwaIntentBuilder(uri);
                            TabsSession session = launcherActivity.session;
                            Objects.requireNonNull(session);
                            TwaIntent twaIntent = builder.build(session);
                            Log.d("CompanionApp", "registerBroadcastReceiver");
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("braytech.org.twa.POST_MESSAGE_ACTION");
                            TabsSession receiverSession = launcherActivity.session;
                            Objects.requireNonNull(receiverSession);
                            // The receiver holds the session so it can pass broadcast messages on;
                            // it is kept on the activity.
                            PostMessageReceiver postMessageBroadcastReceiver = new PostMessageReceiver(receiverSession);
                            launcherActivity.messageReceiver = postMessageBroadcastReceiver;
                            // From Tiramisu on, RECEIVER_NOT_EXPORTED keeps other apps from
                            // reaching the receiver, so no permission is needed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                launcherActivity.registerReceiver(postMessageBroadcastReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                // Older releases guard the receiver with a permission named after
                                // the package instead, e.g. package a.b gives
                                // a.b.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
                                String permission = launcherActivity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                                int myPid = android.os.Process.myPid();
                                int myUid = android.os.Process.myUid();
                                String checkedPackageName = launcherActivity.getPackageName();
                                // Verify the app holds the non-exported receiver permission before registering.
                                permissionCheck:
                                {
                                    // If the permission is denied outright, the result becomes
                                    // PERMISSION_DENIED and the app-op checks are skipped.
                                    if (launcherActivity.checkPermission(permission, myPid, myUid) != PackageManager.PERMISSION_DENIED) {
                                        String op = AppOpsManager.permissionToOp(permission);
                                        // A permission with no app op needs no further check, so
                                        // the result stays granted.
                                        if (op != null) {
                                            // Without a package name, the first package for this
                                            // uid is used; if the uid has none, the result is
                                            // denied and the labelled block exits.
                                            if (checkedPackageName == null) {
                                                String[] packagesForUid = launcherActivity.getPackageManager()
                                                        .getPackagesForUid(myUid);
                                                if (packagesForUid == null || packagesForUid.length <= 0) {
                                                    permissionResult = PackageManager.PERMISSION_DENIED;
                                                    break permissionCheck;
                                                }
                                                checkedPackageName = packagesForUid[0];
                                            }
                                            int currentUid = android.os.Process.myUid();
                                            String ownPackageName = launcherActivity.getPackageName();
                                            int opResult;
                                            // For this app's own uid and package, the op is
                                            // checked for the calling uid and, only if allowed,
                                            // again for this uid with the op package name.
                                            if (currentUid == myUid && Objects.equals(ownPackageName, checkedPackageName)) {
                                                AppOpsManager appOpsManager = launcherActivity.getSystemService(AppOpsManager.class);
                                                int callingUid = Binder.getCallingUid();
                                                if (appOpsManager == null) {
                                                    opResult = AppOpsManager.MODE_IGNORED;
                                                } else {
                                                    opResult = appOpsManager.checkOpNoThrow(op, callingUid, checkedPackageName);
                                                }
                                                if (opResult == AppOpsManager.MODE_ALLOWED) {
                                                    String opPackageName = launcherActivity.getOpPackageName();
                                                    opResult = appOpsManager != null
                                                            ? appOpsManager.checkOpNoThrow(op, myUid, opPackageName)
                                                            : AppOpsManager.MODE_IGNORED;
                                                }
                                            } else {
                                                // For any other uid or package, the op is noted as a
                                                // proxy operation for that package.
                                                opResult = launcherActivity.getSystemService(AppOpsManager.class)
                                                        .noteProxyOpNoThrow(op, checkedPackageName);
                                            }
                                            // Any mode other than MODE_ALLOWED, including
                                            // MODE_IGNORED from a missing AppOpsManager, counts as
                                            // an app-op denial.
                                            if (opResult != AppOpsManager.MODE_ALLOWED) {
                                                permissionResult = PermissionChecker.PERMISSION_DENIED_APP_OP;
                                            }
                                        }
                                    } else {
                                        permissionResult = PackageManager.PERMISSION_DENIED;
                                    }
                                }
                                // Registering without the permission is treated as fatal, so a
                                // manifest lacking it fails here on older releases.
                                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                                    throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
                                }
                                // Only senders holding the permission can deliver broadcasts to
                                // this receiver.
                                launcherActivity.registerReceiver(postMessageBroadcastReceiver, intentFilter, permission, null);
                            }
                            // Comes after registration, so messages sent once the activity is up
                            // have a receiver.
                            launcherActivity.startActivity(twaIntent.intent);
                        } else {
                            Log.e("launchTwaWithSession", "CustomTabsSession is null.");
                        }
                    }
                    break;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as the NameNotFoundException that getPackageInfo can throw
            // are rethrown unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        switch (mode) {
            case 0:
                break;
            // Clearing the session makes later null checks on LauncherActivity.session see the
            // connection is gone.
            default:
                ((LauncherActivity) activity).session = null;
                break;
        }
    }

    /**
     * The cast is erased, so the original throwable is thrown as is; the RuntimeException return
     * type only lets callers write throw sneakyThrow(...), and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
