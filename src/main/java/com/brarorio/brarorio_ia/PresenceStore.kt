/*
 * Keeps the app's settings, profile, scheduled reminders and widget state in one private
 * SharedPreferences file, and drives alarms, notifications and the home-screen widget from it.
 * Reminders are stored as a JSON array string; each one has an alarm whose PendingIntent is keyed
 * by the reminder id, and when it fires NotificationReceiver gets the stored extras. rescheduleAll
 * rebuilds those alarms from the stored array. updateWidgetData and updateWidget write widget
 * fields, then updateWidgetViews redraws every pinned widget from them. syncSmartNotifications
 * replaces the whole reminder set at once and then refreshes the widget and the background refresh
 * alarm.
 */
package com.brarorio.brarorio_ia

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import org.json.JSONArray
import org.json.JSONObject

/** Preferências e alarmes partilhados pelo app e pelo widget. */
object PresenceStore {
    /**
     * Name of the SharedPreferences file shared by every method here; changing it would orphan all
     * stored settings, reminders and widget state.
     */
    private const val PREFS = "brarorio_presence"
    /**
     * Used both to create the channel and to build each notification, so the two must keep the
     * same value.
     */
    private const val CHANNEL_ID = "brarorio_presence"

    /**
     * MODE_PRIVATE keeps the file readable only by this app; each call goes back to the context,
     * so no handle is cached in the object.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Booleans use two conventions: reminders, learnReview and gentlePresence are true only when
     * the map holds exactly true, while the sound, vibration and quiet-hours flags are true unless
     * the map holds exactly false. An empty map therefore saves the first three as false and the
     * rest as true. Numbers accept any Number type and fall back to 22, 8 and 7.
     */
    fun saveSettings(context: Context, settings: Map<String, Any?>) {
        prefs(context).edit().putBoolean("reminders", settings["reminders"] == true)
            .putBoolean("learnReview", settings["learnReview"] == true)
            .putBoolean("gentlePresence", settings["gentlePresence"] == true)
            .putBoolean("soundVibration", settings["soundVibration"] != false)
            .putBoolean("vibrations", settings["vibrations"] != false)
            .putInt("quietStartHour", (settings["quietStartHour"] as? Number)?.toInt() ?: 22)
            .putInt("quietEndHour", (settings["quietEndHour"] as? Number)?.toInt() ?: 8)
            .putBoolean("quietHoursEnabled", settings["quietHoursEnabled"] != false)
            .putInt("absenceDays", (settings["absenceDays"] as? Number)?.toInt() ?: 7)
            .apply()
    }

    /**
     * The stored style is read back under the map key "style", not "language_style".
     */
    fun saveLanguagePreference(context: Context, language: String, style: String) {
        prefs(context).edit()
            .putString("language", language)
            .putString("language_style", style)
            .apply()
    }

    /**
     * Defaults to pt-BR with the localized style when nothing has been saved yet; the elvis
     * fallbacks only matter if a null string was stored.
     */
    fun loadLanguagePreference(context: Context): Map<String, Any> {
        val p = prefs(context)
        return mapOf(
            "language" to (p.getString("language", "pt-BR") ?: "pt-BR"),
            "style" to (p.getString("language_style", "localized") ?: "localized"),
        )
    }

    /**
     * Missing fields are stored as empty strings, and the palette falls back to "original". The
     * map key avatarPath is saved as avatar_path.
     */
    fun saveOnboarding(context: Context, data: Map<String, Any?>) {
        prefs(context).edit()
            .putBoolean("onboarding_done", data["done"] == true)
            .putString("palette", data["palette"]?.toString() ?: "original")
            .putString("profile_name", data["name"]?.toString() ?: "")
            .putString("profile_age", data["age"]?.toString() ?: "")
            .putString("avatar_path", data["avatarPath"]?.toString() ?: "")
            .apply()
    }

    /**
     * Returns the same keys that saveOnboarding accepts, so the caller can pass the result back
     * unchanged.
     */
    fun loadOnboarding(context: Context): Map<String, Any> {
        val p = prefs(context)
        return mapOf(
            "done" to p.getBoolean("onboarding_done", false),
            "palette" to (p.getString("palette", "original") ?: "original"),
            "name" to (p.getString("profile_name", "") ?: ""),
            "age" to (p.getString("profile_age", "") ?: ""),
            "avatarPath" to (p.getString("avatar_path", "") ?: ""),
        )
    }

