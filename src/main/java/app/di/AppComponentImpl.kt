package app.di

import accounts.DevicesRepository
import accounts.DevicesSource
import android.content.Context
import android.os.BatteryManager
import api.ServiceProvider
import app.api.RemoteApi
import app.api.RemoteApiClient
import app.backlog.BacklogManager
import app.backlog.BacklogManagerImpl
import app.backlog.BacklogStore
import app.backlog.BacklogStoreImpl
import app.config.MobileApp
import app.config.TabDevice
import app.gateway.GpsPositionSender
import app.gateway.PositionSender
import app.gps.GpsDataParser
import app.gps.GpsDataSource
import app.locale.FallbackTabService
import app.locale.RootTabService
import app.locale.TabService
import app.model2.ConnectionState
import app.model2.TransportMode
import app.sender.PacketSender
import app.sender.PacketTransmitter
import app.storage.PersistentQueue
import app.storage.PersistentStorage2
import app.time.TimeFetcher
import app.time.TimeSource
import app.transport.BacklogPacketStore
import app.transport.ServicePacketSender
import app.transport.SyncPacketSender
import app.transport.UdpPacketSender
import ble.tracking.TagScanner
import ble.tracking.TagTracker
import de.draritra.gpsaugemobile.data.room.LocalDatabase
import doi.BacklogDoiSender
import doi.DirectDoiSender
import doi.DoiMessageChecker
import doi.DoiMessageFetcher
import doi.DoiSender
import sync.LocationSender
import sync.LocationSink
import sync.PacketSink
import sync.PacketSinkSender
import sync.PositionSink
import sync.StatusSender
import sync.TagPositionSender
import trip.detection.TripController
import trip.detection.TripDetector

/**
 * Each getter builds its dependency on first access, caches it in a nullable field and returns the
 * cached one afterwards. Only transport, settings and batteryMonitor have synchronized getters.
 */
