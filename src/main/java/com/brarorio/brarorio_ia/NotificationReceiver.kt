/*
 * Receives a scheduled reminder broadcast and shows it through PresenceStore, using defaults for
 * any extras that are missing. Afterwards it always removes the stored reminder with the same id,
 * so the entry is cleared even when showing the notification fails.
 */
package com.brarorio.brarorio_ia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an id falls back to 2000, and that value is used both for showing and
        // for cleanup.
        val id = intent.getIntExtra("id", 2000)
        try {
            PresenceStore.showNotification(
                context,
                id,
                intent.getStringExtra("title") ?: "Brarorio IA",
                intent.getStringExtra("body") ?: "",
                intent.getStringExtra("destination") ?: "chat",
                intent.getBooleanExtra("silent", false),
                intent.getStringExtra("groupKey") ?: "brarorio_smart",
                intent.getStringExtra("kind") ?: "reminder"
            )
        } catch (throwable: Throwable) {
            android.util.Log.w("BrarorioPresence", "notification receiver failed", throwable)
        } finally {
            try {
                PresenceStore.removeStoredReminder(context, id)
            } catch (throwable: Throwable) {
                android.util.Log.w("BrarorioPresence", "stored reminder cleanup failed", throwable)
            }
        }
    }

}
