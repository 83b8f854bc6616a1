package fallback;

import android.content.Intent;

import braytech.org.twa.LauncherActivity;

import tasks.ActionRunnable;
import twa.TwaIntentBuilder;

/**
 * Opens the URL as a plain web page when no Trusted Web Activity can be launched.
 */
public class FallbackLauncher {
    public void launch(LauncherActivity activity, TwaIntentBuilder builder, String providerPackage, ActionRunnable completion) {
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.uri);
        // With no provider package the system chooses any handler for the URL.
        if (providerPackage != null) {
            intent.setPackage(providerPackage);
        }
        activity.startActivity(intent);
        // The completion runs right after the start request, without waiting for the page.
        if (completion != null) {
            completion.run();
        }
    }
}
