package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.az.teleport.R;

/**
 * A dialog with a title, an editable text and two buttons, used to edit a sent chat message.
 * Title, text and buttons are set before show().
 */
public class MessageDialog extends Dialog {
    public String title;
    public String message;
    private String positiveText;
    private String negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private EditText input;

    public MessageDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
    }

    /** The text as edited; the starting message until the dialog is shown. */
    public String getText() {
        return input == null ? message : input.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_message);
        ((TextView) findViewById(R.id.dialogTitle)).setText(title);
        input = findViewById(R.id.dialogInput);
        input.setText(message);
        if (message != null) {
            input.setSelection(message.length());
        }
        Button positive = findViewById(R.id.dialogPositive);
        positive.setText(positiveText);
        positive.setOnClickListener(positiveListener);
        Button negative = findViewById(R.id.dialogNegative);
        negative.setText(negativeText);
        negative.setOnClickListener(negativeListener != null ? negativeListener : v -> dismiss());
    }
}
