/*
 * Stand-in for Flutter's engine (io.flutter), which can't be had here: platform views by their
 * registered type. PlatformViewsController also plays the Dart side: createForDart makes a view
 * the way a Dart widget that names the type does.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    /** False when the type is taken already, as in Flutter. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }
}

class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()

    fun createForDart(viewType: String, viewId: Int, args: Any? = null): PlatformView {
        val factory = registry.factories[viewType] ?: throw IllegalStateException("No factory for $viewType")
        return factory.create(context, viewId, args)
    }
}
