/*
 * Shows the About screen: a toolbar with an up button, the installed app version and an underlined
 * terms-of-use text. onCreate binds the views and fills them in order. Tapping that text runs this
 * activity's onClick, which opens either the terms page in WebViewActivity or the license link
 * through ACTION_VIEW, chosen by DialerConfig.variant. The span attached to the text has its own
 * click handler, which opens the terms page in WebViewActivity.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.config.DialerConfig;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.WebViewActivity;

import java.util.Locale;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    TextView licensesText;
    TextView versionText;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        licensesText = (TextView) findViewById(R.id.textLicences);
        versionText = (TextView) findViewById(R.id.textVersion);


        // If the package lookup throws NameNotFoundException, the rest of this block is skipped,
        // so the terms text is never set and gets no click listener; the toolbar setup before it
        // has already run.
        try {
            setSupportActionBar(toolbar);

            if(getSupportActionBar()!=null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().show();
                getSupportActionBar().setTitle(getString(R.string.title_about));
            }

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            // e.g. a version string "Version" and versionName "2.1" give "Version 2.1".
            versionText.setText(getString(R.string.version) + " " + versionName);

            SpannableString content;
            content = new SpannableString(getString(R.string.terms_of_use));
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setUnderlineText(true);
                }

                public void onClick(View view) {

                    Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                    intent.putExtra("url", getString(R.string.terms_url));
                    startActivity(intent);
                }
            };
            Locale.getDefault().getLanguage();

            // The span covers the whole string, so every character is underlined and part of the
            // link.
            content.setSpan( clickableSpan,0,content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            licensesText.setText(content);
            licensesText.setOnClickListener(this);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the call still passes on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.textLicences){
            // DialerConfig fixes variant to SALAM, so this branch is the one taken.
            if (DialerConfig.variant == DialerService.DialerVariant.SALAM) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.terms_url));
                startActivity(intent);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.licenseLink)));
                startActivity(i);
            }
        }
    }
}
