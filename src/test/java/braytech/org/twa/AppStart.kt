package braytech.org.twa

import android.appwidget.AppWidgetManager
import android.net.Uri
import android.webkit.CookieManager
import android.widget.TextView

import app.widget.LostSectorWidget
import app.widget.NightfallWidget

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in its host: `mvn -B test -Dtest=AppStart` (add `-Dactivity=manage-data` for the
 * site-data screen). Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val appTags = setOf("CompanionApp", "PostMessageService", "Fetch", "Data", "WidgetUpdate")

    @Test
    fun start() {
        val browser = Host.installBrowser()
        if (System.getProperty("activity") == "manage-data") {
            browser.verifiedOrigins.add(Uri.parse(app.getString(R.string.main_url)))
            Robolectric.buildActivity(ManageDataLauncherActivity::class.java).create()
            Host.idle()
            report()
            return
        }
        val server = Host.startApi()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val lostSector = widgets.createWidgets(LostSectorWidget::class.java, R.layout.lost_sector_widget, 1)[0]
        val nightfall = widgets.createWidgets(NightfallWidget::class.java, R.layout.nightfall_widget, 1)[0]
        // Gives an empty string when the view or its text is missing, so the wait below keeps
        // polling instead of throwing.
        fun text(id: Int, textId: Int) = widgets.getViewFor(id).findViewById<TextView>(textId)?.text?.toString().orEmpty()

        Robolectric.buildActivity(LauncherActivity::class.java).create().start().resume()
        Host.idle()
        browser.pageLoaded()
        Host.idle()
        browser.pageSends("ACK")
        browser.pageSends("""{"type":"setAlternateAppIcon","payload":"alternate"}""")
        browser.pageSends("""{"type":"getAlternateAppIcon"}""")
        browser.pageSends("""{"type":"setUserDefaults","payload":{"membershipType":3,"membershipId":"4611686018","groupId":42}}""")
        // The widgets fill from fetched data, so a single idle() can return before they show
        // anything; idleUntil throws once its polling limit is used up.
        Host.idleUntil { text(lostSector, R.id.lost_sector_name).isNotEmpty() && text(nightfall, R.id.nightfall_name).isNotEmpty() }
        // A zero delay closes the server at once instead of waiting for open exchanges.
        server.stop(0)

        report()
        println("The page received: ${browser.pageMessages}")
        println("Cookie of ${app.getString(R.string.main_url)}: ${CookieManager.getInstance().getCookie(app.getString(R.string.main_url))}")
        println("Stored preferences: ${app.getSharedPreferences("widget_data", 0).all.toSortedMap()}")
        println("Lost sector widget: " + listOf(R.id.lost_sector_location, R.id.lost_sector_name, R.id.lost_sector_reward_name).map { text(lostSector, it) })
        println("Nightfall widget: " + listOf(R.id.nightfall_location, R.id.nightfall_name, R.id.nightfall_reward_name).map { text(nightfall, it) })
    }

    private fun report() {
        ShadowLog.getLogs().filter { it.tag in appTags }.forEach { println("log ${it.tag}: ${it.msg}") }
        val application = shadowOf(app)
        // nextStartedActivity removes and returns one intent per call and null when none are left,
        // which ends the sequence, so each started activity is printed exactly once.
        generateSequence { application.nextStartedActivity }.forEach { println("Started: $it ${it.extras?.keySet()?.sorted()}") }
    }
}
