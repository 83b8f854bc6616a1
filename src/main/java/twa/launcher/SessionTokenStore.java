/*
 * Keeps the application context for two jobs. As an EmojiCompat loader it hands loading to a
 * single background thread that stops when idle. As a token store it saves a token's bytes to
 * shared preferences as unpadded Base64, or removes the entry when given null.
 */
package twa.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.emoji2.text.EmojiCompat;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import token.StoredToken;

public final class SessionTokenStore implements EmojiCompat.MetadataRepoLoader {
    public final Context context;

    /**
     * Both modes keep the application context, so mode does not change what is stored.
     */
    public SessionTokenStore(Context context, int mode) {
        switch (mode) {
            case 1:
                this.context = context.getApplicationContext();
                return;
            default:
                this.context = context.getApplicationContext();
                return;
        }
    }

    @Override // androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
    public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
        ThreadFactory threadFactory = runnable -> new Thread(runnable, "EmojiCompatInitializer");
        // No core threads, at most one worker, and an idle worker exits after 15 seconds, so no
        // thread lingers once loading ends.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        // The executor is passed along with the callback so the continuation has access to it once
        // loading runs.
        executor.execute(new ContinuationRunnable(this, loaderCallback, executor, 1));
    }

    public void saveToken(StoredToken token) {
        SharedPreferences sharedPreferences = this.context.getApplicationContext()
                .getSharedPreferences("com.google.androidbrowserhelper", Context.MODE_PRIVATE);
        // A null token removes the saved entry rather than storing an empty value.
        if (token == null) {
            sharedPreferences.edit().remove("SharedPreferencesTokenStore.TOKEN").apply();
        } else {
            byte[] bytes = token.contents.bytes;
            // NO_PADDING drops the trailing '=' and NO_WRAP the newlines, so 4 bytes encode to 6
            // characters instead of 8.
            sharedPreferences.edit().putString("SharedPreferencesTokenStore.TOKEN", Base64.encodeToString(Arrays.copyOf(bytes, bytes.length), Base64.NO_PADDING | Base64.NO_WRAP)).apply();
        }
    }
}
