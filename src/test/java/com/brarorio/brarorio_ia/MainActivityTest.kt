/*
 * Calls each method on MainActivity's channel from the Dart side through the call helper. It
 * checks the answer Dart would get and the state left behind in preferences, alarms, notifications
 * and the widget view. The arguments come in Dart's shapes, so plain ints arrive where the handler
 * reads Number. The tests also cover left-out optional arguments, wrong types in settings, unknown
 * methods and a missing required argument.
 */
package com.brarorio.brarorio_ia

import android.appwidget.AppWidgetManager
import android.view.View
import io.flutter.plugin.common.MissingPluginException
import io.flutter.plugin.common.PlatformException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The jobs that the Flutter side starts through MainActivity's channel, called as Dart calls them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A time one hour ahead, so reminders set for it get alarms instead of being treated as due.
     */
    private val later = System.currentTimeMillis() + 3_600_000L

    @Test
    fun appStartHandsTheTappedDestinationToFlutter() {
        grantNotifications()
        // Clicking the widget's learn button starts MainActivity with a destination. Launching
        // with that started intent makes configureFlutterEngine send it to Dart.
        addWidget().findViewById<View>(R.id.widget_button_learn)!!.performClick()
        val activity = launch(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("openDestination" to "learn"), activity.dart.toDart.map { it.second.method to it.second.arguments })

        activity.dart.call("showNotification", mapOf("id" to 5, "title" to "T", "body" to "B", "destination" to "utility"))
        // The notification's tap intent arrives through onNewIntent, which sends its destination
        // again on the same channel.
        activity.newIntent(notifications().single().contentIntent.intent())
        assertEquals("utility", activity.dart.toDart.last().second.arguments)
        assertEquals(MainActivity.CHANNEL, activity.dart.toDart.last().first)
    }

    @Test
    fun settingsAreSavedAndLoaded() {
        val dart = launch().dart
        val settings = mapOf(
            "reminders" to true, "learnReview" to false, "gentlePresence" to true, "soundVibration" to false,
            "vibrations" to true, "quietStartHour" to 23, "quietEndHour" to 7, "quietHoursEnabled" to false,
            "absenceDays" to 3,
        )
        // A null answer here means saveSettings returned Unit. A null return from handle would
        // have been answered as not implemented instead.
        assertEquals(null, dart.call("saveSettings", settings))
        assertEquals(settings, dart.call("loadSettings"))
    }

    @Test
    fun languageAndStyleAreSavedAndLoaded() {
        val dart = launch().dart
        // Before anything is saved, the preference loads as pt-BR with the localized style.
        assertEquals(mapOf("language" to "pt-BR", "style" to "localized"), dart.call("loadLanguagePreference"))
        dart.call("saveLanguagePreference", mapOf("language" to "en", "style" to "formal"))
        assertEquals(mapOf("language" to "en", "style" to "formal"), dart.call("loadLanguagePreference"))
    }

    @Test
    fun onboardingAndProfileAreSavedAndLoaded() {
        val dart = launch().dart
        val profile = mapOf("done" to true, "palette" to "ocean", "name" to "Ana", "age" to "31", "avatarPath" to "/a.png")
        dart.call("saveOnboarding", profile)
        assertEquals(profile, dart.call("loadOnboarding"))
    }

    @Test
    fun oneReminderIsScheduledAndCancelled() {
        val dart = launch().dart
        val reminder = mapOf("id" to 7, "title" to "Beber água", "body" to "Agora", "whenMillis" to later, "destination" to "utility")
        // Answers true, sets one NotificationReceiver alarm at whenMillis and stores the reminder.
        assertEquals(true, dart.call("scheduleReminder", reminder))
        assertEquals(mapOf(7 to later), reminderAlarms())
        assertEquals("Beber água", storedReminders().single().getString("title"))

        // removeStored is left out, so the handler uses true and the stored entry is removed as
        // well.
        assertEquals(true, dart.call("cancelReminder", mapOf("id" to 7)))
        assertEquals(emptyMap<Int, Long>(), reminderAlarms())
        assertEquals(emptyList<Any>(), storedReminders())
    }

    @Test
    fun smartNotificationsReplaceTheWholeReminderSet() {
        val dart = launch().dart
        // This earlier reminder is not kept, because the sync replaces the whole set.
        dart.call("scheduleReminder", mapOf("id" to 1, "title" to "old", "body" to "", "whenMillis" to later, "destination" to "chat"))
        val now = System.currentTimeMillis()
        // Of the five items, only id 10 gets an alarm and stays stored. Item 11, due now, and item
        // 12, in the past, get neither. The map without an id and the string are skipped.
        val args = mapOf(
            "settings" to mapOf("reminders" to true),
            "markActive" to true,
            "items" to listOf(
                mapOf("id" to 10, "whenMillis" to later, "title" to "Rever", "kind" to "learn", "destination" to "learn"),
                mapOf("id" to 11, "whenMillis" to now),
                mapOf("id" to 12, "whenMillis" to now - 1),
                mapOf("whenMillis" to later),
                "not a map",
            ),
        )
        assertEquals(true, dart.call("syncSmartNotifications", args))
        assertEquals(mapOf(10 to later), reminderAlarms())
        assertEquals("learn", storedReminders().single().getString("kind"))
        // The sync saves its settings. markActive writes last_active_at, no earlier than the time
        // read before the call.
        assertEquals(true, prefs().getBoolean("reminders", false))
        assertTrue(prefs().getLong("last_active_at", 0) >= now)
        assertEquals(6L * 3_600_000L, refreshAlarm()!!.intervalMs)
    }

    @Test
    fun aNotificationIsShownNow() {
        grantNotifications()
        val dart = launch().dart
        // silent is given, but groupKey and kind are left out, so the notification goes to the
        // default group brarorio_smart.
        val args = mapOf("id" to 3, "title" to "Olá", "body" to "Vamos conversar?", "destination" to "chat", "silent" to true)
        assertEquals(true, dart.call("showNotification", args))
        val notification = notifications().single()
        assertEquals("Olá", notification.title())
        assertEquals("brarorio_smart", notification.group)
        assertEquals("chat", notification.contentIntent.intent().getStringExtra("destination"))
    }

    @Test
    fun widgetContentComesFromTheApp() {
        val widget = addWidget()
        val dart = launch().dart
        // updateWidget sets the status text on the placed widget.
        dart.call("updateWidget", mapOf("status" to "Pensando"))
        assertEquals("Pensando", widget.text(R.id.widget_status))

        dart.call("updateWidgetData", mapOf("status" to "3 revisões", "detail" to "Hoje", "dueReviews" to 3, "talkLabel" to "Talk"))
        assertEquals("3 revisões", widget.text(R.id.widget_status))
        assertEquals("Hoje", widget.text(R.id.widget_detail))
        assertEquals("Talk", widget.text(R.id.widget_button_talk))
        // The learn button reads Rever after this update, even though no label for it was sent.
        assertEquals("Rever", widget.text(R.id.widget_button_learn))
    }

    @Test
    fun notificationStatusAndPinningTheWidget() {
        val dart = launch().dart
        // Pin support and the exact-alarm permission are set on the shadows so that the status map
        // has known values.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(
            mapOf("granted" to false, "exactAlarmAllowed" to true, "widgetPinned" to false, "widgetPinSupported" to true),
            dart.call("notificationStatus"),
        )
        // While no widget is placed, a pin request reports requested true and alreadyPinned false.
        assertEquals(mapOf("supported" to true, "requested" to true, "alreadyPinned" to false), dart.call("requestPinWidget"))

        grantNotifications()
        addWidget()
        val status = dart.call("notificationStatus") as Map<*, *>
        assertEquals(true, status["granted"])
        assertEquals(true, status["widgetPinned"])
        // Once a widget exists, the status shows it as pinned, and a pin request reports
        // alreadyPinned.
        assertEquals(true, (dart.call("requestPinWidget") as Map<*, *>)["alreadyPinned"])
    }

    @Test
    fun clearingAccountDataCancelsRemindersAndResetsProfileAndWidget() {
        val widget = addWidget()
        val dart = launch().dart
        dart.call("saveOnboarding", mapOf("done" to true, "name" to "Ana"))
        dart.call("saveLanguagePreference", mapOf("language" to "en", "style" to "formal"))
        dart.call("updateWidgetData", mapOf("status" to "Ocupado", "detail" to "Reunião"))
        dart.call("scheduleReminder", mapOf("id" to 1, "title" to "a", "body" to "", "whenMillis" to later, "destination" to "chat"))

        // Clearing cancels and forgets the reminder and resets onboarding to not done with an
        // empty name. It also resets the widget to the Brarorio IA title with an empty detail. The
        // language preference is kept.
        assertEquals(true, dart.call("clearAccountData"))
        assertEquals(emptyMap<Int, Long>(), reminderAlarms())
        assertEquals(emptyList<Any>(), storedReminders())
        val profile = dart.call("loadOnboarding") as Map<*, *>
        assertEquals(false, profile["done"])
        assertEquals("", profile["name"])
        assertEquals("en", (dart.call("loadLanguagePreference") as Map<*, *>)["language"])
        assertEquals("Brarorio IA", widget.text(R.id.widget_status))
        assertEquals("", widget.text(R.id.widget_detail))
    }

    @Test
    fun settingsFollowTwoBooleanConventionsAndNumericFallbacks() {
        val dart = launch().dart
        // An empty map falls back to the defaults: three switches off, sound and vibrations on,
        // quiet hours from 22 to 8 and enabled, and seven absence days.
        dart.call("saveSettings", emptyMap<String, Any?>())
        assertEquals(
            mapOf(
                "reminders" to false, "learnReview" to false, "gentlePresence" to false, "soundVibration" to true,
                "vibrations" to true, "quietStartHour" to 22, "quietEndHour" to 8, "quietHoursEnabled" to true,
                "absenceDays" to 7,
            ),
            dart.call("loadSettings"),
        )
        // Wrong types are not converted. The string "true" reads as false, and 0 gives
        // soundVibration its default of true. A Long hour is taken as 21, and the string "6" falls
        // back to 8.
        dart.call("saveSettings", mapOf("reminders" to "true", "soundVibration" to 0, "quietStartHour" to 21L, "quietEndHour" to "6"))
        val loaded = dart.call("loadSettings") as Map<*, *>
        assertEquals(false, loaded["reminders"])
        assertEquals(true, loaded["soundVibration"])
        assertEquals(21, loaded["quietStartHour"])
        assertEquals(8, loaded["quietEndHour"])
    }

    @Test
    fun cancellingOneReminderLeavesTheOthers() {
        val dart = launch().dart
        for (id in 1..3) {
            dart.call("scheduleReminder", mapOf("id" to id, "title" to "r$id", "body" to "", "whenMillis" to later + id, "destination" to "chat"))
        }
        // Scheduling id 2 again replaces its entry and moves it to the end of the list, which
        // gives 1, 3, 2.
        dart.call("scheduleReminder", mapOf("id" to 2, "title" to "again", "body" to "", "whenMillis" to later, "destination" to "chat"))
        assertEquals(listOf(1, 3, 2), storedReminders().map { it.getInt("id") })

        dart.call("cancelReminder", mapOf("id" to 1))
        // With removeStored false, id 3's alarm is cancelled but its stored entry is kept. Only id
        // 2 still has an alarm, at its newer time.
        dart.call("cancelReminder", mapOf("id" to 3, "removeStored" to false))
        assertEquals(mapOf(2 to later), reminderAlarms())
        assertEquals(listOf(3, 2), storedReminders().map { it.getInt("id") })
    }

    @Test
    fun unknownMethodsAndMissingArgumentsAreRefused() {
        val dart = launch().dart
        // An unknown method makes handle return null. That is answered with notImplemented, which
        // the Dart side sees as MissingPluginException.
        val missing = runCatching { dart.call("deleteEverything") }.exceptionOrNull()
        assertTrue(missing is MissingPluginException)
        // The missing id fails the non-null assertion, and the call comes back as a
        // PlatformException with code "error". Nothing is stored.
        val error = runCatching { dart.call("scheduleReminder", mapOf("title" to "no id")) }.exceptionOrNull()
        assertTrue(error is PlatformException)
        assertEquals("error", (error as PlatformException).code)
        assertFalse(prefs().contains("scheduled_reminders"))
    }
}
