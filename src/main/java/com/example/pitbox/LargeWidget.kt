/*
 * On each update, builds one view set with HomeWidgets.views(ctx, true) and applies it to every
 * widget id passed in.
 */
package com.example.pitbox

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Großes Home-Widget. */
class LargeWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) {
        am.updateAppWidget(ids, HomeWidgets.views(ctx, true))
    }
}
