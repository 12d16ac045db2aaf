/*
 * Adapts the library's serial helper so that every non-null received frame is passed to the given
 * callback.
 */
package app.background

import app.core.Callback
import tp.xmaihh.serialport.SerialHelper
import tp.xmaihh.serialport.bean.ComBean

class SerialPortHelper(port: String, baud: Int, private val callback: Callback<ComBean>) :
    SerialHelper(port, baud) {
    override fun onDataReceived(comBean: ComBean?) {
        if (comBean != null)
            callback.onResult(comBean)
    }

}
