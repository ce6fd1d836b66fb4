package com.brarorio.brarorio_ia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the launcher does, on Robolectric (the Android host here) with the Flutter
 * stand-in from stubs/, and prints what crossed the channel: what the Dart side asks for first, and
 * what Android sent to the Dart side. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = launch(launcher)
        println("started ${activity.get().componentName.className} from $launcher")
        val dart = activity.dart
        for (method in listOf("loadOnboarding", "loadLanguagePreference", "loadSettings", "notificationStatus")) {
            println("Dart -> Android  $method: ${dart.call(method)}")
        }
        println("Android -> Dart  " + dart.toDart.map { (channel, call) -> "$channel ${call.method}(${call.arguments})" }
            .ifEmpty { "nothing: the launcher gives no destination" })
    }
}
