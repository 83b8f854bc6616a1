package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews

import braytech.org.twa.R

/**
 * Shows why a widget could not be built, in the error layout that both widgets share.
 */
class LostSectorWidgetError(
    private val context: Context,
    private val error: Exception,
    private val appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int
) {
    fun run() {
        val views = RemoteViews(context.packageName, R.layout.widget_error)
        // A null exception message sets a null text, so the error view is left empty.
        views.setTextViewText(R.id.error_message, error.message)
        // With no AppWidgetManager the views are built and then dropped.
        appWidgetManager?.updateAppWidget(appWidgetId, views)
    }
}

/** The nightfall widget shows its errors the same way. */
typealias NightfallWidgetError = LostSectorWidgetError
