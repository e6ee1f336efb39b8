package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The in-call picker's contact list: one tap picks a contact, and the call is handed to it
 * (transfercall, with the call's id) or, when members are being added, it is called into the
 * conference (addcall). DialerService reads both on its GUI action.
 */
public class CallTransferringContactSelectionFragment extends ContactSelectionFragment {

    /** Whether a pick adds a member rather than transferring the call. */
    boolean addingMembers;
    String callId;

    public static CallTransferringContactSelectionFragment newInstance(ContactType contactType, String callId) {
        return newInstance(contactType, null, callId, false);
    }

    /** @param existingNumbers the call's members, left out of the list */
    public static CallTransferringContactSelectionFragment newInstance(ContactType contactType, String[] existingNumbers, String callId) {
        return newInstance(contactType, existingNumbers, callId, true);
    }

    private static CallTransferringContactSelectionFragment newInstance(ContactType contactType, String[] existingNumbers,
                                                                        String callId, boolean addingMembers) {
        CallTransferringContactSelectionFragment fragment = new CallTransferringContactSelectionFragment();
        Bundle args = ContactSelectionFragment.newInstance(contactType, true, true,
                existingNumbers == null ? null : Arrays.asList(existingNumbers)).getArguments();
        args.putString("callID", callId);
        args.putBoolean("KEY_ADDING_MEMBERS", addingMembers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callId = getArguments().getString("callID");
        addingMembers = getArguments().getBoolean("KEY_ADDING_MEMBERS");
    }

    /** The picker keeps no selection: the first tap is the pick. */
    @Override
    ContactSelectionListener host() {
        return new ContactSelectionListener() {
            @Override
            public ArrayList<Contact> getSelectedContacts() {
                return new ArrayList<>();
            }

            @Override
            public void addContact(Contact contact) {
                pick(contact.phoneNumber);
            }

            @Override
            public void removeContact(Contact contact) {
            }
        };
    }

    /** Hands the call to {@code number} (or calls it in) and closes the picker. */
    void pick(String number) {
        if (addingMembers) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("addcall", number);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            IntentUtil.sendTransferCallWithId(getActivity(), number, callId);
        }
        getActivity().finish();
    }
}
