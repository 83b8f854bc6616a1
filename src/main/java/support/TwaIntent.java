package support;

import android.content.Intent;

/**
 * The intent that opens the Trusted Web Activity.
 */
public final class TwaIntent {
    /**
     * Holds the built intent as is; TwaIntentBuilder set its extras.
     */
    public final Intent intent;

    public TwaIntent(Intent intent) {
        this.intent = intent;
    }
}
