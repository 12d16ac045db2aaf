/*
 * Contract for a parser that takes raw GPS bytes and reports locations to a callback.
 */
package app.gps

import app.core.Callback
import app.model2.ImtpLocationModel

interface GpsDataSource {
    fun setCallback(callback: Callback<ImtpLocationModel>?)

    fun processData(data: ByteArray)
}
