/*
 * Stand-in for the browser: its custom tabs service, doing the browser's side of each call for
 * real, and the page's part (page loaded, page messages) through the sessions it keeps.
 */
package browser;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowserService extends CustomTabsService {
    public final List<CustomTabsSessionToken> sessions = new ArrayList<>();
    /** What the page received through postMessage. */
    public final List<String> pageMessages = new ArrayList<>();
    public final Set<Uri> verifiedOrigins = new HashSet<>();
    public final List<Uri> receivedFiles = new ArrayList<>();
    public boolean refuseWarmup;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected boolean warmup(long flags) {
        return !refuseWarmup;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        sessions.add(session);
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) {
        handler.post(() -> session.getCallback().onMessageChannelReady(null));
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        pageMessages.add(message);
        return RESULT_SUCCESS;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        boolean verified = verifiedOrigins.contains(origin);
        handler.post(() -> session.getCallback().onRelationshipValidationResult(relation, origin, verified, null));
        return true;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null || in.read() < 0) {
                return false;
            }
        } catch (IOException | SecurityException e) {
            return false;
        }
        receivedFiles.add(uri);
        return true;
    }

    /** The page of the last session finished loading. */
    public void pageLoaded() {
        lastCallback().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
    }

    /** The page of the last session sends a message to the app. */
    public void pageSends(String message) {
        lastCallback().onPostMessage(message, null);
    }

    public CustomTabsCallback lastCallback() {
        return sessions.get(sessions.size() - 1).getCallback();
    }
}
