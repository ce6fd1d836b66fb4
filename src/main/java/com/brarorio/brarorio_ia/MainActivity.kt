/*
 * The app's start, where the Flutter side meets the native parts. configureFlutterEngine installs
 * CrashTrail, registers the Auto Mode camera preview, gives AutoCameraController its context and
 * opens the one method channel whose methods are the public calls of PresenceStore and CrashTrail.
 * The destination of the intent that opened the activity (a widget or notification tap) is sent to
 * the Flutter side as openDestination, at start and for each new intent while it is on top.
 */
package com.brarorio.brarorio_ia

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CrashTrail.install(this)
        flutterEngine.platformViewsController.registry
            .registerViewFactory(AUTO_CAMERA_VIEW_TYPE, AutoCameraPreviewFactory())
        AutoCameraController.context = applicationContext
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                val value = handle(call) ?: return@setMethodCallHandler result.notImplemented()
                // Calls that return nothing answer null.
                result.success(if (value == Unit) null else value)
            }
        }
        openDestination(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openDestination(intent)
    }

    /** The extra "destination", or the last segment of brarorio://open/<destination>. */
    private fun openDestination(intent: Intent?) {
        val destination = intent?.getStringExtra("destination") ?: intent?.data?.lastPathSegment ?: return
        channel?.invokeMethod("openDestination", destination)
    }

    /**
     * Arguments are read from the call's map by the parameter names; map parameters take the
     * call's whole map. A left-out optional argument takes the same value as the function's own
     * default, repeated here. Null means no such method.
     */
    private fun handle(call: MethodCall): Any? = when (call.method) {
        "saveSettings" -> PresenceStore.saveSettings(this, map(call))
        "loadSettings" -> PresenceStore.loadSettings(this)
        "saveLanguagePreference" -> PresenceStore.saveLanguagePreference(
            this, call.argument<String>("language")!!, call.argument<String>("style")!!)
        "loadLanguagePreference" -> PresenceStore.loadLanguagePreference(this)
        "saveOnboarding" -> PresenceStore.saveOnboarding(this, map(call))
        "loadOnboarding" -> PresenceStore.loadOnboarding(this)
        "scheduleReminder" -> PresenceStore.scheduleReminder(
            this, call.argument<Number>("id")!!.toInt(), call.argument<String>("title")!!,
            call.argument<String>("body")!!, call.argument<Number>("whenMillis")!!.toLong(),
            call.argument<String>("destination")!!)
        "cancelReminder" -> PresenceStore.cancelReminder(
            this, call.argument<Number>("id")!!.toInt(), call.argument<Boolean>("removeStored") ?: true)
        "showNotification" -> PresenceStore.showNotification(
            this, call.argument<Number>("id")!!.toInt(), call.argument<String>("title")!!,
            call.argument<String>("body")!!, call.argument<String>("destination")!!,
            call.argument<Boolean>("silent") ?: false,
            call.argument<String>("groupKey") ?: "brarorio_smart",
            call.argument<String>("kind") ?: "reminder")
        "syncSmartNotifications" -> PresenceStore.syncSmartNotifications(this, map(call))
        "updateWidget" -> PresenceStore.updateWidget(this, call.argument<String>("status")!!)
        "updateWidgetData" -> PresenceStore.updateWidgetData(this, map(call))
        "notificationStatus" -> PresenceStore.notificationStatus(this)
        "requestPinWidget" -> PresenceStore.requestPinWidget(this)
        "clearAccountData" -> PresenceStore.clearAccountData(this)
        "mark" -> CrashTrail.mark(this, call.argument<String>("step")!!)
        "exitReport" -> CrashTrail.exitReport(this)
        else -> null
    }

    private fun map(call: MethodCall): Map<String, Any?> = call.arguments()!!

    companion object {
        const val CHANNEL = "brarorio_ia/native"
        const val AUTO_CAMERA_VIEW_TYPE = "brarorio_ia/auto_camera_preview"
    }
}
