/*
 * Lets the user pick contacts through an embedded ContactSelectionFragment and shares each pick as
 * a vCard file in a one-to-one chat or a group. The activity owns the list of picked contacts. It
 * exposes that list through the ContactSelectionListener methods, and after each add or remove it
 * copies the list into the adapter of a horizontal strip. When the share button is tapped, each
 * contact is written to a .vcf file in external storage. A message row is then inserted for it,
 * group or one-to-one, optionally quoting an earlier message, and an upload request is broadcast
 * for the file. After the loop the activity reports the count and finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareMultipleContactInChatActivity extends BaseActivity implements ContactSelectionListener {
    /**
     * The activity's own list of picked contacts. The adapter only receives copies of it, so every
     * change must be followed by updateContacts.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    ContactAdapter adapter;
    RecyclerView selectedPeopleList;
    LinearLayoutManager layoutManager;
    Fragment contactFragment;

    /**
     * The chat target comes from the intent. A one-to-one chat sets phoneNumber, and a group sets
     * groupId with isGroup true.
     */
    String phoneNumber;
    String groupId;
    boolean isGroup = false;
    FloatingActionButton shareButton;
    /**
     * When non-null, every shared contact's message row also carries fields copied from the
     * message stored under this call id.
     */
    String quotedCallId = null;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_layout);

        if (this.getIntent().hasExtra("QUOTE_MESSAGE_CALL_ID")) {
            this.quotedCallId = this.getIntent().getStringExtra("QUOTE_MESSAGE_CALL_ID");
        }

        // A phone number takes precedence, so an intent holding both extras is treated as a
        // one-to-one chat.
        if (this.getIntent().hasExtra("KEY_PHONE_NUMBER")) {
            this.phoneNumber = this.getIntent().getStringExtra("KEY_PHONE_NUMBER");
            this.isGroup = false;
        } else if (this.getIntent().hasExtra("KEY_GROUP_ID")) {
            this.groupId = this.getIntent().getStringExtra("KEY_GROUP_ID");
            this.isGroup = true;
        } else {
            // finish() only schedules the close, so the rest of onCreate still runs with both
            // targets null.
            this.finish();
        }


        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (isGroup)
                getDelegate().getSupportActionBar().setTitle(getString(R.string.shareContactInGroup));
            else
                getDelegate().getSupportActionBar().setTitle(getString(R.string.shareContactInChat));
        }

        this.selectedPeopleList = this.findViewById(R.id.rvSelectedPeople);
        this.shareButton = this.findViewById(R.id.ivShareContact);

        // The strip scrolls horizontally and stays hidden until addContact receives the first
        // contact.
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.selectedPeopleList.setLayoutManager(layoutManager);
        this.adapter = new ContactAdapter(this);
        this.selectedPeopleList.setAdapter(adapter);
        this.selectedPeopleList.setVisibility(View.GONE);

        // On a restore the fragment manager has already re-added the fragment, so it is looked up
        // by tag. A fresh one is added only when none is found, which avoids stacking two lists in
        // the holder.
        if (savedInstanceState != null)
            this.contactFragment = getSupportFragmentManager().findFragmentByTag(ContactSelectionFragment.getFragmentTag());
        if (this.contactFragment == null) {
            this.contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.ALL);
            getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag()).commit();
        }

        this.shareButton.setOnClickListener(
                v -> {

                    // The button is disabled before the loop so it takes no further taps. It is
                    // never re-enabled, because the activity finishes after the loop.
                    shareButton.setEnabled(false);

                    for (Contact contact : selectedContacts) {
                        try {
                            VCard vcard = new VCard();    // Create the vCard
                            // A name of fewer than four whitespace-separated words becomes the
                            // formatted name. For example, "Ann Lee" splits into 2 words and goes
                            // to FN, while "A B C D" splits into 4 and the whole string becomes
                            // the structured given name. A null name passes null to setProperty.
                            if (contact.name == null || contact.name.trim().split("\\s+").length < 4) {
                                FormattedName ff = contact.name == null ? null : new FormattedName(contact.name);
                                vcard.setProperty(FormattedName.class, ff);
                            } else {
                                StructuredName sn1 = new StructuredName();
                                sn1.setGiven(contact.name);
                                vcard.setProperty(StructuredName.class, sn1);
                            }
                            // The array is empty, so the telephone property is written with no
                            // TYPE parameters.
                            TelephoneType[] addressTypes = {};
                            Telephone t = new Telephone(contact.phoneNumber);
                            t.getTypes().addAll(Arrays.asList(addressTypes));
                            vcard.addProperty(t);

                            File baseDirectory = Environment.getExternalStorageDirectory();
                            // The file is named after the contact's number in the storage root.
                            // Two picks with the same number therefore write the same path, and
                            // the later file replaces the earlier one before it is uploaded.
                            File file = new File(baseDirectory, "/" + contact.phoneNumber + ".vcf");
                            // Try-with-resources closes the stream, so the vCard is fully written
                            // before its path is stored and broadcast.
                            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                                Ezvcard.write(vcard).go(out);
                            }

                            String filePath = file.getAbsolutePath();

                            // There are four branches, group or one-to-one, each with or without a
                            // quote. All of them insert a row keyed by a new id and broadcast an
                            // upload request carrying that same id.
                            if (isGroup) {
                                if (this.quotedCallId != null) {
                                    Cursor cursor;
                                    MessageEntry messageEntry = new MessageEntry();
                                    // The lookup key wraps the file path in a fixed marker.
                                    // groupName also holds the path, while number holds the group
                                    // id.
                                    messageEntry.lookupKey = "senderSendFILESender:{{{" + filePath + "}}}";
                                    messageEntry.name = "";
                                    // Group rows add the server time offset to the local clock.
                                    // The one-to-one rows below use the local clock alone.
                                    messageEntry.timeStamp = System.currentTimeMillis() + UserSession.getServerTimeOffset();
                                    messageEntry.flags = 0;
                                    messageEntry.mode = 0;
                                    messageEntry.category = -1;
                                    // The name is empty here, so this id is the current
                                    // millisecond count as text. As in the other branches, it has
                                    // a sequence suffix.
                                    messageEntry.groupId = System.currentTimeMillis() + messageEntry.name + NumberFormatter.getSequence();
                                    messageEntry.number = groupId;
                                    messageEntry.groupName = filePath;
                                    messageEntry.count = 1;
                                    // In the quoted branches buddyPublicKey repeats the row's own
                                    // id.
                                    messageEntry.buddyPublicKey = messageEntry.groupId;
                                    // Only the first row found for the quoted call id is used. If
                                    // no row is found, the quote fields are simply left unset.
                                    cursor = MessageStore.MessageQuery.getMessagesByCaller(quotedCallId);

                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            Message message = new Message(cursor);
                                            messageEntry.privateKey = message.content;
                                            // If the quoted message was sent from the self marker
                                            // number, the user's own number is stored as the
                                            // quoted sender instead.
                                            if (message.phoneNumber.equals(MessageFragmentGroup.selfNumber)) {
                                                messageEntry.filePath = UserSession.getOwnNumber();
                                            } else {
                                                messageEntry.filePath = message.phoneNumber;
                                            }

                                            // The quoted data is spread over reused fields:
                                            // privateKey holds the quoted content, filePath holds
                                            // the quoted sender, content holds the quoted file
                                            // path, and buddySeed holds the quoted message's ocid.
                                            messageEntry.content = message.filePath;
                                            messageEntry.buddySeed = message.ocid;
                                        }
                                        cursor.close();
                                    }

                                    // The expiry comes from the burn schedule of the group.
                                    // A value of -1 means no expiry.
                                    messageEntry.expireTime = Burner.getInstance(this).hasScheduledTime(groupId) ?
                                            Burner.getInstance(this).getScheduledTime(groupId) : -1L;
                                    DataHelper.getInstance(this).insertGroupMessage(messageEntry);
                                    // The sender name is empty, so sendFileUploadIntent keys the
                                    // expiry by the group id and sets the bag's incoming flag.
                                    sendFileUploadIntent("", groupId, filePath, messageEntry.groupId);
                                } else {
                                    // This row has the same fields as the quoted group row, minus
                                    // the quote fields and buddyPublicKey.
                                    MessageEntry messageEntry = new MessageEntry();
                                    messageEntry.lookupKey = "senderSendFILESender:{{{" + filePath + "}}}";
                                    messageEntry.name = "";
                                    messageEntry.timeStamp = System.currentTimeMillis() + UserSession.getServerTimeOffset();
                                    messageEntry.flags = 0;
                                    messageEntry.mode = 0;
                                    messageEntry.count = 1;
                                    messageEntry.category = -1;
                                    messageEntry.groupId = System.currentTimeMillis() + messageEntry.name + NumberFormatter.getSequence();
                                    messageEntry.number = groupId;
                                    messageEntry.groupName = filePath;
                                    messageEntry.expireTime = Burner.getInstance(this).hasScheduledTime(groupId) ?
                                            Burner.getInstance(this).getScheduledTime(groupId) : -1L;
                                    DataHelper.getInstance(this).insertGroupMessage(messageEntry);

                                    sendFileUploadIntent("", groupId, filePath, messageEntry.groupId);
                                }
                            } else {
                                if (this.quotedCallId != null) {
                                    Cursor cursor;
                                    MessageEntry messageEntry = new MessageEntry();
                                    messageEntry.lookupKey = "senderSendFILESender:{{{" + filePath + "}}}";
                                    // Here the name holds the peer's number, so it appears in the
                                    // id. For example, if the clock reads 1000 and the number is
                                    // "555", the id starts with "1000555", followed by the
                                    // sequence value.
                                    messageEntry.name = phoneNumber;
                                    messageEntry.timeStamp = System.currentTimeMillis();
                                    messageEntry.flags = 0;
                                    messageEntry.mode = 0;
                                    messageEntry.category = -1;
                                    messageEntry.groupId = System.currentTimeMillis() + messageEntry.name + NumberFormatter.getSequence();
                                    messageEntry.groupName = filePath;
                                    messageEntry.count = 1;
                                    messageEntry.buddyPublicKey = messageEntry.groupId;
                                    cursor = MessageStore.MessageQuery.getMessagesByCaller(quotedCallId);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        Message message = new Message(cursor);
                                        messageEntry.privateKey = message.content;
                                        messageEntry.filePath = message.phoneNumber;
                                        messageEntry.content = message.filePath;
                                        messageEntry.buddySeed = message.ocid;
                                    }
                                    if (cursor != null) cursor.close();

                                    // The expiry and the upload target in this branch come from
                                    // MessageFragment.currentNumber, not from this activity's
                                    // phoneNumber. The unquoted branch below uses phoneNumber for
                                    // the upload.
                                    messageEntry.expireTime = Burner.getInstance(this).hasScheduledTime(MessageFragment.currentNumber) ?
                                            Burner.getInstance(this).getScheduledTime(MessageFragment.currentNumber) : -1L;
                                    DataHelper.getInstance(this).insertMessage(messageEntry);
                                    sendFileUploadIntent(MessageFragment.currentNumber, "", filePath, messageEntry.groupId);
                                } else {
                                    MessageEntry messageEntry = new MessageEntry();
                                    messageEntry.lookupKey = "senderSendFILESender:{{{" + filePath + "}}}";
                                    messageEntry.name = phoneNumber;
                                    messageEntry.timeStamp = System.currentTimeMillis();
                                    messageEntry.flags = 0;
                                    messageEntry.mode = 0;
                                    messageEntry.category = -1;
                                    messageEntry.groupId = System.currentTimeMillis() + messageEntry.name + NumberFormatter.getSequence();
                                    messageEntry.groupName = filePath;
                                    messageEntry.expireTime = Burner.getInstance(this).hasScheduledTime(MessageFragment.currentNumber) ?
                                            Burner.getInstance(this).getScheduledTime(MessageFragment.currentNumber) : -1L;
                                    DataHelper.getInstance(this).insertMessage(messageEntry);
                                    sendFileUploadIntent(phoneNumber, "", filePath, messageEntry.groupId);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The reported count is the size of the whole selection, whether or not every
                    // contact was shared.
                    AppLog.show(getString(R.string.shared) + " " + selectedContacts.size() + " " + getString(R.string.contact));
                    setResult(RESULT_OK);
                    finish();

                }
        );
    }

    /**
     * Any pause, such as leaving for another app, closes the activity, so the selection is lost
     * and nothing is shared.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.finish();
    }

    /**
     * The up arrow closes the screen without a result. Every other item is left unhandled by
     * returning false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else
            return false;
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        return this.selectedContacts;
    }

    /**
     * The size is checked before the removal, so the strip hides when its last contact goes. The
     * fragment is then refreshed so its own list reflects the removal; this cast requires the
     * fragment to implement ContactListRefreshable.
     */
    @Override
    public final void removeContact(Contact contact) {
        if (this.selectedContacts.size() == 1)
            this.selectedPeopleList.setVisibility(View.GONE);
        this.selectedContacts.remove(contact);
        if (adapter != null) adapter.updateContacts(this.selectedContacts);
        ((ContactListRefreshable) this.contactFragment).refresh();
    }

    /**
     * The strip is shown on the first add. The contact is appended without any check for
     * duplicates.
     */
    @Override
    public final void addContact(Contact contact) {
        if (this.selectedContacts.size() == 0)
            this.selectedPeopleList.setVisibility(View.VISIBLE);
        this.selectedContacts.add(contact);
        if (adapter != null) adapter.updateContacts(this.selectedContacts);
    }

    /**
     * Shows the picked contacts in the strip from its own copied list, using a single view type.
     */
    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_SELECTED_CONTACT = 5000;

        Context context;
        ArrayList<Contact> contacts = new ArrayList<>();

        private ContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * The list is copied rather than shared, so the strip changes only when this method is
         * called.
         */
        public final void updateContacts(ArrayList<Contact> contacts) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_SELECTED_CONTACT) {
                View view = LayoutInflater.from(this.context).inflate(R.layout.selected_contact_single_item, parent, false);
                return new SelectedContactViewHolder(view);
            }
            // The null return is never reached, because getItemViewType always returns
            // TYPE_SELECTED_CONTACT.
            return null;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final SelectedContactViewHolder holder1 = (SelectedContactViewHolder) holder;
            // The remove click uses the bound position in the adapter's copy, while the photo
            // reads the activity's list at the adapter position. The two lists match because every
            // add and remove calls updateContacts.
            holder1.itemView.findViewById(R.id.ivRemoveSelection).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            removeContact(ContactAdapter.this.contacts.get(position));
                        }
                    }
            );
            ImageUtil.loadImage(
                    ShareMultipleContactInChatActivity.this,
                    selectedContacts.get(holder1.getAdapterPosition()).imageUri,
                    holder1.photoView,
                    selectedContacts.get(holder1.getAdapterPosition()).name
            );
        }

        @Override
        public final int getItemCount() {
            return this.contacts.size();
        }

        @Override
        public final int getItemViewType(int position) {
            return TYPE_SELECTED_CONTACT;
        }

        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;

            private SelectedContactViewHolder(View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.ivPhoneContactImage);
            }
        }
    }

    /**
     * Builds a type-1 message bag for a stored file and broadcasts it inside the app. A non-empty
     * name makes this a one-to-one send and keys the expiry by that name; otherwise the expiry is
     * keyed by groupId. For example, name "" and groupId "g1" read the burn schedule of "g1" and
     * set incoming to true.
     */
    private void sendFileUploadIntent(String name, String groupId, String file, String FILESGRPID) {
        Log.d("ShareContact", "File TransfersendIntentMessageFileUploadToDialer");
        // LocalBroadcastManager delivers the intent only to receivers registered in this process
        // for this action.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        long expireTime;
        expireTime = Burner.getInstance(this).hasScheduledTime(TextUtils.isEmpty(name) ? groupId : name) ?
                Burner.getInstance(this).getScheduledTime(TextUtils.isEmpty(name) ? groupId : name) :
                -1L;

        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.groupName = groupId;
        bag.senderName = name;
        // incoming is true whenever a group id is given, so it is set for group sends and false
        // for one-to-one sends, which pass an empty group id.
        bag.incoming = !TextUtils.isEmpty(groupId);
        // The message text carries the absolute path of the vCard file.
        bag.messageText = file;
        // The row's id travels as the bag's call id, the key the upload result is stored back
        // under.
        bag.callId = FILESGRPID;
        bag.expiresAt = expireTime;
        intent.putExtra("fileupload", bag.setType(1).build());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
