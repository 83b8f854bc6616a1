/*
 * Wraps the raw binder that bindService delivers in a TabsServiceProxy, and that in a TabsClient
 * that also keeps the service's component name, then hands it to the subclass. onServiceConnected
 * is final, so subclasses only ever see the wrapped client.
 */
package customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import support.TabsClient;
import tabsservice.TabsServiceProxy;

/**
 * Hands the bound custom tabs service on as a TabsClient.
 */
public abstract class TabsServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onTabsServiceConnected(name, new TabsClient(new TabsServiceProxy(service), name));
    }

    public abstract void onTabsServiceConnected(ComponentName componentName, TabsClient client);
}
