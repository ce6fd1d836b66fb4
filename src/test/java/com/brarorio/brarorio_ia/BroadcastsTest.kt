/*
 * Drives PresenceStore, NotificationReceiver and BootReceiver through Robolectric's alarm,
 * notification and clock shadows. Each test first seeds reminders with scheduleReminder or
 * syncSmartNotifications and moves the clock. It then fires an alarm or sends a boot or refresh
 * broadcast, and idles the main looper so the receivers run. Results are read back from the
 * scheduled alarms, the posted notifications and the reminders stored as JSON in preferences,
 * using the helpers in Fixtures.
 */
package com.brarorio.brarorio_ia

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.Instant
import java.util.TimeZone

/**
 * The jobs that Android starts by broadcast: an alarm reaching NotificationReceiver, a reboot or a
 * background refresh reaching BootReceiver. The app's classes are instrumented so that they read
 * Robolectric's clock, which starts here at 2026-12-18 10:00 UTC.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarorio.brarorio_ia"])
class BroadcastsTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L
    private val start = Instant.parse("2026-12-18T10:00:00Z").toEpochMilli()

    @Before
    fun startTheClock() {
        // The zone is fixed to UTC so that at(hour) falls on that hour of the local day, the day
        // that the quiet-hour settings count in.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        advanceTo(start)
        grantNotifications()
    }

    /**
     * Moves the shadow clock to an absolute epoch time by advancing it by the difference from the
     * current shadow time.
     */
    private fun advanceTo(millis: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(millis - ShadowSystem.currentTimeMillis()))

    /**
     * Returns epoch millis for an hour on a day counted from the start day. The start is 10:00, so
     * at(11) is one hour after the start and at(8, day = 1) is 22 hours after it.
     */
    private fun at(hourOfDay: Int, day: Int = 0) = start + (day * 24 + hourOfDay - 10) * hour

    /**
     * Calls syncSmartNotifications with the same argument map the channel passes. The default
     * settings turn on reminders only.
     */
    private fun sync(vararg items: Map<String, Any>, settings: Map<String, Any> = mapOf("reminders" to true)) =
        PresenceStore.syncSmartNotifications(app, mapOf("settings" to settings, "items" to items.toList()))

    private fun item(id: Int, whenMillis: Long, kind: String = "reminder") =
        mapOf("id" to id, "whenMillis" to whenMillis, "title" to "t$id", "body" to "b$id", "kind" to kind, "destination" to kind)

    /**
     * Imitates a reboot. Every scheduled alarm is cancelled, as a restart clears them, then the
     * clock moves on and BOOT_COMPLETED is sent. BootReceiver does its work when the looper idles.
     */
    private fun reboot(moveTo: Long) {
        val am = app.getSystemService(AlarmManager::class.java)!!
        alarms().forEach { am.cancel(it.operation!!) }
        advanceTo(moveTo)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
    }

    @Test
    fun aFiredReminderIsShownAndOpensItsDestination() {
        PresenceStore.scheduleReminder(app, 9, "Hora da revisão", "5 cartões", at(11), "learn")
        val alarm = alarms().single()
        // The clock is moved to the alarm's trigger time before the shadow fires its
        // PendingIntent.
        advanceTo(alarm.triggerAtMs)
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        idle()

        val notification = notifications().single()
        assertEquals("Hora da revisão", notification.title())
        assertEquals("5 cartões", notification.extras.getString(android.app.Notification.EXTRA_TEXT))
        val tap = notification.contentIntent.intent()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("learn", tap.getStringExtra("destination"))
        // With SINGLE_TOP, a tap while MainActivity is on top reaches it through onNewIntent
        // instead of creating a new instance.
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        // Once a reminder has been shown, it no longer stays in the stored list.
        assertEquals(emptyList<Any>(), storedReminders())
    }

    @Test
    fun afterARebootRemindersComeBack() {
        sync(item(1, at(20)), item(2, at(12, day = 1)), item(3, at(21), kind = "learn"),
            settings = mapOf("reminders" to true, "quietStartHour" to 22, "quietEndHour" to 8))
        // The reboot happens at 23:00 with quiet hours from 22 to 8. Item 1 (reminder, 20:00) is
        // overdue and is shown. Item 2, at 12:00 the next day, is still ahead and keeps its alarm.
        // Item 3 is a learn reminder at 21:00: it is moved to 08:00 the next day instead of being
        // shown.
        reboot(moveTo = at(23))

        assertEquals(mapOf(2 to at(12, day = 1), 3 to at(8, day = 1)), reminderAlarms())
        assertEquals(listOf("t1"), notifications().map { it.title() })
        assertEquals(mapOf(2 to at(12, day = 1), 3 to at(8, day = 1)), storedReminders().associate { it.getInt("id") to it.getLong("whenMillis") })
        // With reminders on and no widget, the background refresh repeats every 6 hours.
        assertEquals(6 * hour, refreshAlarm()!!.intervalMs)
    }

    @Test
    fun overdueRemindersAreShownOnlyWithinTwelveHours() {
        // The reboot happens at 23:00. Item 1 is 12 hours overdue and is shown, which makes the
        // twelve-hour limit inclusive. Item 2 is 11 hours overdue and is shown too. Item 3 is 10
        // hours overdue but of kind other, so it is not shown. Nothing stays stored afterwards.
        sync(item(1, at(11)), item(2, at(12)), item(3, at(13), kind = "other"))
        reboot(moveTo = at(11) + 12 * hour)
        assertEquals(listOf("t2"), notifications().map { it.title() })
        assertEquals(emptyList<Any>(), storedReminders())
    }

    @Test
    fun learnAndPresenceMovePastQuietHours() {
        // Syncs one presence reminder a minute ahead, reboots at the given time and returns the
        // time it was stored at. The cases below run in time order because the clock only moves
        // forward.
        fun movedAt(now: Long, quiet: Map<String, Any>): Long {
            sync(item(1, ShadowSystem.currentTimeMillis() + 60_000L, kind = "presence"), settings = quiet)
            reboot(moveTo = now)
            return storedReminders().single().getLong("whenMillis")
        }
        val night = mapOf("quietStartHour" to 22, "quietEndHour" to 8)
        // With quiet hours from 22 to 8, a reboot at 23:00 moves the reminder to 08:00 the next
        // morning, and a reboot at 03:00 moves it to 08:00 that morning. At 09:00, outside quiet
        // hours, it is set 300000 ms (five minutes) after the reboot.
        assertEquals(at(8, day = 1), movedAt(at(23), night))
        assertEquals(at(8, day = 2), movedAt(at(3, day = 2), night))
        assertEquals(at(9, day = 2) + 300_000L, movedAt(at(9, day = 2), night))
        val afternoon = mapOf("quietStartHour" to 13, "quietEndHour" to 15)
        // A daytime window from 13 to 15 works the same way. A reboot at 14:00 moves the reminder
        // to 15:00, and at 16:00 it gets the reboot time plus five minutes.
        assertEquals(at(15, day = 3), movedAt(at(14, day = 3), afternoon))
        assertEquals(at(16, day = 3) + 300_000L, movedAt(at(16, day = 3), afternoon))
        // When quietHoursEnabled is false, the window is ignored, so a reboot at 23:00 also gets
        // the reboot time plus five minutes.
        assertEquals(at(23, day = 4) + 300_000L, movedAt(at(23, day = 4), night + ("quietHoursEnabled" to false)))
    }

    @Test
    fun theBackgroundRefreshFollowsSettingsAndWidget() {
        // With learnReview alone switched on, the refresh broadcast keeps a 6-hour repeating
        // alarm.
        PresenceStore.saveSettings(app, mapOf("learnReview" to true))
        app.sendBroadcast(Intent("com.brarorio.ia.BACKGROUND_REFRESH").setPackage(app.packageName))
        idle()
        assertEquals(6 * hour, refreshAlarm()!!.intervalMs)

        // An empty map leaves every switch off. With no widget, the refresh alarm is removed.
        PresenceStore.saveSettings(app, emptyMap())
        PresenceStore.scheduleBackgroundRefresh(app)
        assertNull(refreshAlarm())

        // A placed widget shortens the interval to 15 minutes, and the first run comes 15 minutes
        // from now.
        addWidget()
        PresenceStore.scheduleBackgroundRefresh(app)
        assertEquals(15 * 60_000L, refreshAlarm()!!.intervalMs)
        assertEquals(ShadowSystem.currentTimeMillis() + 15 * 60_000L, refreshAlarm()!!.triggerAtMs)
    }

    @Test
    fun notificationsAreRefusedWithoutPermissionAndPresenceWaitsSevenDays() {
        // Without POST_NOTIFICATIONS, showNotification returns false and posts nothing.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(PresenceStore.showNotification(app, 1, "a", "b", "chat"))
        assertEquals(0, notifications().size)

        grantNotifications()
        assertTrue(PresenceStore.showNotification(app, 2, "a", "b", "chat", kind = "presence"))
        // A presence notification is refused until seven full days after the last one: one
        // millisecond short fails, and the exact mark succeeds. Only ids 2 and 4 end up posted.
        advanceTo(start + 7 * 24 * hour - 1)
        assertFalse(PresenceStore.showNotification(app, 3, "a", "b", "chat", kind = "presence"))
        advanceTo(start + 7 * 24 * hour)
        assertTrue(PresenceStore.showNotification(app, 4, "a", "b", "chat", kind = "presence"))
        assertEquals(listOf(2, 4), shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).activeNotifications.map { it.id }.sorted())
    }
}
