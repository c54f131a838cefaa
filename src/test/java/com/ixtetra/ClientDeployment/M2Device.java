/*
 * Fakes the M2 serial device for Robolectric tests. attach builds a UsbDevice with one CDC data
 * interface holding a bulk IN and a bulk OUT endpoint, and registers it with the shadow
 * UsbManager, with or without permission. Robolectric uses this class as the shadow of every
 * UsbRequest, so initialize records the UsbDeviceConnection the app opens in a static field.
 * loopback polls that field and echoes what the app writes back as incoming data on the same
 * connection. Start loopback before the app opens its port, because it clears the recorded
 * connection.
 */
package com.ixtetra.ClientDeployment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Stand-in for the M2 device: a serial UsbDevice attached through ShadowUsbManager, and a thread
 * that sends back what the app writes to it. As the shadow of UsbRequest it learns the app's
 * connection.
 */
@Implements(UsbRequest.class)
public class M2Device extends ShadowUsbRequest {

    static final int PRODUCT_ID = 1582;
    /**
     * Static and volatile: the app's thread writes it in initialize, and the loopback thread reads
     * it.
     */
    private static volatile UsbDeviceConnection connection;

    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint endpoint) {
        boolean initialized = super.initialize(usbConnection, endpoint);
        // Each new read request replaces the recorded connection, so after a reconnect the
        // loopback follows the newest one.
        connection = usbConnection;
        return initialized;
    }

    /** Attaches a device of vendor 5840 with one bulk IN and one bulk OUT endpoint. */
    static UsbDevice attach(Context context, int productId, boolean permission) {
        // CDC data class with endpoint 0x81 as IN and 0x01 as OUT, since only the first has the
        // direction bit set; UsbSerialDriver pairs them into one port.
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        // MainTest passes PRODUCT_ID + 1 here to get a device the app must not use.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 5840, productId, 0, 0, 0,
                "Ixtetra", "M2", "1.0", new UsbConfiguration[] {configuration}, "M2-0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permission decides whether the app holds access at once or must wait for a grant.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Sends back what the app writes to the device, printing it, until interrupted. */
    static Thread loopback() {
        // Cleared so that a connection from an earlier test is not echoed on.
        connection = null;
        Thread device = new Thread(() -> {
            byte[] buffer = new byte[64];
            // Holds a connection whose stream ended or failed, so the loop waits for a newer one
            // instead of reading it again.
            UsbDeviceConnection closed = null;
            while (true) {
                UsbDeviceConnection current = connection;
                try {
                    if (current == null || current == closed) {
                        Thread.sleep(20);
                        continue;
                    }
                    // Blocks until the app sends bulk data; -1 means this connection's stream has
                    // ended.
                    int n = shadowOf(current).getOutgoingDataStream().read(buffer);
                    if (n < 0) {
                        closed = current;
                        continue;
                    }
                    System.out.println("device received and sends back: " + new String(buffer, 0, n));
                    // Queued as data for the app's next UsbRequest read on the same connection.
                    shadowOf(current).writeIncomingData(Arrays.copyOf(buffer, n));
                } catch (InterruptedException | InterruptedIOException e) {
                    return;
                } catch (IOException | RuntimeException e) {
                    // the app has closed this connection
                    closed = current;
                }
            }
        }, "M2 device");
        device.start();
        return device;
    }
}
