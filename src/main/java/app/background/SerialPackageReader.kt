/*
 * Returns one chunk of serial input per execute call: whatever bytes are already buffered after a
 * 5 ms pause, or null when none are available or the read fails.
 */
package app.background

import android.os.SystemClock
import java.io.IOException
import java.io.InputStream
import tp.xmaihh.serialport.stick.AbsStickPackageHelper

class SerialPackageReader : AbsStickPackageHelper {

    override fun execute(inputStream: InputStream): ByteArray? {
        var buffer: ByteArray? = null
        try {
            // The pause gives more bytes time to arrive before available() is sampled.
            SystemClock.sleep(5)
            val available = inputStream.available()
            if (available > 0) {
                val temp = ByteArray(available)
                val size = inputStream.read(temp)
                if (size > 0) {
                    // Only the bytes actually read; read may return fewer than available.
                    buffer = temp.copyOf(size)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return buffer
    }

}
