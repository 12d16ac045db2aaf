/*
 * Connects a Flutter engine to native device services. One method channel routes Dart calls by
 * name to private handlers, and an event channel streams serial bytes back to Dart. Each handler
 * reads its arguments from the MethodCall and replies once through MethodChannel.Result. The reply
 * is sent directly, from a tab-admin callback, or on the UI thread after a Kovenant background
 * task. The stream handler sets and clears eventSink, handleSetConnectedDeviceId is the only
 * writer of connectedDeviceId, and sendRs232 is the only reader of serialPort. registerChannels
 * must run before Dart can call in or listen.
 */
package app.devicedata

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import app.config.MobileApp
import app.locale.CommandLineResponse
import app.locale.LocaleUpdater
import app.core.Base64Codec
import app.util.logDebug
import app.util.logError
import app.background.SerialPortManager
import app.serialization.BundleTypeAdapterFactory
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import de.draritra.gpsaugemobile.ui.nat.NativeBackupCameraActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.util.Locale

class GpsAugeTabPlugin(private val application: MobileApp, private val engine: FlutterEngine) {
    /**
     * Exposed read-only through isBackupCameraOpen, so only the open and close camera handlers
     * change it.
     */
    private var backupCameraOpen = false
    /**
     * Bundle support lets callTabAdminServiceMethod decode its "args" object into a Bundle and
     * encode returned Bundles. The same instance encodes the results of queryNetworkStats and
     * runShellCommandArgs.
     */
    private val gson = GsonBuilder().registerTypeAdapterFactory(BundleTypeAdapterFactory()).create()
    /**
     * Flutter event sinks must be used on the main thread, so publishData posts through this
     * handler instead of calling the sink from the caller's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written by the rs232 stream handler's onListen and onCancel. publishData reads it on the
     * main thread.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Written only by handleSetConnectedDeviceId. It stays null until Dart sends an Int.
     */
    var connectedDeviceId: Int? = null
    /**
     * Never assigned in this class. sendRs232 is its only reader here.
     */
    var serialPort: SerialPortManager? = null

    val isBackupCameraOpen
        get() = backupCameraOpen


    private fun sendRs232(call: MethodCall, result: MethodChannel.Result) {
        // The argument is Base64 text. A non-string argument, or no serial port, replies false.
        // Otherwise the reply is the result of sendBytes.
        val imtpMessage = call.arguments as? String
        if (imtpMessage == null) {
            result.success(false)
            return
        }
        // Any exception from decoding reaches the router's catch and becomes result.error, not a
        // false reply.
        val message = Base64Codec.decode(imtpMessage)
        serialPort?.let {
            result.success(it.sendBytes(message))
        } ?: result.success(false)
    }

    /**
     * A non-Int or null argument leaves the previous id in place, and the reply is still true.
     */
    private fun handleSetConnectedDeviceId(call: MethodCall, result: MethodChannel.Result) {
        (call.arguments as? Int)?.let {
            this.connectedDeviceId = it
        }
        result.success(true)
    }

