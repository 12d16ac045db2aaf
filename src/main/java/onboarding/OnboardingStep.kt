/*
 * Lists the onboarding screens, each paired with a numeric index and a factory that builds its
 * fragment. Indices 0 to 12 follow declaration order. SETUP_COMPLETE alone has index -1 and no
 * factory, so it marks the end of onboarding rather than a screen.
 */
package onboarding

import androidx.fragment.app.Fragment
import app.onboarding.BackgroundPermissionFragment
import app.onboarding.BatteryOptimizationFragment
import app.onboarding.BluetoothPermissionFragment
import app.onboarding.EnableBluetoothFragment
import app.onboarding.EnableLocationFragment
import app.onboarding.ExtendedDeviceSearchFragment
import app.onboarding.NotificationPermissionFragment
import app.onboarding.ObdCableFragment
import app.onboarding.ObdConnectFragment
import app.onboarding.ObdInitializeFragment
import app.onboarding.PermissionFragment
import app.onboarding.WelcomeFragment
import de.draritra.gpsaugemobile.ui.onboarding.welcome.fragments.SelectDeviceTypeFragment

/**
 * The factory is a lambda, so each call returns a new fragment. Because its type is nullable,
 * callers have to check it before invoking; in this enum it is null only for SETUP_COMPLETE.
 */
enum class OnboardingStep(val index: Int, val fragmentFactory: (() -> Fragment)?) {
    // Gerätetyp auswählen
    TYPE(0, { SelectDeviceTypeFragment() }),

    // Vorstellung App
    WELCOME(1, { WelcomeFragment() }),

    // OBD-Connect
    OBD_CONNECT(2, { ObdConnectFragment() }),
    OBD_CABLE(3, { ObdCableFragment() }),

    // OBD-Initialisierung
    OBD_INITIALIZE(4, { ObdInitializeFragment() }),

    // BLE-Tag Suche
    EXTENDED_DEVICE_SEARCH_BLE_TAGS(5, { ExtendedDeviceSearchFragment() }),

    // Ortung ist aktiviert
    LOCATION_OFF(6, { EnableLocationFragment() }),

    // Berechtigungen fuer Nutze der App/Ortung und die Berechtigung im Hintergrund zu hören
    PERMISSION(7, { PermissionFragment() }),
    /**
     * BACKGROUND and BATTERY_OPTIMIZATION can be passed over through the host's
     * skipBackgroundTracking and skipBatteryOptimization.
     */
    BACKGROUND(8, { BackgroundPermissionFragment() }),
    BATTERY_OPTIMIZATION(9, { BatteryOptimizationFragment() }),
    // Berachtigung für Notifications
    NOTIFICATIONS(10, { NotificationPermissionFragment() }),

    // Bluetoothberechtigungen
    BLUETOOTH_PERMISSION(11, { BluetoothPermissionFragment() }),
    // "Bluetooth einschalten"-Dialog
    ENABLE_BLUETOOTH(12, { EnableBluetoothFragment() }),

    // Ende der Erstkonfiguration
    SETUP_COMPLETE(-1, null) ;
}
