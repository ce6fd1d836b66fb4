/*
 * Brings reminders and the widget back after a reboot and on each background refresh that
 * PresenceStore.scheduleBackgroundRefresh keeps. Stored reminders get their alarms again (overdue
 * ones are shown or moved past quiet hours), the widget is redrawn and the refresh is kept or
 * stopped. A failure is logged, so the broadcast never crashes.
 */
package com.brarorio.brarorio_ia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            PresenceStore.rescheduleAll(context)
            PresenceStore.updateWidgetViews(context)
            PresenceStore.scheduleBackgroundRefresh(context)
        } catch (throwable: Throwable) {
            android.util.Log.w("BrarorioPresence", "boot receiver failed", throwable)
        }
    }

}
