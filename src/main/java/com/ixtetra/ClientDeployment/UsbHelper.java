/*
 * Finds the USB serial driver whose device matches one fixed product and vendor id pair, asks the
 * system for permission to use it, opens it, and hands out its first port. The constructor
 * registers a broadcast receiver, and the permission result comes back to it through a
 * PendingIntent carrying the same action; the receiver only logs that result. requestPermission
 * must run first because it sets m_driver, which getConnection, getSerialPort and hasPermission
 * read. onDestroy unregisters the receiver.
 */
package com.ixtetra.ClientDeployment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ixtetra.ClientDeployment.exceptions.UsbDriverNotFoundException;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.util.HashMap;
import java.util.List;

public class UsbHelper {

    private final static String TAG = "UsbHelper";
    protected static final String ACTION_USB_PERMISSION = "com.ixtetra.ClientDeployment.M2_evolution_car.USB_PERMISSION";

    private UsbManager m_usbmanager;
    private boolean m_permission_asked;
    private int m_asked_counter;

    /**
     * Set by requestPermission, and cleared by getConnection when the device cannot be opened.
     */
    public UsbSerialDriver m_driver;

    protected PendingIntent mPermissionIntent;
    private UsbDeviceConnection connection;
    private Main main;


    public UsbHelper(Main main) {
        this.main = main;
        m_permission_asked = false;
        m_asked_counter = 0;
        m_usbmanager = (UsbManager) this.main.getSystemService(Context.USB_SERVICE);
        // The action in this broadcast intent matches the receiver's filter on the next line, so
        // the answer from the permission dialog reaches mUsbReceiver.
        mPermissionIntent = PendingIntent.getBroadcast(main, 0, new Intent(ACTION_USB_PERMISSION), 0);
        main.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        // logs the result of the USB permission request
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // If the extra is missing, the default false treats the result as denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.d(TAG, "permission granted for device " +  device);
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };

    public HashMap getDeviceList() {
        // The manager is fetched again on each call. The returned map is keyed by device name, and
        // each device is logged.
        m_usbmanager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = m_usbmanager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            Log.v(TAG, "getDeviceName: " + device.getDeviceName());
            Log.v(TAG, "getProductId: " + device.getProductId());
            Log.v(TAG, "getVendorId: " + device.getVendorId());
        }
        return deviceList;
    }

     public UsbSerialDriver getAvailableDriver() throws UsbReconnectException {
         UsbSerialDriver result = null;
         Log.v(TAG, "get available drivers");
         final List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(m_usbmanager);
         // An empty driver list throws a reconnect exception carrying a message, while a list with
         // no matching device returns null instead.
         if (availableDrivers.isEmpty()) {
             Log.v(TAG, "no availableDrivers found");
             throw new UsbReconnectException(main.getString(R.string.usb_reconnect_message));
         }
        // keep the last driver matching the expected product and vendor id
        for (final UsbSerialDriver driver : availableDrivers) {
            Log.v(TAG, "loop through available drivers");
            Log.v(TAG, "devicename: " + driver.getDevice().getDeviceName());
            // If several drivers match, the loop keeps the last one.
            if ((driver.getDevice().getProductId() == 1582) &&
                (driver.getDevice().getVendorId() == 5840)) {
                result = driver;
            }
        }
        return result;
    }

    public boolean hasPermission() {
        // Returns false when no driver has been chosen yet or when the system has not granted
        // access to its device.
        if ( (m_driver != null) && (m_usbmanager.hasPermission(m_driver.getDevice()))) {
            Log.v(TAG, m_driver.getDevice().getDeviceName() + " permission granted");
            return true;
        }
        return false;
    }

    public void requestPermission() throws UsbReconnectException {
        // The driver is chosen again on each call, and a null result skips the request.
        // UsbReconnectException from getAvailableDriver goes to the caller, which is the overlay's
        // touch listener in Main.
        try {
            m_driver = getAvailableDriver();
            if (m_driver != null) {
                m_usbmanager.requestPermission(m_driver.getDevice(), mPermissionIntent);
            }
        } catch (SecurityException e) {
        }
    }

    public void onDestroy() {
        main.unregisterReceiver(mUsbReceiver);
    }

    public UsbManager getUsbManager() {
        return m_usbmanager;
    }

    public UsbDeviceConnection getConnection() throws UsbDriverNotFoundException {
        try {
            // Requires m_driver to be set. A null result from openDevice clears the driver and
            // throws, so the next call must pick a driver again. A SecurityException goes to
            // MainApplication.handleException, and the stored connection field is returned.
            connection = m_usbmanager.openDevice(m_driver.getDevice());
            if (connection == null) {
                m_driver = null;
                throw new UsbDriverNotFoundException(main.getString(R.string.driver_not_available));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            MainApplication.handleException(e);
        }
        return connection;
    }

    public UsbSerialPort getSerialPort() {
        // Returns the first port of the chosen driver, so m_driver must have been set beforehand.
        return m_driver.getPorts().get(0);
    }

}
