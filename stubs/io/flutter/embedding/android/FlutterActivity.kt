/*
 * Stand-in for Flutter's engine (io.flutter), which can't be had here: a plain Activity that makes
 * its FlutterEngine on create and hands it to configureFlutterEngine, as Flutter's own activity
 * does. No Dart code runs; the engine's messenger and platform views play the Dart side.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate; null before it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