class AppComponentImpl(
    val app: MobileApp,
    private val database: LocalDatabase,
    private val retrofit: ServiceProvider
) : AppComponent {
    /**
     * Starts false, so a CONNECTED report reads as CONNECTED_NO_INTERNET until data is allowed.
     */
    private var dataAllowed = false

    private var _settings: PersistentQueue? = null
    private var _batteryMonitor: TripController? = null

    private var connectedSender: PacketTransmitter? = null
    private var offlineSender: PacketTransmitter? = null

    private var udpTransport: PacketSender? = null
    private var httpTransport: PacketSender? = null

    private var _backlogManager: BacklogManager? = null
    private var _backlogStore: BacklogStore? = null

    private var _restClient: TimeSource? = null
    private var _authProvider: PositionSender? = null
    private var _locationClient: RemoteApi? = null
    private var _apiClient: DevicesSource? = null
    private var _networkInfo: DoiMessageChecker? = null
    private var _permissionChecker: DoiSender? = null
    private var _sendScheduler: DoiSender? = null
    private var _connectivityMonitor: LocationSink? = null
    private var _messageQueue: PacketSink? = null
    private var _messageDispatcher: PositionSink? = null
    private var _preferences: TagTracker? = null
    private var _clock: GpsDataSource? = null

    /**
     * Built only when first needed, and only on a tab device. Kotlin's default lazy mode builds it
     * once across threads.
     */
    private val lazyHelper = lazy { RootTabService(app) }
    private val defaultHelper = FallbackTabService()

    /**
     * This holds the masked status. lastConnectionStatus keeps the raw one.
     */
    private var currentConnectionStatus: ConnectionState = ConnectionState.DISCONNECTED
    override var connectionStatus: ConnectionState
        get() = currentConnectionStatus
        set(internetConnectionStatus) {
            // The unmasked value is kept so that allowing data again can bring back CONNECTED.
            lastConnectionStatus = internetConnectionStatus
            // With data not allowed, setting CONNECTED reads back as CONNECTED_NO_INTERNET.
            // DISCONNECTED and CONNECTED_NO_INTERNET pass through unchanged.
            currentConnectionStatus = if (!dataAllowed && internetConnectionStatus == ConnectionState.CONNECTED)
                ConnectionState.CONNECTED_NO_INTERNET
            else internetConnectionStatus
        }

    // Status as last reported, before masking by the data-allowed flag
    private var lastConnectionStatus: ConnectionState = ConnectionState.DISCONNECTED

    override var isDataAllowed: Boolean
        get() = dataAllowed
        set(allowed) {
            dataAllowed = allowed
            // Masks the current status at once, without waiting for the next status report.
            if (!allowed && currentConnectionStatus == ConnectionState.CONNECTED)
                currentConnectionStatus = ConnectionState.CONNECTED_NO_INTERNET
            // Restores CONNECTED only if the raw report was CONNECTED. A CONNECTED_NO_INTERNET
            // that was reported directly stays as it is.
            if (allowed && lastConnectionStatus == ConnectionState.CONNECTED
                        && currentConnectionStatus == ConnectionState.CONNECTED_NO_INTERNET
            ) currentConnectionStatus = ConnectionState.CONNECTED
        }

    @get:Synchronized
    override val transport : PacketSender get() {
        // Both senders are created up front and kept, so switching mode reuses the existing
        // instance.
        if (udpTransport == null) udpTransport = UdpPacketSender()
        if (httpTransport == null) httpTransport = SyncPacketSender(this)

        // The mode is read from the head of settings on every access. A caller that keeps the
        // returned sender keeps the old mode.
        return when (settings.head().getConfig().transportConfig.transportMode) {
            TransportMode.UDP -> udpTransport!!
            TransportMode.HTTP -> httpTransport!!
        }
    }

    @get:Synchronized
    override val settings: PersistentQueue
        get() {
            if (_settings == null) _settings = PersistentStorage2(app)
            return _settings!!
        }

    @get:Synchronized
    override val batteryMonitor: TripController
        get() {
            if (_batteryMonitor == null) {
                // Goes through the settings getter, so TripDetector shares the component's single
                // PersistentQueue.
                val queue = settings
                val manager = (app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                _batteryMonitor = TripDetector(this, queue, manager)
            }

            return _batteryMonitor!!
        }

    override val connectivityMonitor: LocationSink
        get() {
            if (_connectivityMonitor == null)
                _connectivityMonitor = LocationSender(this)

            return _connectivityMonitor!!
        }

    override val requestThrottle: TabService
        get() {
            // The device check runs on every access. Non-tab devices get the shared
            // FallbackTabService.
            return if (TabDevice.isTabDevice()) lazyHelper.value else defaultHelper
        }

    override val backlogStore: BacklogStore
        get() {
            if (_backlogStore == null)
                _backlogStore = BacklogStoreImpl(this, database)
            return _backlogStore!!

        }

    override val networkInfo: DoiMessageChecker
        get() {
            if (_networkInfo == null)
                _networkInfo = DoiMessageFetcher(app, this)
            return _networkInfo!!
        }

    override val apiClient: DevicesSource
        get() {
            if (_apiClient == null)
                _apiClient = DevicesRepository(app, retrofit)

            return _apiClient!!
        }

    override val preferences: TagScanner
        get() {
            if (_preferences == null)
                _preferences = TagTracker(app)

            return _preferences!!
        }

    override val senderRouter: PacketTransmitter
        get() {
            if (connectedSender == null) connectedSender = ServicePacketSender(this)
            // Packets routed here are written to the position DAO instead of being sent.
            if (offlineSender == null) offlineSender = BacklogPacketStore(database.positionDao)

            // Routing uses the masked status. While data is not allowed, packets go to
            // offlineSender even on a live connection.
            return when (connectionStatus) {
                ConnectionState.DISCONNECTED -> offlineSender!!
                ConnectionState.CONNECTED_NO_INTERNET -> offlineSender!!
                ConnectionState.CONNECTED -> connectedSender!!
            }
        }

    override val authProvider: PositionSender
        get() {
            if (_authProvider == null)
                _authProvider = GpsPositionSender(retrofit)

            return _authProvider!!
        }

    override val backlogManager: BacklogManager
        get() {
            if (_backlogManager == null)
                _backlogManager = BacklogManagerImpl(this, database)

            return _backlogManager!!
        }

    override val sendScheduler: DoiSender
        get() {
            if (_sendScheduler == null)
                // Same DoiSender type as permissionChecker, but a different implementation. Pick
                // by property, not by type.
                _sendScheduler = DirectDoiSender(this)

            return _sendScheduler!!
        }

    override val messageQueue: PacketSink
        get() {
            if (_messageQueue == null)
                _messageQueue = PacketSinkSender(this)

            return _messageQueue!!
        }

    override val restClient: TimeSource
        get() {
            if (_restClient == null)
                _restClient = TimeFetcher(retrofit)

            return _restClient!!
        }

    override val locationClient: RemoteApi
        get() {
            if (_locationClient == null)
                _locationClient = RemoteApiClient(app, retrofit)
            return _locationClient!!
        }

    override val permissionChecker: DoiSender
        get() {
            if (_permissionChecker == null)
                _permissionChecker = BacklogDoiSender(app)

            return _permissionChecker!!
        }

    override val messageDispatcher: PositionSink
        get() {
            if (_messageDispatcher == null)
                _messageDispatcher = TagPositionSender(this)

            return _messageDispatcher!!
        }

    override val clock: GpsDataSource
        get() {
            if (_clock == null) _clock = GpsDataParser()
            return _clock!!
        }

    override val statusSender: StatusSender by lazy { StatusSender(this) }
}
