/*
 * Keeps the home-screen widget in step with PresenceStore. Updates, enabling and option changes
 * redraw the widget views through updateWidgetViews, and enabling or disabling the widget also
 * calls scheduleBackgroundRefresh. Each callback catches and logs its own errors, so a failure
 * inside PresenceStore never crashes the broadcast.
 */
package com.brarorio.brarorio_ia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

class BrarorioWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            PresenceStore.updateWidgetViews(context)
        } catch (throwable: Throwable) {
            android.util.Log.w("BrarorioPresence", "widget onUpdate failed", throwable)
        }
    }

    override fun onEnabled(context: Context) {
        try {
            PresenceStore.updateWidgetViews(context)
            // Scheduling the refresh runs only after the redraw succeeds, because a throw from
            // updateWidgetViews skips it.
            PresenceStore.scheduleBackgroundRefresh(context)
        } catch (throwable: Throwable) {
            android.util.Log.w("BrarorioPresence", "widget onEnabled failed", throwable)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        try {
            PresenceStore.updateWidgetViews(context)
        } catch (throwable: Throwable) {
            android.util.Log.w("BrarorioPresence", "widget options failed", throwable)
        }
    }

    /**
     * Disabling the last widget still calls scheduleBackgroundRefresh but does not redraw
     * anything.
     */
    override fun onDisabled(context: Context) {
        try {
            PresenceStore.scheduleBackgroundRefresh(context)
        } catch (throwable: Throwable) {
            android.util.Log.w("BrarorioPresence", "widget onDisabled failed", throwable)
        }
    }

}
