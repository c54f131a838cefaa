/*
 * Robolectric tests of the app as a whole. Each test attaches an M2Device, may listen on PT_PORT
 * as the pass-through host, launches Main and waits through Start.idleUntil for what the screen
 * should show. The loopback field makes the device echo, so bytes the server sends must come back
 * unchanged through both of ConnectionHelper's relay directions. Tests find the helper thread by
 * name to check that it ends, and destroy tears down in an order that frees the port and the
 * thread for the next test.
 */
package com.ixtetra.ClientDeployment;

import static com.ixtetra.ClientDeployment.M2Device.PRODUCT_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** The jobs of Main and its helpers; a ServerSocket on localhost is the pass-through host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = M2Device.class)
public class MainTest {

    private static final String WELCOME = "file:///android_asset/welcome.html";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    /**
     * A fresh echo thread for each test instance; destroy interrupts it.
     */
    private Thread loopback = M2Device.loopback();
    private ServerSocket host;
    private ActivityController<Main> controller;
    private Main main;
    private Thread helper;

    /**
     * Finds the helper by the thread name ConnectionHelper passes to super.
     */
    private Main launch() {
        controller = Robolectric.buildActivity(Main.class, Start.launcher()).setup();
        main = controller.get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ConnectionHelper")) {
                helper = thread;
            }
        }
        return main;
    }

    private ServerSocket listen(int timeout) throws IOException {
        host = new ServerSocket(ConnectionHelper.PT_PORT);
        // accept then throws SocketTimeoutException after timeout ms, which tests use to show that
        // no session was opened.
        host.setSoTimeout(timeout);
        return host;
    }

    private Socket accept() throws IOException {
        Socket session = host.accept();
        // Reads in echo fail after 10 s instead of hanging.
        session.setSoTimeout(10000);
        return session;
    }

    @After
    public void destroy() throws Exception {
        // Closing host frees PT_PORT for the next test; destroying the activity ends the session,
        // and the join waits for the helper past its 2 s sleep.
        loopback.interrupt();
        if (host != null) {
            host.close();
        }
        if (controller != null && !main.isDestroyed()) {
            controller.destroy();
        }
        if (helper != null) {
            helper.join(5000);
        }
    }

    private static void back(Main main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // what the host sends comes back through the app and the device's loopback
    private static void echo(Socket session) throws IOException {
        byte[] sent = "hello M2\n".getBytes();
        session.getOutputStream().write(sent);
        byte[] received = new byte[sent.length];
        InputStream in = session.getInputStream();
        // Reads until the whole message has arrived, since the app relays it to the host a byte at
        // a time.
        for (int n = 0; n < received.length; n += in.read(received, n, received.length - n)) {
        }
        assertArrayEquals(sent, received);
    }

    @Test
    public void manualStartShowsTheWelcomePageUnderTheLoadingOverlay() {
        // Without permission no session starts, so the loading overlay stays.
        M2Device.attach(context, PRODUCT_ID, false);
        launch();
        assertEquals(WELCOME, Start.page(main));
        assertEquals(main.getString(R.string.loading), Start.overlay(main));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(helper.isAlive());
    }

    @Test
    public void automaticStartKillsTheProcessBeforeAnyConnectionHelper() {
        // Without the launcher category, Main kills the process at once.
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).create();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // UsbHelper, made by ConnectionHelper, registers a receiver
        assertTrue(shadowOf((Application) context).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void everyStartWritesTheProductionHosts() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the saved values are in place before launch overwrites
        // them.
        preferences.edit().putString("pt_host", "saved").putString("gui_host", "saved").commit();
        launch();
        assertEquals(main.getString(R.string.production_pt_hostname), preferences.getString("pt_host", null));
        assertEquals(main.getString(R.string.production_gui_hostname), preferences.getString("gui_host", null));
    }

    @Test
    public void withoutSerialDeviceTheOverlayAsksToReconnectAndATouchRetries() throws Exception {
        launch();
        // The reconnect text followed by the error code of UsbReconnectException.
        String reconnect = main.getString(R.string.usb_reconnect_message) + "\n\n [code: 1]";
        Start.idleUntil(() -> reconnect.equals(Start.overlay(main)));
        M2Device.attach(context, PRODUCT_ID, true);
        // A touch on the overlay makes the app look for the device again.
        main.findViewById(R.id.activity_busy).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the device is found; no pass-through host listens yet, then one does
        Start.idleUntil(() -> "Connection refused".equals(Start.snackbar(main)));
        // The helper retries every 2 s, so a later session must connect within 5 s.
        listen(5000).accept();
    }

    @Test
    public void aSerialDeviceWithOtherIdsIsNotUsed() throws Exception {
        M2Device.attach(context, PRODUCT_ID + 1, true);
        listen(3000);
        launch();
        // Three seconds cover a retry, so no session at all was opened for this device.
        assertThrows(SocketTimeoutException.class, host::accept);
        // Runs pending UI work, so a reconnect or driver message would already show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.loading), Start.overlay(main));
    }

    @Test
    public void wholeSessionShowsTheGuiRelaysBothWaysAndEndsWithTheClosingDialog() throws Exception {
        M2Device.attach(context, PRODUCT_ID, true);
        listen(10000);
        launch();
        Socket session = accept();
        // session.getPort() is the app's local port, which ConnectionHelper puts into the URL.
        String url = main.buildUrl(BuildConfig.MY_URL, "localhost", session.getPort());
        Start.idleUntil(() -> url.equals(Start.page(main)));
        assertEquals("" + session.getPort(), Uri.parse(url).getQueryParameter("port_connected"));
        assertNull(Start.overlay(main));
        echo(session);
        // The app reads end-of-stream, so hostEnded asks Main for the closing dialog, which has
        // only Yes.
        session.close();
        String closing = main.getString(R.string.app_name) + " " + main.getString(R.string.exit_application_message) + " [Yes]";
        Start.idleUntil(() -> closing.equals(Start.dialog()));
    }

    @Test
    public void aLostDeviceClosesTheSocketAndShowsTheOverlayUntilItIsBack() throws Exception {
        UsbDevice device = M2Device.attach(context, PRODUCT_ID, true);
        listen(10000);
        launch();
        Socket session = accept();
        echo(session);
        // Removing the device and stopping the echo make the app treat the device as lost: the
        // overlay asks to reconnect and the host sees end-of-stream.
        usb.removeUsbDevice(device);
        loopback.interrupt();
        String reconnect = main.getString(R.string.usb_reconnect_message) + "\n\n [code: 1]";
        Start.idleUntil(() -> reconnect.equals(Start.overlay(main)));
        assertEquals(-1, session.getInputStream().read());
        // A new echo thread clears the old connection; with the device back and permitted, the
        // helper's next try opens a new session.
        loopback = M2Device.loopback();
        usb.addOrUpdateUsbDevice(device, true);
        echo(accept());
        Start.idleUntil(() -> Start.overlay(main) == null);
    }

    @Test
    public void noNewTriesWhilePausedAndDestroyEndsTheSession() throws Exception {
        // Attached without permission and paused before the grant, so the loop must skip every
        // try.
        UsbDevice device = M2Device.attach(context, PRODUCT_ID, false);
        listen(5000);
        launch();
        controller.pause();
        usb.addOrUpdateUsbDevice(device, true);
        assertThrows(SocketTimeoutException.class, host::accept);
        // After resume, the next try connects.
        controller.resume();
        Socket session = accept();
        // Destroy ends the running session and stops the helper thread.
        controller.pause().stop().destroy();
        assertEquals(-1, session.getInputStream().read());
        helper.join(5000);
        assertFalse(helper.isAlive());
    }

    @Test
    public void preferencesEditTheHostsAndBackClosesThem() throws Exception {
        launch();
        FragmentManager fragments = main.getSupportFragmentManager();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Start.idleUntil(() -> fragments.findFragmentById(R.id.top_content) != null);
        PrefFragment preferences = (PrefFragment) fragments.findFragmentById(R.id.top_content);
        ((EditTextPreference) preferences.findPreference("pt_host")).setText("pt.test");
        assertEquals("pt.test", PreferenceManager.getDefaultSharedPreferences(context).getString("pt_host", null));
        assertNotNull(preferences.findPreference("gui_host"));
        // Back closes the preferences instead of asking to exit.
        back(main);
        Start.idleUntil(() -> fragments.findFragmentById(R.id.top_content) == null);
        assertNull(Start.dialog());
        assertEquals(WELCOME, Start.page(main));
    }

    @Test
    public void signOutClearsCookiesAndCacheAndReloadsThePage() throws Exception {
        launch();
        CookieManager.getInstance().setCookie("https://localhost", "session=1");
        WebView before = (WebView) main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT").getView();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sign_out));
        // Sign out puts a new WebView in place, so waiting for a different view object waits for
        // the reload.
        Start.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT").getView() != before);
        assertNull(CookieManager.getInstance().getCookie("https://localhost"));
        // clearCache(true) also removes disk files, which the shadow records.
        assertTrue(shadowOf(before).didClearCacheIncludeDiskFiles());
        assertEquals(WELCOME, Start.page(main));
    }

    @Test
    public void exitAsksFirstNoStaysYesInterruptsTheHelperAndKills() throws Exception {
        // Earlier tests, such as the automatic start, leave a killed pid recorded.
        ShadowProcess.clearKilledProcesses();
        launch();
        back(main);
        assertEquals(main.getString(R.string.exit_application_message_question) + " " + main.getString(R.string.app_name) + " [Yes] [No]", Start.dialog());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // No closes the question and keeps the process alive.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.idleUntil(() -> !question.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The shutdown menu item asks the same question; Yes kills the process and ends the
        // helper.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.shutdown));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        helper.join(5000);
        assertFalse(helper.isAlive());
    }
}
