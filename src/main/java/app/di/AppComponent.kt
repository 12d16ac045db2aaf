package app.di

import accounts.DevicesSource
import app.api.RemoteApi
import app.backlog.BacklogManager
import app.backlog.BacklogStore
import app.gateway.PositionSender
import app.gps.GpsDataSource
import app.locale.TabService
import app.model2.ConnectionState
import app.sender.PacketSender
import app.sender.PacketTransmitter
import app.storage.PersistentQueue
import app.time.TimeSource
import ble.tracking.TagScanner
import doi.DoiMessageChecker
import doi.DoiSender
import sync.LocationSink
import sync.PacketSink
import sync.PositionSink
import sync.StatusSender
import trip.detection.TripController

/**
 * Service locator that only gives external access to specific interfaces, NOT implementations.
 */
interface AppComponent {
    val transport: PacketSender
    val settings: PersistentQueue
    val batteryMonitor: TripController
    val connectivityMonitor: LocationSink

    val requestThrottle: TabService

    /**
     * Changing this also changes what connectionStatus reads.
     */
    var isDataAllowed: Boolean
    /**
     * May read back differently from what was written. CONNECTED becomes CONNECTED_NO_INTERNET
     * while isDataAllowed is false.
     */
    var connectionStatus: ConnectionState
    val backlogStore: BacklogStore
        get
    val networkInfo: DoiMessageChecker
        get
    val apiClient: DevicesSource
        get
    val preferences: TagScanner
        get
    val senderRouter: PacketTransmitter
        get
    val authProvider: PositionSender
        get
    val backlogManager: BacklogManager
        get
    /**
     * Same type as permissionChecker, yet a separate instance, so the two are not interchangeable.
     */
    val sendScheduler: DoiSender
        get
    val messageQueue: PacketSink
        get
    val restClient: TimeSource
        get
    val locationClient: RemoteApi
        get
    val permissionChecker: DoiSender
        get
    val messageDispatcher: PositionSink
        get
    val clock: GpsDataSource
        get
    val statusSender: StatusSender
        get
}
