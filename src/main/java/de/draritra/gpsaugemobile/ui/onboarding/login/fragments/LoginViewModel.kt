/*
 * Runs the onboarding network calls (token login, password login and device listing) and publishes
 * their results through observable values. Each call sets loading to true and returns at once
 * while it is already true. Both the success and the failure callbacks run on the UI thread and
 * clear loading. On success they store the result; on failure they pass the error to listener.
 */
package de.draritra.gpsaugemobile.ui.onboarding.login.fragments

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import app.config.MobileApp
import app.core.LiveValue
import app.device.DeviceItem
import app.model.RegisterMobileDeviceResponse
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import app.permission.ErrorCallback

class LoginViewModel(private val app: MobileApp) : ViewModel(), LifecycleObserver {

    val loading = LiveValue(false)
    val loginResult = LiveValue<RegisterMobileDeviceResponse>()
    val devices = LiveValue<List<DeviceItem>>()

    /**
     * Optional; when null, a failure only clears loading and the error is otherwise dropped.
     */
    var listener: ErrorCallback? = null

    fun loginWithToken(token: String) {
        // Blocks overlapping requests: a call made while another is pending does nothing and
        // reports nothing.
        if (loading.value == true) return

        loading.value = true

        // messagingService is "FCM" only when an FCM token exists; otherwise both the service and
        // the token are sent as null.
        app.serviceLocator.remoteApi.fetchDeviceByToken(
            token = token,
            deviceType = "Android",
            deviceUid = app.getDeviceIdentifier(),
            messagingService = if (app.fcmToken != null) "FCM" else null,
            messagingToken = app.fcmToken
        ).promise.successUi {
            // loading is cleared before loginResult is set, so observers of the result already see
            // loading as false.
            loading.value = false
            loginResult.value = it
        }
            .failUi {
                loading.value = false
                listener?.onError(it)
            }
    }

    fun login(user: Int, password: String) {
        if (loading.value == true) return

        loading.value = true

        app.serviceLocator.remoteApi.loginWithPassword(
            user = user,
            password = password,
            deviceType = "Android",
            deviceName = app.getDeviceName(),
            deviceUid = app.getDeviceIdentifier(),
            messagingService = if (app.fcmToken != null) "FCM" else null,
            messagingToken = app.fcmToken
        ).promise.successUi {
            loading.value = false
            loginResult.value = it

        }.failUi {
            loading.value = false
            listener?.onError(it)
        }
    }

    /**
     * Fills devices rather than loginResult but shares the same loading flag, so it cannot start
     * while a login is pending, and a login cannot start while it is pending.
     */
    fun loadDevices(user: Int, password: String) {
        if (loading.value == true) return

        loading.value = true

        app.serviceLocator.devicesSource.getDevices(
            user = user,
            password = password
        ).promise.successUi {
            loading.value = false
            devices.value = it
        }.failUi {
            loading.value = false
            listener?.onError(it)
        }
    }
}
