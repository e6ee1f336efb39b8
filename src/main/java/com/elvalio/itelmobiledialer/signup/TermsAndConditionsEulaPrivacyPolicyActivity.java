/*
 * Shows a legal document in a WebView, chosen by the Serializable type extra, with a back image
 * that closes the screen and the Next view hidden. The enum has one value, so the map holds one
 * URL. A missing extra falls back to TERMS_AND_SERVICE, so the lookup always finds a URL.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.HashMap;

public class TermsAndConditionsEulaPrivacyPolicyActivity extends BaseActivity {

    ImageView backImage;
    WebView webView;
    TextView nextView;

    public enum Type {TERMS_AND_SERVICE};

    Type type = Type.TERMS_AND_SERVICE;

    /**
     * The capacity of 3 is only an initial size; onCreate puts one entry.
     */
    HashMap<Type, String> urlByType = new HashMap<>(3);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);

        // getSerializableExtra returns null when the extra is absent; the check below turns that
        // into the default type.
        type = (Type) getIntent().getSerializableExtra("type");
        if (type == null) {
            type = Type.TERMS_AND_SERVICE;
        }

        nextView = (TextView) findViewById(R.id.tvNext);
        backImage = (ImageView) findViewById(R.id.ivBack);
        webView = (WebView) findViewById(R.id.webView);
        urlByType.put(Type.TERMS_AND_SERVICE, "https://www.carrier.example/ru/support/offer/");

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });


        nextView.setVisibility(View.GONE);

        String loadUrl = urlByType.get(type);

        // Overview mode with a wide viewport lays the page out at its own width and zooms out to
        // fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.loadUrl(loadUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
