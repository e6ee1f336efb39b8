/*
 * Shows the agreement step before sign-up. Within one line of text, the part between double quotes
 * becomes a link that opens the terms screen. The accept handler records acceptance in UserSession
 * and moves on to SignupActivity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.language.LocaleConfigurator;
import com.elvalio.itelmobiledialer.data.UserSession;

public class TermsConditionAgreeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is inflated and the string below is read.
        LocaleConfigurator.applyLanguage(getApplicationContext());
        setContentView(R.layout.terms_condition_agree_layout);

        TextView tv = (TextView) findViewById(R.id.tvReadTheTerms);
        String text = getString(R.string.readTheTerms);

        // The link runs from the first double quote to one past the last, quotes included; for
        // Read the "Terms" here, quotes at 9 and 15 give the span 9 to 16. The string needs at
        // least one double quote.
        int firstQuoteIndex = text.indexOf('\"');
        int lastQuoteIndex = text.lastIndexOf('\"');

        int firstTagIndex = firstQuoteIndex;
        int lastTagIndex = lastQuoteIndex + 1;

        SpannableString spannable = new SpannableString(text);

        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TermsConditionAgreeActivity.this.startActivity(new Intent(TermsConditionAgreeActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                tp.setColor(ContextCompat.getColor(TermsConditionAgreeActivity.this, R.color.appBlue));
                tp.setUnderlineText(false);
            }
        };

        spannable.setSpan(cs, firstTagIndex, lastTagIndex, 0);

        tv.setLinksClickable(true);
        // LinkMovementMethod routes taps on the text to the span's onClick; without it the span
        // would only be coloured.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Has the public View-taking signature of a layout onClick handler. Acceptance is recorded
     * before SignupActivity opens with CLEAR_TOP.
     */
    public void acceptTermsAndCondition(View view) {
        UserSession.acceptTerms();
        Intent intent = new Intent(TermsConditionAgreeActivity.this, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
