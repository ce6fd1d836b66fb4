/*
 * Registers the native camera preview for Auto Mode with Flutter, where each platform view that is
 * created gets its own AutoCameraPreviewView.
 */
package com.brarorio.brarorio_ia

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

// Fábrica do preview da câmera do Modo Auto, exibido num TextureView nativo.
class AutoCameraPreviewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * The viewId and args sent by Flutter are ignored, so every instance is the same kind of view.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return AutoCameraPreviewView(context)
    }
}
