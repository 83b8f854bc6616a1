package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The lost sector home-screen widget: each placed widget is updated from the stored data.
 */
class LostSectorWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Each widget id gets its own coroutine on the IO dispatcher, so one slow or failing
            // update does not hold up the others.
            CoroutineScope(Dispatchers.IO).launch {
                LostSectorWidgetUpdate(context, appWidgetManager, appWidgetId).run()
            }
        }
    }
}
