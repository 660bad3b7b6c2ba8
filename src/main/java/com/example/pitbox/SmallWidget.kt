package com.example.pitbox

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

// Petit widget : met à jour toutes ses instances avec les vues de HomeWidgets.
class SmallWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) {
        // One call pushes the same views to every instance id.
        am.updateAppWidget(ids, HomeWidgets.views(ctx, false))
    }
}
