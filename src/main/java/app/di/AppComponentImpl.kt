/*
 * Builds and caches the app's dependencies from the MobileApp context, the local Room database and
 * the ServiceProvider, and passes this component to many of them so they can reach their own
 * dependencies later. Two properties pick an implementation on each call rather than returning one
 * fixed object: transport follows the transport mode at the head of the settings queue, and
 * senderRouter follows connectionStatus. connectionStatus and isDataAllowed work together: a
 * CONNECTED report is downgraded to CONNECTED_NO_INTERNET while data is not allowed, and it is
 * restored once data is allowed again.
 */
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
import app.storage.FilePersistentQueue
import app.storage.PersistentQueue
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
 * cached one afterwards. Only transport, settings and tripController have synchronized getters.
 */
class AppComponentImpl(
    val app: MobileApp,
    private val database: LocalDatabase,
    private val retrofit: ServiceProvider
) : AppComponent {
    /**
     * Starts false, so until isDataAllowed is set to true a CONNECTED report is stored as
     * CONNECTED_NO_INTERNET and senderRouter hands out the offline sender.
     */
    private var dataAllowed = false

    private var _settings: PersistentQueue? = null
    private var _tripController: TripController? = null

    private var connectedSender: PacketTransmitter? = null
    private var offlineSender: PacketTransmitter? = null

    private var udpTransport: PacketSender? = null
    private var httpTransport: PacketSender? = null

    private var _backlogManager: BacklogManager? = null
    private var _backlogStore: BacklogStore? = null

    private var _timeSource: TimeSource? = null
    private var _positionSender: PositionSender? = null
    private var _remoteApi: RemoteApi? = null
    private var _devicesSource: DevicesSource? = null
    private var _doiMessageChecker: DoiMessageChecker? = null
    private var _backlogDoiSender: DoiSender? = null
    private var _directDoiSender: DoiSender? = null
    private var _locationSink: LocationSink? = null
    private var _packetSink: PacketSink? = null
    private var _positionSink: PositionSink? = null
    private var _tagScanner: TagTracker? = null
    private var _gpsDataSource: GpsDataSource? = null

    /**
     * Lazy, so RootTabService is only built when tabService runs on a tab device, while the
     * fallback is built eagerly with the component.
     */
    private val rootTabService = lazy { RootTabService(app) }
    private val fallbackTabService = FallbackTabService()

    /**
     * Status after masking by dataAllowed. This is what connectionStatus returns and what
     * senderRouter switches on.
     */
    private var currentConnectionStatus: ConnectionState = ConnectionState.DISCONNECTED
    override var connectionStatus: ConnectionState
        get() = currentConnectionStatus
        set(internetConnectionStatus) {
            // The raw value is kept so that isDataAllowed can later restore CONNECTED without
            // waiting for a new report.
            lastConnectionStatus = internetConnectionStatus
            // Example: with dataAllowed false, setting CONNECTED stores CONNECTED_NO_INTERNET here
            // while lastConnectionStatus holds CONNECTED. DISCONNECTED and CONNECTED_NO_INTERNET
            // pass through unchanged.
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
            // Revoking data downgrades a current CONNECTED at once, without waiting for the next
            // status report.
            if (!allowed && currentConnectionStatus == ConnectionState.CONNECTED)
                currentConnectionStatus = ConnectionState.CONNECTED_NO_INTERNET
            // Restores CONNECTED only when the raw report was CONNECTED and the current value is
            // the masked one, so a status that was reported as CONNECTED_NO_INTERNET or
            // DISCONNECTED stays as it is.
            if (allowed && lastConnectionStatus == ConnectionState.CONNECTED
                        && currentConnectionStatus == ConnectionState.CONNECTED_NO_INTERNET
            ) currentConnectionStatus = ConnectionState.CONNECTED
        }

    /**
     * Both transports are created on the first call and kept. Each call reads the settings head
     * again, so changing the configured transport mode switches the returned sender without
     * rebuilding either one.
     */
    @get:Synchronized
    override val transport : PacketSender get() {
        if (udpTransport == null) udpTransport = UdpPacketSender()
        if (httpTransport == null) httpTransport = SyncPacketSender(this)

        // The when covers UDP and HTTP with no else branch, so adding a TransportMode value needs
        // a branch here before the code compiles.
        return when (settings.head().getConfig().transportConfig.transportMode) {
            TransportMode.UDP -> udpTransport!!
            TransportMode.HTTP -> httpTransport!!
        }
    }

    @get:Synchronized
    override val settings: PersistentQueue
        get() {
            // FilePersistentQueue is created once under the lock, so concurrent callers get the
            // same queue instance.
            if (_settings == null) _settings = FilePersistentQueue(app)
            return _settings!!
        }

    @get:Synchronized
    override val tripController: TripController
        get() {
            if (_tripController == null) {
                // Reading settings here re-enters the synchronized settings getter. Both getters
                // lock this component, and JVM monitors are reentrant, so the call does not block.
                val queue = settings
                val manager = (app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                _tripController = TripDetector(this, queue, manager)
            }

            return _tripController!!
        }

    override val locationSink: LocationSink
        get() {
            if (_locationSink == null)
                _locationSink = LocationSender(this)

            return _locationSink!!
        }

    override val tabService: TabService
        get() {
            // Checked on every call, so the choice follows TabDevice.isTabDevice() each time
            // rather than being fixed at first access.
            return if (TabDevice.isTabDevice()) rootTabService.value else fallbackTabService
        }

    override val backlogStore: BacklogStore
        get() {
            if (_backlogStore == null)
                _backlogStore = BacklogStoreImpl(this, database)
            return _backlogStore!!

        }

    override val doiMessageChecker: DoiMessageChecker
        get() {
            if (_doiMessageChecker == null)
                _doiMessageChecker = DoiMessageFetcher(app, this)
            return _doiMessageChecker!!
        }

    override val devicesSource: DevicesSource
        get() {
            if (_devicesSource == null)
                _devicesSource = DevicesRepository(app, retrofit)

            return _devicesSource!!
        }

    override val tagScanner: TagScanner
        get() {
            if (_tagScanner == null)
                _tagScanner = TagTracker(app)

            return _tagScanner!!
        }

    /**
     * Both senders are built on the first call. The returned one depends on connectionStatus at
     * call time, so a held reference keeps pointing at whichever sender was chosen when it was
     * fetched.
     */
    override val senderRouter: PacketTransmitter
        get() {
            if (connectedSender == null) connectedSender = ServicePacketSender(this)
            if (offlineSender == null) offlineSender = BacklogPacketStore(database.gatewayBacklogDao)

            // Only CONNECTED reaches ServicePacketSender. DISCONNECTED and CONNECTED_NO_INTERNET,
            // including the masked case while data is not allowed, go to BacklogPacketStore backed
            // by the gateway backlog DAO.
            return when (connectionStatus) {
                ConnectionState.DISCONNECTED -> offlineSender!!
                ConnectionState.CONNECTED_NO_INTERNET -> offlineSender!!
                ConnectionState.CONNECTED -> connectedSender!!
            }
        }

    override val positionSender: PositionSender
        get() {
            if (_positionSender == null)
                _positionSender = GpsPositionSender(retrofit)

            return _positionSender!!
        }

    override val backlogManager: BacklogManager
        get() {
            if (_backlogManager == null)
                _backlogManager = BacklogManagerImpl(this, database)

            return _backlogManager!!
        }

    override val directDoiSender: DoiSender
        get() {
            if (_directDoiSender == null)
                // Same DoiSender type as backlogDoiSender, but a different implementation. Pick
                // by property, not by type.
                _directDoiSender = DirectDoiSender(this)

            return _directDoiSender!!
        }

    override val packetSink: PacketSink
        get() {
            if (_packetSink == null)
                _packetSink = PacketSinkSender(this)

            return _packetSink!!
        }

    override val timeSource: TimeSource
        get() {
            if (_timeSource == null)
                _timeSource = TimeFetcher(retrofit)

            return _timeSource!!
        }

    override val remoteApi: RemoteApi
        get() {
            if (_remoteApi == null)
                _remoteApi = RemoteApiClient(app, retrofit)
            return _remoteApi!!
        }

    override val backlogDoiSender: DoiSender
        get() {
            if (_backlogDoiSender == null)
                _backlogDoiSender = BacklogDoiSender(app)

            return _backlogDoiSender!!
        }

    override val positionSink: PositionSink
        get() {
            if (_positionSink == null)
                _positionSink = TagPositionSender(this)

            return _positionSink!!
        }

    override val gpsDataSource: GpsDataSource
        get() {
            if (_gpsDataSource == null) _gpsDataSource = GpsDataParser()
            return _gpsDataSource!!
        }

    /**
     * Uses Kotlin lazy, whose default mode synchronizes initialization, unlike the unsynchronized
     * nullable-field getters above.
     */
    override val statusSender: StatusSender by lazy { StatusSender(this) }
}
