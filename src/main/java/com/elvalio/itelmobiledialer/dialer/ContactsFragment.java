package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;

/**
 * The dial pad screen's contact list: the whole phone book, filtered by the typed number or the
 * search query. Scrolling it asks the host to move the key pad out of the way.
 */
public class ContactsFragment extends ContactListFragment {

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    public void filter(String text) {
        setSearchText(text);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.rv);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy != 0 && getActivity() instanceof Controllable) {
                    ((Controllable) getActivity()).onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD);
                }
            }
        });
    }
}
