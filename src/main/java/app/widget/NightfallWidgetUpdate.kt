/*
 * Builds the nightfall widget from the JSON response cached in the "widget_data" preferences under
 * "nightfall". When ErrorCode is 1, it reads the location, the activity name and the first reward
 * item's name, loads two bundled images for the activity and the reward icon, and renders
 * NightfallWidgetSuccess on the main dispatcher. Any other case throws: no cached string,
 * unparsable JSON, a missing key, an empty reward list, or an absent or other ErrorCode. The
 * single catch logs the failure and renders NightfallWidgetError on the main dispatcher, so each
 * call ends in exactly one of the two views.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.Net

import org.json.JSONObject

class NightfallWidgetUpdate(
    private val context: Context,
    private val appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int
) {
    suspend fun run ( ) {

        try {

            val prefs = context.getSharedPreferences("widget_data", Context.MODE_PRIVATE)
            val loaded = prefs.getString("nightfall", null)

            // This branch depends on the stored value, which is null when the key is missing.
            val nightfallResponse = if (loaded != null) {
                // JSONObject throws on invalid text, and the catch below turns that into the error
                // view.
                JSONObject(loaded)
            } else {
                null
            }

            if (nightfallResponse != null) {
                if (nightfallResponse.has("ErrorCode")) {
                    // Success requires ErrorCode to equal 1. Any other value, such as 5, goes to
                    // the else branch with its ErrorStatus message.
                    if (nightfallResponse.getInt("ErrorCode") == 1) {
                        val nightfallImage =
                            Net.loadAsset(context,
                                "nightfall_pgcrImage.png"
                            )

                        // The getJSONObject and getString calls throw on any missing level, so a
                        // partial response never reaches the success view.
                        val nightfallLocation = nightfallResponse
                            .getJSONObject("Response")
                            .getJSONObject("data")
                            .getJSONObject("activity")
                            .getString("location")

                        val nightfallName = nightfallResponse
                            .getJSONObject("Response")
                            .getJSONObject("data")
                            .getJSONObject("activity")
                            .getJSONObject("displayProperties")
                            .getString("name")

                        // Only the first element of reward.items is used. An empty array makes
                        // getJSONObject(0) throw, which sends the update to the error view.
                        val nightfallRewardName = nightfallResponse
                            .getJSONObject("Response")
                            .getJSONObject("data")
                            .getJSONObject("reward")
                            .getJSONArray("items")
                            .getJSONObject(0)
                            .getJSONObject("displayProperties")
                            .getString("name")

                        // The reward icon is loaded after the JSON is read, so a JSON failure
                        // skips this asset load.
                        val nightfallRewardIcon = Net.loadAsset(context,
                            "nightfall_rewardIcon.png")

                        // The success view is built on Main, while the reads above stay on the
                        // calling dispatcher.
                        withContext(Dispatchers.Main) {
                            NightfallWidgetSuccess(
                                context = context,
                                nightfallImage = nightfallImage,
                                nightfallLocation = nightfallLocation,
                                nightfallName = nightfallName,
                                nightfallRewardIcon = nightfallRewardIcon,
                                nightfallRewardName = nightfallRewardName,
                                appWidgetManager = appWidgetManager,
                                appWidgetId = appWidgetId
                            ).run()
                        }

                    } else {
                        // The fixed message is used only when ErrorStatus is absent from the
                        // response.
                        throw Exception(nightfallResponse.optString("ErrorStatus", null)
                            ?: "Voluspa is unavailable. Trying again in a few minutes.")
                    }
                } else {
                    // A missing ErrorCode is handled like a failed one.
                    throw Exception(nightfallResponse.optString("ErrorStatus", null)
                        ?: "Voluspa is unavailable. Trying again in a few minutes.")
                }
            } else {
                // This branch is reached when the preferences hold no "nightfall" string.
                throw Exception("Voluspa is unavailable. Trying again in a few minutes.")
            }

        } catch (e: Exception) {
            // All exceptions from run end here, are logged, and are shown through the error
            // widget.
            Log.e("WidgetUpdate", "Error fetching data: ${e.message}", e)
            withContext(Dispatchers.Main) {
                NightfallWidgetError(
                    context = context,
                    error = e,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId
                ).run()
            }
        }


    }
}
