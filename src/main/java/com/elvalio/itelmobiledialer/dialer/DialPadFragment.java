/*
 * Wires a key pad layout to a NumberView: each key of the table inserts its label, the back button
 * deletes, and every edit passes the full text to the host activity when it is a DialPadListener.
 * The call button reads the number and looks for the fragment under ContactSelectionFragment's tag
 * to choose between the transferring picker's pick and a plain call.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.interfaces.DialPadListener;
import com.elvalio.itelmobiledialer.util.CallLauncher;

/**
 * The key pad of the dial pad screen and of the in-call picker. Each change of the number goes to
 * a host that is a DialPadListener (its contact list follows it). The call button calls the
 * number, or, in the in-call picker, picks it as its contact list would.
 */
public class DialPadFragment extends Fragment {

    /**
     * Set in onCreateView; the key listeners and call() read it, so they only work once the view
     * exists.
     */
    NumberView numberField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dial_pad_fragment, container, false);
        numberField = view.findViewById(R.id.dialedNumber);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sent after every insert or delete with the whole text, so the host can filter
                // its list by it; a host that is not a listener gets nothing.
                if (getActivity() instanceof DialPadListener) {
                    ((DialPadListener) getActivity()).onNumberChanged(s.toString());
                }
            }
        });
        // Every key of the table types its own label.
        TableLayout keys = view.findViewById(R.id.tableLayout);
        for (int i = 0; i < keys.getChildCount(); i++) {
            // Each child of the table is treated as a row and each child of a row as a key whose
            // own text is what it types, so the labels in the layout decide the digits.
            TableRow row = (TableRow) keys.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        numberField.insertDigit(((TextView) v).getText().toString());
                    }
                });
            }
        }
        view.findViewById(R.id.bDialPadBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberField.backspace();
            }
        });
        view.findViewById(R.id.imageButtonCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        return view;
    }

    void call() {
        String number = numberField.getNumber();
        // An empty field neither calls nor picks.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // A list added under ContactSelectionFragment's tag in this same fragment manager decides
        // what the button does.
        Fragment list = getParentFragmentManager().findFragmentByTag(ContactSelectionFragment.tag());
        // In the in-call picker the typed number counts as a tapped contact: it is transferred to
        // or added, and then the picker closes.
        if (list instanceof CallTransferringContactSelectionFragment) {
            ((CallTransferringContactSelectionFragment) list).pick(number);
        } else {
            // Any other list, or none, leads to an ordinary outgoing call.
            CallLauncher.startCall(getActivity(), number);
        }
    }
}
