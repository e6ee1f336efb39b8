/*
 * Shows the device's phone contacts as a searchable list with checkboxes, grouped under
 * first-letter headers, and sends an invitation SMS request to each picked number. onCreate sets
 * up the list, the search box and voice search, then starts loader 0. onCreateLoader builds a
 * contacts query from the search text, and onLoadFinished gives the cursor to ContactAdapter and
 * rebuilds the per-row checked flags from selectedNumbers. Taps on rows keep checkedContacts
 * (indexed by cursor row) and selectedNumbers in step. The confirmation dialog normalizes the
 * chosen numbers and passes each to sendSms. When the query finds no contacts, contactMode turns
 * false and the typed search text is sent to as a number instead.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.ContactPhotos;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as both the screen and the callback for loader 0, whose results feed ContactAdapter.
 */
public class InviteSmsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set true whenever loader 0 is created and false when a load returns zero rows; the OK button
     * reads it to choose between the selected contacts and the typed number.
     */
    private boolean contactMode = true;
    /**
     * Replaced by a new dialog on each showConfirmationDialog call; the button listeners dismiss
     * whichever dialog is current.
     */
    Dialog confirmDialog;
    /**
     * SMS sending constants.
     */
    private static int maxSmsLength = 160;

    private static short smsCode = 8901;
    private static String sentAction = "sms_sent";
    private static String deliveredAction = "sms_delivered";
    /**
     * One flag per row of the current cursor, indexed by adapter position. It is static, so every
     * instance of this activity shares it. It is rebuilt on each load and nulled on loader reset.
     */
    private static boolean[] checkedContacts;

    String countryCode;
    /**
     * Holds numbers exactly as stored in contacts, formatting included; digits are stripped and
     * prefixes rewritten only when sending.
     */
    private ArrayList<String> selectedNumbers;
    private SearchView searchView;
    private ImageView voiceSearchButton;
    private ContactAdapter contactAdapter;
    private RecyclerView contactList;
    private ActionBar actionBar;
    /**
     * Kept in step with the search box by the query listener, then overwritten from the search
     * view inside onCreateLoader.
     */
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_sms);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Invite by SMS");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.signup_button_bg_color)));

        selectedNumbers = new ArrayList<>();

        contactList = (RecyclerView) this.findViewById(R.id.contact_list);
        layoutManager = new LinearLayoutManager(this);
        contactList.setLayoutManager(layoutManager);
        contactAdapter = new ContactAdapter();
        contactList.setAdapter(contactAdapter);

        searchView = (SearchView) findViewById(R.id.searchContacts);
        // Disable and blank out an internal image of the SearchView via reflection
        Class searchview = SearchView.class;
        // A failed reflective lookup is only logged, so the rest of setup still runs with the
        // image left as it was.
        try {
            Field mCloseButtonField = searchview.getDeclaredField("mCloseButton");
            mCloseButtonField.setAccessible(true);
            ImageView mCloseButtonImage = (ImageView) mCloseButtonField.get(searchView);
            if (mCloseButtonImage != null) {
                mCloseButtonImage.setEnabled(false);
                mCloseButtonImage.setImageDrawable(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
            }
        } catch (NoSuchFieldException e) {
            Log.e("SearchView", e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e("SearchView", e.getMessage(), e);
        }

        // Expands the search box so it is ready for text, and clearFocus keeps it from holding
        // focus when the screen opens.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_contacts));
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                Log.d("InviteSmsActivity", "Search Query: " + s);
                String searchString = s;
                // Empty text clears searchQuery and restarts loader 0, so every contact is listed
                // again. onQueryTextSubmit only restarts the loader for non-empty text.
                if (TextUtils.isEmpty(searchString)) {
                    searchString = null;
                }
                searchQuery = searchString;
                InviteSmsActivity.this.getSupportLoaderManager().restartLoader(0, null, InviteSmsActivity.this);
                return true;
            }

            // Returning false leaves default submit handling to the SearchView. Submitting empty
            // text changes neither searchQuery nor the list.
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("InviteSmsActivity", "Search Query: " + s);
                String searchString = s;
                if (TextUtils.isEmpty(searchString)) {
                    searchString = null;
                }
                if (searchString != null) {
                    searchQuery = searchString;
                    InviteSmsActivity.this.getSupportLoaderManager().restartLoader(0, null, InviteSmsActivity.this);
                }
                return false;
            }
        });

        voiceSearchButton = (ImageView) findViewById(R.id.searchByVoice);
        voiceSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Asks for free-form speech. The result comes back in onActivityResult under
                    // request code 222.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    startActivityForResult(intent, 222);
                } catch (final Exception ex) {
                    String alertMessage = InviteSmsActivity.this.getString(R.string.speech_recognizer_is_not_available);
                    AlertDialog.Builder popupBuilder = new AlertDialog.Builder(InviteSmsActivity.this);
                    popupBuilder.setMessage(alertMessage);
                    popupBuilder.setNeutralButton(android.R.string.ok, null);
                    Log.d("RateFragment", "Showing alert dialog: " + alertMessage);
                    AlertDialog simpleAlert = popupBuilder.create();
                    simpleAlert.show();
                }
            }
        });

        // Starts loader 0. Its results reach onLoadFinished, which also runs again on each
        // restartLoader call from the search listeners.
        getSupportLoaderManager().initLoader(0, null, InviteSmsActivity.this);
        smsManager = SmsManager.getDefault();

        // Kept as text so it can be passed to NumberFormatter.getDialingCode as the fallback
        // prefix when numbers are normalized.
        countryCode = String.valueOf(UserSession.getCountryCode());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        switch (id) {
            // Only id 0 is handled; any other id gets a null loader.
            case 0:
                contactMode = true;
                if (searchView != null) {
                    // The live text in the search view wins over whatever searchQuery held, so the
                    // query always matches what the user sees.
                    searchQuery = searchView.getQuery().toString();
                }

                // Non-empty text uses the provider's filter URI with the text URI-encoded. For
                // example "Ann" appends "Ann" to CONTENT_FILTER_URI, while empty text lists every
                // phone row.
                if (searchQuery != null && !searchQuery.equals("")) {
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(searchQuery));
                } else {
                    uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                }

                final String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
                // Only rows with a phone number are kept, sorted by display name in locale order.
                // The adapter's section headers depend on this order, because it only compares
                // each row's first letter with the row above.
                return new CursorLoader(this, uri, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                // With the cursor dropped, getItemCount returns 0 and the list shows no rows, not
                // even the empty placeholder.
                contactAdapter.swapCursor(null);
                checkedContacts = null;
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                contactAdapter.swapCursor(data);
                // Every load gets a new array sized to its row count. selectedNumbers keeps
                // numbers picked under earlier queries, so rows whose number is already selected
                // start checked.
                checkedContacts = new boolean[data.getCount()];
                int selectedNumberColumn = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // moveToPosition returns false once past the last row, which ends the loop; a
                // cursor with 0 rows leaves the array empty.
                for (int i = 0; data.moveToPosition(i); i++) {
                    checkedContacts[i] = selectedNumbers.contains(data.getString(selectedNumberColumn));
                }
                // With no contacts found, the OK button treats the search text as a phone number
                // to invite directly.
                if (data.getCount() == 0) {
                    contactMode = false;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite_by_sms, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The invite action and the public onClick both open the same confirmation dialog.
        if (id == R.id.action_invite_by_sms) {
            showConfirmationDialog();
            return true;
        } else if (id == android.R.id.home) {
            // Up navigation goes back to this activity's parent within the same task.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the contacts cursor to three row kinds: an empty-list placeholder (type 10), a contact
     * row with a letter header (type 20), and a plain contact row (any other type).
     */
    public final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Null until the first load finishes and again after a loader reset; getItemCount returns
         * 0 while it is null.
         */
        Cursor cursor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // These type codes must match those returned by getItemViewType. Any other value,
            // including the default 0, inflates a plain contact row.
            if (viewType == 10) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                return new EmptyViewHolder(view);
            } else if (viewType == 20) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_item_invite, parent, false);
                return new SectionViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invite, parent, false);
                return new ContactViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // bind is overridden in SectionViewHolder, so header rows fill in their contact fields
            // as well as the letter.
            if (holder instanceof SectionViewHolder) {
                SectionViewHolder section = (SectionViewHolder) holder;
                section.bind();
            } else if (holder instanceof ContactViewHolder) {
                ContactViewHolder item = (ContactViewHolder) holder;
                item.bind();
            } else if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder empty = (EmptyViewHolder) holder;
                empty.emptyText.setText(getString(R.string.empty_contact_list));
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            } else {
                if (cursor.getCount() == 0) {
                    // An empty cursor still yields one row so the placeholder text can be shown.
                    // getItemViewType then returns 10 for it.
                    return 1;
                } else {
                    return cursor.getCount();
                }
            }
        }

        @Override
        public int getItemViewType(int i) {
            // Only reached when the cursor is not null, because a null cursor makes getItemCount 0
            // and no types are asked for.
            if (cursor.getCount() == 0) {
                return 10;
            } else {
                cursor.moveToPosition(i);
                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameColumn);
                String previousItemPortraitName = null;

                // For the first row this moves before the first row, isBeforeFirst turns true and
                // the previous name stays null, so row 0 always gets a header. This moves the
                // shared cursor, so every reader calls moveToPosition before reading.
                cursor.moveToPrevious();
                if (!cursor.isBeforeFirst()) {
                    previousItemPortraitName = cursor.getString(nameColumn);
                }

                // A section header is shown wherever the first letter of the name changes
                if (previousItemPortraitName == null || !String.valueOf(name.charAt(0)).toUpperCase().contains(String.valueOf(previousItemPortraitName.charAt(0)).toUpperCase())) {
                    // Example: "adam" after "Aaron" compares "A" with "A" and gets a plain row;
                    // "Bob" after "Adam" compares "B" with "A" and gets type 20.
                    return 20;
                } else {
                    return super.getItemViewType(i);
                }
            }
        }

        /**
         * A selectable contact row. phoneNumber holds the number of the row bound last, and the
         * click listeners add it to or remove it from selectedNumbers.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            private TextView portraitText;
            private TextView nameText;
            private TextView numberText;
            private ImageView portraitImage;
            private CheckBox checkBox;
            private String phoneNumber;

            public ContactViewHolder(View view) {
                super(view);
                portraitText = (TextView) view.findViewById(R.id.portraitTxt);
                nameText = (TextView) view.findViewById(R.id.name);
                numberText = (TextView) view.findViewById(R.id.number);
                portraitImage = (ImageView) view.findViewById(R.id.portrait);
                checkBox = (CheckBox) view.findViewById(R.id.checkbox_contatct);
                // A tap anywhere on the row flips the stored flag first, then copies it to the
                // checkbox, and adds or removes the number to match the new state.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkedContacts[getAdapterPosition()] = !checkedContacts[getAdapterPosition()];
                        checkBox.setChecked(checkedContacts[getAdapterPosition()]);
                        if (checkBox.isChecked()) {
                            selectedNumbers.add(phoneNumber);
                        } else {
                            selectedNumbers.remove(phoneNumber);
                        }
                    }
                });
            }

            /**
             * Reads the row at this holder's adapter position from the shared cursor. It fills the
             * name, number and check state, then shows the contact photo or a coloured initial,
             * and sets the checkbox listener.
             */
            public void bind() {
                if (cursor == null) {
                    return;
                }
                // The position's last digit picks one of ten circle colours, so colours repeat
                // every ten rows. For example position 23 gives 3 and the cyan circle.
                int serial = getAdapterPosition() % 10;
                cursor.moveToPosition(getAdapterPosition());

                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameColumn);
                nameText.setText(name);
                // The checkbox state comes from checkedContacts, not from the recycled view, so
                // reused views show the right state for their row.
                checkBox.setChecked(checkedContacts[getAdapterPosition()]);

                int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(numberColumn);
                numberText.setText(number);

                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                long id = cursor.getLong(idColumn);
                // The row's Phone._ID is passed to ContactPhotos. A null stream means there is no
                // photo, and the initial letter is shown instead.
                InputStream contactPhotoEntry = ContactPhotos.openContactPhoto(InviteSmsActivity.this, id);
                if (contactPhotoEntry != null) {
                    // The bitmap is decoded before the stream is closed; a close error is only
                    // logged and the photo is still shown.
                    Bitmap photo = BitmapFactory.decodeStream(contactPhotoEntry);
                    try {
                        contactPhotoEntry.close();
                    } catch (IOException e) {
                        Log.e("InviteSmsActivity", e.getMessage(), e);
                    }
                    portraitImage.setImageBitmap(photo);
                    portraitImage.setVisibility(View.VISIBLE);
                    portraitText.setVisibility(View.GONE);
                } else {
                    portraitText.setText(String.valueOf(name.charAt(0)).toUpperCase());
                    portraitText.setVisibility(View.VISIBLE);
                    portraitImage.setVisibility(View.GONE);

                    if (serial == 0)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle));
                    else if (serial == 1)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_blue));
                    else if (serial == 2)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_brightpink));
                    else if (serial == 3)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_cyan));
                    else if (serial == 4)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_megenta));
                    else if (serial == 5)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_orange));
                    else if (serial == 6)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_red));
                    else if (serial == 7)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_springgreen));
                    else if (serial == 8)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_violet));
                    else if (serial == 9)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_yellow));
                    else
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_azure));
                }

                // A checkbox tap has already toggled the box when onClick runs, so isChecked reads
                // the new state. The row flag is then flipped to match it.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox.isChecked()) {
                            selectedNumbers.add(phoneNumber);
                        } else {
                            selectedNumbers.remove(phoneNumber);
                        }
                        checkedContacts[getAdapterPosition()] = !checkedContacts[getAdapterPosition()];
                    }
                });
            }
        }

        /**
         * A contact row that also shows the first letter of its name as a section title. It is
         * used for the rows getItemViewType marks as type 20.
         */
        public final class SectionViewHolder extends ContactViewHolder {
            private TextView sectionTitle;

            public SectionViewHolder(View view) {
                super(view);
                sectionTitle = view.findViewById(R.id.sectionTitle);
            }

            @Override
            public void bind() {
                super.bind();
                // Moves the cursor back to this row before reading the name, instead of relying on
                // where super.bind left it.
                cursor.moveToPosition(getAdapterPosition());
                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameColumn);
                sectionTitle.setText(String.valueOf(name.charAt(0)).toUpperCase());
            }
        }

        /**
         * Holder for the single placeholder row shown when the query returns nothing;
         * onBindViewHolder sets its text.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyText;

            public EmptyViewHolder(View view) {
                super(view);
                this.emptyText = (TextView) view.findViewById(R.id.empty_description);
            }
        }

        /**
         * Rebinds every row against the new cursor. Passing null empties the list.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    /**
     * Gives the same confirmation flow as the menu action to any view wired to this handler.
     */
    public void onClick(View view) {
        showConfirmationDialog();
    }

    private SmsManager smsManager;

    /**
     * Does not send the SMS itself. It broadcasts a local intent with the recipient in a
     * one-element "to1" array and the text under "compose", for an in-app receiver of that action
     * to handle.
     */
    private void sendSms(String destinationAddress, String text) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        intent.putExtra("to1", new String[]{destinationAddress});
        intent.putExtra("compose", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows a charge warning with OK and Cancel. On OK it sends the invites and closes the screen.
     */
    private void showConfirmationDialog() {
        confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.layout_confirmation_dialog);
        confirmDialog.show();
        // Back presses and outside taps do not close the dialog; only its two buttons do.
        confirmDialog.setCancelable(false);

        TextView confirmationMessageText = confirmDialog.findViewById(R.id.confirmation_message);
        confirmationMessageText.setText(R.string.message_sms_charge_alert);
        Button buttonOK = confirmDialog.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactMode) {
                    // A set, so numbers that match after normalization get one message. For
                    // example "0044 1234" and "+44 1234" both become "441234".
                    Set smsSet = new HashSet();
                    for (String phoneNumber : selectedNumbers) {
                        // Strip international prefixes, or replace a leading 0 with the country code
                        String cleansedPhoneNumber = phoneNumber.replaceAll("\\D", "");
                        Log.i("ExampleDialer", "Number to call: " + cleansedPhoneNumber);
                        // The "011" test must come before the plain "0" test, since "011…" also
                        // starts with "0". "0115551234" becomes "5551234".
                        if (cleansedPhoneNumber.startsWith("00")) {
                            Log.i("ExampleDialer", "Number to call starts with: 00");
                            cleansedPhoneNumber = cleansedPhoneNumber.substring(2);
                        } else if (cleansedPhoneNumber.startsWith("011")) {
                            Log.i("ExampleDialer", "Number to call starts with: 011");
                            cleansedPhoneNumber = cleansedPhoneNumber.substring(3);
                        } else if (cleansedPhoneNumber.startsWith("0")) {
                            Log.i("ExampleDialer", "Number to call starts with: 0 appending country code: "
                                    + getSharedPreferences("SalamDialer", Context.MODE_PRIVATE)
                                    .getString("user_country_code", NumberFormatter.getDialingCode(countryCode)));
                            // The stored user_country_code preference replaces the leading 0,
                            // falling back to the dialing code of countryCode when unset. With a
                            // stored "44", "07700900" becomes "447700900".
                            cleansedPhoneNumber = getSharedPreferences("SalamDialer", Context.MODE_PRIVATE)
                                    .getString("user_country_code", NumberFormatter.getDialingCode(countryCode))
                                    + cleansedPhoneNumber.substring(1);
                        }
                        smsSet.add(cleansedPhoneNumber);
                    }

                    // An empty set means nothing was selected. The dialog closes and the screen
                    // stays open for another try.
                    if (smsSet.isEmpty()) {
                        Toast.makeText(InviteSmsActivity.this, R.string.no_conctact_selected, Toast.LENGTH_SHORT).show();
                        confirmDialog.dismiss();
                        return;
                    } else {
                        for (Object number : smsSet) {
                            // Each unique normalized number gets one sendSms call with the same
                            // body text.
                            InviteSmsActivity.this.sendSms((String) number, getString(R.string.sms_body));
                        }

                        Toast.makeText(InviteSmsActivity.this, getString(R.string.invitation_sent_via_sms), Toast.LENGTH_SHORT).show();
                        // In contact mode the screen navigates up and then also finishes below.
                        NavUtils.navigateUpFromSameTask(InviteSmsActivity.this);
                    }
                } else {
                    // With no contacts listed, the search text itself must be all digits and at
                    // least 5 long. "12345" passes, while "1234" and "+4412345" fail.
                    String number = searchView.getQuery().toString();
                    if (number.matches("[0-9]+") && number.length() > 4) {
                        number = number.replaceAll("\\D", "");
                        InviteSmsActivity.this.sendSms(number, getResources().getString(R.string.sms_body));
                    } else {
                        Toast.makeText(InviteSmsActivity.this, getResources().getString(R.string.enter_valid_number), Toast.LENGTH_SHORT).show();
                        confirmDialog.dismiss();
                        return;
                    }
                }
                // Reached only when messages were sent. The "no contact selected" and "enter
                // valid number" paths return earlier, leaving the activity open.
                confirmDialog.dismiss();
                finish();
            }
        });

        Button buttonCancel = confirmDialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 222 matches the request code used by the voice search button; other results go only to
        // the superclass.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            ArrayList<String> voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String voiceResult = voiceResults.get(0);
            // Uses the first recognition result, and submitting it with true fires
            // onQueryTextSubmit, which restarts loader 0 with the spoken text.
            searchView.setQuery(voiceResult, true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
