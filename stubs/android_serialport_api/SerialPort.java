package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the serial port library (a JNI binding that opens and configures a tty on an
 * Android device). It opens the device file for reading and writing in plain Java, both streams
 * on one file descriptor, and sets no line settings: baudrate and flags are not used.
 * When the system property serialport.path is set, that file is opened in place of the device
 * asked for, such as one end of a pty pair or a test's file.
 */
public class SerialPort {
    private final RandomAccessFile file;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String path = System.getProperty("serialport.path");
        if (path != null) {
            device = new File(path);
        }
        // A missing device fails as the real open does; "rw" alone would create a file.
        if (!device.exists()) {
            throw new FileNotFoundException(device.getPath());
        }
        file = new RandomAccessFile(device, "rw");
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file.getFD());
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file.getFD());
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
        }
    }
}
