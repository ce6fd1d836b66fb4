/*
 * Shows the Auto Mode camera preview in a mirrored TextureView. It passes the texture's Surface to
 * AutoCameraController when the texture becomes available, and sets it back to null when the
 * texture is destroyed or the view is disposed. Errors from the controller are swallowed so the
 * Flutter view is never broken by them.
 */
package com.brarorio.brarorio_ia

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import io.flutter.plugin.platform.PlatformView

internal class AutoCameraPreviewView(context: Context) : PlatformView {
    private val textureView = TextureView(context)

    init {
        // Espelha a imagem horizontalmente.
        textureView.scaleX = -1f

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                try {
                    // The buffer size is fixed and does not follow the w and h that the view
                    // reports.
                    st.setDefaultBufferSize(640, 480)
                    // A new Surface is wrapped every time the texture becomes available again.
                    AutoCameraController.setPreviewSurface(Surface(st))
                } catch (_: Throwable) {}
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                try {
                    AutoCameraController.setPreviewSurface(null)
                } catch (_: Throwable) {}
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    override fun getView() = textureView

    /**
     * The surface is cleared here as well, so it ends up null whichever of dispose or
     * onSurfaceTextureDestroyed runs.
     */
    override fun dispose() {
        try {
            AutoCameraController.setPreviewSurface(null)
        } catch (_: Throwable) {}
    }
}
