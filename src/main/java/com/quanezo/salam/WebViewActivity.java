/*
 * Shows the page at termsUrl in a WebView under the activity's toolbar, with the scroll view
 * hidden. Followed links stay inside the same WebView, long presses are swallowed, and the
 * toolbar's home button acts as back.
 */
package com.quanezo.salam;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;

public class WebViewActivity extends AppCompatActivity {

    Toolbar toolbar;
    WebView webView;
    ScrollView scrollView;
    /**
     * Public and static, so other code can change it before the activity starts; onCreate reads it
     * once when loading.
     */
    public static String termsUrl = "https://www.vendor.example/im/terms";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webView);
        scrollView = findViewById(com.facebook.R.id.scrollView);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (c().a() != null) {
            c().a().a(true);
            c().a().b(true);
            c().a().a(getString(R.string.term_and_conditions));
        }
        webView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Loading the URL itself and returning true keeps every followed link in this WebView
        // instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(termsUrl);

        // Returning true consumes the long press, so no selection or context menu starts; haptic
        // feedback is turned off to match.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
