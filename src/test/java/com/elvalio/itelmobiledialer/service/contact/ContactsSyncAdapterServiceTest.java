/*
 * Runs the account and sync path end to end. Against a fresh database holding one subscriber, the
 * test binds AccountAuthenticatorService and calls its authenticator's addAccount with a response
 * that captures the reply. The returned login intent opens SplashScreenActivity, which adds the
 * account and answers. The test then binds ContactsSyncAdapterService and runs one sync for that
 * account. PhoneContactsProvider records every row the sync writes into the phone's contacts.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * The app's account is added when the system asks its authenticator (the launcher answers the
 * "LOGIN" intent), and the sync adapter then writes each app user into the phone's contacts under it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterServiceTest {

    @Test
    public void addedAccountSyncsAppUsersIntoPhoneContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        // This username is the account name expected in the authenticator's reply.
        UserSession.setUsername("1001");
        UserSession.setPassword("secret");
        // The single app user that the sync should write into the phone's contacts.
        DataHelper.getInstance(app).writableDatabase.execSQL("INSERT INTO subscriber (number, name, lookup_key) VALUES (?, ?, ?)",
                new Object[]{"5550101", "Alice Reed", "lk1"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        PhoneContactsProvider.rows.clear();
        // written is static and cleared, so the count of 5 covers only this sync.
        PhoneContactsProvider.written.clear();
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        // what the system reads from the manifest's res/xml/authenticator.xml
        shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription("com.az.teleport", app.getPackageName(), 0, 0, 0, 0));

        // the system binds the authenticator and asks it to add an account
        Robolectric.setupService(AccountAuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // The authenticator is read from a static field after onBind, because that field is where
        // the service keeps it.
        AccountAuthenticatorService.AccountAuthenticator authenticator = ReflectionHelpers.getStaticField(AccountAuthenticatorService.class, "authenticator");
        // A one-element array lets the proxy's lambda hand the reply bundle back to the test.
        Bundle[] result = new Bundle[1];
        // The response interface is loaded by name and implemented with a dynamic proxy; each call
        // returns null, and only onResult's bundle is kept.
        Class<?> callback = Class.forName("android.accounts.IAccountAuthenticatorResponse");
        Object proxy = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (p, method, args) -> {
            if (method.getName().equals("onResult")) {
                result[0] = (Bundle) args[0];
            }
            return null;
        });
        // The response is built through its constructor by reflection, wrapping the proxy.
        AccountAuthenticatorResponse response = ReflectionHelpers.callConstructor(AccountAuthenticatorResponse.class,
                ReflectionHelpers.ClassParameter.from(callback, proxy));
        // addAccount answers with a bundle whose KEY_INTENT is the login intent, and the launcher
        // activity is started with that intent.
        Intent login = authenticator.addAccount(response, "com.az.teleport", null, null, null).getParcelable(AccountManager.KEY_INTENT);
        Robolectric.buildActivity(SplashScreenActivity.class, login).setup();
        // Runs the main looper through the next 2 s of its clock, so the splash screen's posted
        // and delayed work can add the account and send the reply.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals("1001", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        // Exactly one account of the app's type must exist after login.
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.az.teleport");
        assertEquals(1, accounts.length);

        Robolectric.setupService(ContactsSyncAdapterService.class).onBind(new Intent("android.content.SyncAdapter"));
        // As with the authenticator, the adapter is read from a static field once onBind has run.
        ContactsSyncAdapterService.SyncAdapter adapter = ReflectionHelpers.getStaticField(ContactsSyncAdapterService.class, "syncAdapter");
        // One sync for the new account on the contacts authority, with no provider client.
        adapter.onPerformSync(accounts[0], new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());

        // one raw contact (keyed by the user's number) with name, number, call and IM rows
        assertEquals(5, PhoneContactsProvider.written.size());
        // The first write is the raw contact: it is filed under the app's account type, and SYNC1
        // holds the user's number.
        ContentValues raw = PhoneContactsProvider.written.get(0);
        assertEquals("com.az.teleport", raw.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        assertEquals("5550101", raw.getAsString(ContactsContract.RawContacts.SYNC1));
        // The third write carries the number, with "+" put in front of the stored "5550101".
        assertEquals("+5550101", PhoneContactsProvider.written.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }
}
