/*
 * Shows the outcome of the number request after sign-up. When UserSession reports isSalamUser, it
 * shows the congratulation header, a success message and the formatted virtual number. Otherwise
 * it hides both views and says the request was submitted. The Next button only finishes the
 * activity, returning to whatever started it.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public class RegitrationSuccessfulActivity extends AppCompatActivity {

    TextView congratulationsView;
    TextView messageView;
    TextView virtualNumberView;
    Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regitration_successful);

        congratulationsView = (TextView) findViewById(R.id.congrat);
        messageView = (TextView) findViewById(R.id.text);
        virtualNumberView = (TextView) findViewById(R.id.virtual_number);
        nextButton = (Button) findViewById(R.id.next);

        // Each branch sets both visibilities itself, so the result does not depend on the defaults
        // in the layout.
        if(UserSession.isSalamUser()) {
            congratulationsView.setVisibility(View.VISIBLE);
            virtualNumberView.setText(NumberFormatter.formatNumber(UserSession.getVirtualNumber()));
            messageView.setText(getString(R.string.now_you_become_o_user));
            virtualNumberView.setVisibility(View.VISIBLE);

        } else {
            congratulationsView.setVisibility(View.GONE);
            messageView.setText(getString(R.string.your_request_for_salam_number_is_submitted));
            virtualNumberView.setVisibility(View.GONE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
    }
}
