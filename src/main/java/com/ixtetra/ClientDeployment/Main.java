/*
 * Hosts the app's screen: it starts a ConnectionHelper thread, shows a web fragment and a
 * preferences fragment, and runs a full-screen busy overlay and an exit dialog. onCreate picks the
 * hosts and stores them in the default shared preferences, then shows the welcome page under the
 * overlay. Touching the overlay asks UsbHelper, via the connection, for USB permission. onResume,
 * onPause and onDestroy pass the lifecycle on to the connection, so the connection must exist
 * before they run. The back key first closes the preferences fragment, and otherwise asks whether
 * to exit.
 */
package com.ixtetra.ClientDeployment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Main extends AppCompatActivity {

    private final static String TAG = "Main";
    /**
     * Used as the fragment tag for the preferences fragment, so dismissPrefs can find the fragment
     * that showPrefs added.
     */
    private final static String PREFERENCES = "com.ixtetra.ClientDeployment.M2_evolution_car.PREFERENCES";
    private PackageInfo pInfo = null;
    /**
     * Created once in onCreate. onResume and onPause use it without a null check, so they rely on
     * onCreate having got past the auto-start check.
     */
    private ConnectionHelper connection = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // don't allow automatic start if this feature is disabled (only on manual application launch)
        final boolean disable_auto_start = getResources().getBoolean(R.bool.disable_auto_start);
        // When the resource flag is set, any start whose intent lacks the launcher category kills
        // the process. The return stops the rest of onCreate from running in the meantime.
        if (disable_auto_start) {
            final Intent startingIntent = this.getIntent();
            if (startingIntent == null || ! startingIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                Log.v(TAG, "started from Intent (automatic)");
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            Log.v(TAG,"started from Launcher (manual)");
        }

        // pInfo stays null if the lookup throws; buildUrl later reads its version name and code.
        try {
            //get the app version
            pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = SP.edit();

        String pt_hostname = "";
        String gui_hostname = "";
        boolean developper_option = false;

        // A build whose app name matches this literal reads the hosts from stored preferences,
        // falling back to the acceptance resources, so hosts edited in the preferences are kept.
        // Every other build forces the production hosts. Both paths write the chosen hosts back
        // below.
        if (getString(R.string.app_name).equals("Ixtetra Debugger")) {
            editor.putBoolean("developper_option", true);
            editor.commit();
            // This reads back the value committed just above, so it always equals that value.
            developper_option = SP.getBoolean("developper_option", true);
            pt_hostname = SP.getString("pt_host", getString(R.string.acceptance_pt_hostname));
            gui_hostname = SP.getString("gui_host", getString(R.string.acceptance_gui_hostname));
        } else {
            editor.putBoolean("developper_option", false);
            editor.commit();
            developper_option = SP.getBoolean("developper_option", false);
            pt_hostname = getString(R.string.production_pt_hostname);
            gui_hostname = getString(R.string.production_gui_hostname);
        }
        Log.v(TAG,"Main: pt_host [" + pt_hostname + "]");
        Log.v(TAG,"Main: gui_host [" + gui_hostname + "]");
        editor.putString("pt_host", pt_hostname);
        editor.putString("gui_host", gui_hostname);
        editor.commit();

        // The guard starts at most one ConnectionHelper thread per activity instance.
        if (connection == null) {
                connection = new ConnectionHelper(this);
            connection.start(); // start ConnectionHelper Thread
        }
        setContentView(R.layout.main);

        // savedInstanceState is null only on first creation. On recreation the fragment manager
        // restores the existing web fragment, so adding the welcome page again would stack a
        // second one.
        if (savedInstanceState == null) {
            showUrl("file:///android_asset/welcome.html");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Change toolbar according to user group
        if (developper_option) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        }
        // Change toolbar logo according to user group
        Log.v(TAG, "app_name: " + getString(R.string.app_name));
        if (getString(R.string.app_name).equals("Ixtetra Debugger")) {
            toolbar.setLogo(R.drawable.toolbar_logo);
        }
        setSupportActionBar(toolbar);
        // The title is cleared so the toolbar shows only its logo and menu.
        getSupportActionBar().setTitle(null);

        // The overlay stays visible until dismissSpinner hides it.
        showSpinner(getString(R.string.loading));
    }

    // overloaded showSpinner for normal use (no error code)
    public void showSpinner(final String message) {
        showSpinner(message, 0);
    }

    /**
     * Shows the overlay with a message and sets a touch listener so that each press requests USB
     * permission again. A UsbReconnectException re-enters this method with the exception's text
     * and code. For example, message "Loading" with code 3 shows "Loading\n\n [code: 3]", while a
     * code of 0 or less adds no suffix.
     */
    public void showSpinner(final String message, final int error_code) {
        View layout = findViewById(R.id.activity_busy);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            connection.getUsbHelper().requestPermission();
                        } catch (UsbReconnectException e) {
                             showSpinner(e.getMessage(), e.getErrorCode());
                        }
                    }
                    // Returning true consumes every touch, so the views under the overlay get
                    // none.
                    return true;
                }
            });
        }
        TextView text = findViewById(R.id.message);
        if (text != null) {
            String msg = message;
            if (error_code > 0) {
                msg += "\n\n" + " [code: " + error_code + "]";
            }
            text.setTextSize(30);
            text.setText(msg);
        }
    }

    public void dismissSpinner() {
        View layout = findViewById(R.id.activity_busy);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public void showSnackBar(String message, int duration) {
        // Without a view argument, snackbars are anchored to the busy overlay view.
        showSnackBar(findViewById(R.id.activity_busy), message, duration);
    }

    public void showSnackBar(String message) {
        showSnackBar(findViewById(R.id.activity_busy), message);
    }

    public void showSnackBar(View view, String message) {
        showSnackBar(view, message, Snackbar.LENGTH_LONG);
    }

    public void showSnackBar(View view, String message, int duration) {
        Snackbar.make(view, message, duration).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        connection.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        connection.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // On destroy, the receiver is released through the helper and the thread is then
        // interrupted so it can stop.
        if(connection!=null){
            connection.onDestroy();
            // destroy ConnectionHelper Thread
            connection.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (getString(R.string.app_name).equals("Ixtetra Debugger")) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.preferences:
                showPrefs();
                break;
            case R.id.sign_out:
                 reLoadUrl();
                break;
            case R.id.shutdown:
                // This is the last case, so falling out of the switch needs no break.
                shutdownChoice();
        }
        return super.onOptionsItemSelected(item);
    }

 // WEB FRAGMENT & PREFERENCE FRAGMENT MANAGEMENT

    public void reLoadUrl() {
        // Clears the current web fragment's cookies and cache, then reopens the URL from that
        // fragment's arguments through showUrl, which puts a fresh fragment in its place. An
        // IllegalStateException opens the exit dialog with a cancel button.
        try {
            WebFragment webfragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");
            if (webfragment != null) {
                Log.v(TAG, "fragment found");
                webfragment.clearCookiesAndCache();
                String weburl = webfragment.getArguments().getString("url");
                showUrl(weburl);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            shutdown(true);
        }
    }

    /**
     * Only the values are encoded, e.g. "platform_version=14%3A34". hello and web_url are
     * appended unencoded.
     */
    public  String buildUrl(String hello, String web_url, int port) {
        Log.v(TAG,"web_url from buildUrl: " + web_url);
        StringBuilder url = null;
        try {
            url = new StringBuilder("https://");
            url.append(web_url).append("/").append(hello);
            url.append("?platform=").append(URLEncoder.encode(Build.BRAND, "UTF-8"));
            url.append("&phone_manufacturer=").append(URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            url.append("&phone_model=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
            url.append("&platform_version=").append(URLEncoder.encode(Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT,"UTF-8"));
            url.append("&app_name=").append(URLEncoder.encode(getString(R.string.app_name), "UTF-8"));
            url.append("&app_version=").append(URLEncoder.encode(pInfo.versionName, "UTF-8"));
            url.append("&app_version_number=").append(pInfo.versionCode);
            url.append("&port_connected=").append(port);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = null;
        }
        assert url != null;
        // URLEncoder writes spaces as '+'; a literal '+' was already escaped as %2B, so only
        // spaces change, e.g. "phone_model=Pixel+4" becomes "phone_model=Pixel%204".
        String urlString = url.toString().replace("+", "%20"); // encode spaces as %20

        Log.v(TAG, "url: " + urlString);
        return urlString;
    }

    // WEB FRAGMENT MANAGEMENT

    public void showUrl(String url) {
        // Each call makes a new fragment carrying the URL and replaces main_content under the tag
        // that reLoadUrl looks up. commitAllowingStateLoss lets the commit go through after the
        // state has been saved without throwing, though the change may then be lost on restore.
        try {
            WebFragment webfragment = new WebFragment();

            Bundle args = new Bundle();
            args.putString("url", url);
            Log.v(TAG, "url in Main.java: " + url);
            webfragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.main_content, webfragment, "WEBFRAGMENT");
            transaction.addToBackStack("url");
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            shutdown(true);
        }
    }

    // PREFERENCES FRAGMENT MANAGEMENT

    public void showPrefs() {
        // Puts the preferences fragment in top_content, with its own back-stack entry so
        // popBackStack in dismissPrefs removes it.
        Log.v(TAG, "showPrefs called");
        PrefFragment prefsfragment = new PrefFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.top_content, prefsfragment, PREFERENCES);
        transaction.addToBackStack("prefs");
        transaction.commitAllowingStateLoss();
    }

    // PREFERENCES / PREFFRAGMENT HELPERS
    public boolean dismissPrefs() {
        Log.v(TAG, "dismissPrefs called");
        PrefFragment prefsfragment = (PrefFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCES);

        // Returns true only when a visible preferences fragment was popped. onKeyDown treats false
        // as the cue to offer exit.
        if (prefsfragment != null && prefsfragment.isVisible()) {
            Log.v(TAG, "PREF_FRAGMENT is visible");
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }


    // SHUTDOWN
    public void shutdownOk() {
        // The dialog has no cancel button, and the message states that the app is exiting.
        shutdown(false);
    }

    public void shutdownChoice() {
        shutdown(true);
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. "Yes" interrupts the
     * connection thread and then kills the process.
     */
    public void shutdown(boolean showCancel) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle(R.string.app_name);
        alert_box.setIcon(R.mipmap.app_icon);
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "alert_box.setPositiveButton.onClick");
                Log.v(TAG, "interrupt ConnectionHelper");
                // destroy ConnectionHelper Thread
                connection.interrupt();
                // kill the process, closing the app
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        if (showCancel) {
            alert_box.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert_box.setMessage(getString(R.string.exit_application_message_question) + " " + getString(R.string.app_name));
        } else {
            alert_box.setMessage(getString(R.string.app_name) + " " + getString(R.string.exit_application_message));
        }
        alert_box.show();

        // The spinner message text is re-centred while the dialog is shown.
        TextView textView = findViewById(R.id.message);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDow pressed: " + event.getUnicodeChar(keyCode));
        // Back closes the preferences if they are visible, and otherwise opens the exit dialog
        // with cancel. Returning false for every key leaves the event unconsumed, so the default
        // handling still runs.
        if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
            Log.v(TAG, "KeyEvent.KEYCODE_BACK pressed");
            if (!dismissPrefs()) {
                shutdownChoice();
            }
        }
        return false;
    }

}
