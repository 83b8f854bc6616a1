/*
 * Writes the splash bitmap as a PNG into the cache's splash folder on a background thread and gets
 * a FileProvider URI for it under the transfer's authority. It then grants the provider package
 * read access and offers the URI through the session as the splash image. The result, true only
 * when the browser accepts the file, goes to the transfer's callback on the main thread.
 */
package splash;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.browser.customtabs.CustomTabsService;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the splash image to a cache file in the background and offers it to the provider.
 */
public final class TransferTask extends AsyncTask<Void, Void, Boolean> {
    public final SplashImageTransfer transfer;

    public TransferTask(SplashImageTransfer transfer) {
        this.transfer = transfer;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File dir = new File(transfer.activity.getCacheDir(), "splash");
        File file = new File(dir, "splash_image.png");
        try {
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                transfer.image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = FileProvider.getUriForFile(transfer.activity, transfer.authority, file);
            transfer.activity.grantUriPermission(transfer.providerPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return transfer.session.receiveFile(uri, CustomTabsService.FILE_PURPOSE_TRUSTED_WEB_ACTIVITY_SPLASH_IMAGE, null);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // transfer.callback is assigned after construction and must be set before the task
        // finishes.
        transfer.callback.onTransferFinished(success);
    }
}
