/*
 * Runs one of three deferred steps picked by mode, with the four Object slots cast to whatever
 * that step needs. Mode 0 launches once a session exists. It first hands a splash image to the
 * browser when the strategy allows it; otherwise it continues at once. Mode 1 hands the launch to
 * a fallback launcher. Any other mode cancels one work spec on every scheduler in a list and then
 * schedules again. Callers must fill the slots with the types their mode casts to, or run throws
 * ClassCastException.
 */
package twa.launcher;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import braytech.org.twa.LauncherActivity;

import customtabs.TabsSession;
import fallback.FallbackLauncher;
import splash.SplashImageTransfer;
import splash.SplashStrategy;
import splash.TransferCallback;
import splash.WrapperSplashStrategy;
import tasks.ActionRunnable;
import twa.TwaIntentBuilder;

import java.util.List;

public final class LaunchStepRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 are launch steps, and every other value is the scheduler
     * step.
     */
    public final int mode;
    public final Object owner;
    public final Object helper;
    public final Object data;
    public final Object extra;

    /**
     * Generic form used by all modes; the meaning of owner, data, helper and extra depends on
     * mode.
     */
    public LaunchStepRunnable(Object owner, Object data, Object helper, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.helper = helper;
        this.extra = extra;
    }

    /**
     * Fixes mode to 1, so run passes the activity and provider package of the session launcher to
     * the fallback launcher.
     */
    public LaunchStepRunnable(SessionLauncher sessionLauncher, FallbackLauncher fallbackLauncher, TwaIntentBuilder builder, ActionRunnable completion) {
        this.mode = 1;
        this.owner = sessionLauncher;
        this.helper = fallbackLauncher;
        this.data = builder;
        this.extra = completion;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SessionLauncher sessionLauncher = (SessionLauncher) owner;
                TabsSession session = sessionLauncher.session;
                // Mode 0 runs only after a session is set up; a null session here means it was
                // called too early or after a disconnect.
                if (session == null) {
                    throw new IllegalStateException("mSession is null in launchWhenSessionEstablished");
                }
                TwaIntentBuilder builder = (TwaIntentBuilder) data;
                ActionRunnable completion = (ActionRunnable) extra;
                SplashStrategy splashScreenStrategy = (SplashStrategy) helper;
                // A null helper means no splash strategy, so the code skips straight to
                // launchWhenSplashScreenReady.
                if (splashScreenStrategy != null) {
                    // Every non-null-strategy path below ends in this continuation, either run
                    // directly or handed to the transfer callback.
                    ContinuationRunnable onReady = new ContinuationRunnable(sessionLauncher, builder, completion, 0);
                    // Any non-null strategy must be a WrapperSplashStrategy; another
                    // SplashStrategy type would fail this cast.
                    WrapperSplashStrategy wrapperStrategy = (WrapperSplashStrategy) splashScreenStrategy;
                    // The transfer is tried only when the provider supports splash screens and an
                    // image exists; otherwise the launch goes on without one.
                    if (wrapperStrategy.providerSupportsSplashScreens && wrapperStrategy.splashImage != null) {
                        // The image is shared through a FileProvider, so without an authority it
                        // cannot be sent and the launch simply continues.
                        if (TextUtils.isEmpty(wrapperStrategy.fileProviderAuthority)) {
                            Log.w("SplashScreenStrategy",
                                    "FileProvider authority not specified, can't transfer splash image.");
                            onReady.run();
                        } else {
                            Bitmap splashImage = wrapperStrategy.splashImage;
                            String providerPackage = wrapperStrategy.providerPackage;
                            LauncherActivity activity = wrapperStrategy.activity;
                            String authority = wrapperStrategy.fileProviderAuthority;
                            SplashImageTransfer transfer = new SplashImageTransfer(activity, splashImage, authority, session, providerPackage);
                            // Stores the task on the strategy so the strategy keeps a reference to
                            // the transfer in flight.
                            wrapperStrategy.transferTask = transfer;
                            // The callback is attached before execute so the finished transfer can
                            // always reach onReady.
                            transfer.callback = new TransferCallback(wrapperStrategy, builder, onReady);
                            transfer.task.execute();
                        }
                    } else {
                        onReady.run();
                    }
                    break;
                } else {
                    sessionLauncher.launchWhenSplashScreenReady(builder, completion);
                    break;
                }
            case 1:
                SessionLauncher sessionLauncher2 = (SessionLauncher) owner;
                LauncherActivity launcherActivity = sessionLauncher2.activity;
                ((FallbackLauncher) helper).launch(launcherActivity, (TwaIntentBuilder) data, sessionLauncher2.providerPackage, (ActionRunnable) extra);
                break;
            default:
                // Scheduler step: owner is the scheduler list, data the WorkGenerationalId, helper
                // the Configuration and extra the WorkDatabase.
                List<Scheduler> schedulers = (List<Scheduler>) owner;
                for (Scheduler scheduler : schedulers) {
                    scheduler.cancel(((WorkGenerationalId) data).getWorkSpecId());
                }
                Configuration configuration = (Configuration) helper;
                WorkDatabase workDatabase = (WorkDatabase) extra;
                // Runs after every scheduler has dropped the work spec id, so scheduling starts
                // from a cleared state.
                Schedulers.schedule(configuration, workDatabase, schedulers);
                break;
        }
    }
}
