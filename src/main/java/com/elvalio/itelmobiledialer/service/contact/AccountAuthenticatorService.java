/*
 * Lets the system AccountManager work with an account type owned by the app. onBind hands out the
 * binder of one AccountAuthenticator, which is kept in a static field and built on the first bind
 * from that service instance. Only addAccount does real work: it answers with a Bundle holding an
 * Intent that opens the splash screen in "LOGIN" mode and carries the
 * AccountAuthenticatorResponse, so that screen can report the outcome. The other callbacks shown
 * return null.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

public class AccountAuthenticatorService extends Service
{
    // Shared authenticator instance, created on first bind
    private static AccountAuthenticator authenticator;
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Only the authenticator action gets a binder; any other action returns null and the bind
        // yields nothing. The action must be non-null, since equals is called on it.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    private AccountAuthenticator getAuthenticator()
    {
        // Built on the first call and reused for every later bind.
        if (authenticator == null)
            authenticator = new AccountAuthenticator(this);
        return authenticator;
    }

    static final class AccountAuthenticator extends AbstractAccountAuthenticator
    {
        private Context context;
        public AccountAuthenticator(Context context)
        {
            super(context);
            // Needed by addAccount to build the login Intent.
            this.context = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,String accountType)
        {
            // Returns null, so no property-editing screen is offered for the account type.
            return null;
        }

        /**
         * Called by the Account Manager to add a new account.
         * Returns a Bundle holding the intent that opens the login screen.
         */
        @Override
        public Bundle addAccount(
                AccountAuthenticatorResponse response,
                String accountType,
                String authTokenType,
                String[] requiredFeatures,
                Bundle options)
        {
            Bundle reply = new Bundle();
            // The Intent targets the splash screen, and the "LOGIN" action tells it to show the
            // login flow rather than a normal start.
            Intent i = new Intent(context, SplashScreenActivity.class);
            i.setAction("LOGIN");
            // Passing the response lets the login screen finish the pending AccountManager request
            // itself by reporting a result or an error on it.
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            // store the response into intent & return intent
            reply.putParcelable(AccountManager.KEY_INTENT, i);
            return reply;
        }
        /**
         * Called by the Account Manager to confirm a user's credentials.
         */
        @Override
        public Bundle confirmCredentials(
                AccountAuthenticatorResponse response,
                Account account,
                Bundle options)
        {
            Bundle reply = null;
            // Returns null, so no confirmation result Bundle is given back.
            return reply;
        }
        /**
         * Called by the Account Manager to get the auth token.
         *
         */
        @Override
        public Bundle getAuthToken(
                AccountAuthenticatorResponse response,
                Account account,
                String authTokenType,
                Bundle loginOptions)
        {
            Bundle reply = null;
            // Returns null for any token type, so no auth token is issued by this authenticator.
            return reply;
        }
        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            // No label is given for any token type.
            return null;
        }
        /**
         * Called by the Account Manager to update a user's credentials.
         */
        @Override
        public Bundle updateCredentials(
                AccountAuthenticatorResponse response,
                Account account,
                String authTokenType,
                Bundle loginOptions)
        {
            Bundle reply = null;
            // Returns null, so no credential-update Bundle is produced.
            return reply;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            // Returns null for every feature query.
            return null;
        }
    }
}
