/*
 * Runs one background thread that, every RETRY_DELAY ms while not stopped, starts a session when
 * the activity is resumed and UsbHelper reports permission. A session opens the serial port, opens
 * a socket to the pass-through host, has Main show a URL built from the socket's local port, and
 * then relays bytes until either side fails. The session thread, the relay thread and onDestroy
 * all share serialPort and socket. end() is synchronized, and only its first caller per session
 * gets true, so each session's end is reported once. When the host ends, stopped is set and Main
 * shuts down; when the device is lost, the loop keeps trying.
 */
package com.ixtetra.ClientDeployment;

import android.hardware.usb.UsbDeviceConnection;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ixtetra.ClientDeployment.exceptions.UsbDriverNotFoundException;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Thread that joins the USB serial device to the pass-through host: once UsbHelper has the
 * permission it opens the serial port, connects to the host of preference pt_host, shows the web
 * GUI and relays bytes both ways until one side ends. UI calls go through main.runOnUiThread.
 */
public class ConnectionHelper extends Thread {

    private final static String TAG = "ConnectionHelper";
    // TCP port of the pass-through host
    public final static int PT_PORT = 8012;
    // pause between two tries, in ms
    private final static int RETRY_DELAY = 2000;
    /**
     * Milliseconds each port write may take; a write that fails counts as a lost device.
     */
    private final static int WRITE_TIMEOUT = 1000;

    private final Main main;
    private final UsbHelper usbHelper;
    /**
     * Read only before a new session starts, so pausing never ends a running one.
     */
    private volatile boolean paused = false;
    // no more sessions: the activity is destroyed or the host has ended the session
    private volatile boolean stopped = false;
    // the running session, null when there is none
    private volatile UsbSerialPort serialPort;
    private volatile Socket socket;

    public ConnectionHelper(Main main) {
        super(TAG);
        this.main = main;
        usbHelper = new UsbHelper(main);
    }

    public UsbHelper getUsbHelper() {
        return usbHelper;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void onDestroy() {
        stopped = true;
        end();
        usbHelper.onDestroy();
    }

    @Override
    public void run() {
        // Asked once at start; later requests come from a failed open or a lost device.
        requestPermission();
        try {
            while (!stopped) {
                if (!paused && usbHelper.hasPermission()) {
                    session();
                }
                // Also runs after each session, so a new one starts at least RETRY_DELAY ms after
                // the last one ended.
                sleep(RETRY_DELAY);
            }
        } catch (InterruptedException e) {
            Log.v(TAG, "interrupted");
        }
    }

    // asks for the device's permission; without a serial device the overlay says to reconnect it
    private void requestPermission() {
        try {
            usbHelper.requestPermission();
        } catch (UsbReconnectException e) {
            main.runOnUiThread(() -> main.showSpinner(e.getMessage(), e.getErrorCode()));
        }
    }

    private void session() {
        final UsbSerialPort port = usbHelper.getSerialPort();
        try {
            UsbDeviceConnection usbConnection = usbHelper.getConnection();
            port.open(usbConnection);
        } catch (UsbDriverNotFoundException e) {
            main.runOnUiThread(() -> main.showSpinner(e.getMessage(), e.getErrorCode()));
            return;
        } catch (IOException e) {
            MainApplication.handleException(e);
            requestPermission();
            return;
        }
        // Set only after open succeeded; end() relies on this to tell that a session runs.
        serialPort = port;
        final String pt_host = preference("pt_host");
        Log.v(TAG, "connecting to " + pt_host + ":" + PT_PORT);
        try {
            socket = new Socket(pt_host, PT_PORT);
        } catch (IOException e) {
            Log.v(TAG, "pass-through host unreachable: " + e);
            // Closes the opened port; the snackbar shows only if onDestroy has not already ended
            // this session. MainTest expects the message Connection refused here when nothing
            // listens.
            if (end()) {
                main.runOnUiThread(() -> main.showSnackBar(e.getMessage()));
            }
            return;
        }
        // The URL tells the GUI the app's side of the connection: MainTest checks its
        // port_connected parameter against the port the server sees.
        final String url = main.buildUrl(BuildConfig.MY_URL, preference("gui_host"), socket.getLocalPort());
        main.runOnUiThread(() -> {
            main.dismissSpinner();
            main.showUrl(url);
        });
        // Blocks this thread until the device-to-host direction ends.
        relay(port, socket);
    }

    private String preference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext()).getString(key, "");
    }

    // host to device in a thread of its own, device to host in this one, until one side ends
    private void relay(final UsbSerialPort port, final Socket host) {
        new Thread(TAG + " host to device") {
            @Override
            public void run() {
                // A host read can return up to 1024 bytes; copyOf trims to n because write sends
                // the whole array.
                byte[] buffer = new byte[1024];
                try {
                    InputStream in = host.getInputStream();
                    // n < 0 means the host closed its side, which leads to hostEnded.
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        try {
                            port.write(Arrays.copyOf(buffer, n), WRITE_TIMEOUT);
                        } catch (IOException e) {
                            deviceLost(e);
                            return;
                        }
                    }
                } catch (IOException e) {
                    Log.v(TAG, "host connection: " + e);
                }
                hostEnded();
            }
        }.start();
        // The device side is read one byte at a time.
        byte[] buffer = new byte[1];
        try {
            OutputStream out = host.getOutputStream();
            // Left only through an exception or a failed device read.
            while (true) {
                int n;
                try {
                    n = port.read(buffer);
                } catch (IOException e) {
                    deviceLost(e);
                    return;
                }
                // A failure here, including the socket that end() closed from the other direction,
                // ends up in hostEnded, where end() then returns false.
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.v(TAG, "host connection: " + e);
        }
        hostEnded();
    }

    /**
     * Both relay directions call this; only the one whose end() returns true sets stopped and asks
     * Main to close.
     */
    private void hostEnded() {
        if (end()) {
            Log.v(TAG, "the host has ended the session");
            stopped = true;
            main.runOnUiThread(main::shutdownOk);
        }
    }

    // the device is gone: the overlay says to reconnect it until it is back
    private void deviceLost(IOException e) {
        // Closing the socket in end() gives the host end-of-stream; stopped stays false, so the
        // run loop opens a new session once permission is back.
        if (end()) {
            Log.v(TAG, "device lost: " + e);
            requestPermission();
        }
    }

    /**
     * Closes the serial port and the socket of the running session, which ends both relay
     * directions; false when no session runs.
     */
    private synchronized boolean end() {
        if (serialPort == null) {
            return false;
        }
        try {
            serialPort.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            MainApplication.handleException(e);
        }
        // Cleared even if a close failed, so a later call returns false.
        serialPort = null;
        socket = null;
        return true;
    }
}
