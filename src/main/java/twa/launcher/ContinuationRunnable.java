/*
 * Runs one of two deferred jobs chosen by mode, with three untyped slots whose meaning depends on
 * it. Mode 0 passes a SessionLauncher, a TwaIntentBuilder and an ActionRunnable on to
 * launchWhenSplashScreenReady. Any other mode reads them as a SessionTokenStore for its context,
 * an emoji loader callback and a ThreadPoolExecutor. It then finds a system emoji font provider,
 * loads the metadata through it on that executor and reports to the callback. On every path shown,
 * the executor is shut down after the result is reported.
 */
package twa.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import tasks.ActionRunnable;
import twa.TwaIntentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Mode 0 goes on with a launch once the splash screen is ready. Mode 1 loads the emoji metadata
 * from the device's emoji font provider on the loader's executor and shuts it down after.
 */
public final class ContinuationRunnable implements Runnable {
    /**
     * The slots are cast in run according to mode, so a slot of the wrong type fails there with
     * ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    public ContinuationRunnable(Object first, Object second, Object third, int mode) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ((SessionLauncher) first).launchWhenSplashScreenReady((TwaIntentBuilder) second, (ActionRunnable) third);
                break;
            default:
                // Every mode but 0 lands here, not only 1.
                Context context = ((SessionTokenStore) first).context;
                EmojiCompat.MetadataRepoLoaderCallback callback = (EmojiCompat.MetadataRepoLoaderCallback) second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
                try {
                    FontRequest fontRequest = emojiFontRequest(context);
                    // Null means no system app offers the emoji font; throwing sends this into the
                    // catch below, which reports the failure and shuts the executor down.
                    if (fontRequest == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    // The instance initializer of this anonymous subclass sets the executor and
                    // starts the load during construction; the config object itself is not kept.
                    new FontRequestEmojiCompatConfig(context, fontRequest) {
                        {
                            setLoadingExecutor(executor);
                            getMetadataRepoLoader().load(new EmojiCompat.MetadataRepoLoaderCallback() {
                                @Override
                                public void onLoaded(MetadataRepo metadataRepo) {
                                    // The finally block stops the executor even if the caller's
                                    // callback throws.
                                    try {
                                        callback.onLoaded(metadataRepo);
                                    } finally {
                                        executor.shutdown();
                                    }
                                }

                                @Override
                                public void onFailed(Throwable throwable) {
                                    try {
                                        callback.onFailed(throwable);
                                    } finally {
                                        executor.shutdown();
                                    }
                                }
                            });
                        }
                    };
                } catch (Throwable throwable) {
                    // This catches a failed font lookup, including a package name not found and
                    // the exception thrown above, as well as a failure while starting the load.
                    callback.onFailed(throwable);
                    executor.shutdown();
                }
                break;
        }
    }

    /**
     * The font request of the first system app's provider for LOAD_EMOJI_FONT, or null when the
     * device has none.
     */
    private static FontRequest emojiFontRequest(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        for (ResolveInfo resolveInfo : packageManager.queryIntentContentProviders(intent, 0)) {
            ProviderInfo provider = resolveInfo.providerInfo;
            // Entries without provider or application info are skipped, along with providers of
            // non-system apps.
            if (provider != null && provider.applicationInfo != null
                    && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                List<byte[]> certificates = new ArrayList<>();
                // Every signing certificate of the provider's package goes into one list, which
                // FontRequest receives as its single certificate set.
                for (Signature signature : packageManager.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures) {
                    certificates.add(signature.toByteArray());
                }
                return new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font", Collections.singletonList(certificates));
            }
        }
        return null;
    }
}
