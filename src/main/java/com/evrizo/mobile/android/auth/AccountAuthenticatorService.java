/*
 * Hands the system's account manager an authenticator binder, so that accounts of the type named
 * in the class comment can be created from system settings. The only authenticator method with
 * real behaviour is addAccount, which creates an account named after the current login and stores
 * the user domain, server address, ticket and user name from AccountManager2 as account user data.
 * Every other authenticator method returns null without calling the response. A single
 * authenticator instance is created on the first bind and kept in a static field for later binds.
 */
package com.evrizo.mobile.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.evrizo.mobile.android.AccountManager2;
import com.evrizo.mobile.android.AccountManager2.AccountField;
import com.evrizo.mobile.android.AppSettings;

import logging.AppLogger;

/**
 * Binds the authenticator for the "com.evrizo.mobile.android.alltelea3" account type;
 * SyncHelperApi5 looks accounts up by this same string, so the two must match.
 */
public class AccountAuthenticatorService extends Service {
    /**
     * Created on the first authenticator bind, using that service instance as its context, and
     * then reused by every later bind for the life of the process.
     */
    private static AccountAuthenticatorImpl sAccountAuthenticator = null;
    private AccountAuthenticatorImpl getAuthenticator() {
        if (sAccountAuthenticator == null)
            sAccountAuthenticator = new AccountAuthenticatorImpl(this);
        return sAccountAuthenticator;
    }

    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private Context context;

        public AccountAuthenticatorImpl(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options)
                throws NetworkErrorException {

            AppLogger.debug("amk", "Going to add account");
            // When AppSettings forbids adding accounts, null is returned and no account is
            // created.
            if (AppSettings.getInstance().canAddAccount() == false)
                return null;

            Bundle bundle = null;
            final String userLogin = AccountManager2.getInstance().getUserLogin();
            // The account is named after the current login, so SyncHelperApi5's name checks find
            // it.
            final Account acct = new Account(userLogin, "com.evrizo.mobile.android.alltelea3");
            final AccountManager am = AccountManager.get(context.getApplicationContext());
            Bundle userDefinedData = new Bundle();
            // Each value is stored under the enum constant's name, with "" when AccountManager2
            // holds no value, so the keys match what SyncHelperApi5 puts in its own account
            // options.
            userDefinedData.putString(AccountField.UserDomain.name(), AccountManager2.getInstance().getString(AccountField.UserDomain, ""));
            userDefinedData.putString(AccountField.ServerAddress.name(), AccountManager2.getInstance().getString(AccountField.ServerAddress, ""));
            userDefinedData.putString(AccountField.Ticket.name(), AccountManager2.getInstance().getString(AccountField.Ticket, ""));
            userDefinedData.putString(AccountField.UserName.name(), AccountManager2.getInstance().getString(AccountField.UserName, ""));
            // addAccountExplicitly returns false when the account already exists or cannot be
            // added; the bundle then stays null.
            if (am.addAccountExplicitly(acct, null, userDefinedData)) {
                bundle = new Bundle();
                // On success the caller gets the new account's name and type, the keys
                // AccountManager expects from addAccount.
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, acct.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, acct.type);
            }

            return bundle;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) throws NetworkErrorException {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Only a bind with the authenticator action gets the binder; any other action gets null.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }
}
