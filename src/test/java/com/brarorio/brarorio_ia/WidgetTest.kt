/*
 * Checks the home-screen widget against the data that PresenceStore.updateWidgetData stores. Each
 * test adds a widget, writes a map, then reads the widget's views right away, so the widget must
 * redraw on every write. The tests cover the status texts, the button labels and where a tap goes,
 * the refresh alarm set when the widget is enabled, and how the age of the data and due reviews
 * decide what is shown.
 */
package com.brarorio.brarorio_ia

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget as AppWidgetManager drives it, and the rules of what it shows. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * One minute in milliseconds, for timestamps counted back from now and for the alarm interval.
     */
    private val minute = 60_000L

    @Test
    fun theWidgetShowsTheStoredStateAndOpensTheApp() {
        PresenceStore.updateWidgetData(app, mapOf("status" to "Bom dia", "detail" to "2 lembretes", "learnLabel" to "Estudar"))
        val widget = addWidget()
        assertEquals("Bom dia", widget.text(R.id.widget_status))
        assertEquals("2 lembretes", widget.text(R.id.widget_detail))
        assertEquals(listOf("Falar", "Estudar", "Tarefa"),
            listOf(R.id.widget_button_talk, R.id.widget_button_learn, R.id.widget_button_utility).map { widget.text(it) })

        for ((button, destination) in listOf(R.id.widget_button_talk to "chat", R.id.widget_button_learn to "learn", R.id.widget_button_utility to "utility")) {
            widget.findViewById<View>(button)!!.performClick()
            // nextStartedActivity takes the oldest started intent off the queue, so each click is
            // checked against its own intent.
            val tap = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            assertEquals(destination, tap.getStringExtra("destination"))
        }

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(ComponentName(app, BrarorioWidgetProvider::class.java)))
        // Runs the queued broadcast so the provider can set its alarm before refreshAlarm reads
        // it.
        idle()
        // 15 minutes is 900,000 ms.
        assertEquals(15 * minute, refreshAlarm()!!.intervalMs)
    }

    @Test
    fun aPassedReminderShowsTheReadyLabelUnlessReviewsAreDueOrTheDataIsFresh() {
        val widget = addWidget()
        val now = System.currentTimeMillis()
        // The reminder passed a minute ago and the data is 31 minutes old, so the ready label
        // replaces the status and the detail is blank.
        val stale = mapOf("status" to "Lembrete às 9h", "detail" to "Água", "readyLabel" to "Tudo em dia",
            "nextReminderMillis" to now - minute, "updatedAtMillis" to now - 31 * minute)
        PresenceStore.updateWidgetData(app, stale)
        assertEquals("Tudo em dia", widget.text(R.id.widget_status))
        assertEquals("", widget.text(R.id.widget_detail))

        // Any due reviews bring the reminder status back.
        PresenceStore.updateWidgetData(app, stale + ("dueReviews" to 2))
        assertEquals("Lembrete às 9h", widget.text(R.id.widget_status))
        // Data 29 minutes old still counts as fresh, so the reminder's detail shows.
        PresenceStore.updateWidgetData(app, stale + ("updatedAtMillis" to now - 29 * minute))
        assertEquals("Água", widget.text(R.id.widget_detail))
    }

    @Test
    fun theAnimatedMouthShowsOnlyWhileSpeaking() {
        val widget = addWidget()
        fun mouths() = listOf(R.id.widget_mouth_flipper, R.id.widget_mouth).map { widget.findViewById<View>(it)!!.visibility }
        PresenceStore.updateWidgetData(app, mapOf("faceState" to "speaking"))
        assertEquals(listOf(View.VISIBLE, View.GONE), mouths())
        // Speaking data 11 minutes old swaps the animated mouth for the still one.
        PresenceStore.updateWidgetData(app, mapOf("faceState" to "speaking", "updatedAtMillis" to System.currentTimeMillis() - 11 * minute))
        assertEquals(listOf(View.GONE, View.VISIBLE), mouths())
        // Due reviews also show the still mouth.
        PresenceStore.updateWidgetData(app, mapOf("faceState" to "speaking", "dueReviews" to 1))
        assertEquals(listOf(View.GONE, View.VISIBLE), mouths())
    }
}
