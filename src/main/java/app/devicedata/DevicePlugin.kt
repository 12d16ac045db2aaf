/*
 * Bridges the Android side and a Flutter engine through three channels: an incoming method channel
 * for calls from Dart, an outgoing method channel for calls into Dart, and an event channel for
 * live locations. Incoming calls are routed by method name to handlers that read settings through
 * the service locator, start activities, copy files into Downloads or forward BLE data, and most
 * of them reply through their Result. Outgoing events and data-over-IP messages are posted to the
 * main looper and sent with invokeMethod. When Dart answers notImplemented, events go to an
 * in-memory backlog and messages go to a database backlog, and both are drained when Dart calls
 * flutterDidStart. Activity attach and detach callbacks track the current activity, so lock-screen
 * window flags set from Dart are applied at once or on the next attach.
 */
package app.devicedata

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.jakewharton.processphoenix.ProcessPhoenix

import de.draritra.gpsaugemobile.ui.main.debug.DebugActivity_
import de.draritra.gpsaugemobile.ui.onboarding.welcome.WelcomeActivity

import app.config.MobileApp
import app.config.SettingsKeys
import app.config.TabDevice
import app.background.GattConnectionManager
import app.background.GattServerManager
import app.core.ElapsedClock
import app.location.FlutterLocationModel
import app.model.DoiMessage
import app.model2.BleWriteRequest
import app.model2.ImtpLocationModel
import app.packet.BitStringPacket
import app.persistence.DoiInBacklogEntity
import app.util.hasPermission
import app.util.logDebug
import app.util.logError
import app.util.logLazy
import app.util.logNothing
import app.util.toHexString

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.TimeZone

import nl.komponents.kovenant.task
import nl.komponents.kovenant.then

