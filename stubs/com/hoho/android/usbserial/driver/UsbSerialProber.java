/*
 * Keeps each attached device whose driver has ports; the real library instead matches devices by
 * vendor and product ID.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for UsbSerialProber of the usb-serial-for-android library, which no registry here
 * serves: only what the app calls. A device is a serial device when one of its interfaces has a
 * bulk IN and a bulk OUT endpoint.
 */
public class UsbSerialProber {

    private final static UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /** The serial drivers of the devices attached now. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = new UsbSerialDriver(device);
            if (!driver.getPorts().isEmpty()) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
