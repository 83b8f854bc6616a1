package braytech.org.twa

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService

import app.fetch.FetchAndStore

import customtabs.TabsSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import messaging.PostMessageReceiver

import twa.launcher.LauncherServiceConnection
import twa.launcher.PostMessageCallback

import util.LazyValue

/**
 * The app's start: opens the web app in the browser as a Trusted Web Activity and fetches the
 * widgets' data.
 */
class LauncherActivity : Activity() {
    @JvmField var session: TabsSession? = null
    @JvmField val tabsCallback = PostMessageCallback(1, this)
    @JvmField var messageReceiver: PostMessageReceiver? = null

    /**
     * Each launcher alias under the last part of its name, as the page names it, and the alias
     * enabled by the manifest again under the null key.
     */
    @JvmField val iconAliases = LazyValue {
        val aliases = LinkedHashMap<String?, ComponentName>()
        var default: ComponentName? = null
        // MATCH_DISABLED_COMPONENTS lists the disabled aliases too. Without it, only the enabled
        // alias would be found.
        val flags = PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS
        // A package with no activities gives a null array, which is read as empty.
        for (info in packageManager.getPackageInfo(packageName, flags).activities.orEmpty()) {
            if (info.targetActivity == LauncherActivity::class.java.name) {
                val component = ComponentName(packageName, info.name)
                // Keys are the name after the last dot, e.g. "a.b.Dark" becomes "Dark". The
                // LinkedHashMap keeps the manifest order.
                aliases[info.name.substringAfterLast('.')] = component
                // If several aliases are enabled, the last one listed becomes the default.
                if (info.enabled) {
                    default = component
                }
            }
        }
        // Last, so that a lookup by enabled state finds the alias's own name first.
        default?.let { aliases[null] = it }
        aliases
    }

    private val connection = LauncherServiceConnection(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getPackageName gives the preferred custom tabs browser, or null when none is installed.
        val browser = CustomTabsClient.getPackageName(this, null)
        val intent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // The widget fetch runs on the IO dispatcher alongside the binding and does not wait for
        // it.
        CoroutineScope(Dispatchers.IO).launch {
            FetchAndStore(this@LauncherActivity).run()
        }
    }

    override fun onDestroy() {
        unbindService(connection)
        // The receiver is unregistered only when one was set.
        messageReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }
}
