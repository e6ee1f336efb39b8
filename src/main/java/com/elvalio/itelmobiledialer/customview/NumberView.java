package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The dial pad's number field: the keypad types into it at the cursor, so a digit replaces a
 * selection and backspace removes the selection or the digit before the cursor.
 */
public class NumberView extends AppCompatEditText {

    public NumberView(Context context) {
        super(context);
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void insertDigit(String digit) {
        Editable text = getText();
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        text.replace(start, end, digit);
        setSelection(start + digit.length());
    }

    /** The typed number as it stands (the key pad's hosts filter and call with it). */
    public String getNumber() {
        return getText() == null ? "" : getText().toString();
    }

    public void backspace() {
        Editable text = getText();
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        if (start != end) {
            text.delete(start, end);
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
    }
}
