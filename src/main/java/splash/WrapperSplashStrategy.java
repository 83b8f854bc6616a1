/*
 * Keeps what a splash launch needs: the activity, the image, the FileProvider authority and the
 * provider package. It decides once, at construction, whether that provider supports version 1
 * splash screens, and a null package counts as unsupported without asking. transferTask holds the
 * transfer in progress, and TransferCallback clears it when the transfer ends.
 */
package splash;

import android.graphics.Bitmap;

import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.splashscreens.SplashScreenVersion;

import braytech.org.twa.LauncherActivity;

/**
 * Sends splashImage to the provider through the FileProvider of fileProviderAuthority before the
 * launch, when the provider supports splash screens.
 */
public final class WrapperSplashStrategy implements SplashStrategy {
    public final LauncherActivity activity;
    public final Bitmap splashImage;
    public final String fileProviderAuthority;
    public final String providerPackage;
    public final boolean providerSupportsSplashScreens;
    public SplashImageTransfer transferTask;

    public WrapperSplashStrategy(LauncherActivity activity, Bitmap splashImage, String fileProviderAuthority, String providerPackage) {
        this.activity = activity;
        this.splashImage = splashImage;
        this.fileProviderAuthority = fileProviderAuthority;
        this.providerPackage = providerPackage;
        this.providerSupportsSplashScreens = providerPackage != null
                && TrustedWebUtils.areSplashScreensSupported(activity, providerPackage, SplashScreenVersion.V1);
    }
}
