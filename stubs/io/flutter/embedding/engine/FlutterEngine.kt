/*
 * Stand-in for Flutter's engine (io.flutter), which can't be had here: the engine holds the
 * messenger that carries method channels and the controller of platform views. The Dart side is
 * played through them (see BinaryMessenger and PlatformViewsController).
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
