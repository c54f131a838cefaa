/*
 * A JUnit test meant to be run by hand. It launches Main as the launcher would and attaches the
 * device without permission unless the unplugged property is true. It then grants permission and
 * sends the permission broadcast, as if the user had accepted. After that it idles the main looper
 * every 100 ms and prints the screen state whenever it changes, stopping once a dialog with the
 * exit message appears. Its static helpers read the screen for MainTest too: the WebView's last
 * URL, the overlay message, the snackbar text and the latest dialog still showing.
 */
package com.ixtetra.ClientDeployment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * README's start command: Main launched as Android's launcher does, with the M2 device attached
 * unless -Dunplugged=true; prints what the screen shows as it changes, until the closing dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = M2Device.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the system property unplugged; when it is unset, a device is
        // attached.
        UsbDevice device = Boolean.getBoolean("unplugged") ? null : M2Device.attach(context, M2Device.PRODUCT_ID, false);
        M2Device.loopback();
        Main main = Robolectric.buildActivity(Main.class, launcher()).setup().get();
        if (device != null) {
            // the user accepts the permission dialog
            ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
            // UsbHelper's permission action with the extras the system sends when permission is
            // granted.
            context.sendBroadcast(new Intent(UsbHelper.ACTION_USB_PERMISSION)
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
        String shown = "";
        // No time limit: the loop ends only when the exit message shows in the dialog.
        while (!shown.contains(main.getString(R.string.exit_application_message))) {
            // Work posted with runOnUiThread runs only when the test idles the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            String screen = "page: " + page(main) + "\noverlay: " + overlay(main)
                    + "\nsnackbar: " + snackbar(main) + "\ndialog: " + dialog();
            if (!screen.equals(shown)) {
                System.out.println("--- screen ---\n" + screen);
                shown = screen;
            }
            Thread.sleep(100);
        }
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs what the app posts to the UI thread until condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of about 20 ms each give the 10 s; the check after the loop lets a last
        // change still count.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static String page(Main main) {
        Fragment web = main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");
        // Null before the WebFragment or its view exists; the shadow gives the last URL passed to
        // loadUrl.
        return web == null || web.getView() == null ? null : shadowOf((WebView) web.getView()).getLastLoadedUrl();
    }

    /** The overlay's message, or null when it is hidden. */
    static String overlay(Main main) {
        // The overlay is the activity_busy view; its message is read only while it is visible.
        boolean shown = main.findViewById(R.id.activity_busy).getVisibility() == View.VISIBLE;
        return shown ? ((TextView) main.findViewById(R.id.message)).getText().toString() : null;
    }

    static String snackbar(Main main) {
        TextView text = main.findViewById(R.id.snackbar_text);
        // Null when the activity has no view with that id.
        return text == null ? null : text.getText().toString();
    }

    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // A visible No button marks the two-button exit question; the closing dialog has only Yes.
        boolean no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
        return shadowOf(dialog).getMessage() + (no ? " [Yes] [No]" : " [Yes]");
    }
}
