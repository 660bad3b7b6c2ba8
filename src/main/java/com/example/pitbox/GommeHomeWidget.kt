package com.example.pitbox

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * Widget di Gomme sulla home di Android: mostra le viste preparate da
 * GommeWidget.
 */
class GommeHomeWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) {
        // Every widget id gets the same views, so all instances are refreshed in one call.
        am.updateAppWidget(ids, GommeWidget.views(ctx))
    }
}
