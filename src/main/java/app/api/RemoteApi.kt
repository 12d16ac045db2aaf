/*
 * Declares the remote operations the app uses: device registration and login, config update
 * checks, push token updates, sending and polling data messages, and diagnostic reporting. Eight
 * of the calls return a Kovenant Deferred that is resolved with the parsed response or rejected
 * with an Exception. The three diagnostic calls return nothing and report no outcome to the
 * caller.
 */
package app.api

import app.model.ConfigModel
import app.model.DoiMessage
import app.model.GetExtenderRequirementsResponse
import app.model.RegisterMobileDeviceResponse
import app.model2.DiagnosticModel
import app.model2.SuccessResponse
import nl.komponents.kovenant.Deferred

interface RemoteApi {

    fun fetchDevice(deviceId:Int): Deferred<GetExtenderRequirementsResponse, Exception>
    fun sendDiagnostic(diagnosticModel: DiagnosticModel):Unit
    fun checkForUpdate(currentVersion:Int, hasAppBeenUpdated:Boolean):Deferred<ConfigModel, Exception>
    /**
     * Each pair becomes one named diagnostic value. Keys and values are passed as given.
     */
    fun reportDiagnostics(vararg values: Pair<String, Any>): Unit
    fun updateMessagingToken(messagingService:String, messagingToken:String, jwtToken: String?) : Deferred<SuccessResponse,Exception>
    fun reportDiagnosticsLogged(vararg values: Pair<String, Any>)



    /**
     * Pin and the messaging, product and hardware identifiers may be null. The result pairs a
     * device id with a token.
     */
    fun registerDevice(deviceId:Int, pin:Int?, deviceName:String, deviceType:String, deviceUid:String?, messagingService: String?, messagingToken: String?,  productType: String?, imei: String?, ccid: String?): Deferred<RegisterMobileDeviceResponse, Exception>
    fun sendData(service:String, data:String, timestamp:Long): Deferred<SuccessResponse, Exception>



    fun fetchDeviceByToken(token: String, deviceType: String, deviceUid: String?, messagingService: String?, messagingToken: String?): Deferred<RegisterMobileDeviceResponse, Exception>
    /**
     * confirmMessageIds may be null. The resolved array holds the messages returned by the poll.
     */
    fun confirmMessages(confirmMessageIds: Array<Long>?): Deferred<Array<DoiMessage>, Exception>
    fun loginWithPassword(user:Int, password: String, deviceType: String, deviceName: String?, deviceUid: String?, messagingService: String?, messagingToken: String?): Deferred<RegisterMobileDeviceResponse, Exception>


}
