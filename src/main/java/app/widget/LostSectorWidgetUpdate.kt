/*
 * Builds the lost-sector widget from the JSON response cached in the "widget_data" preferences
 * under "lost_sector", without fetching it here. When the cached object has ErrorCode 1, it reads
 * the location, the activity name and the preview reward name, loads a bundled image, and renders
 * LostSectorWidgetSuccess on the main dispatcher. Every other outcome throws: a missing cache,
 * malformed JSON, a missing field, or an absent or other ErrorCode. The catch block logs the
 * failure and renders LostSectorWidgetError, also on the main dispatcher, so the widget always
 * receives one of the two views.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.Net

import org.json.JSONObject

class LostSectorWidgetUpdate(
    private val context: Context,
    private val appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int
) {
    suspend fun run ( ) {

        try {

            val prefs = context.getSharedPreferences("widget_data", Context.MODE_PRIVATE)
            val loaded = prefs.getString("lost_sector", null)

            // This branch depends on the stored value, which is null when the key is missing.
            val lostSectorResponse = if (loaded != null) {
                // Malformed text makes JSONObject throw JSONException, which falls through to the
                // catch and shows the error view.
                JSONObject(loaded)
            } else {
                null
            }

            if (lostSectorResponse != null) {
                // Only an ErrorCode of exactly 1 counts as success. For example, ErrorCode 5 goes
                // to the else branch, which uses its ErrorStatus as the message.
                if (lostSectorResponse.has("ErrorCode")) {
                    if (lostSectorResponse.getInt("ErrorCode") == 1) {
                        // The image is loaded before the JSON fields are read, so a later missing
                        // field still discards it.
                        val lostSectorImage =
                            Net.loadAsset(context,
                                "lost_sector_pgcrImage.png"
                            )

                        // Each getJSONObject or getString throws if its key is absent, so the
                        // whole update fails instead of showing partial data.
                        val lostSectorLocation = lostSectorResponse
                            .getJSONObject("Response")
                            .getJSONObject("data")
                            .getJSONObject("activity")
                            .getString("location")

                        val lostSectorName = lostSectorResponse
                            .getJSONObject("Response")
                            .getJSONObject("data")
                            .getJSONObject("activity")
                            .getJSONObject("displayProperties")
                            .getString("name")

                        // The reward name comes from data.preview.activity rather than
                        // data.activity, so it can differ from lostSectorName.
                        val lostSectorRewardName = lostSectorResponse
                            .getJSONObject("Response")
                            .getJSONObject("data")
                            .getJSONObject("preview")
                            .getJSONObject("activity")
                            .getJSONObject("displayProperties")
                            .getString("name")

                        // Widget rendering runs on Main, while the parsing above stays on the
                        // caller's dispatcher.
                        withContext(Dispatchers.Main) {
                            LostSectorWidgetSuccess(
                                context = context,
                                lostSectorImage = lostSectorImage,
                                lostSectorLocation = lostSectorLocation,
                                lostSectorName = lostSectorName,
                                lostSectorRewardName = lostSectorRewardName,
                                appWidgetManager = appWidgetManager,
                                appWidgetId = appWidgetId
                            ).run()
                        }

                    } else {
                        // optString returns the null fallback only when ErrorStatus is missing,
                        // and then the fixed message is used.
                        throw Exception(lostSectorResponse.optString("ErrorStatus", null)
                            ?: "Voluspa is unavailable. Trying again in a few minutes.")
                    }
                } else {
                    // A response with no ErrorCode at all is treated the same as a failure code.
                    throw Exception(lostSectorResponse.optString("ErrorStatus", null)
                        ?: "Voluspa is unavailable. Trying again in a few minutes.")
                }
            } else {
                throw Exception("Voluspa is unavailable. Trying again in a few minutes.")
            }

        } catch (e: Exception) {
            // Every failure in run ends here, including JSON errors, and is shown through the
            // error widget.
            Log.e("WidgetUpdate", "Error fetching data: ${e.message}", e)
            withContext(Dispatchers.Main) {
                LostSectorWidgetError(
                    context = context,
                    error = e,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId
                ).run()
            }
        }


    }
}
