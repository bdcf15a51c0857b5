/*
 * Shows the page named by the "url" intent extra in an AdvancedWebView, with JavaScript and zoom
 * on and a progress dialog over loading. onCreate sets up the view and its settings. onResume
 * reloads the URL each time the activity comes back. The nested client shows the dialog when a
 * page starts and dismisses it when a page finishes. The progress field is set to null once the
 * dialog is dismissed, on pause or on page finish, and every use checks for null, so later loads
 * run without a dialog.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.client.clearplan.cleardata.R;

import im.delight.android.webview.AdvancedWebView;

public class WebViewActivity extends Activity {
    private AdvancedWebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        // The indeterminate, non-cancelable dialog blocks input until the first page finishes or
        // the activity pauses.
        progressDialog = ProgressDialog.show(WebViewActivity.this, "Loading",
                "Please wait...", true);
        progressDialog.setCancelable(false);
        webView = (AdvancedWebView) findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // setSafeBrowsingEnabled exists only from API 26, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Because this runs on every resume, returning from another app reloads the original URL,
        // not the page the user had navigated to.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the activity's own teardown so nothing uses it after
        // super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A false result means the web view handled the press itself, so the activity stays open.
        if (!webView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here steps back in the page history instead of leaving the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL in the same view keeps link clicks inside this
            // activity.
            if (progressDialog != null) {
                progressDialog.show();
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
