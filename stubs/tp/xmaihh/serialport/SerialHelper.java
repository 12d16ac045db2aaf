// Stand-in for the serial port library's SerialHelper (tp.xmaihh.serialport), written for this app's tests.
// The real one opens a tty device through native code. This one opens the port path it is given as a file
// (read and write, as the real one does), so that a run can use a FIFO or a pty of the machine as the device
// (the baud rate is not set). The system property
// "serialport.deviceRoot" (a folder) places the device paths under it (/dev/x -> <root>/dev/x), so that a run
// needs no rights on the machine's /dev. A reader thread hands every chunk
// the stick-package helper cuts from the input to onDataReceived; send writes the bytes to the port.
package tp.xmaihh.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

public abstract class SerialHelper {
    private final String port;
    private AbsStickPackageHelper stickPackageHelper;
    private RandomAccessFile device;
    private InputStream inputStream;
    private FileOutputStream outputStream;
    private Thread readThread;
    private volatile boolean open;

    public SerialHelper(String port, int baudRate) {
        this.port = port;
    }

    public void setStickPackageHelper(AbsStickPackageHelper helper) {
        this.stickPackageHelper = helper;
    }

    public void open() throws IOException {
        File file = new File(System.getProperty("serialport.deviceRoot", ""), port);
        if (!file.exists()) {
            throw new IOException("No such port: " + port);
        }
        device = new RandomAccessFile(file, "rw");
        inputStream = new FileInputStream(device.getFD());
        outputStream = new FileOutputStream(device.getFD());
        open = true;
        readThread = new Thread(this::readLoop, "serial-read " + port);
        readThread.setDaemon(true);
        readThread.start();
    }

    public void close() {
        open = false;
        if (readThread != null) {
            readThread.interrupt();
        }
        try {
            if (device != null) {
                device.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        device = null;
        inputStream = null;
        outputStream = null;
    }

    public boolean isOpen() {
        return open;
    }

    public void send(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract void onDataReceived(ComBean comBean);

    private void readLoop() {
        InputStream in = inputStream;
        while (open && !Thread.currentThread().isInterrupted()) {
            byte[] chunk = stickPackageHelper.execute(in);
            if (!open) {
                break;
            }
            if (chunk != null) {
                onDataReceived(new ComBean(chunk));
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
