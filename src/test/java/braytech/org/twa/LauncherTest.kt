package braytech.org.twa

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager

import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.TrustedWebUtils

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val browser = Host.installBrowser()
    private val activity = Robolectric.buildActivity(LauncherActivity::class.java).create().get()

    init {
        Host.idle()
    }

    @Test
    fun opensTheWebAppWithThePlatformCookie() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://companion.example"), intent.data)
        assertEquals(Host.BROWSER, intent.`package`)
        assertTrue(intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false))
        // The session binder shows the intent was built from a live custom tabs session rather
        // than as a plain view intent.
        assertNotNull(intent.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
        assertEquals("app-platform=name=Google Play Store&version=1.0",
            CookieManager.getInstance().getCookie("https://companion.example"))

        // Calling the recorded connection by hand stands in for the browser going away; the
        // activity's session must then drop to null.
        val connection = shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections[0]
        connection.onServiceDisconnected(null)
        assertNull(activity.session)
    }

    @Test
    fun bridgesMessagesWithThePage() {
        browser.pageLoaded()
        Host.idle()
        // The app's SYN is already the first page message by now; this is the page's reply.
        browser.pageSends("ACK")
        browser.pageSends("""{"type":"getAlternateAppIcon"}""")
        browser.pageSends("""{"type":"setAlternateAppIcon","payload":"alternate"}""")
        browser.pageSends("""{"type":"getAlternateAppIcon"}""")
        browser.pageSends("""{"type":"setAlternateAppIcon","payload":"unknown"}""")
        browser.pageSends("""{"type":"getAlternateAppIcon"}""")
        // Three icon reads give undefined before any choice, then alternate, then default after
        // the unknown name.
        assertEquals(listOf("SYN", "undefined", "alternate", "default"), browser.pageMessages)
        val packageManager = activity.packageManager
        // After the unknown name switches the icon back, the alternate component is left disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            packageManager.getComponentEnabledSetting(android.content.ComponentName(activity, "braytech.org.twa.alternate")))

        browser.pageSends("""{"type":"setUserDefaults","payload":{"membershipType":3,"membershipId":"4611686018","groupId":42}}""")
        val prefs = activity.getSharedPreferences("widget_data", 0)
        assertEquals(listOf("3", "4611686018", "42"),
            listOf("membershipType", "membershipId", "groupId").map { prefs.getString(it, null) })
        // Malformed input reaches the caller as JSONException.
        assertThrows(JSONException::class.java) { browser.pageSends("not json") }

        // A broadcast with this action and a message extra is forwarded to the page as a
        // postMessage.
        activity.sendBroadcast(Intent("braytech.org.twa.POST_MESSAGE_ACTION").setPackage(activity.packageName).putExtra("message", "hello"))
        Host.idle()
        assertEquals("hello", browser.pageMessages.last())
    }
}
