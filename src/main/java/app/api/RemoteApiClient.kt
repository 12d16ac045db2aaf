/*
 * Implements RemoteApi on top of the account API from ServiceProvider, running each blocking HTTP
 * call inside a Kovenant task or executeDeferred and handing the outcome to the caller through a
 * Deferred. Authenticated calls read the bearer token from MobileApp at call time, while
 * registration and login take their credentials as parameters and resolve with a
 * RegisterMobileDeviceResponse. Diagnostics go from reportDiagnostics or reportDiagnosticsLogged,
 * which check for a token and the sendDiagnostics setting, into sendDiagnostic. sendDiagnostic
 * posts synchronously and stores the model in the backlog DAO when delivery fails. Timestamps are
 * formatted and parsed through per-access clones of the companion's UTC formatters.
 */
package app.api

import api.ServiceProvider
import app.config.MobileApp
import app.model.ConfigModel
import app.model.DoiMessage
import app.model.GetExtenderRequirementsResponse
import app.model.RegisterMobileDeviceResponse
import app.model2.DiagnosticModel
import app.model2.SuccessResponse
import app.persistence.DiagnosticBacklogEntity
import app.util.RejectOnError
import app.util.bindResponse
import app.util.bodyOrThrow
import app.util.executeDeferred
import app.util.handleUnauthorized
import app.util.logDebug
import app.util.logError
import app.util.logLazy
import app.util.toException
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class RemoteApiClient(private val app:MobileApp, private val repository: ServiceProvider):
        RemoteApi
{

    // Sends no bearer token; deviceId is the only argument.
    override fun fetchDevice(deviceId: Int): Deferred<GetExtenderRequirementsResponse, Exception> {
        return executeDeferred {repository.getAccountApi().getRequirements(deviceId)}
    }

    override fun sendDiagnostic(diagnosticModel: DiagnosticModel) {

        // Starts false and is set on a null body or on any exception, including the one thrown
        // after a 401.
        var failed = false
        val diagnostic = LinkedHashMap<String, String>()

        // Each key k is sent as values[k] with the value's toString, so key battery with value 42
        // becomes values[battery]=42, and insertion order is kept.
        for (entry in diagnosticModel.getValues().entries) {
            diagnostic.put("values[" + entry.key + "]", entry.value.toString())
        }

        try {

            val token = diagnosticModel.getJwt()
            // getDate is read as epoch milliseconds and formatted in UTC to whole seconds through
            // a fresh clone of the formatter.
            val timestamp = dateFormat.format( Date( diagnosticModel.getDate() ) )

            val response = repository.getAccountApi().sendDiagnostic(token, timestamp, diagnostic).execute()

            // A 401 resets the app. The thrown exception is caught by the catch below, so the
            // model is still written to the backlog.
            if (response.code() == 401) {
                app.resetApp()
                throw RuntimeException("App is no longer allowed to send");
            }

            // A response without a parsed body counts as undelivered.
            if (response.body() == null) {
                failed = true
            }

        } catch (ex: Exception) {
            failed = true
        }

        // Diagnostics that could not be delivered are kept for a later retry
        if (failed) {
            app.database.diagnosticBacklogDao.insert(DiagnosticBacklogEntity.fromModel(diagnosticModel))
        }
    }

    override fun checkForUpdate(currentVersion: Int, hasAppBeenUpdated: Boolean): Deferred<ConfigModel, Exception> {

        // Settled from the task callbacks below and returned before the task finishes.
        val deferred = deferred<ConfigModel, Exception>()

        task {
            val token = app.requireBearerToken()
            // The version check is sent first; the full config is requested only when the check
            // calls for it.
            val versionResponse = repository.getAccountApi().getConfigVersion(token, appVersion = "1.13.1", appBuild = 52).execute()

            val configVersion = versionResponse.bodyOrThrow()

            val sameConfig = configVersion.version == currentVersion

            // With currentVersion 7, a server version of 7 and no app update, no second request is
            // made. A server version of 8, or hasAppBeenUpdated true, fetches the config.
            if ( sameConfig && !hasAppBeenUpdated ) {

                logDebug("No Update")
                // Carries only the version, with a null config.
                ConfigModel(configVersion.version, null)

            } else {

                val configResponse = repository.getAccountApi().getConfig(token).execute()

                val configWrapper = configResponse.bodyOrThrow()

                logDebug("New config")
                ConfigModel(configVersion.version, configWrapper.config)

            }

        } success {
            deferred.resolve(it)

        } fail {
            // Any exception from the task, whether from either request or the token lookup, passes
            // through handleUnauthorized before rejection.
            it.handleUnauthorized(app)
            deferred.reject(it)
        }

        return deferred
    }

    override fun reportDiagnostics(vararg values: Pair<String, Any>) {

        // Without a token nothing is sent or stored, and the call returns silently.
        val jwt = app.getBearerToken()

        if (jwt == null) {
            return
        }

        // A repeated key overwrites the earlier value but keeps its first position, so
        // (a,1),(b,2),(a,3) gives {a=3, b=2}.
        val diagnosticValues = LinkedHashMap<String, Any>()
        for (value in values) {
            diagnosticValues.put(value.first, value.second)
        }

        val sendDiagnostics = app.serviceLocator.settings.head().getConfig().sendDiagnostics

        if (!sendDiagnostics) {
            return
        }

        // Runs sendDiagnostic off the caller's thread without observing its result. Failed
        // deliveries reach the backlog through sendDiagnostic itself.
        task { sendDiagnostic(DiagnosticModel(jwt, System.currentTimeMillis(), diagnosticValues)) }
    }

    override fun updateMessagingToken(messagingService: String, messagingToken: String, jwtToken: String?): Deferred<SuccessResponse, Exception> {
        val deferred = deferred<SuccessResponse, Exception>()

        task {
            // An explicit jwtToken takes precedence; otherwise the stored bearer token is
            // required.
            repository.getAccountApi().setPushService(
                    jwtToken ?: app.requireBearerToken(),
                    messagingService, messagingToken
            ).execute()
        }.bindResponse(deferred)

        return deferred
    }

    // Same flow as reportDiagnostics, with a debug log at each exit.
    override fun reportDiagnosticsLogged(vararg values: Pair<String, Any>) {

        val jwt = app.getBearerToken()

        if (jwt == null) {
            logDebug("Didn't send diagnostic because no token was found")
            return
        }

        val diagnosticValues = LinkedHashMap<String, Any>()
        for (value in values) {
            diagnosticValues.put(value.first, value.second)
        }

        val sendDiagnostics = app.serviceLocator.settings.head().getConfig().sendDiagnostics

        if (!sendDiagnostics) {
            logDebug("Didn't send diagnostic $diagnosticValues because diagnostics are disabled")
            return
        }

        logDebug("Send diagnostic $diagnosticValues")
        // sendDiagnostic catches failures of the request itself. The fail handler below therefore
        // runs only for exceptions outside that try, such as from building the values map or from
        // the backlog insert.
        task { sendDiagnostic(DiagnosticModel(jwt, System.currentTimeMillis(), diagnosticValues)) }
        .fail {
            logError("Error sending diagnostic",it)
            logLazy { "There are now ${app.database.diagnosticBacklogDao.count()} diagnostics in backlog"}

        }
    }

    companion object {

        /**
         * Whole-second pattern, used for outgoing diagnostic and message timestamps.
         */
        private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        /**
         * Millisecond pattern, used to parse the dates of polled messages.
         */
        private val utcDateTimeMillisFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        /**
         * The quoted 'Z' in the patterns is literal text and sets no zone, so both formatters are
         * pinned to UTC here. SimpleDateFormat is not thread-safe: callers get a copy each.
         */
        init {
            utcDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            utcDateTimeMillisFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        val dateFormat:SimpleDateFormat
            get() = utcDateFormat.clone() as SimpleDateFormat

        val dateTimeFormat:SimpleDateFormat
            get() = utcDateTimeMillisFormat.clone() as SimpleDateFormat
    }


    override fun registerDevice(deviceId: Int, pin: Int?, deviceName: String, deviceType: String, deviceUid: String?, messagingService: String?, messagingToken: String?, productType:String?, imei: String?, ccid: String?): Deferred<RegisterMobileDeviceResponse, Exception> {
        val deferred = deferred<RegisterMobileDeviceResponse, Exception>()
        // The pin is masked as **** in the log, or shown as null when absent; the other fields are
        // logged as given.
        logDebug("registerExtender() called with: deviceId = $deviceId" + ", pin = ${if (pin == null) null else "****"}" + ", deviceName = $deviceName" + ", deviceType = $deviceType" + ", deviceUid = $deviceUid" + ", messagingService = $messagingService" + ", messagingToken = $messagingToken" + ", productType = ${productType}" + ", imei = ${imei}" + ", ccid = ${ccid}")
        task {

            repository.getAccountApi().registerExtender(deviceId, pin, deviceName, deviceType, deviceUid, messagingService, messagingToken, productType, imei, ccid).execute()

        } success { httpResponse ->

            val responseBody = httpResponse.body()

            if (responseBody != null) {

                try {
                    // The id is the requested deviceId, not read from the body; only the token
                    // comes from the response.
                    deferred.resolve(RegisterMobileDeviceResponse(deviceId, responseBody.token))
                } catch (ex: Exception) {
                    deferred.reject(ex)
                }

            } else {
                // A missing body is turned into an exception from the HTTP response.
                deferred.reject(httpResponse.toException())
            }

        } fail RejectOnError(deferred)

        return deferred
    }

    override fun sendData(service: String, data: String, timestamp: Long): Deferred<SuccessResponse, Exception> {

        return executeDeferred {

            val token = app.requireBearerToken()
            // timestamp is in epoch milliseconds and is sent in UTC at second precision, so
            // milliseconds are dropped.
            repository.getAccountApi().sendDoiMessage(token, service, data, dateFormat.format(Date(timestamp)))

        }
    }

    override fun fetchDeviceByToken(token: String, deviceType: String, deviceUid: String?, messagingService: String?, messagingToken: String?): Deferred<RegisterMobileDeviceResponse, Exception> {
        val deferred = deferred<RegisterMobileDeviceResponse, Exception>()

        task {

            repository.getAccountApi().registerToken(token, deviceType, deviceUid, messagingService, messagingToken).execute()

        } success { httpResult ->

            if (httpResult.body() != null) {

                try {
                    val responseArray = httpResult.body()
                    // The body is a positional array, with the device id as an int at index 0 and
                    // the token as a string at index 1. A short or mistyped array throws and
                    // rejects the deferred.
                    deferred.resolve(RegisterMobileDeviceResponse(responseArray!!.get(0).asInt, responseArray!!.get(1).asString))
                } catch (ex: Exception) {
                    deferred.reject(ex)
                }

            } else {
                deferred.reject(httpResult.toException())
            }

        } fail RejectOnError(deferred)

        return deferred
    }

    override fun confirmMessages(confirmMessageIds: Array<Long>?): Deferred<Array<DoiMessage>, Exception> {

        val deferred = deferred<Array<DoiMessage>, Exception>()

        task() {
            val token = app.requireBearerToken()
            // Ids are joined with commas, so [5, 9] gives 5,9. Both null and an empty array send
            // an empty string.
            val confirmIds = confirmMessageIds?.map { it.toString() }?.joinToString(",") ?: ""
            repository.getAccountApi().pollDoiMessages(token, confirmIds).execute()

        } success {

            val body = it.body()

            if (body != null) {

                try {

                    val list = mutableListOf<DoiMessage>()

                    // One malformed row throws and rejects the whole result, so no partial list is
                    // returned.
                    for (row in body) {

                        // Each row is a positional array of messageId, serviceId, payload and date.
                        // The payload stays a raw JSON element.
                        val data = row.asJsonArray
                        val messageId = data.get(0).asLong
                        val serviceId = data.get(1).asInt
                        val doiData = data.get(2)

                        val dateStr = data.get(3).asString
                        // A date that does not match the millisecond pattern makes parse throw,
                        // which rejects the whole poll.
                        val droppedAt = dateTimeFormat.parse(dateStr)?.time ?: 0L

                        val doiMessage = DoiMessage(messageId, serviceId, doiData, droppedAt)
                        list.add(doiMessage)
                    }

                    deferred.resolve(list.toTypedArray())
                } catch (ex:Exception) {
                    deferred.reject(ex)
                }

            } else {
                deferred.reject(it.toException())
            }

        } fail RejectOnError(deferred)

        return deferred
    }

    override fun loginWithPassword(user: Int, password: String, deviceType: String, deviceName: String?, deviceUid: String?, messagingService: String?, messagingToken: String?): Deferred<RegisterMobileDeviceResponse, Exception> {
        val deferred = deferred<RegisterMobileDeviceResponse, Exception>();

        task { repository.getAccountApi().register(user, password, deviceType, deviceName, deviceUid, messagingService, messagingToken).execute() } success {

            val body = it.body()

            if (body != null) {

                try {
                    // Same positional layout as fetchDeviceByToken: the id at index 0 and the
                    // token at index 1.
                    deferred.resolve(RegisterMobileDeviceResponse(body.get(0).asInt, body.get(1).asString))
                } catch (ex:Exception) {
                    deferred.reject(ex)
                }

            } else {
                deferred.reject(it.toException())
            }

        } fail RejectOnError(deferred);

        return deferred;
    }
}
