/*
 * Lets the user send one contact card, a name with one or more semicolon-separated numbers, to
 * several app users chosen in a ContactSelectionFragment. The fragment reports picks through
 * addContact and removeContact and reads the current picks through getSelectedContacts. The
 * activity mirrors the selection in a horizontal strip of avatars, which is visible together with
 * the send button only while something is selected. Pressing send broadcasts one outgoing message
 * per number per recipient and closes the screen. Any pause also finishes the activity, so the
 * selection is not kept once the screen is left.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;

public class ShareSingleContactWithMultiplePersonActivity extends BaseActivity implements ContactSelectionListener {

    Toolbar toolbar;
    Fragment contactFragment;
    RecyclerView selectedPeopleList;
    ShareSingleContactWithMultiplePersonActivity.SelectedContactAdapter adapter;
    /**
     * Selection owned by the activity; the fragment reads it through getSelectedContacts, and the
     * adapter works on a copy.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    ImageView sendButton;
    LinearLayoutManager layoutManager;
    /**
     * Both extras are required; the number may hold several numbers joined by semicolons.
     */
    String contactNumber = null, contactName = null;
    String[] contactNumbers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.shareContact));
        }
        selectedPeopleList = (RecyclerView) findViewById(R.id.rvSelectedPeople);
        sendButton = (ImageView) findViewById(R.id.ivSendContact);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedPeopleList.setLayoutManager(layoutManager);
        adapter = new ShareSingleContactWithMultiplePersonActivity.SelectedContactAdapter(this);
        selectedPeopleList.setAdapter(adapter);
        // Hidden until the first contact is picked.
        selectedPeopleList.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        Bundle b = getIntent().getExtras();
        contactName = b.getString("CONTACT_NAME");
        contactNumber = b.getString("CONTACT_NUMBER");
        // A missing name or number ends the screen before the fragment is added.
        if (contactName == null || contactNumber == null) {
            AppLog.showToast("Sorry. This contact cannot be shared.");
            finish();
            return;
        }
        //this part is for multiple support
        contactNumbers = contactNumber.split(";");


        // The broadcaster that carries each message to the service has no manager of its own.
        IntentUtil.IntentBroadcaster.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.APP);
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag()).commit();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: numbers "111;222" with three recipients send six messages, each shaped
                // like contact:{{name,111}} or contact:{{name,222}}.
                if (selectedContacts.size() > 0) {

                    for (String contactNumber : contactNumbers) {
                        String message = "contact:{{" + contactName + "," + contactNumber + "}}";

                        for (Contact contact : selectedContacts)
                            IntentUtil.IntentBroadcaster.broadcastActionWithExtras(IntentUtil.IntentType.OUTGOING_MESSAGE, contact.phoneNumber, message);
                    }

                    AppLog.showToast("Shared with " + selectedContacts.size() + " person.");
                    finish();
                } else {
                    AppLog.showToast("Please select at least 1 contact.");
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen for any reason, such as opening another app, discards the selection
        // by finishing.
        finish();
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        return this.selectedContacts;
    }

    @Override
    public final void removeContact(Contact contact) {
        // Checked before removal, so the strip and the send button hide exactly when the last
        // contact goes.
        if (selectedContacts.size() == 1) {
            selectedPeopleList.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
        // After removal, the adapter's copy is replaced and the fragment is refreshed so its list
        // shows the contact as unselected.
        selectedContacts.remove(contact);
        if (adapter != null) {
            adapter.updateItems(selectedContacts);
        }

        ((ContactListRefreshable) contactFragment).refresh();
    }

    @Override
    public final void addContact(Contact contact) {
        // A size of zero before adding means this is the first pick, which reveals the strip and
        // the send button.
        if (selectedContacts.size() == 0) {

            selectedPeopleList.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
        selectedContacts.add(contact);
        if (adapter != null) {
            adapter.updateItems(selectedContacts);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity; false is returned for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Shows the selected contacts in the horizontal strip, each with a remove control that hands
     * the contact back to removeContact.
     */
    final class SelectedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        /**
         * The adapter keeps its own list, refilled from the activity's selection by updateItems,
         * so later changes to selectedContacts appear only after the next update.
         */
        ArrayList<Contact> items = new ArrayList<>();


        private SelectedContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Clears the list, copies the given items in order and redraws every row.
         */
        final void updateItems(ArrayList<Contact> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();


        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder vh = null;
            View v;
            // 5000 is the only type getItemViewType returns, so every row gets the
            // selected-contact layout.
            if (viewType == 5000) {
                v = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, viewGroup, false);
                vh = new SelectedContactViewHolder(v);
            }

            return vh;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            final SelectedContactViewHolder holder = (SelectedContactViewHolder) viewHolder;

            ImageView ivRemoveSelection = (ImageView) holder.itemView.findViewById(R.id.ivRemoveSelection);

            ivRemoveSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The position is captured when the row is bound; the full rebind from
                    // notifyDataSetChanged after each update keeps it matching items.
                    removeContact(items.get(position));

                }
            });

            // Photo and name come from the activity's list at the holder's adapter position, which
            // lines up with items because updateItems copies that list in order.
            ImageUtil.loadContactImage(ShareSingleContactWithMultiplePersonActivity.this, selectedContacts.get(holder.getAdapterPosition()).imageUri, holder.contactImage, selectedContacts.get(holder.getAdapterPosition()).name);
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }


        @Override
        public final int getItemViewType(int position) {

            int viewType;


            viewType = 5000;


            return viewType;
        }

        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            ImageView contactImage;

            private SelectedContactViewHolder(View itemView) {
                super(itemView);

                // Only the photo view is cached; the remove icon is looked up again on each bind.
                this.contactImage = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);


            }
        }
    }
}