class DevicePlugin(private val app: MobileApp, private val engine: FlutterEngine) : FlutterPlugin, io.flutter.embedding.engine.plugins.activity.ActivityAware {
    /**
     * Created on first use by queueDoiMessage, so that publishing runs on the main thread, where
     * Flutter requires channel calls to be made.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Outgoing channel, used for the publishDataOverIpInMessage and callFlutter calls into Dart.
     */
    private val channel: MethodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, "de.draritra.gpsaugemobile/flutter")
    /**
     * Read only in handleFlutterDidStart; while true, the launch event is sent again when Dart
     * reports it has started.
     */
    private var startEventPending = false
    private val gson: Gson = Gson()
    /**
     * Set by the live location stream's listen and cancel callbacks; while it is null,
     * sendLocation and sendLiveLocation drop their data.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Last connection state passed to notifyConnectionState, sent again on flutterDidStart.
     */
    private var connected = false
    /**
     * sendBleImtp prefers this writer whenever it reports connected; the reader below is the
     * fallback route.
     */
    private var imtpWriter: GattConnectionManager? = null
    private var imtpReader: GattServerManager? = null
    /**
     * Both attached and a non-null activity are needed before applyWindowFlags touches any window.
     */
    private var attached = false
    /**
     * Last value received from setShowWhenLocked, kept so that a later attach can apply it to the
     * new activity.
     */
    private var showWhenLocked = false
    private var activity : Activity? = null

    /**
     * The handlers are registered when the object is built, and adding the plugin to the engine is
     * what makes the activity attach and detach callbacks arrive.
     */
    init {
        setupDeviceDataChannel()
        setupChannels()
        engine.plugins.add(this)
    }

    private fun setupChannels() {
        setupLocationStream()
    }

    private fun setupLocationStream() {
        // Dart starting to listen stores the sink and cancelling clears it, so only one listener
        // receives locations at any time.
        EventChannel(engine.dartExecutor.binaryMessenger, "de.draritra.gpsaugemobile/livelocation").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                setLocationSink(events)
            }

            override fun onCancel(arguments: Any?) {
                setLocationSink(null)
            }
        })
    }

    private fun setupDeviceDataChannel() {
        // Handlers run on the main thread, where the engine delivers method calls.
        MethodChannel(engine.dartExecutor.binaryMessenger, "de.draritra.gpsaugemobile/devicedata").setMethodCallHandler { methodCall, result ->
            try {
                // Any name not listed here is answered with notImplemented.
                when (methodCall.method) {
                    "parseDate" -> handleParseDate(methodCall, result)
                    "sendDoiMessage" -> handleSendDoiMessage(methodCall, result)
                    "getVehicleType" -> handleGetVehicleType(methodCall, result)
                    "setInfoBits" -> handleSetInfoBits(methodCall, result)
                    "getFoundBleTags" -> handleGetFoundBleTags(methodCall, result)
                    "bleTagsReady" -> handleBleTagsReady(methodCall, result)
                    "getLastLocation" -> handleGetLastLocation(methodCall, result)
                    "getDeviceId" -> handleGetDeviceId(methodCall, result)
                    "getSendInterval" -> handleGetSendInterval(methodCall, result)
                    "getJwt" -> handleGetJwt(methodCall, result)
                    "flutterDidStart" -> handleFlutterDidStart(methodCall, result)
                    "resetAppToDefaultState" -> handleResetAppState(methodCall, result)
                    "restartApp" -> handleRestartApp(methodCall, result)
                    "sendFmsPacket" -> handleSendFmsPacket(methodCall, result)
                    "getUserName" -> handleGetUserName(methodCall, result)
                    "getDeviceType" -> handleGetDeviceType(methodCall, result)
                    "isExtendedDevice" -> handleIsExtendedDevice(methodCall, result)
                    "checkNotificationPermissionDenied" -> handleCheckNotificationPermission(methodCall, result)
                    "triggerWakeUp" -> handleTriggerWakeUp(methodCall, result)
                    "isGpsAugeTab" -> handleIsGpsAugeTab(methodCall, result)
                    "showWelcome" -> handleShowWelcome(methodCall, result)
                    "sendBleImtp" -> handleSendBleImtp(methodCall, result)
                    "getDownloadsFolderPath" -> handleGetDownloadsPath(methodCall, result)
                    "bringAppToForeground" -> handleBringAppToForeground(methodCall, result)
                    "canBringAppToForeground" -> handleCanBringToForeground(methodCall, result)
                    "requestBringAppToForeground" -> handleRequestBringToForeground(methodCall, result)
                    "saveSettingsForNextSetup" -> handleSaveSettings(methodCall, result)
                    "openDebugMenu" -> handleOpenDebugMenu(methodCall, result)
                    "copyFileToDownloads" -> handleCopyFileToDownloads(methodCall, result)
                    "setShowWhenLocked" -> handleSetShowWhenLocked(methodCall, result)
                    "getTagFromAddress" -> handleGetTagFromAddress(methodCall, result)
                    "launchUrl" -> handleLaunchUrl(methodCall, result)
                    "getLaunchersForUrl" -> handleGetLaunchersForUrl(methodCall, result)
                    "canLaunchUrl" -> handleCanLaunchUrl(methodCall, result)
                    "launchActivity" -> handleLaunchActivity(methodCall, result)
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Only exceptions thrown synchronously by a handler land here; failures inside
                // background tasks or later callbacks are not reported through this path.
                logError("Error executing method", e)
                result.error("Error executing method", e.message, e)
            }
        }
    }

    private fun handleIsExtendedDevice(methodCall: MethodCall, result: Result) {
        // Returns the isDevice flag of the device type held in the authentication settings.
        result.success(app.serviceLocator.settings.head().getAuthentication().getDeviceType().isDevice)
    }

    private fun handleIsGpsAugeTab(methodCall: MethodCall, result: Result) {
        result.success(TabDevice.isTabDevice())
    }

    private fun handleLaunchActivity(methodCall: MethodCall, result: Result) {
        // The reply is false only when the argument is not a String; a class that cannot be
        // started throws, and the dispatcher turns that into an error reply.
        val className = methodCall.arguments as? String
        if (className != null) {
            // The argument is a class name of this app, so it names the component. The
            // application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            val intent = Intent().setClassName(app.applicationContext, className)
            // EXCLUDE_FROM_RECENTS keeps the started activity out of the recent apps list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            app.applicationContext.startActivity(intent)
        }
        result.success(className != null)
    }

    private fun handleLaunchUrl(methodCall: MethodCall, result: Result) {
        // Arguments are [url, optional package]. A missing list or url gives false; a null or
        // blank package leaves the choice of app to the system.
        val args = methodCall.arguments as? List<Any>
        if (args == null || args.isEmpty() || args[0] == null) {
            result.success(false)
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(args[0] as String))
                if (args.size >= 2 && args[1] != null && !(args[1] as String).isBlank()) {
                    // Restricts the intent to one app, so only that package can handle the URL.
                    intent.`package` = args[1] as String
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                app.applicationContext.startActivity(intent)
                result.success(true)
            } catch (e: Exception) {
                logError("Error launching url", e)
                // The exception class name becomes the error code, for example when no app can
                // handle the URL.
                result.error(e::class.java.name, e.message, e)
            }
        }
    }

    private fun handleOpenDebugMenu(methodCall: MethodCall, result: Result) {
        // The reply goes out before the activity is started.
        result.success("OK")
        val intent = Intent(app.applicationContext, DebugActivity_::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        app.applicationContext.startActivity(intent)
    }

    private fun handleParseDate(methodCall: MethodCall, result: Result) {
        // Arguments are [text, pattern, time zone id], and the reply is epoch milliseconds. For
        // example "01:00" with "HH:mm" in "UTC" parses to 3600000.
        val args = methodCall.arguments as List<String>
        val date = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the first configured locale on API 24 and later, and the single legacy locale
            // field on older versions.
            SimpleDateFormat(args[1], app.applicationContext.resources.configuration.locales[0])
        } else {
            SimpleDateFormat(args[1], app.applicationContext.resources.configuration.locale)
        }
        // Java maps an unknown zone id to GMT and does not throw.
        date.timeZone = TimeZone.getTimeZone(args[2])
        try {
            // A parse failure, or a null parse result, replies 0. A bad pattern throws in the
            // constructor above, outside this try, and reaches the dispatcher instead.
            result.success(date.parse(args[0])?.time ?: 0L)
        } catch (e: Exception) {
            result.success(0)
        }
    }

    /**
     * Safe to call from any thread, because the real send is posted to the main looper.
     */
    fun queueDoiMessage(message: DoiMessage, retry: Boolean = true) {
        mainHandler.post { publishDoiMessage(message, retry) }
    }


    private fun publishDoiMessage(message: DoiMessage, retry: Boolean) {
        // The message is sent as JSON, and Dart's reply value is ignored.
        channel.invokeMethod("publishDataOverIpInMessage", gson.toJson(message), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun notImplemented() {
                // Flutter side cannot take the message yet, keep it in the backlog
                task {
                    // Data is stored as a JSON string so that handleFlutterDidStart can parse it
                    // back into a JsonElement.
                    app.database.doiInBacklogDao.insert(DoiInBacklogEntity(message.messageId, message.serviceId, gson.toJson(message.data), message.timestamp))
                    logLazy { "Inserted message into doi in backlog there are now ${app.database.doiInBacklogDao.getAll().size}" }
                }.fail {
                    logError("Error inserting message into backlog", it)
                }
            }

            override fun error(code: String, message: String?, details: Any?) {
                // On an error reply the message is only logged and is not kept for a retry.
                logDebug("Error sending doi message code: $code message: '$message' details: $details")
            }

        })
    }

    private fun handleSendDoiMessage(methodCall: MethodCall, result: Result) {
        // Both string arguments go unchanged to the backlog sender, together with the current
        // wall-clock time and 0. The reply is sent only once the sender calls back.
        val args = methodCall.arguments as List<String>
        app.serviceLocator.backlogDoiSender.send(args[0], args[1], System.currentTimeMillis(), 0) { triggerSend, _ ->
            if (triggerSend) {
                // The broadcast is sent only when the sender's callback asks for an immediate
                // send.
                app.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.TRIGGER_DOI_SEND"))
            }
            result.success("OK")
        }
    }

    private fun handleSaveSettings(methodCall: MethodCall, result: Result) {
        // A null argument replies false and leaves the stored preferences untouched.
        val args = methodCall.arguments as? String
        if (args == null) {
            result.success(false)
        } else {
            val prefs = app.getSharedPreferences(SettingsKeys.deviceSwitchPrefsName, Context.MODE_PRIVATE)
                .edit()
            // Clearing first drops every key from an earlier save, so the file holds only the four
            // values written below.
            prefs.clear()
            prefs.putString(SettingsKeys.flutterPrefsName, args)
            prefs.putString(SettingsKeys.appModeKey, app.serviceLocator.settings.head().getAuthentication().getDeviceType().resolveName)
            // A missing extendedDeviceEnabled value is stored as false.
            prefs.putBoolean(SettingsKeys.bleTagsKey, app.serviceLocator.settings.head().getConfig().ble.extendedDeviceEnabled ?: false)
            prefs.putString(SettingsKeys.userNameKey, app.serviceLocator.settings.head().getAuthentication().getUserName())
            // commit writes synchronously, so the values are on disk before true is returned.
            prefs.commit()
            result.success(true)
        }

    }

    private fun handleBringAppToForeground(methodCall: MethodCall, result: Result) {
        // When the package has no launch intent nothing is started, but the reply is still true.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            app.applicationContext.startActivity(intent)
        }
        result.success(true)
    }

    private fun handleRequestBringToForeground(methodCall: MethodCall, result: Result) {
        // Opens the system screen where the user grants overlay permission to this package. True
        // means the screen was opened, not that the permission was granted.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.packageName))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        app.applicationContext.startActivity(intent)
        result.success(true)
    }

    private fun handleCanBringToForeground(methodCall: MethodCall, result: Result) {
        result.success(Settings.canDrawOverlays(app.applicationContext))
    }

    private fun handleGetDownloadsPath(methodCall: MethodCall, result: Result) {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
    }

    private fun handleSendBleImtp(methodCall: MethodCall, result: Result) {
        // The Dart reply is sent from the request's completion callback, not from this method.
        val args = methodCall.arguments as ByteArray
        val request = BleWriteRequest(args) {
            result.success(it)
        }
        // Routing order: the connected GATT client writes; otherwise a server with connected
        // addresses sends an indication; with neither, the request fails at once.
        if (imtpWriter?.connected == true) {
            imtpWriter?.sendWrite(request)
        } else if (imtpReader?.connectedAddresses.isNullOrEmpty()) {
            request.complete(false)
        } else {
            imtpReader?.sendIndication(request)
        }
        // Fails the request if it is still open after 30 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            // The log line is written only when this call to complete(false) returns true, which
            // this code takes to mean the request was still open at the timeout.
            if (request.complete(false)) {
                logDebug("Timeout writing IMTP Data: ${args.toHexString()}")
            }
        }, 30000)
    }

    private fun handleShowWelcome(methodCall: MethodCall, result: Result) {
        val intent = Intent(app.applicationContext, WelcomeActivity::class.java)
        // Started from the application context, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.applicationContext.startActivity(intent)
        result.success("OK")
    }

    private fun handleTriggerWakeUp(methodCall: MethodCall, result: Result) {
        // Only sends the broadcast; true means it was sent, not that any receiver handled it.
        app.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.TRIGGER_WAKE_UP"))
        result.success(true)
    }

    private fun handleGetJwt(methodCall: MethodCall, result: Result) {
        result.success(app.serviceLocator.settings.head().getAuthentication().getJwt())
    }

    private fun handleGetSendInterval(methodCall: MethodCall, result: Result) {
        result.success(app.serviceLocator.settings.head().getConfig().transportConfig.sendInterval)
    }

    private fun handleSetInfoBits(methodCall: MethodCall, result: Result) {
        // The new info bits are stored first, and a status is sent right away so they go out
        // without waiting for the next cycle.
        val args = methodCall.arguments as Int
        app.serviceLocator.settings.head().getData().setInfoBits(args)
        app.serviceLocator.statusSender.send()
        result.success(true)
    }

    private fun handleGetVehicleType(methodCall: MethodCall, result: Result) {
        result.success(app.serviceLocator.settings.head().getConfig().vehicleType)
    }

    private fun handleGetDeviceType(methodCall: MethodCall, result: Result) {
        result.success(app.serviceLocator.settings.head().getAuthentication().getDeviceType().resolveName)
    }

    private fun handleGetUserName(methodCall: MethodCall, result: Result) {
        // A null user name is reported as "UNKNOWN".
        result.success(app.serviceLocator.settings.head().getAuthentication().getUserName() ?: "UNKNOWN")
    }

    private fun handleSendFmsPacket(methodCall: MethodCall, result: Result) {
        // Each map needs "packetId" and "bitString". The reply true is sent before the background
        // store finishes, so a missing key or a storage failure is never reported to Dart.
        val args = methodCall.arguments as List<Map<String, String>>
        task { app.serviceLocator.packetSink.storePackets(*args.map { BitStringPacket(it["packetId"] as String, it["bitString"] as String) }.toTypedArray()) }
        result.success(true)
    }

    private fun handleGetTagFromAddress(methodCall: MethodCall, result: Result) {
        // args[0] is passed to the tag scanner. When no tag is found, the reply is the JSON text
        // null rather than a null value.
        val args = methodCall.arguments as List<String>
        val tag = app.serviceLocator.tagScanner.getTag(args[0])
        result.success(if (tag == null) gson.toJson(JsonNull.INSTANCE) else gson.toJson(tag.toJson(app.serviceLocator.settings.head().getConfig().ble)))
    }

    private fun handleGetLaunchersForUrl(methodCall: MethodCall, result: Result) {
        // A missing url gives false. Otherwise the reply is a JSON array of {package, label} for
        // each default-category activity that can view the URL, or "[]" when there is none.
        val args = methodCall.arguments as? List<Any>
        if (args == null || args.isEmpty() || args[0] == null) {
            result.success(false)
        } else {
            val pm = app.packageManager
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(args[0] as String))
                val applications = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                val array = JsonArray()
                applications.forEach {
                    array.add(JsonObject().apply {
                        add("package", JsonPrimitive(it.activityInfo.packageName))
                        add("label", JsonPrimitive(it.loadLabel(pm).toString()))
                    })
                }
                result.success(gson.toJson(array))
            } catch (e: Exception) {
                result.error(e::class.java.name, e.message, e)
            }
        }
    }

    private fun handleCanLaunchUrl(methodCall: MethodCall, result: Result) {
        // Same arguments as launchUrl. The reply is true when at least one default-category
        // activity matches, with the optional package narrowing the query in the same way.
        val args = methodCall.arguments as? List<Any>
        if (args == null || args.isEmpty() || args[0] == null) {
            result.success(false)
        } else {
            val pm = app.packageManager
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(args[0] as String))
                if (args.size >= 2 && args[1] != null && !(args[1] as String).isBlank()) {
                    intent.`package` = args[1] as String
                }
                val applications = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                result.success(applications.size > 0)
            } catch (e: Exception) {
                result.error(e::class.java.name, e.message, e)
            }
        }
    }

    private fun handleCheckNotificationPermission(methodCall: MethodCall, result: Result) {
        // Runtime notification permission exists only from API 33, so older versions always report
        // false.
        result.success(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) !app.hasPermission(Manifest.permission.POST_NOTIFICATIONS) else false)
    }

    private fun handleSetShowWhenLocked(methodCall: MethodCall, result: Result) {
        // Stored before applying, so that the value survives while no activity is attached.
        showWhenLocked = methodCall.arguments as Boolean
        applyWindowFlags()
        result.success(true)
    }

    private fun applyWindowFlags() {
        // With no attached activity this returns early, and onAttachedToActivity or
        // onReattachedToActivityForConfigChanges applies the stored value later.
        if(activity == null) return
        if(!attached) return
        if (showWhenLocked) {
            // From API 27 the activity methods are used; the window flags are still set on every
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity?.setShowWhenLocked(true)
                activity?.setTurnScreenOn(true)
            }
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity?.setShowWhenLocked(false)
                activity?.setTurnScreenOn(false)
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        }
    }

    private fun handleCopyFileToDownloads(methodCall: MethodCall, result: Result) {
        // Arguments are [source path, display name]. The reply is null for missing arguments, for
        // a missing source file, or when no destination URI could be made; otherwise it is the
        // destination URI as a string.
        val args = methodCall.arguments as? List<Any>
        if (args == null || args.size < 2 || args[0] == null || args[1] == null) {
            result.success(null)
        } else {
            var uri: Uri? = null
            val file = File(args[0] as String)
            if (!file.exists()) {
                result.success(null)
            } else {
                val contentResolver = app.applicationContext.contentResolver
                // On API 29 and later a row is inserted in the MediaStore downloads collection.
                // Older versions build a FileProvider URI for a file of the same name in the
                // public Downloads folder.
                val fileUri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, (args[1] as String))
                        // The MIME type is taken from the source file, with
                        // application/octet-stream used when it cannot be determined.
                        put(MediaStore.MediaColumns.MIME_TYPE, DocumentFile.fromFile(file).type ?: "application/octet-stream")
                        put(MediaStore.MediaColumns.SIZE, file.length())
                    }
                    contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                } else {
                    val authority = app.applicationContext.packageName + ".file_provider"
                    val destinationFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), (args[1] as String))
                    // getUriForFile throws IllegalArgumentException when the provider with this
                    // authority does not cover the Downloads path; the dispatcher reports that as
                    // an error.
                    FileProvider.getUriForFile(app.applicationContext, authority, destinationFile)
                }
                if (fileUri != null) {
                    uri = fileUri
                    // If openOutputStream returns null, the write calls below are skipped, yet the
                    // URI is still returned.
                    contentResolver.openOutputStream(fileUri).use {
                        val buf = ByteArray(1024)
                        BufferedInputStream(FileInputStream(file.absoluteFile)).use { bis ->
                            var len = 0
                            // Copies in 1024-byte chunks; a 2500-byte file is read as 1024, 1024
                            // and 452 bytes, then -1 ends the loop.
                            while (true) {
                                len = bis.read(buf, 0, buf.size)
                                if (len == -1) {
                                    break
                                }
                                it?.write(buf, 0, len)
                            }
                            it?.flush()
                        }
                    }
                }
                result.success(uri?.toString())
            }
        }
    }

    private fun handleBleTagsReady(methodCall: MethodCall, result: Result) {
        result.success(app.serviceLocator.tagScanner.isReady)
    }

    private fun handleFlutterDidStart(methodCall: MethodCall, result: Result) {
        logDebug("Flutter did start")
        // The connection state is sent again, because events sent before Dart was listening may
        // have been backlogged or lost.
        notifyConnectionState(connected)
        if(startEventPending) {
            notifyStartEvent()
        }
        // The backlog is copied and cleared before it is re-dispatched, because any event Dart
        // still rejects is added back through notImplemented.
        val pending = backlog.toMutableList()
        backlog.clear()
        pending.forEach(this::dispatchEvent)
        task { app.database.doiInBacklogDao.getAll() }.then {
            // Rows are deleted before they are queued. A message that is rejected again is
            // reinserted by publishDoiMessage.
            app.database.doiInBacklogDao.delete(*it.toTypedArray())
            it.map { DoiMessage(it.messageId, it.serviceId, gson.fromJson(it.data, JsonElement::class.java), it.timestamp) }
        }.success {
            logDebug("Sending ${it.size} messages from backlog")
            it.forEach {
                queueDoiMessage(it)
            }
        }
        result.success(true)
    }

    private fun handleResetAppState(methodCall: MethodCall, result: Result) {
        // Delegates to the application's reset, then replies true.
        app.resetApp()
        result.success(true)
    }

    private fun handleRestartApp(methodCall: MethodCall, result: Result) {
        // Restarts the process through ProcessPhoenix; no reply is sent to Dart.
        ProcessPhoenix.triggerRebirth(app)
    }

    private fun handleGetFoundBleTags(methodCall: MethodCall, result: Result) {
        result.success(gson.toJson(app.serviceLocator.tagScanner.tagsJson))
    }

    private fun handleGetLastLocation(methodCall: MethodCall, result: Result) {
        // Replies with the last sent coordinate as JSON, or null when none is stored.
        val location = app.serviceLocator.settings.head().getData().getLastSentCoordinate()
        if(location != null) {
            result.success(gson.toJson(location))
        } else {
            result.success(null)
        }
    }

    private fun handleGetDeviceId(methodCall: MethodCall, result: Result) {
        result.success(app.serviceLocator.settings.head().getAuthentication().getDeviceId())
    }

    private fun dispatchEvent(event: FlutterEvent) {
        // Posting to the main looper lets the notify methods be called from any thread.
        Handler(Looper.getMainLooper()).post {
            dispatchEventOnMain(event)
        }
    }

    private fun dispatchEventOnMain(event: FlutterEvent) {
        // Each event goes through the single callFlutter method, as a map that carries its method
        // name and data.
        channel.invokeMethod("callFlutter", mapOf("method" to event.method, "data" to event.data), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun notImplemented() {
                // notImplemented means Dart has no handler yet, so the event waits in the backlog
                // until flutterDidStart.
                backlog.add(event)
            }

            override fun error(code: String, message: String?, details: Any?) {
                logDebug("Error sending flutter event message code: $code message: '$message' details: $details")
            }
        })
    }

    /**
     * Read and written only from method-call handlers and invokeMethod callbacks, both of which
     * run on the main thread.
     */
    private var backlog: MutableList<FlutterEvent> = mutableListOf()

    /**
     * The location model's bearing field receives the direction, and accuracy is always reported
     * as 1.0.
     */
    fun sendLiveLocation(event: ImtpLocationModel) {
        // Direction and speed are converted to Float to fit the model.
        eventSink?.success(gson.toJson(FlutterLocationModel(latitude = event.latitude, longitude = event.longitude, bearing = event.direction.toFloat(), altitude = event.height, speed = event.speed.toFloat(), timestamp = event.timestamp, satellites =  event.satellites, accuracy = 1.0F)))
    }

    fun sendLocation(event: Location) {
        // The satellite count comes from the "satellites" extra, and is 0 when that key or the
        // extras bundle is missing.
        eventSink?.success(gson.toJson(FlutterLocationModel(latitude = event.latitude, longitude = event.longitude, bearing = event.bearing, altitude = event.altitude, speed = event.speed, timestamp = event.time, satellites = event.extras?.getInt("satellites", 0) ?: 0, accuracy = event.accuracy)))
    }

    fun notifyRefresh() {
        dispatchEvent(FlutterEvent.refresh())
    }

    fun notifyAppReset() {
        dispatchEvent(FlutterEvent.appReset())
    }

    fun notifyStartEvent() {
        dispatchEvent(FlutterEvent.flutterDidLaunch())
    }

    fun sendImtpData(bytes: ByteArray) {
        // Forwards the raw bytes to Dart as a BLE receive event.
        dispatchEvent(FlutterEvent.bleImtpReceive(bytes))
    }

    fun notifySettingsChanged() {
        dispatchEvent(FlutterEvent.settingsChanged())
    }

    fun notifyTagsChanged() {
        dispatchEvent(FlutterEvent.tagsChanged())
    }

    fun notifyConnectionState(connected: Boolean) {
        // Kept for flutterDidStart, which reports the state again to a Flutter side that starts later.
        this.connected = connected
        dispatchEvent(FlutterEvent.extendedDeviceConnectionStateChanged(connected))
    }

    fun notifyWakeUp() {
        dispatchEvent(FlutterEvent.wakeUp())
    }

    fun notifyHomeButtonPressed() {
        dispatchEvent(FlutterEvent.homeButtonPressed())
    }

    fun notifyDidLoginExtendedDevice() {
        dispatchEvent(FlutterEvent.didLoginExtendedDevice())
    }

    fun requestConnectedDeviceId() {
        dispatchEvent(FlutterEvent.requestConnectedDeviceId())
    }

    fun sendSettingsMessage(message: String) {
        // Builds the array [null, "mobile_settings.json", Base64 of the UTF-8 text with no line
        // wraps]; for example "{}" becomes "e30=".
        val array = JsonArray()
        array.add(JsonNull.INSTANCE)
        array.add("mobile_settings.json")
        array.add(Base64.encodeToString(message.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP))
        // Sent with retry false, stamped with the elapsed clock's current time.
        queueDoiMessage(DoiMessage(1, 3, array, ElapsedClock.currentTime()), false)
    }

    fun setImtpWriter(writer: GattConnectionManager?) {
        // Passing null removes the writer route, so sendBleImtp falls back to the reader.
        this.imtpWriter = writer
    }

    fun setImtpReader(reader: GattServerManager?) {
        this.imtpReader = reader
    }

    fun setLocationSink(sink: EventChannel.EventSink?) {
        this.eventSink = sink
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Setting attached and the activity before calling applyWindowFlags lets a value set while
        // detached take effect now.
        attached = true
        activity = binding.activity
        applyWindowFlags()
        logNothing()
    }
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        logNothing()
    }

    override fun onDetachedFromActivity() {
        // Clearing the activity makes applyWindowFlags a no-op until the next attach.
        attached = false
        activity = null
        logNothing()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The activity is being recreated, so the reference is dropped, and the flags are applied
        // again to the new instance on reattach.
        attached = false
        activity = null
        logNothing()
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        logNothing()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attached = true
        activity = binding.activity
        applyWindowFlags()
        logNothing()
    }
}
