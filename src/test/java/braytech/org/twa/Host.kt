/*
 * Test helpers that build the surroundings the app runs against in Robolectric. installBrowser
 * registers a browser package that handles http and https views and custom tabs connections, and
 * routes binds to that package to a real BrowserService instance that tests can inspect. startApi
 * serves canned responses and PNG files from a cache folder and stores the server's address in the
 * app's preferences. idle runs the main looper once until it is empty; idleUntil repeats this
 * while work on other threads catches up.
 */
package braytech.org.twa

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.os.Looper

import androidx.browser.customtabs.CustomTabsService
import androidx.browser.trusted.splashscreens.SplashScreenVersion

import browser.BrowserService

import com.sun.net.httpserver.HttpServer

import dataapi.DataApiServer

import java.io.File

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a run: the browser installed and bound, the main looper, and the data API.
 */
object Host {
    const val BROWSER = "org.example.browser"

    /** Installs the browser stand-in as the default browser and custom tabs provider. */
    fun installBrowser(): BrowserService {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        val signingInfo = SigningInfo()
        // Token.create builds its token from the package's signatures, so the package needs one
        // for SessionLauncherTest to compare tokens.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("0a1b2c3d")))
        packageManager.installPackage(PackageInfo().apply {
            packageName = BROWSER
            this.signingInfo = signingInfo
            applicationInfo = ApplicationInfo().apply { packageName = BROWSER }
        })
        val tab = ComponentName(BROWSER, "$BROWSER.Tab")
        packageManager.addActivityIfNotPresent(tab)
        packageManager.addIntentFilterForActivity(tab, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        val service = ComponentName(BROWSER, BrowserService::class.java.name)
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).apply {
            // The V1 category on the filter advertises splash screen support; SessionLauncherTest
            // expects this version in the launched intent's splash parameters.
            addCategory(SplashScreenVersion.V1)
        })
        val browser = Robolectric.setupService(BrowserService::class.java)
        // Robolectric does not create bound services itself. This maps the component to the binder
        // of the instance set up above, so the app talks to the same object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(service, browser.onBind(Intent()))
        return browser
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done() holds, while background threads finish their part. */
    fun idleUntil(done: () -> Boolean) {
        // 500 rounds of idle() and a 10 ms sleep give about five seconds, plus the time the idles
        // take, before the timeout.
        for (i in 0 until 500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out")
    }

    fun png(color: Int): ByteArray {
        // A 4 by 4 bitmap keeps the files small; WidgetTest checks for a decoded width of 4.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Starts the data API stand-in on a new folder holding both responses and the images they name,
     * and points the app's api_url setting at it.
     */
    fun startApi(): HttpServer {
        val folder = File(RuntimeEnvironment.getApplication().cacheDir, "api").apply { mkdirs() }
        val server = DataApiServer.start(folder)
        // The image links in the responses below embed this address, so they resolve only while
        // this server runs.
        val api = "http://127.0.0.1:${server.address.port}"
        fun activity(location: String, name: String, image: String) =
            """{"location":"$location","pgcrImage":"$api/$image","displayProperties":{"name":"$name"}}"""
        // WidgetTest expects the names and location written into these bodies to appear in the
        // widgets.
        File(folder, "lost_sector").writeText(
            """{"ErrorCode":1,"ErrorStatus":"Success","Response":{"data":{
            "activity":${activity("The Dreaming City", "Bay of Drowned Wishes", "lost_sector.png")},
            "preview":{"activity":{"displayProperties":{"name":"Exotic Gauntlets"}}}}}}""")
        File(folder, "nightfall").writeText(
            """{"ErrorCode":1,"ErrorStatus":"Success","Response":{"data":{
            "activity":${activity("Nessus", "The Insight Terminus", "nightfall.png")},
            "reward":{"items":[{"displayProperties":{"name":"Shadow Price","icon":"$api/reward.png"}}]}}}}""")
        File(folder, "lost_sector.png").writeBytes(png(0xFF3366CC.toInt()))
        File(folder, "nightfall.png").writeBytes(png(0xFF9933CC.toInt()))
        File(folder, "reward.png").writeBytes(png(0xFFCC9933.toInt()))
        // A body that can't be decoded, which WidgetTest uses to make LoadImage fail.
        File(folder, "not_an_image").writeText("<html>Not an image</html>")
        // commit() writes synchronously, so the address is stored before any fetch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("widget_data", 0).edit().putString("api_url", api).commit()
        return server
    }
}
