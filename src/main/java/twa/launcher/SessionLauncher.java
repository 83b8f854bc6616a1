/*
 * Decides how the web app is opened. With no provider package, or when the bound provider gives no
 * session, launch passes the builder and completion to a LaunchStepRunnable together with the
 * FallbackLauncher. Otherwise it passes the splash strategy, and the new session is kept in the
 * session field. launchWhenSplashScreenReady builds its intent from that field, so it depends on
 * the connection having set it, and then saves the provider's token. The field is set when the
 * service connects and cleared when it disconnects.
 */
package twa.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.trusted.Token;

import braytech.org.twa.LauncherActivity;

import customtabs.TabsServiceConnection;
import customtabs.TabsSession;
import fallback.FallbackLauncher;
import splash.SplashStrategy;
import support.TabsClient;
import tasks.ActionRunnable;
import token.StoredToken;
import twa.TokenBytes;
import twa.TwaIntentBuilder;

/**
 * Launches a Trusted Web Activity in providerPackage, or through the fallback when there is no
 * provider or it refuses a session.
 */
public final class SessionLauncher {
    public final LauncherActivity activity;
    public final String providerPackage;
    /**
     * Null until the service connects and again after it disconnects; launchWhenSplashScreenReady
     * builds its intent with whatever value it holds at that moment.
     */
    public TabsSession session;

    public SessionLauncher(LauncherActivity activity, String providerPackage) {
        this.activity = activity;
        this.providerPackage = providerPackage;
    }

    public void launch(TwaIntentBuilder builder, SplashStrategy splashStrategy, ActionRunnable completion, FallbackLauncher fallbackLauncher) {
        if (providerPackage == null) {
            new LaunchStepRunnable(this, fallbackLauncher, builder, completion).run();
            return;
        }
        // setPackage restricts the bind to providerPackage, so the service of another browser is
        // not bound for this launch.
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(providerPackage);
        activity.bindService(intent, new TabsServiceConnection() {
            @Override
            public void onTabsServiceConnected(ComponentName componentName, TabsClient client) {
                session = client.newSession(new QualityEnforcementCallback(), null);
                // A null session takes the same fallback path as a missing provider package.
                if (session == null) {
                    new LaunchStepRunnable(SessionLauncher.this, fallbackLauncher, builder, completion).run();
                } else {
                    new LaunchStepRunnable(SessionLauncher.this, builder, splashStrategy, completion, 0).run();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                session = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts the Trusted Web Activity and stores the provider's token, or removes the stored one
     * when the provider has none.
     */
    public void launchWhenSplashScreenReady(TwaIntentBuilder builder, ActionRunnable completion) {
        activity.startActivity(builder.build(session).intent);
        Token token = Token.create(providerPackage, activity.getPackageManager());
        // Token.create gives null when the provider package can't be found. Saving null removes
        // any stored token, as SessionLauncherTest checks, so a token from an earlier provider is
        // not kept.
        new SessionTokenStore(activity, 0).saveToken(token == null ? null : new StoredToken(new TokenBytes(token.serialize())));
        if (completion != null) {
            completion.run();
        }
    }
}
