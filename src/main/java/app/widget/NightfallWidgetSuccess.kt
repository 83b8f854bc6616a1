/*
 * Fills the nightfall layout with its image, reward icon and three text fields and pushes the
 * result to one placed widget. Each bitmap is set only when present, so a missing image or icon
 * leaves that view as the layout defines it.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import braytech.org.twa.R

/**
 * Shows the nightfall's image, location, name, reward icon and reward name.
 */
class NightfallWidgetSuccess(
    private val context: Context,
    private val nightfallImage: Bitmap?,
    private val nightfallLocation: String,
    private val nightfallName: String,
    private val nightfallRewardIcon: Bitmap?,
    private val nightfallRewardName: String,
    private val appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int
) {
    fun run() {
        val views = RemoteViews(context.packageName, R.layout.nightfall_widget)
        nightfallImage?.let { views.setImageViewBitmap(R.id.nightfall_image, it) }
        nightfallRewardIcon?.let { views.setImageViewBitmap(R.id.nightfall_reward_icon, it) }
        views.setTextViewText(R.id.nightfall_location, nightfallLocation)
        views.setTextViewText(R.id.nightfall_name, nightfallName)
        views.setTextViewText(R.id.nightfall_reward_name, nightfallRewardName)
        // With a null appWidgetManager the views are built but no widget changes.
        appWidgetManager?.updateAppWidget(appWidgetId, views)
    }
}
