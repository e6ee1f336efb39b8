/*
 * Lets the user pick one or more contacts and returns them to the calling activity as a result.
 * Options arrive as intent extras, and each extra overrides its field default only when present.
 * ContactSelectionFragment shows the list and reports picks through addContact and removeContact;
 * selectedContacts is the shared state behind getSelectedContacts. In multi-select mode a
 * horizontal strip of chosen contacts and a confirm button appear once something is picked. The
 * result is RESULT_OK with the list under "KEY_RESULT", or RESULT_CANCELED. Because onPause
 * finishes the activity, leaving the screen ends the selection.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactSelectionActivity extends BaseActivity
        implements ContactSelectionListener {
    /**
     * Defaults used when the starting intent omits the matching extra; a null exceptionContacts
     * means no contact list was passed in.
     */
    private ContactSelectionFragment.ContactType contactType = ContactSelectionFragment.ContactType.APP;
    private boolean singleSelection = false;
    private boolean hideCallIcons = true;
    private List<String> exceptionContacts = null;
    private int fabDrawableId = R.drawable.ic_done_black_24dp;

    Toolbar toolbar;
    RecyclerView recyclerView;
    SelectedContactAdapter adapter;
    LinearLayoutManager layoutManager;
    FloatingActionButton fab;
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    Fragment fragment;
    private String title;
    TextView chosenContactsView;

    /**
     * Opens the picker in single-selection mode with call icons hidden; the caller gets the picked
     * contact in onActivityResult under request code 1050.
     */
    public static void start(Activity activity, ContactSelectionFragment.ContactType contactType) {
        Intent intent = new Intent(activity, ContactSelectionActivity.class);
        intent.putExtra("KEY_CONTACT_TYPE", contactType);
        intent.putExtra("KEY_SINGLE_SELECTION", true);
        intent.putExtra("KEY_HIDE_CALL_ICONS", true);
        activity.startActivityForResult(intent, 1050);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selection);

        Intent intent = getIntent();
        if (intent.hasExtra("KEY_CONTACT_TYPE"))
            this.contactType = (ContactSelectionFragment.ContactType) intent.getSerializableExtra("KEY_CONTACT_TYPE");

        if (intent.hasExtra("KEY_EXCEPTION_CONTACTS"))
            this.exceptionContacts = Arrays.asList(intent.getStringArrayExtra("KEY_EXCEPTION_CONTACTS"));

        if (intent.hasExtra("KEY_FAB_DRAWABLE_ID"))
            this.fabDrawableId = intent.getIntExtra("KEY_FAB_DRAWABLE_ID", R.drawable.ic_done_black_24dp);

        if (intent.hasExtra("KEY_HIDE_CALL_ICONS"))
            this.hideCallIcons = intent.getBooleanExtra("KEY_HIDE_CALL_ICONS", true);

        if (intent.hasExtra("KEY_SINGLE_SELECTION"))
            this.singleSelection = intent.getBooleanExtra("KEY_SINGLE_SELECTION", false);

        // Without a "KEY_TITLE" extra the title falls back to the selectContacts string resource.
        if(intent.hasExtra("KEY_TITLE"))
            this.title = intent.getStringExtra("KEY_TITLE");
        else
            this.title = AppContext.context.getString(R.string.selectContacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(this.title);
        }

        recyclerView = (RecyclerView) findViewById(R.id.rvSelectedPeople);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // In single-selection mode the first pick finishes the activity, so no confirm button is
        // needed.
        if (this.singleSelection) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(this.fabDrawableId);
            fab.setOnClickListener(this::onFabClick);
        }

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectedContactAdapter(this);
        recyclerView.setAdapter(adapter);

        chosenContactsView = (TextView) findViewById(R.id.tv_chosen_contacts);

        // The strip stays hidden until the first contact is added.
        recyclerView.setVisibility(View.GONE);

        fragment = ContactSelectionFragment.newInstance(this.contactType, this.singleSelection, this.hideCallIcons, exceptionContacts);
        // The fragment is kept in a field because removeContact later casts it to
        // ContactListRefreshable to refresh it.
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, fragment, ContactSelectionFragment.getFragmentTag()).commit();
        // This also hides the confirm button that was just made visible in multi-select mode, so
        // it first appears when the first contact is added.
        hideChosenViews();
    }

    private void onFabClick(View view) {
        finishWithResult();
    }

    private void hideChosenViews() {
        recyclerView.setVisibility(View.GONE);
        chosenContactsView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        layoutParams.setMargins(0, 0, 0, 0); // left, top, right, bottom
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as another activity covering this one, finishes the picker; unless
        // finishWithResult already ran, the caller sees RESULT_CANCELED, the default result.
        finish();
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public final void removeContact(Contact contactObj) {
        // The size is checked before removal, so removing the last remaining contact, for example
        // going from 1 to 0, hides the strip and the confirm button.
        if (selectedContacts.size() == 1) {
            hideChosenViews();
        }
        selectedContacts.remove(contactObj);
        // The adapter is given a copy of the list, then the fragment is refreshed so its list
        // matches the new selection.
        if (adapter != null) adapter.updateContacts(selectedContacts);
        ((ContactListRefreshable) fragment).refresh();
    }

    @Override
    public final void addContact(Contact contactObj) {
        // Only the first addition, going from 0 to 1, reveals the strip and the confirm button,
        // and only in multi-select mode.
        if (selectedContacts.size() == 0) {
            if (!singleSelection) {
                recyclerView.setVisibility(View.VISIBLE);
                chosenContactsView.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
            layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appButtonHeight)); // left, top, right, bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        selectedContacts.add(contactObj);
        if (adapter != null) adapter.updateContacts(selectedContacts);
        // In single-selection mode the list holds exactly one contact when the activity finishes.
        if (singleSelection) {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // An empty selection is returned as RESULT_CANCELED with an empty intent. The list is
        // stored as a Serializable ArrayList, so Contact must be serializable for the result to be
        // delivered.
        if (selectedContacts.size() > 0) {
            data.putExtra("KEY_RESULT", selectedContacts);
            setResult(RESULT_OK, data);

        } else
            setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button always cancels, discarding any contacts already picked.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter for the chosen-contacts strip; it keeps its own copy of the selection, which is
     * replaced in full on each change.
     */
    final class SelectedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        ArrayList<Contact> contacts = new ArrayList<>();

        private SelectedContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Clearing and refilling, then calling notifyDataSetChanged, redraws every item; there is
         * no per-item animation.
         */
        final void updateContacts(ArrayList<Contact> newContacts) {
            this.contacts.clear();
            this.contacts.addAll(newContacts);
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            return this.contacts.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // Every item reports view type 5000, the only type onCreateViewHolder inflates; any
            // other type would get a null holder.
            return 5000;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == 5000) {
                View view = LayoutInflater.from(this.context).
                        inflate(R.layout.selected_contact_single_item, parent, false);
                viewHolder = new SelectedContactViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            SelectedContactViewHolder holder = (SelectedContactViewHolder) viewHolder;

            ImageView sdcardIcon = (ImageView) holder.itemView.findViewById(R.id.ivRemoveSelection);
            sdcardIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The listener captures the position at bind time and removes that entry
                    // through the activity, which then pushes a fresh copy back here.
                    removeContact(contacts.get(position));
                }
            });
            // Reads from the activity's list rather than the adapter's copy; the two hold the same
            // contacts after each updateContacts.
            Contact currentContact = ContactSelectionActivity.this.selectedContacts.get(holder.getAdapterPosition());
            String name = currentContact.name;
            // Label fallback: name first, then phone number, then the "unknown" string; for
            // example, a contact with no name and number "123" is labelled "123".
            if (TextUtils.isEmpty(name)) {
                name = currentContact.phoneNumber;
            }
            if (TextUtils.isEmpty(name)) {
                name = ContactSelectionActivity.this.getString(R.string.unknown);
            }
            // The label is passed to the image loader together with the contact's image URI and
            // the holder's image view.
            ImageUtil.loadContactImage(ContactSelectionActivity.this, ContactSelectionActivity.this.selectedContacts.get(holder.getAdapterPosition()).imageUri, holder.imageView, name);
        }

        /**
         * Caches the image view so binding does not look it up again.
         */
        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            private SelectedContactViewHolder(View view) {
                super(view);
                this.imageView = (ImageView) view.findViewById(R.id.ivPhoneContactImage);
            }
        }
    }
}
