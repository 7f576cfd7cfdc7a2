/*
 * Stand-in for Google Play services' sign-in client (play-services-auth/base), which only talks
 * to the Play services app. Written from the app's calls; holds only what the app uses.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    /**
     * Action of the choose-an-account intent. Whoever answers it returns the chosen name under
     * AccountManager.KEY_ACCOUNT_NAME.
     */
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.stub.CHOOSE_ACCOUNT";

    private AccountPicker() {
    }

    /**
     * The arguments do not change what the intent asks for.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return new Intent(ACTION_CHOOSE_ACCOUNT);
    }
}
