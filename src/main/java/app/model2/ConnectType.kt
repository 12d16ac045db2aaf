/*
 * Names the four ways a DeviceType is connected, stored as its connectType.
 */
package app.model2

enum class ConnectType {
    API, BLE_SERVER, BLE_CONNECT, CABLE
}
