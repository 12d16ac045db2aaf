/*
 * Registers this device with the remote API, optionally with a PIN, and exposes loading, result
 * and needsPin as LiveValue fields. register rejects overlapping calls through loading, which
 * registerDevice clears on either outcome. On a tab device, register first asks tabAdminConnection
 * for phone info and registers inside that callback. Every failure goes to errorCallback, and a
 * 401 also raises needsPin.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import app.config.MobileApp
import app.config.TabDevice
import app.core.LiveValue
import app.error.ApiErrorException
import app.model.RegisterMobileDeviceResponse
import app.permission.ErrorCallback
import app.sim.PhoneInfoModel
import app.util.logDebug
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class PinViewModel(private val app: MobileApp) : ViewModel() {
    val loading = LiveValue(false)
    val result = LiveValue<RegisterMobileDeviceResponse>()
    val needsPin = LiveValue<Boolean>()

    var errorCallback: ErrorCallback? = null

    private fun registerDevice(deviceId: Int, name: String, pin: Int?, phoneInfo: PhoneInfoModel?) {
        app.serviceLocator.remoteApi.registerDevice(
                deviceId,
                pin,
                name,
                "Android",
                app.getDeviceIdentifier(),
                if (app.fcmToken != null) "FCM" else null,
                app.fcmToken,
                if (TabDevice.isTabDevice()) "GPSAUGE_TAB" else "GPSAUGE_MOBILE",
                phoneInfo?.imei?.joinToString(","),
                phoneInfo?.ccid?.map { if (it.isNullOrBlank()) "NO_SIM_CARD" else it }?.joinToString(",")
        ).promise.successUi {
            loading.value = false
            result.value = it
        }.failUi {
            loading.value = false
            if (it is ApiErrorException && it.statusCode == 401) {
                logDebug("Got Authentication Failure => user should enter pin")
                needsPin.value = true
            }
            errorCallback?.onError(it)
        }
    }

    fun register(deviceId: Int, name: String, pin: Int?) {
        if (loading.value == true) {
            return
        }

        loading.value = true

        if (TabDevice.isTabDevice()) {
            // When the phone info call is unbound or times out, info is null and registration
            // still goes ahead without IMEI and CCID.
            app.tabAdminConnection.getPhoneInfo { info ->
                registerDevice(deviceId, name, pin, info)
            }
        } else {
            registerDevice(deviceId, name, pin, null)
        }
    }
}
