package splash;

import android.graphics.Bitmap;

import braytech.org.twa.LauncherActivity;

import customtabs.TabsSession;

/**
 * One transfer of the splash image to the provider; task does the work and hands the result to
 * callback.
 */
public final class SplashImageTransfer {
    public final LauncherActivity activity;
    public final Bitmap image;
    public final String authority;
    public final TabsSession session;
    public final String providerPackage;
    public final TransferTask task;
    public TransferCallback callback;

    public SplashImageTransfer(LauncherActivity activity, Bitmap image, String authority, TabsSession session, String providerPackage) {
        this.activity = activity;
        this.image = image;
        this.authority = authority;
        this.session = session;
        this.providerPackage = providerPackage;
        // The task is created here, but callback starts null. It must be set before the task
        // finishes, since onPostExecute calls it.
        this.task = new TransferTask(this);
    }
}
