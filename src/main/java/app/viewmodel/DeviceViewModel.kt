/*
 * Fetches a device's requirements from the remote API and publishes progress, result and failure
 * through LiveValue fields. fetchInfo sets loading to true. Whichever UI-thread callback runs then
 * clears it and posts either the result paired with its BleDevice or the exception, each wrapped
 * in an Event.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.ble2.BleDevice
import app.config.MobileApp
import app.core.Event
import app.core.LiveValue
import app.requirements.GetDeviceRequirementsModel
import app.util.logNothing
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class DeviceViewModel(application: Application) : AndroidViewModel(application) {
    var deviceId: Long? = null
    var loading = LiveValue<Boolean>()
    var devices = LiveValue<Event<GetDeviceRequirementsModel>>()
    var errors = LiveValue<Event<Exception>>()

    fun fetchInfo(device: BleDevice) {
        logNothing()
        loading.value = true
        (this.getApplication<Application>() as MobileApp)
                .serviceLocator
                .remoteApi
                .fetchDevice(device.deviceId)
                .promise
                .successUi {
                    logNothing()
                    loading.value = false
                    // The fetched data is paired with the BleDevice passed in, not looked up
                    // again.
                    devices.value = Event(GetDeviceRequirementsModel(it, device))
                }
                .failUi {
                    logNothing()
                    loading.value = false
                    errors.value = Event(it)
                }
    }
}
