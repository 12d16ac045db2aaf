/*
 * Declares the dependencies the app reads through one object, each exposed as an interface type so
 * callers never depend on the concrete classes. Most members are read-only properties.
 * isDataAllowed and connectionStatus are writable and carry connection state shared by whoever
 * holds the component.
 */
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
    val tripController: TripController
    val locationSink: LocationSink

    val tabService: TabService

    /**
     * Writable, unlike the dependency properties, so callers can change data permission while the
     * app runs.
     */
    var isDataAllowed: Boolean
    /**
     * Writable so whoever observes connectivity can report it, while readers get the current value
     * back through the same property.
     */
    var connectionStatus: ConnectionState
    val backlogStore: BacklogStore
        get
    val doiMessageChecker: DoiMessageChecker
        get
    val devicesSource: DevicesSource
        get
    val tagScanner: TagScanner
        get
    val senderRouter: PacketTransmitter
        get
    val positionSender: PositionSender
        get
    val backlogManager: BacklogManager
        get
    /**
     * Same type as backlogDoiSender, yet a separate instance, so the two are not interchangeable.
     */
    val directDoiSender: DoiSender
        get
    val packetSink: PacketSink
        get
    val timeSource: TimeSource
        get
    val remoteApi: RemoteApi
        get
    val backlogDoiSender: DoiSender
        get
    val positionSink: PositionSink
        get
    val gpsDataSource: GpsDataSource
        get
    val statusSender: StatusSender
        get
}
