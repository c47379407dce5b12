/*
 * Holds a WebView that loads url in onCreateView. url is read only then, so setting it later has
 * no effect. onDestroy runs the parent callback before the superclass call, and a null parent
 * skips the callback.
 */
package com.belberen.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belberen.app.R;

/**
 * Shows the payment page BuyBonus got from bonus_buy. Set url and parent before it is added.
 */
public class WebFragment extends Fragment {
    public String url;
    public BuyBonus parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // JavaScript is off by default in a WebView, so it is switched on before the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        Log.d("wini", "web " + url);
        webView.loadUrl(url);
        return rootView;
    }

    /**
     * Closing the page gives BuyBonus its screen back.
     */
    @Override
    public void onDestroy() {
        if (parent != null) {
            parent.returnView();
        }
        super.onDestroy();
    }
}
