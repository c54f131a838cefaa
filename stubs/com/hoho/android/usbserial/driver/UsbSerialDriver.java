package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for UsbSerialDriver of the usb-serial-for-android library, which no registry here
 * serves: only what the app calls. Each interface with a bulk IN and a bulk OUT endpoint is a port.
 */
public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        // Every interface with a bulk IN and a bulk OUT endpoint becomes a port whatever the chip,
        // while the library's drivers each handle their own chip's layout.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                ports.add(new UsbSerialPort(usbInterface, readEndpoint, writeEndpoint));
            }
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
