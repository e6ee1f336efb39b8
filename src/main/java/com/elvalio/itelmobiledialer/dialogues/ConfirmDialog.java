/*
 * A two-button confirmation whose texts and click handlers are public fields that onCreate copies
 * into the layout. Nothing is dismissed for the caller, so each handler has to close the dialog
 * itself when that is wanted.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.az.teleport.R;

/**
 * A yes/no question. The caller fills the texts and the two click listeners before show(); the
 * listeners decide themselves whether to dismiss.
 */
public class ConfirmDialog extends Dialog {
    /**
     * Read only once, in onCreate, so they must be set before the first show(); a later change
     * does not reach the views.
     */
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public View.OnClickListener onConfirm;
    public View.OnClickListener onCancel;

    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.confirm_title)).setText(title);
        ((TextView) findViewById(R.id.confirm_message)).setText(message);
        Button positive = findViewById(R.id.confirm_positive);
        Button negative = findViewById(R.id.confirm_negative);
        positive.setText(positiveText);
        negative.setText(negativeText);
        // A null listener leaves that button doing nothing when tapped, and the dialog stays open.
        positive.setOnClickListener(onConfirm);
        negative.setOnClickListener(onCancel);
    }
}
