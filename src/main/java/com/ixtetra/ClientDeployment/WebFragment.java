/*
 * Builds its WebView in onCreateView and loads the url argument into it; clearCookiesAndCache
 * empties the app-wide cookie store and, once the view exists, the WebView's cache.
 */
package com.ixtetra.ClientDeployment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page of its "url" argument in a WebView.
 */
public class WebFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // links of the web GUI open here, not in a browser
        webView.setWebViewClient(new WebViewClient());
        // The fragment must be created with arguments holding a url string.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    public void clearCookiesAndCache() {
        // The null callback means no notice when removal finishes.
        CookieManager.getInstance().removeAllCookies(null);
        // Null until onCreateView has run; then only the cookies are cleared.
        if (webView != null) {
            webView.clearCache(true);
        }
    }
}
