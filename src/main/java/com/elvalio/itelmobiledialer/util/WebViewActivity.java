/*
 * Shows one page in a WebView under a toolbar titled from the intent, with a progress bar until
 * loading reaches 100. launch starts it with a URL, a title and zoom off. An intent may also carry
 * postData, which switches the first load from GET to POST. The url field is static and is
 * overwritten by each intent that has a url extra. An instance started without one therefore loads
 * the last URL any instance was given, or the default.
 */
package com.elvalio.itelmobiledialer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;

public class WebViewActivity extends AppCompatActivity {
    private static final DebugLogger logger = new DebugLogger("WebViewActivity");

    public static String url = "https://homepage.example/";

    private String title;

    /**
     * Stays false when the intent has no zoomEnable extra.
     */
    private boolean zoomEnable;
    private byte[] postData = null;
    private String preScript = null;

    public static void launch(Context context, String url, String title){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("zoomEnable", false);
        context.startActivity(intent);
    }

    ProgressBar progressBar;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        } else {
            // Falls back to the app name when no title is passed.
            title = getString(R.string.app_name);
        }
        if (getIntent().hasExtra("zoomEnable")) {
            zoomEnable = getIntent().getBooleanExtra("zoomEnable", true);
        }
        if (getIntent().hasExtra("postData")) {
            postData = getIntent().getByteArrayExtra("postData");
        }
        if (getIntent().hasExtra("preScript")) {
            preScript = getIntent().getStringExtra("preScript");
        }
        logger.log("url = " + url);
        logger.log("post data size " + (postData != null ? postData.length : "post data is null"));
        setContentView(R.layout.activity_web_view_common);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        ToolbarUtil.setupToolbar(this, title);

        WebView webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setBuiltInZoomControls(zoomEnable);
        webView.getSettings().setJavaScriptEnabled(true);

        // Loads every followed link in this same WebView; returning true stops the system from
        // handing the link to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hides the bar at 100, and nothing here shows it again for later pages.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        if (postData == null) {
            webView.loadUrl(url);
        } else {
            webView.postUrl(url, postData);
        }
        // Returning true consumes long presses, so the WebView's default long-press handling does
        // not run.
        webView.setOnLongClickListener(v -> {
            return allowLongClick(v);
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
    }

    private static boolean allowLongClick(View v) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
