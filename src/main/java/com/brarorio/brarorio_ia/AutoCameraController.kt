/*
 * Runs the Auto Mode camera preview with Camera2. Given a surface, it opens the front camera of
 * the context that MainActivity gives it and runs a repeating preview request into that surface;
 * a later surface takes the preview over, and null stops it and closes the camera. Errors, such as
 * a missing camera or permission, are thrown to the caller.
 */
package com.brarorio.brarorio_ia

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface

object AutoCameraController {
    /** Set by MainActivity before any preview view exists. */
    var context: Context? = null

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var surface: Surface? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var opening = false

    fun setPreviewSurface(surface: Surface?) {
        this.surface = surface
        session?.close()
        session = null
        val open = camera
        when {
            surface == null -> { open?.close(); camera = null }
            open != null -> startPreview(open, surface)
            // An open already under way starts the preview with the latest surface.
            !opening -> openFrontCamera()
        }
    }

    @SuppressLint("MissingPermission")
    private fun openFrontCamera() {
        val manager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = manager.cameraIdList.first {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        }
        opening = true
        try {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    opening = false
                    val target = surface
                    if (target == null) { device.close(); return }
                    camera = device
                    startPreview(device, target)
                }

                override fun onDisconnected(device: CameraDevice) = lost(device)

                override fun onError(device: CameraDevice, error: Int) = lost(device)
            }, handler)
        } catch (throwable: Throwable) {
            opening = false
            throw throwable
        }
    }

    private fun lost(device: CameraDevice) {
        opening = false
        device.close()
        if (camera === device) { camera = null; session = null }
    }

    @Suppress("DEPRECATION")
    private fun startPreview(device: CameraDevice, target: Surface) {
        device.createCaptureSession(listOf(target), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // A surface or camera that changed meanwhile has its own session coming.
                if (camera !== device || surface !== target) { configured.close(); return }
                session = configured
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(target)
                configured.setRepeatingRequest(request.build(), null, handler)
            }

            override fun onConfigureFailed(configured: CameraCaptureSession) {
                configured.close()
            }
        }, handler)
    }
}
