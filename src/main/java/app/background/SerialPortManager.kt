/*
 * Keeps one serial port open while running, passes every received frame to the Flutter bridge and
 * reopens the port after five minutes of silence. start registers this manager as the bridge's
 * serial port and opens the port. checkTimeout must be called periodically: it reopens a silent
 * port, and after stop it closes any port that is left. sendBytes writes only when a port exists
 * and is open.
 */
package app.background

import android.os.SystemClock
import app.config.MobileApp
import app.core.Callback
import app.util.logDebug
import app.util.logError
import app.util.logNothing
import tp.xmaihh.serialport.bean.ComBean

class SerialPortManager(private val app: MobileApp) : Callback<ComBean> {

    private var serialPort: SerialPortHelper? = null
    private var lastReceivedTime: Long = 0
    private var running: Boolean = false

    /**
     * The field is cleared only when the port was open, so a port that failed to open stays
     * referenced until openPort replaces it.
     */
    private fun closePort() {
        logNothing()
        if (serialPort != null) {
            if (serialPort!!.isOpen) {
                serialPort!!.close()
                serialPort = null
            }
        }
    }

    private fun openPort() {
        logNothing()
        //Init SerialPort
        lastReceivedTime = SystemClock.elapsedRealtime()
        closePort()
        serialPort = SerialPortHelper("/dev/user_external_tty", 115200, this)

        serialPort!!.setStickPackageHelper(SerialPackageReader())
        try {
            serialPort!!.open()
        } catch (ex: Exception) {
            logError("Error opening serial port", ex, false)
        }
    }

    fun checkTimeout() {
        logNothing()
        if (!running) {
            logDebug("Not Running")
            if (serialPort != null) {
                closePort()
            } else {
                logDebug("Port is null")
            }
            return
        }
        val nowTime = SystemClock.elapsedRealtime()
        val timeSince = nowTime - lastReceivedTime
        val timeout = 60000L * 5 //5 minutes
        if (timeSince > timeout) { //Over 5 Minutes
            logDebug("Port Timeout")
            openPort()
        }
    }

    /**
     * Any received frame, whatever its content, resets the silence timer that checkTimeout reads.
     */
    override fun onResult(bean: ComBean?) {
        lastReceivedTime = SystemClock.elapsedRealtime()

        app.gpsAugeTabFlutter.publishData(bean!!.bRec)
    }


    fun sendBytes(dataBytes: ByteArray?): Boolean {
        if (serialPort == null) {
            logDebug("Port is null")
            return false
        }
        if (!serialPort!!.isOpen) {
            logDebug("Port is not open")
            return false
        }
        if (dataBytes != null) {
            serialPort!!.send(dataBytes)
            return true
        }
        logDebug("DataBytes is null")
        return false
    }

    fun start() {
        app.gpsAugeTabFlutter.serialPort = this
        logNothing()
        running = true
        openPort()
    }

    fun stop() {
        logNothing()
        running = false
        closePort()
    }
}
