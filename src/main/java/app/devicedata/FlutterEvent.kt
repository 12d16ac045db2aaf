/*
 * Holds a method name and an optional payload as a value object; the companion factory builds each
 * known event with a fixed method string, passing a Boolean or a ByteArray for two of them and
 * null for the other nine, so callers never spell the names themselves.
 */
package app.devicedata

data class FlutterEvent(val method: String, val data: Any?) {
    companion object Factory {
        fun extendedDeviceConnectionStateChanged(
                connected: Boolean
        ): FlutterEvent {
            return FlutterEvent("_handleExtendedDeviceConnectionStateChanged", connected)
        }

        /**
         * The array is stored as is, so data-class equality compares it by reference and later
         * changes to the array show in the event.
         */
        fun bleImtpReceive(data: ByteArray): FlutterEvent {
            return FlutterEvent("_handleBleImtpReceive", data)
        }

        fun appReset(): FlutterEvent {
            return FlutterEvent("_handleAppReset", null)
        }

        fun flutterDidLaunch(): FlutterEvent {
            return FlutterEvent("_handleFlutterDidLaunch", null)
        }

        fun requestConnectedDeviceId(): FlutterEvent {
            return FlutterEvent("_handleRequestConnectedDeviceId", null)
        }

        fun homeButtonPressed(): FlutterEvent {
            return FlutterEvent("_handleHomeButtonPressed", null)
        }

        fun didLoginExtendedDevice(): FlutterEvent {
            return FlutterEvent("_handleDidLoginExtendedDevice", null)
        }

        fun refresh(): FlutterEvent {
            return FlutterEvent("_handleRefresh", null)
        }

        fun settingsChanged(): FlutterEvent {
            return FlutterEvent("_handleSettingsChanged", null)
        }

        fun tagsChanged(): FlutterEvent {
            return FlutterEvent("_handleTagsChanged", null)
        }

        fun wakeUp(): FlutterEvent {
            return FlutterEvent("_handleWakeUp", null)
        }
    }
}
