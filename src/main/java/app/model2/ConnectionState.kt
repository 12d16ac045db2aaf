/*
 * Three connection states: none, connected without internet, and connected.
 */
package app.model2

enum class ConnectionState {
    DISCONNECTED, CONNECTED_NO_INTERNET, CONNECTED
}
