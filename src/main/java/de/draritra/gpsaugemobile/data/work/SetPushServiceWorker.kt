/*
 * Sends the device's push messaging service name and token to the remote API as a WorkManager job.
 * buildRequest captures the current bearer token into the input data when the job is scheduled,
 * and doWork reads all three strings back and calls updateMessagingToken. How the call ends
 * decides the result: success, permanent failure, or retry.
 */
package de.draritra.gpsaugemobile.data.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.config.MobileApp
import app.error.ApiErrorException
import app.error.NoTokenException
import app.util.awaitValue

class SetPushServiceWorker(private val context: Context, private val workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        if (context.applicationContext is MobileApp) { val app = context.applicationContext as MobileApp
            val messagingService = workerParams.inputData.getString("messaging_service")
            val messagingToken = workerParams.inputData.getString("messaging_token")
            val jwtToken = workerParams.inputData.getString("jwt_token")
            if (messagingService != null && messagingToken != null && jwtToken != null) {
                // Success is reported only if awaitValue returns without throwing;
                // ApiErrorException and NoTokenException end the job for good, while any other
                // exception asks WorkManager to run it again.
                return try { app.serviceLocator.remoteApi.updateMessagingToken(messagingService, messagingToken, jwtToken).awaitValue()
                    Result.success()
                } catch (e: Exception) { if (e is ApiErrorException || e is NoTokenException) Result.failure() else Result.retry() }
            }
        }
        // Reached when the application is not a MobileApp or any input key is missing; failure
        // means WorkManager will not rerun it.
        return Result.failure()
    }

    /**
     * The JWT is read once here, so every retry reuses the token captured at enqueue time, and a
     * null token stored here makes doWork fail. The job waits for a connected network but does not
     * wait for battery.
     */
    companion object { fun buildRequest(app: MobileApp, messagingService: String, messagingToken: String): WorkRequest = OneTimeWorkRequest.Builder(SetPushServiceWorker::class.java)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(false).build())
        .setInputData(Data.Builder().putString("messaging_service", messagingService).putString("messaging_token", messagingToken).putString("jwt_token", app.getBearerToken()).build()).build()
    }
}
