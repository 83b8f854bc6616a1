package callbacks;

import android.net.Uri;
import android.os.Bundle;

/**
 * What the browser reports about a session. Every call does nothing until a subclass overrides it.
 */
public class TabsCallback {
    public void onNavigationEvent(int navigationEvent) {
    }

    public void onMessageChannelReady() {
    }

    public void onPostMessage(String message) {
    }

    public void onRelationshipValidationResult(Uri origin, boolean result) {
    }

    public Bundle extraCallbackWithResult(Bundle args, String callbackName) {
        // The default answers with no bundle, so the browser receives null unless a subclass
        // overrides this.
        return null;
    }
}
