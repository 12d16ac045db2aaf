// Stand-in for the serial port library's ComBean (tp.xmaihh.serialport.bean): one chunk of bytes received from
// the port.
package tp.xmaihh.serialport.bean;

public class ComBean {
    public byte[] bRec;

    /**
     * Keeps the given array itself and sets no port or time, unlike the library, which copies the
     * bytes.
     */
    public ComBean(byte[] received) {
        this.bRec = received;
    }
}
