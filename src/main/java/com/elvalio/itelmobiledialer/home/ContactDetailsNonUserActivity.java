/*
 * Shows a phone contact who is not an app user and offers a paid call or an SMS invitation. The
 * contact is identified by a number and, optionally, a contacts lookup key, both passed in the
 * launching intent. onCreate binds the views and finishes when no number is given. onResume then
 * posts a task that re-reads the contact from the device address book, so edits made through the
 * options menu show up on return. The cursor field holds the current query result across resumes
 * and is closed before each new query and in onDestroy.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ContactIntents;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.ContactLookup;

import java.util.ArrayList;

public class ContactDetailsNonUserActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Contacts lookup key from the intent; when it is null the number is shown as an unsaved
     * contact and the edit menu adds a contact rather than editing one.
     */
    String lookupKey;

    Toolbar toolbar;
    TextView nameView;
    TextView numberView;
    String contactId;
    /**
     * normalizedNumber is the launching number normalized with the user's country code; on each
     * resume it is compared against the contact's own normalized numbers.
     */
    String number, normalizedNumber;
    TextView salamOutCallButton;
    TextView inviteButton;
    LinearLayout statusBar;
    String displayName;
    String hasPhoneNumber;
    ArrayList<PhoneNumber> phoneNumbers;
    ArrayList<String> normalizedNumbers;
    ImageView photoView;
    /**
     * Set when the edit or add screen is opened, so the next onResume waits before re-querying.
     */
    boolean editingProfile = false;
    Handler handler = new Handler();

    Cursor cursor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details_non_user);
        lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");
        number = getIntent().getStringExtra("KEY_NUMBER");
        if (lookupKey != null)
            Log.e("lookup", lookupKey);
        if (number != null)
            Log.e("lookupNumber", number);
        // A number is required; without one the activity finishes and no view is bound.
        if (number == null) {
            finish();
        } else {
            normalizedNumber = NumberFormatter.normalizeNumber(number, UserSession.getCountryCode());
            nameView = (TextView) findViewById(R.id.name);
            numberView = (TextView) findViewById(R.id.number);
            salamOutCallButton = (TextView) findViewById(R.id.salamOutCall);
            inviteButton = (TextView) findViewById(R.id.invite);
            statusBar = (LinearLayout) findViewById(R.id.statusBar);
            salamOutCallButton.setOnClickListener(this);
            inviteButton.setOnClickListener(this);
            photoView = (ImageView) findViewById(R.id.profilePhoto);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().show();
            }
            toolbar.setAlpha((float) 0.8);
        }


        // Debug dump of the cached number-to-name map; any exception is only logged, so it cannot
        // stop onCreate.
        try {

            for (String phone : DialerCache.contactNames.keySet()) {

                AppLog.log("phone = " + phone + " look up key = " + DialerCache.contactNames.get(phone));
            }
        } catch (Exception e) {


            AppLog.logException(e);


        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: returning from the contact editor gives a 700 ms delay and an ordinary resume
        // gives 0; the flag is cleared so only the first resume after editing waits.
        long delay = 0;
        if (editingProfile) {
            delay = 700;
            editingProfile = false;
        }


        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {

                Context context = ContactDetailsNonUserActivity.this;
                // Tells receivers of this local action to refresh top-bar info each time the
                // screen resumes.
                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                intent.putExtra("TOP_BAR_INFO_CHANGED", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                if (lookupKey != null) {


                    // The previous resume's cursor is closed before it is replaced, so repeated
                    // resumes keep at most one open.
                    if (cursor != null)
                        cursor.close();
                    cursor = ContactLookup.queryByLookupKey(ContactDetailsNonUserActivity.this, lookupKey);

                    // If the key no longer resolves to a contact, for example after it was
                    // deleted, there is nothing to show and the screen closes.
                    if (cursor == null || !cursor.moveToFirst() || cursor.getCount() == 0) {
                        finish();
                        return;
                    }


                    normalizedNumbers = new ArrayList<String>();


                    phoneNumbers = ContactLookup.getPhoneNumbers(lookupKey);


                    if (cursor.moveToFirst()) {

                        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    }

                    // The contact id is recorded only when the row reports having a phone number;
                    // otherwise contactId keeps its earlier value, null on the first pass, when it
                    // is passed to the editor.
                    if (hasPhoneNumber != null && hasPhoneNumber.equals("1"))
                        contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    nameView.setText(displayName);
                    numberView.setText(number);

                    // The loop's local normalizedNumber shadows the field; each of the contact's
                    // phones is normalized the same way as the launching number so the two can be
                    // compared.
                    for (int i = 0; i < phoneNumbers.size(); i++) {

                        String normalizedNumber = NumberFormatter.normalizeNumber(phoneNumbers.get(i).phoneNo, UserSession.getCountryCode());
                        normalizedNumbers.add(normalizedNumber);
                    }


                    // If the launching number is no longer among the contact's numbers, for
                    // instance after it was removed in the editor, the screen closes.
                    if (!normalizedNumbers.contains(normalizedNumber))
                        finish();


                    // The photo is loaded only when the cache has a label entry for this number,
                    // and the display name is passed along with it.
                    if (DialerCache.labels.containsKey(normalizedNumber)) {


                        ImageUtil.loadContactImage(ContactDetailsNonUserActivity.this, DialerCache.labels.get(normalizedNumber), photoView, displayName);


                    }


                } else {

                    // For an unsaved number, the number also stands in for the name.
                    nameView.setText(number);
                    numberView.setText(number);

                }


            }
        }, delay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null)
            cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_non_user_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Edit opens the contacts editor for a saved contact, or an add-contact screen
            // prefilled with the number when there is no lookup key.
            case R.id.menuEditProfile:
                editingProfile = true;
                if (lookupKey != null)
                    ContactIntents.editContact(this, lookupKey, contactId);
                else ContactIntents.addContact(this, number);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Starts a paid call to the raw, unnormalized number.
            case R.id.salamOutCall:
                IntentUtil.sendStartPaidCall(this, number);
                break;
            case R.id.invite:
                String phoneNumber = number;
                String message = getString(R.string.invitationText);
                // The invitation goes to whichever SMS app handles smsto URIs, with the invitation
                // text prefilled through the sms_body extra.
                Uri smsUri = Uri.parse("smsto:" + phoneNumber);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                smsIntent.putExtra("sms_body", message);
                startActivity(smsIntent);
        }
    }
}
