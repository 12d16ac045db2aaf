/*
 * Shows a live preview from one camera on a full-screen surface view. Creating the surface opens
 * the camera named by the intent extra. The opened device gets a capture session on that same
 * surface, and the configured session runs a repeating preview request. The camera and session
 * fields hold what is open, and closeCamera releases and clears both when the surface goes away
 * and again in onDestroy. A failed open or configure, a camera error, or the close broadcast all
 * finish the activity.
 */
package de.draritra.gpsaugemobile.ui.nat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.SurfaceHolder
import androidx.core.content.ContextCompat
import app.util.logDebug
import app.util.logError

/**
 * Full-screen preview of a backup camera, opened from Flutter (GpsAugeTabPlugin
 * openNativeBackupCamera, Int extra "camerId" = camera id) and closed by the broadcast
 * TRIGGER_CLOSE_CAMERA (closeNativeBackupCamera).
 */
class NativeBackupCameraActivity : Activity() {
    private lateinit var viewFinder: AutoFitSurfaceView
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null

    /**
     * Any broadcast that matches the filter finishes the activity; the intent's contents are not
     * read.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewFinder = AutoFitSurfaceView(this)
        setContentView(viewFinder)
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. onDestroy
        // unregisters it, so registering here in onCreate keeps the two calls paired.
        ContextCompat.registerReceiver(
            this, closeReceiver,
            IntentFilter("de.draritra.gpsaugemobile.broadcast.TRIGGER_CLOSE_CAMERA"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        viewFinder.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The camera opens only once the surface exists, because the session needs it as
                // its output. A missing extra gives id 0 and so camera "0"; an extra of 2 gives
                // "2".
                openCamera(intent.getIntExtra("camerId", 0).toString())
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The preview keeps the size chosen when the camera opened.
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                closeCamera()
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(cameraId: String) {
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The largest preview size of the camera sets the view's aspect ratio.
            val sizes = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceHolder::class.java)
            // The size is chosen by pixel area: of 1920x1080 and 1280x720 the first wins. A null
            // map or an empty list leaves the view's ratio unset.
            sizes?.maxByOrNull { it.width * it.height }?.let { viewFinder.setAspectRatio(it.width, it.height) }
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    startPreview(device)
                }

                // Clearing the field keeps closeCamera from closing this device a second time.
                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    camera = null
                }

                override fun onError(device: CameraDevice, error: Int) {
                    logDebug("Camera $cameraId error $error")
                    device.close()
                    camera = null
                    finish()
                }
            }, null)
        } catch (e: Exception) {
            logError("Error opening camera $cameraId", e)
            finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun startPreview(device: CameraDevice) {
        // This one surface is both the session's only output and the request's target, since a
        // request may only target surfaces the session was configured with.
        val surface = viewFinder.holder.surface
        device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(captureSession: CameraCaptureSession) {
                session = captureSession
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(surface)
                captureSession.setRepeatingRequest(request.build(), null, null)
            }

            override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                logDebug("Camera preview could not be configured")
                finish()
            }
        }, null)
    }

    private fun closeCamera() {
        // The session closes before its device. Nulling both makes the second call do nothing,
        // since it runs after surfaceDestroyed and again in onDestroy.
        session?.close()
        session = null
        camera?.close()
        camera = null
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        closeCamera()
        super.onDestroy()
    }
}
