/*
 * Shared helpers for the Robolectric tests. They launch MainActivity and call its channel the way
 * Dart does. They also read back what the code under test left in the shadowed alarm, notification
 * and widget services and in the preferences file. Each getter reads that state again whenever it
 * is called.
 */
package com.brarorio.brarorio_ia

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowLooper

/** What the tests share: the app as Android and the Dart side see it. */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * setup() takes the activity through creation and resume, so the channel from
 * configureFlutterEngine exists when this returns.
 */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val ActivityController<MainActivity>.dart: BinaryMessenger
    get() = get().flutterEngine!!.dartExecutor.binaryMessenger

/** A method call from the Dart side, answered as Dart's invokeMethod would. */
fun BinaryMessenger.call(method: String, arguments: Any? = null): Any? =
    invokeFromDart(MainActivity.CHANNEL, method, arguments)

/**
 * The preferences file whose raw keys the tests read, such as scheduled_reminders, reminders and
 * last_active_at.
 */
fun prefs() = app.getSharedPreferences("brarorio_presence", Context.MODE_PRIVATE)

fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

fun idle() = ShadowLooper.idleMainLooper()

fun alarms(): List<ScheduledAlarm> = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** Reminder alarms by the id that NotificationReceiver will read, with their times. */
fun reminderAlarms(): Map<Int, Long> = alarms()
    .filter { it.operation.intent().component?.className == NotificationReceiver::class.java.name }
    .associate { it.operation.intent().getIntExtra("id", -1) to it.triggerAtMs }

/**
 * Returns null when no BootReceiver alarm is set. singleOrNull also returns null if more than one
 * is set.
 */
fun refreshAlarm(): ScheduledAlarm? = alarms().singleOrNull { it.operation.intent().component?.className == BootReceiver::class.java.name }

/**
 * Returns the Intent that the shadow saved for a PendingIntent. A null PendingIntent fails the
 * non-null assertion.
 */
fun PendingIntent?.intent(): Intent = shadowOf(this!!).savedIntent

fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun Notification.title(): String? = extras.getString(Notification.EXTRA_TITLE)

/**
 * The stored reminders are kept as a JSON array string. A missing key reads as an empty list.
 */
fun storedReminders(): List<org.json.JSONObject> = JSONArray(prefs().getString("scheduled_reminders", "[]")).let { array ->
    (0 until array.length()).map { array.getJSONObject(it) }
}

/** A widget added to the home screen; the returned view is what the launcher shows. */
fun addWidget(): View {
    // The shadow places a widget for the provider and layout and returns its id. getViewFor then
    // gives the view for that id, so later text() calls see updates pushed to it.
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    return widgets.getViewFor(widgets.createWidget(BrarorioWidgetProvider::class.java, R.layout.brarorio_widget_layout))
}
