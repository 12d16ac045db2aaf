/*
 * Talks to a bound remote service through Android Messenger and turns request and reply messages
 * into callbacks. callMethod stamps each request Bundle with a method name and a random call_uuid,
 * records a PendingRequest, sends it and arms a 15-second timeout on the main looper. ReplyHandler
 * looks up the reply's call_uuid in the same pendingRequests list, which every access guards by
 * synchronizing on it. Whichever of reply or timeout removes an entry first is the only one to
 * call its callback. getConfigKeys, getConfigValue and getPhoneInfo unpack the reply Bundle into
 * typed results.
 */
package app.locale

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.config.MobileApp
import app.core.Callback
import app.sim.PhoneInfoModel
import app.util.logDebug
import app.util.logError
import app.util.logNothing
import java.util.UUID

class RemoteConnection(private val app: MobileApp) : ServiceConnection {
    inner class PendingRequest(
            val uuid: String,
            val onResult: Callback<Bundle>
    )

    /**
     * The no-argument Handler binds to the looper of the thread that creates it; because
     * replyMessenger is lazy, that is the thread of the first bound callMethod.
     */
    class ReplyHandler(private val connection: RemoteConnection) : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    val data = msg.data
                    val requestId = data.getString("call_uuid")

                    synchronized(connection.pendingRequests) {
                        // A reply whose call_uuid matches no entry, such as one that already timed
                        // out, is dropped without a callback.
                        val pendingRequest = connection.pendingRequests.filter { it.uuid == requestId }.firstOrNull()

                        if (pendingRequest != null) {
                            connection.pendingRequests.remove(pendingRequest)
                            // The callback runs on the handler's thread while the list lock is
                            // still held.
                            pendingRequest.onResult.onResult(data)
                        }
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    private var messenger: Messenger? = null
    private var bound = false
    private val replyMessenger = lazy { Messenger(ReplyHandler(this)) }

    private var pendingRequests = mutableListOf<PendingRequest>()

    /**
     * Answers null at once when unbound. The caller's arguments Bundle is changed in place,
     * gaining call_method and call_uuid entries.
     */
    fun callMethod(method: String, arguments: Bundle, onResult: Callback<Bundle>) {
        when (bound) {
            false -> onResult.onResult(null)
            true -> {
                // what = 1 marks a request here, and ReplyHandler treats the same value 1 as a
                // reply.
                val msg = Message.obtain(null, 1, 0, 0)
                msg.replyTo = replyMessenger.value
                val uuid = UUID.randomUUID().toString()
                arguments.putString("call_method", method)
                arguments.putString("call_uuid", uuid)

                msg.data = arguments

                val pending = PendingRequest(uuid, onResult)

                synchronized(pendingRequests) {
                    pendingRequests.add(pending)
                }

                try {
                    // If messenger is null or send throws, no reply comes. The timeout then removes
                    // the entry and calls back with null.
                    messenger?.send(msg)
                } catch (e: Exception) {
                    logError("Error sending to service", e)
                }

                // Drop the request if no reply has arrived in time
                Handler(Looper.getMainLooper()).postDelayed({
                    synchronized(pendingRequests) {
                        // remove returns false when the reply already arrived. A timed-out request
                        // calls onResult with null, as an unbound call does.
                        if (pendingRequests.remove(pending)) {
                            logDebug("Timeout calling method $method")
                            pending.onResult.onResult(null)
                        }
                    }
                }, 15000)
            }
        }
    }

    fun getConfigValue(key: String, callback: Callback<String?>) {
        // A null map (unbound or timed out) and an absent key both give null, so the caller cannot
        // tell them apart.
        getConfigKeys(listOf(key)) { values ->
            callback.onResult(values?.get(key))
        }
    }

    fun getConfigKeys(keys: List<String>, callback: Callback<Map<String, String?>?>) {
        val args = Bundle()
        args.putStringArrayList("keys", ArrayList(keys))
        callMethod("getConfigKeys", args) { bundle ->
            when (bundle) {
                null -> callback.onResult(null)
                else -> {
                    val map = mutableMapOf<String, String?>()
                    // Only the requested keys are read, and one missing from the reply maps to
                    // null: keys [a, b] with only a returned give {a=value, b=null}.
                    keys.forEach {
                        map[it] = bundle.getString(it)
                    }

                    callback.onResult(map)
                }
            }
        }
    }

    fun getPhoneInfo(onResult: Callback<PhoneInfoModel?>) {
        val args = Bundle()
        callMethod("getPhoneInfo", args) { result ->
            when (result) {
                null -> onResult.onResult(null)
                else -> {
                    // Missing arrays become empty, so a reply without imei or ccid still yields a
                    // PhoneInfoModel.
                    val imeiList = result.getStringArray("imei") ?: arrayOf()
                    val ccidList = result.getStringArray("ccid") ?: arrayOf()

                    onResult.onResult(PhoneInfoModel(imei = imeiList, ccid = ccidList))
                }
            }
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        logNothing()
        messenger = Messenger(service)
        bound = true

        // Only a RootTabService is told about the connection; other tab service types are left as
        // they are.
        when (val tabService = app.serviceLocator.tabService) {
            is RootTabService -> tabService.onAdminConnected()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logNothing()
        // Requests still pending are not cancelled here; each ends through its timeout with a null
        // result.
        messenger = null
        bound = false
    }
}
