package network

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import app.fetch.LoadBungieBitmap
import app.fetch.LoadImage
import app.fetch.OpenConnection
import app.widget.LostSectorWidget
import app.widget.NightfallWidget

import braytech.org.twa.LauncherActivity

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection

import org.json.JSONObject

/**
 * The network side of the widgets: fetches their data from the API, stores it where the widgets
 * read it, and loads the images they show.
 */
object Net {

    suspend fun openConnection(url: String): HttpURLConnection = OpenConnection(url).run()

    /** Decodes the body at url, then closes the stream and the connection. */
    suspend fun decodeBitmap(url: String): Bitmap? = openConnection(url).run {
        try {
            // decodeStream gives null for a body that is not an image; toBitmap turns that into an
            // IOException.
            inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            disconnect()
        }
    }

    fun toBitmap(bitmap: Bitmap?): Bitmap = bitmap ?: throw IOException("The response is no image")

    /** An image that fetchAndStore saved, or null when there is none. */
    fun loadAsset(context: Context, name: String): Bitmap? =
        BitmapFactory.decodeFile(File(context.filesDir, name).path)

    /**
     * Stores each widget's response under its key in "widget_data", saves the images the widgets
     * load, then asks both widgets to update. The API is the "api_url" setting in those
     * preferences.
     */
    suspend fun fetchAndStore(activity: LauncherActivity) {
        val prefs = activity.getSharedPreferences("widget_data", Context.MODE_PRIVATE)
        // The default applies only when the preferences hold no api_url.
        val apiUrl = prefs.getString("api_url", "https://api.service.example")
        val data = HashMap<String, JSONObject>()
        for (key in listOf("lost_sector", "nightfall")) {
            // Each raw body is stored before it is parsed. A body that is not JSON is still saved,
            // then JSONObject throws and the whole fetch ends.
            val body = openConnection("$apiUrl/$key").inputStream.bufferedReader().use { it.readText() }
            prefs.edit().putString(key, body).apply()
            data[key] = JSONObject(body)
        }
        // Images are fetched only after both responses are stored. A missing key on the path
        // throws JSONException and skips the rest, including the widget updates.
        for ((key, response) in data) {
            val pgcr = response.getJSONObject("Response").getJSONObject("data").getJSONObject("activity")
            saveImage(activity, "${key}_pgcrImage.png", pgcr.getString("pgcrImage"))
        }
        // Only the first reward item's icon is used; an empty items array throws.
        val rewardIcon = data.getValue("nightfall").getJSONObject("Response").getJSONObject("data")
            .getJSONObject("reward").getJSONArray("items").getJSONObject(0)
            .getJSONObject("displayProperties").getString("icon")
        saveImage(activity, "nightfall_rewardIcon.png", rewardIcon)
        val appWidgetManager = AppWidgetManager.getInstance(activity)
        // Fresh provider instances are used only to call onUpdate with the ids already placed; no
        // update broadcast is sent.
        for (provider in listOf(LostSectorWidget(), NightfallWidget())) {
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(activity, provider.javaClass))
            provider.onUpdate(activity, appWidgetManager, ids)
        }
    }

    /** A path that starts with "/" is on the bungie.net host; anything else is a full URL. */
    private suspend fun saveImage(context: Context, name: String, path: String) {
        val bitmap = if (path.startsWith("/")) LoadBungieBitmap(path).run() else LoadImage(path).run()
        File(context.filesDir, name).outputStream().use {
            // The file is opened and truncated before toBitmap can throw. After a failed load it
            // is left empty, and loadAsset then returns null for it.
            toBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
