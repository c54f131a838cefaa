package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for UsbSerialPort of the usb-serial-for-android library, which no registry here serves:
 * only what the app calls. Writes are bulk transfers on the OUT endpoint; reads go through a
 * UsbRequest on the IN endpoint.
 */
public class UsbSerialPort {

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) {
            throw new IOException("Could not initialize the read request");
        }
        this.connection = connection;
    }

    /**
     * Reads one byte into dest, waiting until it comes or the port is closed: a request asks only
     * for what surely comes, since a host may wait to fill it to its whole length.
     */
    public int read(byte[] dest) throws IOException {
        // Asks for one byte whatever the length of dest, with no timeout; the library's port reads
        // up to the buffer's length.
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, 1);
        if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) {
            throw new IOException("USB read failed");
        }
        return buffer.position();
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length) {
            throw new IOException("USB write of " + src.length + " bytes failed");
        }
    }

    /** Ends a read that waits. */
    public void close() throws IOException {
        readRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
