/*
 * Fills the lost sector layout with the image, location, name and reward text it was built with
 * and pushes the result to one placed widget. Each call to run builds fresh views from the layout
 * and sends them once.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import braytech.org.twa.R

/**
 * Shows the lost sector's image, location, name and reward.
 */
class LostSectorWidgetSuccess(
    private val context: Context,
    private val lostSectorImage: Bitmap?,
    private val lostSectorLocation: String,
    private val lostSectorName: String,
    private val lostSectorRewardName: String,
    private val appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int
) {
    fun run() {
        val views = RemoteViews(context.packageName, R.layout.lost_sector_widget)
        // A null image is skipped, so that view keeps what the layout itself defines instead of
        // the call failing.
        lostSectorImage?.let { views.setImageViewBitmap(R.id.lost_sector_image, it) }
        views.setTextViewText(R.id.lost_sector_location, lostSectorLocation)
        views.setTextViewText(R.id.lost_sector_name, lostSectorName)
        views.setTextViewText(R.id.lost_sector_reward_name, lostSectorRewardName)
        appWidgetManager?.updateAppWidget(appWidgetId, views)
    }
}
