/*
 * Tests fetching and the widgets against the local data API. The property initializers start the
 * server for each test and read back the api_url it stored, and stopApi shuts the server down
 * afterwards. fetch() runs FetchAndStore to completion. place() creates one widget and polls until
 * a given text view is filled. The tests cover stored responses and image files, an error response
 * that is stored and logged, image decoding, and the widgets' error messages when data is absent
 * or incomplete.
 */
package braytech.org.twa

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.widget.TextView

import app.fetch.FetchAndStore
import app.fetch.LoadImage
import app.widget.LostSectorWidget
import app.widget.NightfallWidget

import java.io.File
import java.io.IOException

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val activity = Robolectric.buildActivity(LauncherActivity::class.java).get()
    private val prefs = activity.getSharedPreferences("widget_data", 0)
    /**
     * Must come before api, which reads the address that startApi stores.
     */
    private val server = Host.startApi()
    private val api = prefs.getString("api_url", null)!!
    private val widgets = shadowOf(AppWidgetManager.getInstance(activity))

    @After
    fun stopApi() = server.stop(0)

    /**
     * runBlocking makes the fetch finish before the assertions that follow read its results.
     */
    private fun fetch() = runBlocking { FetchAndStore(activity).run() }

    /** Places a widget of provider and waits until its view shows textId; returns the widget's id. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int, textId: Int): Int {
        val id = widgets.createWidgets(provider, layout, 1)[0]
        // The view may be filled after createWidgets returns, so this polls instead of reading
        // once.
        Host.idleUntil { text(id, textId).isNotEmpty() }
        return id
    }

    private fun text(id: Int, textId: Int) =
        widgets.getViewFor(id).findViewById<TextView>(textId)?.text?.toString().orEmpty()

    @Test
    fun fetchStoresResponsesAndImagesThenWidgetsShowThem() {
        fetch()
        assertEquals(1, JSONObject(prefs.getString("lost_sector", null)!!).getInt("ErrorCode"))
        assertEquals(1, JSONObject(prefs.getString("nightfall", null)!!).getInt("ErrorCode"))
        // These are the image files the fetch is expected to leave in filesDir, each with content.
        for (name in listOf("lost_sector_pgcrImage.png", "nightfall_pgcrImage.png", "nightfall_rewardIcon.png")) {
            assertTrue(name, File(activity.filesDir, name).length() > 0)
        }
        val lostSector = place(LostSectorWidget::class.java, R.layout.lost_sector_widget, R.id.lost_sector_name)
        assertEquals("Bay of Drowned Wishes", text(lostSector, R.id.lost_sector_name))
        assertEquals("Exotic Gauntlets", text(lostSector, R.id.lost_sector_reward_name))
        val nightfall = place(NightfallWidget::class.java, R.layout.nightfall_widget, R.id.nightfall_name)
        assertEquals("Nessus", text(nightfall, R.id.nightfall_location))
        assertEquals("Shadow Price", text(nightfall, R.id.nightfall_reward_name))
    }

    @Test
    fun errorResponseIsStoredAndTheFailureLogged() {
        // Overwriting the served body with ErrorCode 5 makes this response fail, yet the body is
        // still stored.
        File(activity.cacheDir, "api/lost_sector").writeText("""{"ErrorCode":5,"ErrorStatus":"SystemDisabled"}""")
        fetch()
        assertEquals(5, JSONObject(prefs.getString("lost_sector", null)!!).getInt("ErrorCode"))
        assertTrue(ShadowLog.getLogsForTag("Data").any { it.msg == "Failed to fetch and store" })
    }

    /** Decoding needs the real graphics: legacy graphics decode any body into a bitmap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun loadsImagesAndRefusesABodyThatIsNoImage() {
        runBlocking {
            assertEquals(4, LoadImage("$api/reward.png").run().width)
            // The inner runBlocking is needed because assertThrows takes a plain lambda, not a
            // suspending one.
            assertThrows(IOException::class.java) { runBlocking { LoadImage("$api/not_an_image").run() } }
        }
    }

    @Test
    fun widgetsShowTheirErrors() {
        val lostSector = place(LostSectorWidget::class.java, R.layout.lost_sector_widget, R.id.error_message)
        // No fetch ran in this test, so there is no stored data and the widget shows its
        // unavailable message.
        assertEquals("Voluspa is unavailable. Trying again in a few minutes.", text(lostSector, R.id.error_message))
        // This stored nightfall response has an empty reward list, so reading the first item fails
        // and the widget shows the index error.
        prefs.edit().putString("nightfall", """{"ErrorCode":1,"Response":{"data":{"activity":{"location":"Nessus",
            "displayProperties":{"name":"The Insight Terminus"}},"reward":{"items":[]}}}}""").commit()
        val nightfall = place(NightfallWidget::class.java, R.layout.nightfall_widget, R.id.error_message)
        assertTrue(text(nightfall, R.id.error_message).contains("Index 0 out of range"))
    }
}
