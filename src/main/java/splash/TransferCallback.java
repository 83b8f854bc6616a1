package splash;

import android.os.Bundle;

import androidx.browser.trusted.splashscreens.SplashScreenParamKey;
import androidx.browser.trusted.splashscreens.SplashScreenVersion;

import twa.TwaIntentBuilder;

/**
 * Goes on with the launch once the splash image transfer ends, with splash parameters when the
 * provider took the image.
 */
public final class TransferCallback {
    public final WrapperSplashStrategy strategy;
    public final TwaIntentBuilder builder;
    public final Runnable onReady;

    public TransferCallback(WrapperSplashStrategy strategy, TwaIntentBuilder builder, Runnable onReady) {
        this.strategy = strategy;
        this.builder = builder;
        this.onReady = onReady;
    }

    public void onTransferFinished(boolean success) {
        // Clearing the strategy's reference marks the transfer as over.
        strategy.transferTask = null;
        // On failure no splash parameters are set, and the launch goes on without a splash image.
        if (success) {
            Bundle params = new Bundle();
            params.putString(SplashScreenParamKey.KEY_VERSION, SplashScreenVersion.V1);
            builder.splashScreenParams = params;
        }
        // onReady runs whether or not the transfer succeeded.
        onReady.run();
    }
}
