package messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import customtabs.TabsSession;

/**
 * Posts the "message" extra of each broadcast it receives to the web page.
 */
public final class PostMessageReceiver extends BroadcastReceiver {
    public final TabsSession session;

    public PostMessageReceiver(TabsSession session) {
        this.session = session;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra posts a null message. The post's result is ignored.
        session.postMessage(intent.getStringExtra("message"));
    }
}
