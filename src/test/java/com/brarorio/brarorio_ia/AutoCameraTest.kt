/*
 * Checks the Auto Mode preview from start to finish on Robolectric. Two cameras are added, a back
 * camera and a front camera, and camera permission is granted. MainActivity is launched, and the
 * platform view is created by its view type the way Dart creates it. The test then calls the
 * texture's listener callbacks itself and reads the controller's private fields by reflection,
 * once while the texture exists and once after it is destroyed.
 */
package com.brarorio.brarorio_ia

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.view.TextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The Auto Mode preview as the Flutter side creates it, on Robolectric's camera service. */
@RunWith(RobolectricTestRunner::class)
class AutoCameraTest {
    /**
     * Reads a private field of the AutoCameraController object by its name. get(null) passes no
     * instance, because the object's field is read without one.
     */
    private fun controllerState(name: String): Any? =
        AutoCameraController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun theFrontCameraPreviewRunsWhileTheTextureExists() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // The back camera is listed first. The later check that camera "1" is open shows that the
        // controller searches for LENS_FACING_FRONT instead of taking the first id.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            cameras.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
            })
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val flutter = launch().get().flutterEngine!!.platformViewsController

        val texture = flutter.createForDart(MainActivity.AUTO_CAMERA_VIEW_TYPE, 1).getView() as TextureView
        // The view from the factory is mirrored horizontally, with scaleX set to -1.
        assertEquals(-1f, texture.scaleX)
        val surfaceTexture = SurfaceTexture(0)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture, 1080, 1920)
        // The camera opening and the session configuration call back on the main looper's handler,
        // so the looper has to be idled before the state is read.
        idle()
        val camera = controllerState("camera") as CameraDevice
        assertEquals("1", camera.id)
        assertNotNull(controllerState("session"))

        texture.surfaceTextureListener!!.onSurfaceTextureDestroyed(surfaceTexture)
        idle()
        assertNull(controllerState("camera"))
        assertNull(controllerState("session"))
        // The device held from before has been closed, so Camera2 refuses any new request on it.
        assertThrows(IllegalStateException::class.java) { camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }
}