    /**
     * Unlike saveSettings with an empty map, every flag here defaults to true before anything is
     * saved. vibrations falls back to the stored soundVibration value, so a file written before
     * vibrations existed inherits that choice.
     */
    fun loadSettings(context: Context): Map<String, Any> {
        val p = prefs(context)
        return mapOf(
            "reminders" to p.getBoolean("reminders", true),
            "learnReview" to p.getBoolean("learnReview", true),
            "gentlePresence" to p.getBoolean("gentlePresence", true),
            "soundVibration" to p.getBoolean("soundVibration", true),
            "vibrations" to p.getBoolean("vibrations", p.getBoolean("soundVibration", true)),
            "quietStartHour" to p.getInt("quietStartHour", 22),
            "quietEndHour" to p.getInt("quietEndHour", 8),
            "quietHoursEnabled" to p.getBoolean("quietHoursEnabled", true),
            "absenceDays" to p.getInt("absenceDays", 7),
        )
    }

    /**
     * A missing or unparsable value gives an empty array, so callers never see a parse error and
     * simply start with no reminders.
     */
    private fun reminders(context: Context): JSONArray {
        val raw = prefs(context).getString("scheduled_reminders", "[]") ?: "[]"
        return try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
    }

    /**
     * Overwrites the whole array; every change reads the array, filters or appends, then writes it
     * all back.
     */
    private fun saveReminders(context: Context, array: JSONArray) {
        prefs(context).edit().putString("scheduled_reminders", array.toString()).apply()
    }

    /**
     * The reminder id doubles as the requestCode, so each id maps to exactly one broadcast
     * PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one. Extras are not
     * part of PendingIntent matching, so a call with empty title and body still finds the same
     * alarm to cancel.
     */
    private fun pendingIntent(
        context: Context,
        id: Int,
        title: String,
        body: String,
        destination: String,
        silent: Boolean = false,
        groupKey: String = "brarorio_smart",
        kind: String = "reminder",
    ): PendingIntent {
        // These extras are what NotificationReceiver sees when the alarm fires; the names must
        // match what it reads.
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("id", id)
            putExtra("title", title)
            putExtra("body", body)
            putExtra("destination", destination)
            putExtra("silent", silent)
            putExtra("groupKey", groupKey)
            putExtra("kind", kind)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases, and nothing
        // later needs to fill in this intent.
        return PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Cancels first so an alarm with the same id is replaced rather than duplicated. The stored
     * entry has no kind, silent or groupKey field, so rescheduleAll later treats it as a
     * non-silent "reminder" in the default group. Always returns true; scheduling failures are
     * only logged in scheduleAlarm.
     */
    fun scheduleReminder(
        context: Context, id: Int, title: String, body: String,
        whenMillis: Long, destination: String,
    ): Boolean {
        // removeStored false leaves the array alone here, because the filtered copy built below
        // drops the old entry anyway.
        cancelReminder(context, id, false)
        scheduleAlarm(context, whenMillis, pendingIntent(context, id, title, body, destination))
        // Keeps every entry whose id differs and drops entries that are not JSON objects. For
        // example, stored ids [4, 7] plus a new id 7 leave [4], then the new 7 is appended.
        val array = reminders(context); val kept = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            if (item != null && item.optInt("id") != id) kept.put(item)
        }
        // The new entry goes to the end, so array order reflects insertion order rather than due
        // time.
        kept.put(JSONObject()
            .put("id", id).put("title", title).put("body", body)
            .put("whenMillis", whenMillis).put("destination", destination))
        saveReminders(context, kept)
        return true
    }

