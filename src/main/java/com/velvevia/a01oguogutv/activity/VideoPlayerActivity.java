/*
 * Builds a full screen WebView in code with JavaScript on, loads the URL from the "baseUrl" extra,
 * and destroys the WebView when the activity goes.
 */
package com.velvevia.a01oguogutv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays the player page or iframe src given in extra "baseUrl" in a full screen WebView.
 */
public class VideoPlayerActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which Android enforces by
        // throwing once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the player's own redirects and links inside this screen.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("baseUrl"));
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView before super.onDestroy frees the page and its scripts with the
        // screen.
        webView.destroy();
        super.onDestroy();
    }
}
