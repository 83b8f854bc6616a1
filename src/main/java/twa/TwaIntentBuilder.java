/*
 * Builds a VIEW intent for uri aimed at the session's browser package. It carries the session's
 * callback binder, its id when set, the flag asking for a Trusted Web Activity and, when
 * TransferCallback has set them, the splash screen parameters. splashScreenParams only takes
 * effect if it is set before build is called.
 */
package twa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import customtabs.TabsSession;
import support.TwaIntent;

/**
 * Builds the intent that opens uri as a Trusted Web Activity in the session's browser.
 */
public final class TwaIntentBuilder {
    public final Uri uri;
    public Bundle splashScreenParams;

    public TwaIntentBuilder(Uri uri) {
        this.uri = uri;
    }

    public TwaIntent build(TabsSession session) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(session.componentName.getPackageName());
        Bundle extras = new Bundle();
        // The binder, not the callback object, is what the intent can carry to the browser's
        // process.
        extras.putBinder(CustomTabsIntent.EXTRA_SESSION, session.callback.asBinder());
        if (session.id != null) {
            extras.putParcelable(CustomTabsIntent.EXTRA_SESSION_ID, session.id);
        }
        intent.putExtras(extras);
        intent.putExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, true);
        if (splashScreenParams != null) {
            intent.putExtra(TrustedWebActivityIntentBuilder.EXTRA_SPLASH_SCREEN_PARAMS, splashScreenParams);
        }
        return new TwaIntent(intent);
    }
}