    @TargetApi(Build.VERSION_CODES.R)
    private fun setLanguage(call: MethodCall, result: MethodChannel.Result) {
        // The list must hold a language code at index 0 and a country code at index 1. A shorter
        // list fails inside the try block and replies false.
        val languageTag = call.arguments as List<String>;
        try {

            var success = false;

            // Below Android R the locale is left unchanged and the reply is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                logDebug("Set Langauge")
                // A single locale is built from the two codes and passed as a one-element list.
                // For example, ["de", "AT"] gives Locale("de", "AT").
                LocaleUpdater.applyLocales(arrayListOf(Locale(languageTag[0], languageTag[1])))
                success = true
            } else {
                logDebug("Wrong version")
            }
            result.success(success)
        } catch (ex: Exception) {
            logError("Error setting locale", ex)
            result.success(false)
        }
    }

    private fun startUpdateService(call: MethodCall, result: MethodChannel.Result) {
        // A non-Boolean or null argument makes this cast throw, and the router reports it as
        // result.error.
        val startService = call.arguments as Boolean
        this.application.serviceLocator.tabService.startUpdateService(startService)
        result.success(true)
    }

    private fun wakeupDisplay(call: MethodCall, result: MethodChannel.Result) {
        // The call's arguments are ignored. The reply is true once wakeUp returns.
        this.application.serviceLocator.tabService.wakeUp()
        result.success(true)
    }

    private fun callTabAdminServiceMethod(call: MethodCall, result: MethodChannel.Result) {
        // A non-string argument throws in this cast and is reported by the router as result.error.
        val argument = call.arguments as String
        // The argument is a JSON object with a string "name" and an optional "args" object that is
        // decoded into a Bundle.
        val data = gson.fromJson(argument, JsonObject::class.java)
        val args = Bundle()
        val argsElement: JsonElement? = data.get("args")
        // A missing or JSON-null "args" leaves an empty Bundle. An args value the Bundle adapter
        // rejects, such as an array of booleans, is logged, and the method is still called with
        // the empty Bundle.
        if (argsElement != null && !argsElement.isJsonNull) {
            try {
                gson.fromJson(argsElement, Bundle::class.java)?.let {
                    args.putAll(it)
                }
            } catch (e: Exception) {
                logError("Error parsing bundle args", e)
            }
        }
        // The reply is sent from the callback: the returned Bundle as JSON, or null when there is
        // none or it cannot be encoded.
        this.application.tabAdminConnection.callMethod(data.get("name").asString, args) {
            if (it != null) {
                try {
                    result.success(gson.toJson(it))
                } catch (e: Exception) {
                    result.success(null)
                    logError("Error encoding bundle to string", e)
                }
            } else result.success(null)

        }
    }

    private fun closeNativeBackupCamera(call: MethodCall, result: MethodChannel.Result) {
        // Closing is signalled by a broadcast. The flag is cleared whether or not anything acts on
        // it.
        this.backupCameraOpen = false
        this.application.sendBroadcast(Intent("de.draritra.gpsaugemobile.broadcast.TRIGGER_CLOSE_CAMERA"))
        result.success(true)
    }

    private fun getDeviceSerial(call: MethodCall, result: MethodChannel.Result) {
        // An unknown serial is reported as an empty string, not null.
        result.success(this.application.serviceLocator.tabService.getSerialNumber() ?: "")
    }

    private fun getNetworkSignalStrength(call: MethodCall, result: MethodChannel.Result) {
        var signal = -1
        // TelephonyManager.signalStrength needs API 28. The level is 0 to 4, and -1 means the
        // level is unavailable on this device or API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val manager = this.application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (manager != null) {
                signal = manager.signalStrength?.level ?: -1
            }
        }
        result.success(signal)
    }

    private fun getPhoneInfo(call: MethodCall, result: MethodChannel.Result) {
        // As in callTabAdminServiceMethod, the reply comes from the callback. A null info object
        // reaches Dart as null, not as JSON text.
        this.application.tabAdminConnection.getPhoneInfo {
            if (it != null)
                result.success(gson.toJson(it))
            else result.success(null)
        }
    }


    private fun getStoredAppType(call: MethodCall, result: MethodChannel.Result) {
        // Replies with the type's name string. Arguments are ignored.
        result.success(this.application.serviceLocator.tabService.getTabType().getTypeName())
    }

    /**
     * Attaches the channels to the engine's binary messenger. Until this runs, Dart calls on these
     * channel names find no handler.
     */
    fun registerChannels() {
        registerMethodChannel()
        registerEventChannel()
        registerEventChannel()
    }

    private fun registerMethodChannel() {
        // Every handler is expected to reply exactly once. Names not listed below get
        // notImplemented.
        MethodChannel(engine.dartExecutor.binaryMessenger, "de.draritra.gpsaugemobile/gpsaugetab_devicedata").setMethodCallHandler { call, result ->
            try {
                // Exceptions thrown synchronously in a handler, such as failed argument casts, are
                // reported below as result.error. Exceptions raised later inside task or callback
                // bodies do not reach this catch.
                when (call.method) {
                    "startUpdateService" -> {
                        startUpdateService(call, result)
                    }

                    "getPhoneInfo" -> {
                        getPhoneInfo(call, result)
                    }

                    "setConnectedDeviceId" -> {
                        handleSetConnectedDeviceId(call, result)
                    }

                    "sendRawImtpToNative" -> {
                        sendRawImtpToNative(call, result)
                    }

                    "sendRs232" -> {
                        sendRs232(call, result)
                    }

                    "getNetworkSignalStrength" -> {
                        getNetworkSignalStrength(call, result)
                    }

                    "getDeviceSerial" -> {
                        getDeviceSerial(call, result)
                    }

                    "openNativeBackupCamera" -> {
                        openNativeBackupCamera(call, result)
                    }

                    "closeNativeBackupCamera" -> {
                        closeNativeBackupCamera(call, result)
                    }

                    "getStoredAppType" -> {
                        getStoredAppType(call, result)
                    }

                    "setLanguage" -> {
                        setLanguage(call, result)
                    }

                    "callTabAdminServiceMethod" -> {
                        callTabAdminServiceMethod(call, result)
                    }

                    "wakeupDisplay" -> {
                        wakeupDisplay(call, result)
                    }

                    "queryNetworkStats" -> {
                        queryNetworkStats(call, result)
                    }

                    "runShellCommandArgs" -> {
                        runShellCommandArgs(call, result)
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            } catch (ex: Exception) {
                logError("Error executing method", ex)
                result.error("Error executing method", ex.message, ex)
            }
        }
    }

    private fun registerEventChannel() {
        // Dart's listen and cancel on this channel drive the sink that publishData writes to. Any
        // arguments sent with listen are ignored.
        EventChannel(engine.dartExecutor.binaryMessenger, "de.draritra.gpsaugemobile/rs232").setStreamHandler(object : EventChannel.StreamHandler {

            override fun onCancel(arguments: Any?) {
                // Clearing the sink on cancel makes later publishData calls drop their data.
                this@GpsAugeTabPlugin.eventSink = null
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                this@GpsAugeTabPlugin.eventSink = events
            }
        })
    }

    private fun openNativeBackupCamera(call: MethodCall, result: MethodChannel.Result) {
        // The flag is set before the activity is started and is cleared only by
        // closeNativeBackupCamera.
        this.backupCameraOpen = true
        // The camera id reaches the activity as an Int extra under the key on the following lines.
        val cameraId = call.arguments as Int
        val intent = Intent(this.application.applicationContext, NativeBackupCameraActivity::class.java)
        intent.putExtra("camerId", cameraId)
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With NEW_TASK, MULTIPLE_TASK makes each start create a new task instead of bringing an
        // existing one forward. EXCLUDE_FROM_RECENTS keeps that task out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        this.application.applicationContext.startActivity(intent)
        result.success(true)
    }

    fun publishData(data: ByteArray) {
        // publishData may be called from any thread. The post moves delivery to the main looper.
        // When no Dart listener is attached, the sink is null and the bytes are dropped.
        this.mainHandler.post {
            try {
                // Sink exceptions are logged and swallowed, so one failed delivery does not break
                // the main looper.
                eventSink?.success(data)
            } catch (ex: Exception) {
                logError("Error publish data", ex)
            }
        }
    }

    private fun queryNetworkStats(call: MethodCall, result: MethodChannel.Result) {
        // appUsage is read off the main thread. successUi and failUi reply on the UI thread.
        task {
            // The result is sent to Dart as Gson JSON text. On failure, the exception message
            // becomes the error code.
            this.application.serviceLocator.tabService.getAppUsage()
        }.successUi {
            result.success(gson.toJson(it))
        }.failUi {
            result.error(it.message ?: "Error querying network stats", null, null)
        }
    }

    private fun runShellCommandArgs(call: MethodCall, result: MethodChannel.Result) {
        task {
            // The cast runs inside the task, so a bad argument ends up in failUi. There it becomes
            // a normal reply with exit code -1 instead of a channel error.
            val args = call.arguments as List<String>
            // The spread turns the list into varargs. For example, ["ls", "-l"] becomes
            // runCommand("ls", "-l").
            this.application.serviceLocator.tabService.runCommand(*args.toTypedArray())
        }.successUi {
            result.success(gson.toJson(it))
        }.failUi {
            // Success and failure both reply with JSON of the command-response type, so Dart
            // parses one shape for either outcome.
            result.success(gson.toJson(CommandLineResponse(-1, "", it.message ?: "ERROR RUNNING COMMAND LINE")))
        }
    }

    private fun sendRawImtpToNative(call: MethodCall, result: MethodChannel.Result) {
        // This uses the same Base64 framing as sendRs232. A non-string argument replies false.
        val imtpMessage = call.arguments as? String
        if (imtpMessage == null) {
            result.success(false)
            return
        }
        val message = Base64Codec.decode(imtpMessage)
        // Unlike sendRs232, the decoded bytes go to the local gpsDataSource instead of a port. The
        // reply is true once processData returns.
        this.application.serviceLocator.gpsDataSource.processData(message)
        result.success(true)
    }
}
