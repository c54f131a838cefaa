/*
 * Shows the preference screen from R.xml.preferences; its edits go straight to the default shared
 * preferences, which ConnectionHelper reads again at each new session.
 */
package com.ixtetra.ClientDeployment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Edits the pass-through and web GUI hosts (pt_host, gui_host) in the default preferences.
 */
public class PrefFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Called first so the fragment's own view setup is done before the background is changed.
        super.onViewCreated(view, savedInstanceState);
        // shown over the web page
        view.setBackgroundColor(Color.WHITE);
    }
}
