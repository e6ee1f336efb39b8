/*
 * Runs a sync adapter that makes sure each subscriber number from DataHelper has a raw contact in
 * the account being synced. onBind builds one SyncAdapter on first use, keeps it in a static field
 * and returns its binder. For each subscriber, onPerformSync looks for a raw contact of that
 * account whose SYNC1 equals the number. If none exists, it applies one batch that inserts the raw
 * contact with name, mobile number, call-link and IM-link data rows. Subscribers that are already
 * present are left unchanged, and nothing is deleted.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.util.ArrayList;

public class ContactsSyncAdapterService extends Service {
    private static SyncAdapter syncAdapter;
    private static ContentResolver contentResolver;

    public ContactsSyncAdapterService() {
        super();
        Log.i("SyncAdapterService", "ContactsSyncAdapterService constructor");
    }

    public IBinder onBind(Intent intent) {
        Log.i("SyncAdapterService", "ContatsSyncAdapterSerice onBind function");
        IBinder ret = null;
        Log.i("SyncAdapterService", "ContatsSyncAdapterSerice getSyncAdapter");
        // The adapter is an inner class held statically, so it keeps the first service instance as
        // its outer object for every later bind.
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapter(this);
        }
        ret = syncAdapter.getSyncAdapterBinder();
        return ret;
    }

    /**
     * Sync adapter for the app, created and bound to the system by {@link ContactsSyncAdapterService}.
     */
    public final class SyncAdapter extends AbstractThreadedSyncAdapter {
        private Context context;

        /**
         * Set up the sync adapter
         */
        public SyncAdapter(Context context) {
            // Passing true as autoInitialize lets the system set the account syncable on first
            // use.
            super(context, true);
            Log.i("SyncAdapterService", "Sync adapter created");
            this.context = context;
        }

        /**
         * Called by the Android system to run the sync. Adds a raw contact with name, number,
         * call and IM entries for every subscriber that is not yet in the sync account.
         * {@link AbstractThreadedSyncAdapter} calls this on a non-UI thread.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            Log.i("SyncAdapterService", "Sync adapter called");
            Log.i("SyncAdapterService", "ContatsSyncAdapterSerice performSync");
            for (String subscriber : DataHelper.getInstance(ContactsSyncAdapterService.this).getSubscriberNumbers()) {

                String accountName = account.name;
                String accountType = account.type;
                String subscriber_id = subscriber;
                // The display name comes from ContactUtils for this number.
                String name = ContactUtils.getContactName(context, subscriber);

                int rawContactId = -1;
                // SYNC1 stores the subscriber number, which is how raw contacts created by earlier
                // syncs are recognised.
                Cursor cur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.SYNC1}, ContactsContract.RawContacts.ACCOUNT_NAME + "= ? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? and " + ContactsContract.RawContacts.SYNC1 + "= ?", new String[]{accountName, accountType, subscriber_id}, null);

                if (cur != null && cur.moveToFirst()) {
                    do {
                        // rawContactId ends up as the CONTACT_ID of the last matching row; only
                        // whether it is still -1 is used below.
                        int contactId = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                        rawContactId = contactId;
                    } while (cur.moveToNext());
                }
                if (cur != null) {
                    cur.close();
                }

                // A value of -1 means no raw contact matched, so the subscriber's contact is
                // created.
                if (rawContactId == -1) {
                    // Add contact
                    ArrayList<ContentProviderOperation> list   = new ArrayList<ContentProviderOperation>();
                    // Operation 0 creates the raw contact, and writing SYNC1 here lets the next
                    // sync find it and skip it.
                    ContentProviderOperation.Builder    builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
                    builder.withValue(ContactsContract.RawContacts.SYNC1, subscriber_id);
                    list.add(builder.build());

                    // Add name
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    // The back reference to index 0 fills in the ID produced by operation 0 when
                    // the batch is applied.
                    builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                    list.add(builder.build());

                    // Add number
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    // The stored number gets a "+" prefix, e.g. subscriber "12345" is saved as
                    // "+12345" and typed as mobile.
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + subscriber_id);
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    list.add(builder.build());

                    // Add call link
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    // The call row uses a custom MIME type: DATA1 holds the bare subscriber
                    // number, DATA2 the label and DATA3 the summary text, e.g. "Free Call
                    // (12345)".
                    builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.airtel.airteltalk.mimetype_call");
                    builder.withValue(ContactsContract.Data.DATA1, subscriber);
                    builder.withValue(ContactsContract.Data.DATA2, "Free Call");
                    builder.withValue(ContactsContract.Data.DATA3, "Free Call (" + subscriber + ")");
                    list.add(builder.build());

                    // Add message link
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    // The IM row follows the call row, with the same DATA1 but its own MIME type
                    // and text.
                    builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.airtel.airteltalk.mimetype_im");
                    builder.withValue(ContactsContract.Data.DATA1, subscriber);
                    builder.withValue(ContactsContract.Data.DATA2, "iTel IM");
                    builder.withValue(ContactsContract.Data.DATA3, "IM (" + subscriber + ")");
                    list.add(builder.build());

                    try {
                        // A failed batch is only printed; the loop goes on, and the subscriber is
                        // tried again on a later sync if no matching raw contact was stored.
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
