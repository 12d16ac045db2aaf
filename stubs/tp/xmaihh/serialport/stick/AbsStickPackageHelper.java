// Stand-in for the serial port library's AbsStickPackageHelper (tp.xmaihh.serialport.stick): cuts the port's input
// stream into the chunks handed to SerialHelper.onDataReceived (null: nothing yet).
package tp.xmaihh.serialport.stick;

import java.io.InputStream;

public interface AbsStickPackageHelper {
    byte[] execute(InputStream is);
}