    /**
     * Cancelling an alarm that was never set does nothing, so this is also safe for unknown ids
     * and always returns true.
     */
    fun cancelReminder(context: Context, id: Int, removeStored: Boolean = true): Boolean {
        // Title, body and destination are dummies; only the id and the receiver class have to
        // match the original intent for cancel to find it.
        val pending = pendingIntent(context, id, "", "", "chat")
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        // Callers that go on to rewrite the array themselves pass false to avoid a second read and
        // write.
        if (removeStored) {
            val array = reminders(context); val kept = JSONArray()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                if (item != null && item.optInt("id") != id) kept.put(item)
            }
            saveReminders(context, kept)
        }
        return true
    }

    /**
     * Drops the stored entry without touching its alarm, for a reminder whose alarm has already
     * fired or been cancelled elsewhere.
     */
    fun removeStoredReminder(context: Context, id: Int) {
        val array = reminders(context); val kept = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            if (item != null && item.optInt("id") != id) kept.put(item)
        }
        saveReminders(context, kept)
    }

    /**
     * Any failure, including a missing system service, is logged and swallowed, so callers never
     * have to handle exceptions from a bulk reschedule.
     */
    fun rescheduleAll(context: Context) {
        try {
            rescheduleAllUnsafe(context)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "reschedule failed", throwable)
        }
    }

    /**
     * Every stored entry falls into one of four cases. Future entries get their alarm again and
     * are kept. Overdue "reminder" entries less than 12 hours late (43,200,000 ms) are shown now
     * and dropped. Overdue "learn" or "presence" entries are moved to the first allowed time after
     * now plus 5 minutes and kept. Everything else is dropped.
     */
    private fun rescheduleAllUnsafe(context: Context) {
        val now = System.currentTimeMillis(); val array = reminders(context); val kept = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // A missing whenMillis reads as 0, which always counts as overdue. A missing kind
            // counts as "reminder", which covers entries written by scheduleReminder.
            val whenMillis = item.optLong("whenMillis"); val kind = item.optString("kind", "reminder")
            // The PendingIntent is rebuilt from the stored fields so the alarm carries the same
            // extras as when it was first scheduled.
            val pending = pendingIntent(context, item.optInt("id"),
                item.optString("title"), item.optString("body"),
                item.optString("destination", "chat"), item.optBoolean("silent", false),
                item.optString("groupKey", "brarorio_smart"), kind)
            // An overdue reminder shown now is not put in kept, so it will not be shown again on
            // the next reschedule. For example, one 3 hours late is shown, one 13 hours late is
            // silently dropped.
            if (whenMillis > now) { scheduleAlarm(context, whenMillis, pending); kept.put(item) }
            else if (kind == "reminder" && now - whenMillis < 43_200_000L) showNotification(context,
                item.optInt("id"), item.optString("title"), item.optString("body"),
                item.optString("destination", "chat"), item.optBoolean("silent", false),
                item.optString("groupKey", "brarorio_smart"), kind)
            else if (kind == "learn" || kind == "presence") {
                // For example, at 23:00 with quiet hours 22 to 8, now plus 5 minutes is 23:05,
                // which is inside quiet hours, so the result is 08:00 the next morning.
                val adjusted = nextAllowedMillis(context, now + 5 * 60_000L)
                scheduleAlarm(context, adjusted, pending)
                // JSONObject.put changes the item in place and returns it, so the stored entry
                // carries the new time.
                kept.put(item.put("whenMillis", adjusted))
            }
        }
        saveReminders(context, kept)
    }

    /**
     * Returns fromMillis unchanged unless it falls inside the quiet window, in which case it
     * returns the next time the clock reads the end hour exactly. The check uses the device's
     * default time zone.
     */
    private fun nextAllowedMillis(context: Context, fromMillis: Long): Long {
        val p = prefs(context); val start = p.getInt("quietStartHour", 22)
        val end = p.getInt("quietEndHour", 8)
        // Equal start and end hours would define an empty or full-day window, so they are treated
        // as no quiet hours at all.
        if (!p.getBoolean("quietHoursEnabled", true) || start == end) return fromMillis
        val cal = java.util.Calendar.getInstance(); cal.timeInMillis = fromMillis
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        // start < end is a same-day window, such as 13 to 15 covering hours 13 and 14. Otherwise
        // the window wraps midnight: with 22 to 8, hours 22, 23 and 0 through 7 are quiet.
        val inQuiet = if (start < end) hour in start until end else (hour >= start || hour < end)
        if (!inQuiet) return fromMillis
        // Moves to the end hour on the same calendar day as fromMillis.
        cal.set(java.util.Calendar.HOUR_OF_DAY, end); cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        // If that moment is not after fromMillis, which happens for the part of the window before
        // midnight, the next day is used. For example, 23:30 gives 08:00 today, which is earlier,
        // so it becomes 08:00 tomorrow, while 03:00 gives 08:00 the same day.
        if (cal.timeInMillis <= fromMillis) cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * Returns false both when showing is refused (no permission, presence limit) and when it
     * throws. A caller cannot tell those cases apart.
     */
    fun showNotification(
        context: Context, id: Int, title: String, body: String,
        destination: String, silent: Boolean = false, groupKey: String = "brarorio_smart",
        kind: String = "reminder",
    ): Boolean {
        return try {
            showNotificationUnsafe(context, id, title, body, destination, silent, groupKey, kind)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "notification failed", throwable)
            false
        }
    }

    /**
     * Returns true only after notify is called; every early return means nothing was posted.
     */
    private fun showNotificationUnsafe(
        context: Context, id: Int, title: String, body: String,
        destination: String, silent: Boolean, groupKey: String, kind: String,
    ): Boolean {
        // From Android 13 on, posting needs the POST_NOTIFICATIONS runtime permission; without it
        // this returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        // Presence notifications are limited to one per 7 days (604,800,000 ms), measured from
        // last_presence_notification. The default 0 lets the first one through.
        if (kind == "presence") {
            val p = prefs(context)
            val lastPresenceAt = p.getLong("last_presence_notification", 0L)
            if (System.currentTimeMillis() - lastPresenceAt < 7L * 24L * 60L * 60L * 1000L) return false
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again is allowed, so this runs on every call; on versions
        // before O there are no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Brarorio IA", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Lembretes, revisão e presença suave do Brarorio"
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.setShowBadge(true)
            manager.createNotificationChannel(channel)
        }
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("brarorio://open/$destination")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("destination", destination)
        }
        // Reusing the reminder id as requestCode gives each notification its own tap intent;
        // different ids with different URIs cannot overwrite each other.
        val openPending = PendingIntent.getActivity(
            context, id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The big text style shows the full body when expanded. VISIBILITY_PRIVATE hides the
        // content on the lock screen, matching the channel setting.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup(groupKey)
            .setSilent(silent)
            .setPriority(if (silent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Posting with the same id replaces an earlier notification with that id instead of
        // stacking a new one.
        manager.notify(id, notification)
        // The timestamp is written only after a successful post, so a refused or failed presence
        // notification does not restart the 7-day wait.
        if (kind == "presence") {
            prefs(context).edit().putLong("last_presence_notification", System.currentTimeMillis()).apply()
        }
        return true
    }

    /**
     * Keeps one repeating broadcast to BootReceiver alive while reminders, learn review or gentle
     * presence are on, or while any widget is pinned, and cancels it otherwise. Failures are only
     * logged.
     */
    fun scheduleBackgroundRefresh(context: Context) {
        try {
            val p = prefs(context)
            // These reads default to false, unlike loadSettings, so a file with no settings at all
            // stops the refresh unless a widget is pinned.
            val shouldWake = p.getBoolean("reminders", false) ||
                p.getBoolean("learnReview", false) || p.getBoolean("gentlePresence", false)
            val widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, BrarorioWidgetProvider::class.java))
            val widgetNeeds = widgetIds.isNotEmpty()
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, BootReceiver::class.java)
                .setAction("com.brarorio.ia.BACKGROUND_REFRESH")
            // The fixed requestCode 3020 and fixed action make every call address the same alarm,
            // so scheduling again replaces the previous repeat instead of adding one.
            val pending = PendingIntent.getBroadcast(context, 3020, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Nothing needs refreshing, so the existing repeat is removed.
            if (!shouldWake && !widgetNeeds) { am.cancel(pending); return }
            // A pinned widget refreshes about every 15 minutes; otherwise about every 6 hours. RTC
            // alarms do not wake the device, and inexact repeats may be batched by the system.
            val interval = if (widgetNeeds) AlarmManager.INTERVAL_FIFTEEN_MINUTES else 6L * 60L * 60L * 1000L
            am.setInexactRepeating(
                AlarmManager.RTC, System.currentTimeMillis() + interval,
                interval, pending)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "background refresh schedule failed", throwable)
        }
    }

    /**
     * Always returns true; a failed redraw is only logged inside updateWidgetViews.
     */
    fun updateWidget(context: Context, status: String): Boolean {
        prefs(context).edit().putString("widget_status", status).apply()
        updateWidgetViews(context)
        return true
    }

    /** Atualiza as views do widget; falhas ficam só no log. */
    fun updateWidgetViews(context: Context) {
        try {
            updateWidgetViewsUnsafe(context)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "widget update failed", throwable)
        }
    }

    /**
     * Reads every widget field from preferences, works out the status text, detail, colors and
     * face, then builds identical RemoteViews for each pinned widget. With no widget pinned it
     * returns before reading anything.
     */
    private fun updateWidgetViewsUnsafe(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, BrarorioWidgetProvider::class.java))
        if (ids.isEmpty()) return

        val p = prefs(context)
        val noData = "Pronto"
        val safeStatus = p.getString("widget_status", "Pronto") ?: "Pronto"
        val safeDetail = p.getString("widget_detail", "") ?: ""
        val updatedAt = p.getLong("widget_updated_at", 0L)
        val dueReviews = p.getInt("widget_due_reviews", 0)
        val nextReminder = p.getLong("widget_next_reminder", 0L)
        val nextReview = p.getLong("widget_next_review", 0L)
        val now = System.currentTimeMillis()
        // A reminder time that has passed, with no due reviews and no widget data update for over
        // 30 minutes, means the stored status is out of date. The ready label is shown instead and
        // the detail is cleared.
        val staleReminder = dueReviews == 0 && nextReminder in 1..now && now - updatedAt > 30 * 60_000L
        val status = if (staleReminder) p.getString("widget_ready", noData) ?: noData else safeStatus
        val detail = if (staleReminder) "" else safeDetail
        // Same test for the next review time. It is applied after the reminder check, so either
        // condition alone is enough to switch to the ready label.
        val staleReview = dueReviews == 0 && nextReview in 1..now && now - updatedAt > 30 * 60_000L
        val finalStatus = if (staleReview) p.getString("widget_ready", noData) ?: noData else status
        val finalDetail = if (staleReview) "" else detail

        // Colors fall back to fixed defaults when updateWidgetData has never run. The bottom color
        // defaults to the background, and accent2 defaults to the border color.
        val dark = p.getBoolean("widget_dark", true)
        val accent = p.getInt("widget_accent", Color.rgb(45, 212, 191))
        val bg = p.getInt("widget_background", Color.rgb(10, 17, 30))
        val surfaceColor = p.getInt("widget_item", Color.rgb(24, 38, 57))
        val border = p.getInt("widget_theme_accent", Color.rgb(62, 198, 174))
        val textColor = p.getInt("widget_text", Color.WHITE)
        val bottomColor = p.getInt("widget_bottom", bg)
        val accent2 = p.getInt("widget_accent2", border)
        // Averages each channel: background (10,17,30) blended with bottom (24,38,57) gives
        // (17,27,43).
        val softBg = blend(bg, bottomColor)
        // Light themes use the text color for button labels; dark themes use the theme accent.
        val labelColor = if (dark) border else textColor

        val faceState = p.getString("widget_face_state", "idle") ?: "idle"
        // Any face other than idle or reminder expires to idle 10 minutes after the last data
        // update, so a momentary state such as speaking does not stay on screen.
        val finalFaceState = if (faceState != "idle" && faceState != "reminder" &&
            now - updatedAt > 10 * 60_000L) "idle" else faceState
        // Checks run in order, so due reviews or a passed reminder time always win. Then a
        // non-idle face, then age since the last update: over 4 days gives worried, over 2 days
        // sleepy, over 20 hours miss, up to 6 hours happy, and between 6 and 20 hours idle. For
        // example, an update 3 days ago with nothing due gives sleepy.
        val face = when {
            dueReviews > 0 || nextReminder in 1..now -> "reminder"
            finalFaceState != "idle" -> finalFaceState
            updatedAt <= 0L -> "idle"
            now - updatedAt > 4L * 24L * 60L * 60L * 1000L -> "worried"
            now - updatedAt > 2L * 24L * 60L * 60L * 1000L -> "sleepy"
            now - updatedAt > 20L * 60L * 60L * 1000L -> "miss"
            now - updatedAt in 1..6L * 60L * 60L * 1000L -> "happy"
            else -> "idle"
        }
        // Intervalo entre quadros da animação do rosto, por estado.
        val animationInterval = when (face) {
            "listening" -> 2_000
            "thinking" -> 2_400
            "miss" -> 2_400
            "celebrate" -> 1_500
            "worried" -> 2_400
            "sleepy" -> 3_600
            "happy" -> 1_500
            "speaking" -> 1_600
            else -> 1_800
        }
        val speaking = face == "speaking"

        for (id in ids) {
            // A new RemoteViews is built for each widget id because updateAppWidget replaces the
            // whole view state.
            val views = RemoteViews(context.packageName, R.layout.brarorio_widget_layout)
            views.setTextViewText(R.id.widget_status, finalStatus)
            views.setTextViewText(R.id.widget_detail, finalDetail)
            views.setTextColor(R.id.widget_detail, lighten(accent2, 0.35f))
            val primaryColor = lighten(accent, 0.72f)
            views.setTextColor(R.id.widget_status, primaryColor)
            // Tinting backgrounds through setColorStateList needs Android 12 (API 31); older
            // versions keep the layout's own backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColorStateList(R.id.widget_root, "setBackgroundTintList", ColorStateList.valueOf(softBg))
                listOf(R.id.widget_button_talk, R.id.widget_button_learn, R.id.widget_button_utility).forEach {
                    views.setColorStateList(it, "setBackgroundTintList", ColorStateList.valueOf(surfaceColor))
                }
            }
            // Each face flipper interval follows the face state; the mouth flipper always steps
            // every 260 ms while visible.
            views.setInt(R.id.widget_face_flipper, "setFlipInterval", animationInterval)
            views.setInt(R.id.widget_mouth_flipper, "setFlipInterval", 260)
            // A boca animada só aparece enquanto fala; fora disso fica a boca estática.
            views.setViewVisibility(R.id.widget_mouth_flipper, if (speaking) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_mouth, if (speaking) View.GONE else View.VISIBLE)

            val talkLabel = p.getString("widget_talk_label", "Falar") ?: "Falar"
            val learnLabel = p.getString("widget_learn_label", "Rever") ?: "Rever"
            val taskLabel = p.getString("widget_task_label", "Tarefa") ?: "Tarefa"
            views.setTextViewText(R.id.widget_button_talk, talkLabel)
            views.setTextViewText(R.id.widget_button_learn, learnLabel)
            views.setTextViewText(R.id.widget_button_utility, taskLabel)
            views.setTextColor(R.id.widget_button_talk, labelColor)
            views.setTextColor(R.id.widget_button_learn, labelColor)
            views.setTextColor(R.id.widget_button_utility, labelColor)

            // The three buttons and the root each open MainActivity on a different screen through
            // activityIntent.
            views.setOnClickPendingIntent(R.id.widget_button_talk, activityIntent(context, 3001, "chat"))
            views.setOnClickPendingIntent(R.id.widget_button_learn, activityIntent(context, 3002, "learn"))
            views.setOnClickPendingIntent(R.id.widget_button_utility, activityIntent(context, 3003, "utility"))
            views.setOnClickPendingIntent(R.id.widget_root, activityIntent(context, 3000, "chat"))
            // Pushes the full view state to that widget instance.
            mgr.updateAppWidget(id, views)
        }
    }

    /**
     * Integer division truncates, so (10+25)/2 gives 17.
     */
    private fun blend(first: Int, second: Int) = Color.rgb(
        (Color.red(first) + Color.red(second)) / 2,
        (Color.green(first) + Color.green(second)) / 2,
        (Color.blue(first) + Color.blue(second)) / 2,
    )

    /**
     * Moves each channel toward 255 by the given fraction and truncates: channel 45 with 0.72
     * gives 45 + 210 × 0.72 = 196.2, so 196. An amount of 0 leaves the color as it is, and 1 gives
     * white.
     */
    private fun lighten(color: Int, amount: Float): Int {
        fun part(value: Int) = (value + ((255 - value) * amount)).toInt().coerceIn(0, 255)
        return Color.rgb(part(Color.red(color)), part(Color.green(color)), part(Color.blue(color)))
    }

    /**
     * Below Android 12 exact alarms need no special grant, so this is always true there.
     */
    fun exactAlarmAllowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return manager.canScheduleExactAlarms()
    }

    /**
     * Tries an exact alarm that may fire in idle mode, then falls back to an inexact one. An exact
     * alarm that is refused, or throws, goes to the fallback; failures are only logged and no
     * result reaches the caller.
     */
    private fun scheduleAlarm(context: Context, whenMillis: Long, pending: PendingIntent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // The permission can be revoked between this check and the call, which is why
            // SecurityException is caught separately below.
            if (exactAlarmAllowed(context)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMillis, pending)
                return
            }
        } catch (exception: SecurityException) {
            Log.w("BrarorioPresence", "exact alarm denied; inexact fallback", exception)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "exact alarm failed; inexact fallback", throwable)
        }
        // Reached when exact alarms are not allowed or the exact call threw; the system may
        // deliver this one later than whenMillis.
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMillis, pending)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "alarm scheduling failed", throwable)
        }
    }

    /**
     * Reports the notification permission, the exact-alarm grant, whether a widget is pinned, and
     * whether the launcher supports pin requests; pin requests need Android 8 or later.
     */
    fun notificationStatus(context: Context): Map<String, Any> {
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val manager = AppWidgetManager.getInstance(context)
        val pinned = manager.getAppWidgetIds(
            ComponentName(context, BrarorioWidgetProvider::class.java)).isNotEmpty()
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.isRequestPinAppWidgetSupported
        return mapOf(
            "granted" to granted,
            "exactAlarmAllowed" to exactAlarmAllowed(context),
            "widgetPinned" to pinned,
            "widgetPinSupported" to supported,
        )
    }

    /**
     * requested only reports that the launcher accepted the pin request, not that the user pinned
     * the widget. alreadyPinned is read before the request.
     */
    fun requestPinWidget(context: Context): Map<String, Any> {
        val mgr = AppWidgetManager.getInstance(context)
        val provider = ComponentName(context, BrarorioWidgetProvider::class.java)
        val alreadyPinned = mgr.getAppWidgetIds(provider).isNotEmpty()
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.isRequestPinAppWidgetSupported
        // An exception from building the preview or sending the request is logged and reported as
        // requested = false.
        val requested = if (!supported) false else try {
            // Prévia mostrada pelo launcher ao pedir para fixar o widget.
            val preview = RemoteViews(context.packageName, R.layout.brarorio_widget_layout)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val p = prefs(context)
                preview.setColorStateList(R.id.widget_root, "setBackgroundTintList", ColorStateList.valueOf(p.getInt("widget_background", Color.rgb(10, 17, 30))))
                listOf(R.id.widget_button_talk, R.id.widget_button_learn, R.id.widget_button_utility).forEach {
                    preview.setColorStateList(it, "setBackgroundTintList", ColorStateList.valueOf(p.getInt("widget_item", Color.rgb(24, 38, 57))))
                    preview.setTextColor(it, p.getInt("widget_theme_accent", Color.rgb(62, 198, 174)))
                }
            }
            // The launcher shows this RemoteViews as the preview in its pin dialog.
            val extras = Bundle().apply { putParcelable("appWidgetPreview", preview) }
            // After a successful pin, the launcher sends this broadcast to the provider with
            // ACTION_APPWIDGET_UPDATE, which gives the new widget its first content.
            val callback = Intent(context, BrarorioWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            val pending = PendingIntent.getBroadcast(context, 3010, callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            mgr.requestPinAppWidget(provider, extras, pending)
        } catch (throwable: Throwable) {
            Log.w("BrarorioPresence", "requestPinAppWidget failed", throwable)
            false
        }
        // Runs whatever the outcome, so a widget that is already pinned gets fresh views.
        updateWidgetViews(context)
        return mapOf("supported" to supported, "requested" to requested, "alreadyPinned" to alreadyPinned)
    }

    /**
     * Replaces the whole reminder set: it saves settings, cancels every stored alarm, schedules
     * the given items and stores only those. A missing settings map saves the same values as
     * saveSettings with an empty map.
     */
    fun syncSmartNotifications(context: Context, args: Map<String, Any?>): Boolean {
        val settings = args["settings"] as? Map<String, Any?>
        saveSettings(context, settings ?: emptyMap())
        val now = System.currentTimeMillis()
        // last_active_at is written only when markActive is exactly true.
        if (args["markActive"] == true) {
            prefs(context).edit().putLong("last_active_at", now).apply()
        }

        // Cancels only the alarms; the stored array is overwritten below by saveReminders with the
        // new list, so removeStored is false.
        val old = reminders(context); for (i in 0 until old.length()) cancelReminder(context, old.optJSONObject(i)?.optInt("id") ?: continue, false)
        val items = args["items"] as? List<*> ?: emptyList<Any?>()
        val updated = JSONArray()
        // Entries that are not maps, or have no numeric id or whenMillis, are skipped without
        // error. Duplicate ids all get stored, but the later one's extras replace the earlier
        // alarm, since the id is the requestCode.
        for (raw in items) {
            val item = raw as? Map<String, Any?> ?: continue
            val id = (item["id"] as? Number)?.toInt() ?: continue
            val whenMillis = (item["whenMillis"] as? Number)?.toLong() ?: continue
            // Items due now or earlier are dropped rather than shown, unlike overdue entries in
            // rescheduleAll.
            if (whenMillis <= now) continue
            val title = item["title"]?.toString() ?: "Brarorio IA"
            val body = item["body"]?.toString() ?: ""
            val destination = item["destination"]?.toString() ?: "chat"
            val silent = item["silent"] == true
            val groupKey = item["groupKey"]?.toString() ?: "brarorio_smart"
            val kind = item["kind"]?.toString() ?: "reminder"
            scheduleAlarm(context, whenMillis,
                pendingIntent(context, id, title, body, destination, silent, groupKey, kind))
            updated.put(JSONObject().put("id", id).put("title", title).put("body", body)
                .put("whenMillis", whenMillis).put("destination", destination)
                .put("silent", silent).put("groupKey", groupKey).put("kind", kind))
        }
        // Stored entries include kind, silent and groupKey so rescheduleAll can rebuild them the
        // same way.
        saveReminders(context, updated)
        updateWidgetViews(context)
        scheduleBackgroundRefresh(context)
        return true
    }

    /**
     * Any non-null value is turned into text with toString, so numbers are accepted as strings.
     */
    private fun textValue(map: Map<String, Any?>, key: String, fallback: String = "") =
        map[key]?.toString() ?: fallback

    /**
     * Non-numeric values fall back to the default instead of failing.
     */
    private fun colorValue(map: Map<String, Any?>, key: String, fallback: Int) =
        (map[key] as? Number)?.toInt() ?: fallback

    /**
     * Missing fields take defaults, so each call overwrites every widget field, not just the ones
     * given. A missing updatedAtMillis counts as now, which resets the staleness timers in
     * updateWidgetViewsUnsafe.
     */
    fun updateWidgetData(context: Context, data: Map<String, Any?>): Boolean {
        prefs(context).edit()
            .putString("widget_status", textValue(data, "status", "Pronto"))
            .putString("widget_face_state", textValue(data, "faceState", "idle"))
            .putString("widget_detail", textValue(data, "detail"))
            .putString("widget_plan", textValue(data, "planLine"))
            .putString("widget_ready", textValue(data, "readyLabel", "Pronto"))
            .putString("widget_talk_label", textValue(data, "talkLabel", "Falar"))
            .putString("widget_learn_label", textValue(data, "learnLabel", "Rever"))
            .putString("widget_task_label", textValue(data, "taskLabel", "Tarefa"))
            .putInt("widget_background", colorValue(data, "backgroundColor", Color.BLACK))
            .putInt("widget_bottom", colorValue(data, "bottomColor", Color.BLACK))
            .putInt("widget_accent2", colorValue(data, "accent2Color", Color.rgb(56, 182, 211)))
            .putInt("widget_border", colorValue(data, "borderColor", Color.TRANSPARENT))
            .putBoolean("widget_dark", data["darkTheme"] != false)
            .putInt("widget_surface", colorValue(data, "surfaceColor", Color.BLACK))
            .putInt("widget_accent", colorValue(data, "accentColor", Color.rgb(45, 212, 191)))
            .putInt("widget_theme_accent", colorValue(data, "themeAccentColor", Color.rgb(62, 198, 174)))
            .putInt("widget_item", colorValue(data, "itemColor", Color.rgb(24, 38, 57)))
            .putString("widget_palette", textValue(data, "paletteId", "padrao"))
            .putInt("widget_text", colorValue(data, "textColor", Color.WHITE))
            .putInt("widget_muted", colorValue(data, "mutedColor", Color.rgb(165, 243, 252)))
            .putInt("widget_seasonal_accent", (data["seasonalAccentColor"] as? Number)?.toInt() ?: 0)
            .putString("widget_seasonal_label", textValue(data, "seasonalLabel"))
            .putLong("widget_updated_at", (data["updatedAtMillis"] as? Number)?.toLong() ?: System.currentTimeMillis())
            .putLong("widget_next_reminder", (data["nextReminderMillis"] as? Number)?.toLong() ?: 0L)
            .putLong("widget_next_review", (data["nextReviewMillis"] as? Number)?.toLong() ?: 0L)
            .putInt("widget_due_reviews", (data["dueReviews"] as? Number)?.toInt() ?: 0)
            .commit()
        // commit writes synchronously, so the new values are on disk before the widget is redrawn
        // from them.
        updateWidgetViews(context)
        return true
    }

    /** Cancela os lembretes, apaga os dados do perfil e repõe o widget no estado inicial. */
    fun clearAccountData(context: Context): Boolean = try {
        // Alarms are cancelled one by one; the stored array is removed in the same edit below.
        val old = reminders(context)
        for (i in 0 until old.length()) {
            cancelReminder(context, old.optJSONObject(i)?.optInt("id") ?: continue, false)
        }
        // Removed keys fall back to their defaults when next read; widget_detail and widget_plan
        // are also written as empty strings in this same edit.
        val editor = prefs(context).edit()
        listOf(
            "scheduled_reminders", "last_active_at",
            "profile_name", "profile_age", "avatar_path",
            "widget_detail", "widget_plan", "widget_seasonal_label",
        ).forEach(editor::remove)
        // The status and ready label become the app name, and widget_updated_at is set to now, so
        // the widget shows a fresh idle face rather than an old reminder or an absence face.
        editor.putBoolean("onboarding_done", false)
            .putString("widget_status", "Brarorio IA")
            .putString("widget_ready", "Brarorio IA")
            .putString("widget_detail", "")
            .putString("widget_plan", "")
            .putString("widget_face_state", "idle")
            .putLong("widget_next_reminder", 0L)
            .putLong("widget_next_review", 0L)
            .putInt("widget_due_reviews", 0)
            .putLong("widget_updated_at", System.currentTimeMillis())
            .commit()
        // Redraws after the commit, then rechecks whether the background refresh is still needed
        // now that reminders are gone.
        updateWidgetViews(context)
        scheduleBackgroundRefresh(context)
        true
    } catch (throwable: Throwable) {
        Log.w("BrarorioPresence", "clearAccountData failed", throwable)
        false
    }

    // requestCode por área evita que um botão sobrescreva o PendingIntent de outro.
    private fun activityIntent(context: Context, requestCode: Int, destination: String): PendingIntent {
        // The destination in the URI makes each button's intent distinct, and MainActivity also
        // gets it as an extra.
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("brarorio://open/$destination")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("destination", destination)
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
