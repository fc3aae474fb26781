/*
 * Loads the URL from the "page_url" extra into a WebView with JavaScript enabled. The progress bar
 * is shown from the start of each page load until it finishes.
 */
package vn.com.jm.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "page_url" extra, with the progress bar while it loads.
 */
public class WebDialog extends Activity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miki_sdk_layout_webview);
        // Declared final so the WebViewClient below can reach it.
        final View progressBar = findViewById(R.id.miki_sdk_progress_bar);
        WebView webView = (WebView) findViewById(R.id.miki_sdk_webpage);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the user follows load inside this WebView, and each new
        // load shows the bar again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("page_url"));
    }
}
