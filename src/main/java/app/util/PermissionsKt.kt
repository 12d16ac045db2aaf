package app.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import de.draritra.gpsaugemobile.R

/**
 * Returns `false` only if Bluetooth is enabled and the device offers no Bluetooth LE advertiser.
 */
fun Context.isBluetoothAdvertisingSupported() =
    getSystemService(BluetoothManager::class.java)?.adapter?.let {
        // A missing BluetoothManager or adapter makes the result true.
        !it.isEnabled || !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.bluetoothLeAdvertiser == null)

    } ?: true

/**
 * Returns `false` only if Bluetooth is enabled and the device offers no Bluetooth LE scanner.
 */
fun Context.isBluetoothScanningSupported() =
    getSystemService(BluetoothManager::class.java)?.adapter?.let {
        !it.isEnabled || !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.bluetoothLeScanner == null)

    } ?: true

/**
 * Returns `true` if the device has Bluetooth LE, which the GPSauge hardware types connect over.
 */
fun isHardwareSupported(context: Context?) =
    context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true

/**
 * Return `true` if all bluetooth permissions are granted.
 */
fun Context.hasAllBluetoothPermissions() =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12 (S) these runtime permissions replace BLUETOOTH and BLUETOOTH_ADMIN.
        hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
                hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE) &&
                hasPermission(Manifest.permission.BLUETOOTH_CONNECT)

    } else {
        // Below Android 12 both are install-time permissions, so they are normally granted
        // already.
        hasPermission(Manifest.permission.BLUETOOTH) &&
                hasPermission(Manifest.permission.BLUETOOTH_ADMIN)
    }

/**
 * Return `true` if scan and connect Bluetooth permissions are granted.
 */
fun Context.hasBluetoothScanAndConnect() =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
                hasPermission(Manifest.permission.BLUETOOTH_CONNECT)

    } else {
        hasPermission(Manifest.permission.BLUETOOTH) &&
                hasPermission(Manifest.permission.BLUETOOTH_ADMIN)
    }

/**
 * Returns `true` if all location permissions are granted, including background location if required.
 */
fun Context.hasLocationPermissions(ignoreBackground: Boolean = false) =
    hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
            (ignoreBackground || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION))

/**
 * Returns `true` if the notification permission is granted.
 */
fun Context.hasNotificationPermission() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasPermission(Manifest.permission.POST_NOTIFICATIONS)

/**
 * Uses the platform check directly, so callers below Android 6 always get granted.
 */
fun Context.hasPermission(permission: String) =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Reads a boolean resource, so the result follows the resource variant chosen for the current
 * configuration.
 */
fun Context.isTablet() = resources.getBoolean(R.bool.tablet)

fun Context.openAppSettings() {
    // Opens this app's details page, where the user can grant permissions the dialog no longer
    // offers.
    startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
    )
}
