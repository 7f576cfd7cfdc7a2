/*
 * Shows the stored accounts in a list, lets the user switch the active account, add one through
 * AuthenticationManager, remove one through a row popup and confirm dialog, and loads each
 * account's Google profile photo. The accounts pair, holding the account list and the active
 * account id, is created in onCreate and shared with the adapter; selecting or adding an account
 * starts an authentication flow whose success callback runs setupInspotAccount and then reloads
 * photos. The inProgress flag blocks row taps while a flow runs, and finishActivity decides
 * whether the host activity closes afterwards. Every request is tagged with this fragment so
 * onPause can cancel it.
 */
package com.dorlenex.inspot.main.view.account;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.model.GoogleUserPhoto;
import com.dorlenex.inspot.common.model.UserInfo;
import com.dorlenex.inspot.common.util.Pair;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.AuthenticationManager;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.rest.AccountRest;
import com.dorlenex.inspot.main.control.network.rest.GoogleRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.model.Settings;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.CreateAccountDto;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

public class MyAccountFragment extends Fragment implements AdapterView.OnItemClickListener,
        AuthenticationManager.AuthenticationFlowAware,
        MyAccountAdapter.OnContextMenuListener,
        AdapterView.OnItemLongClickListener {

    private static final String LOG_CLASS = "inspot [" + MyAccountFragment.class.getSimpleName() + "] ";

    // Request code used by the account picker
    private static final int REQUEST_CODE_PICK_ACCOUNT = 11121;

    private DataStore dataStore;
    /**
     * first is the list shown by the adapter and second is the id of the active account;
     * selectAccount, setupInspotAccount and removeAccount change it in place.
     */
    private Pair<List<Account>, Long> accounts;
    private MyAccountAdapter adapter;
    private AuthenticationManager authManager;
    /**
     * Set from selectAccount's finish argument, or false when adding an account;
     * setupInspotAccount reads it to decide whether to finish the host activity once the device
     * count request answers.
     */
    private boolean finishActivity;
    /**
     * Set true when a flow starts and cleared on failure, picker cancel, duplicate email, or the
     * non-finishing branch of setupInspotAccount; in the finishing branch it stays true until the
     * activity closes, so taps stay ignored.
     */
    private boolean inProgress;

    private AccountRest accountRest;
    private CoordinatorLayout layoutView;
    private String country;
    /**
     * Email of the active account when the fragment was created; onDestroyView compares it with
     * the current active account to detect a switch.
     */
    private String previousAccount;
    private GoogleRest googleRest;
    private ObjectMapper mapper;

    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        mapper = new ObjectMapper();
        accountRest = AppController.getInstance().getAccountRest();
        googleRest = AppController.getInstance().getGoogleRest();
        dataStore = AppController.getInstance().getDataStore();
        accounts = new Pair<List<Account>, Long>(dataStore.getAccounts(),
                dataStore.getSettings().getActiveAccount());
        authManager = new AuthenticationManager(this, this);

        // An active account must exist here, because getEmail is called on the result without a
        // null check.
        previousAccount = dataStore.getActiveAccount().getEmail();

        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
        // Defaults to an empty string when no country is stored; it is passed into every
        // CreateAccountDto built here.
        this.country = sharedPreferences.getString(AppConst.COUNTRY_ISO, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutView = (CoordinatorLayout) view.findViewById(R.id.my_account_coordinator_layout);

        // The adapter receives the same pair object, so changes made to accounts here become
        // visible to it after notifyDataSetChanged.
        adapter = new MyAccountAdapter(getContext(),
                R.layout.my_account_adapter_item, R.id.my_account_adapter_item_email, accounts);
        adapter.setOnContextMenuListener(this);

        ListView list = (ListView) view.findViewById(R.id.my_account_list);
        View header = getActivity().getLayoutInflater().inflate(R.layout.my_account_header, list, false);
        // The header takes list position 0, which is why onItemClick subtracts one before indexing
        // accounts.first.
        list.addHeaderView(header);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setLongClickable(true);
        list.setOnItemLongClickListener(this); // Long press on list item
        FloatingActionButton addAccount = (FloatingActionButton) view.findViewById(R.id.add_account_floating_btn);
        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding keeps the activity open and passes a null email, unlike selectAccount,
                // which passes the stored email and token.
                finishActivity = false;
                inProgress = true;
                authManager.resetAuthFlow();
                authManager.authenticate(new CreateAccountDto(null, country));
            }
        });
        // The null check here is only for logging; loadAccountsPhoto iterates accounts.first
        // without one.
        Logger.i(LOG_CLASS, "[onViewCreated] Number of accounts: " +
                (accounts.first != null ? accounts.first.size() : "null"));
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAccountsPhoto();
    }

    private void loadAccountsPhoto() {
        for (Account account : accounts.first) {
            SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
            String key = account.getEmail() + "_google_photo";
            if (sharedPreferences.contains(key)) {
                String json = sharedPreferences.getString(key, null);
                try {
                    GoogleUserPhoto googleUserPhoto = mapper.readValue(json, GoogleUserPhoto.class);
                    if (googleUserPhoto.isExpired()) {
                        requestAccessToken(account);
                    } else {
                        displayPhoto(account, googleUserPhoto);
                    }
                } catch (IOException e) {
                    Log.e(LOG_CLASS, e.getLocalizedMessage());
                }
            } else {
                requestAccessToken(account);
            }
        }
    }

    /**
     * Exchanges the account's stored token for an access token and, when data comes back without
     * error, chains to requestGoogleAccountPhoto; errors are only logged, leaving the row without
     * a new photo.
     */
    private void requestAccessToken(final Account account) {
        Request<DataJson<String>> request = accountRest.requestAccessToken(
                new VelesCallback<DataJson<String>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = error.networkResponse != null
                                ? "Status code : " + error.networkResponse.statusCode +
                                ", error message : " + error.getMessage()
                                : error.getMessage();
                        Log.i(LOG_CLASS, "[requestAccessToken] [onErrorResponse] Error message : " + errorMessage);
                    }

                    @Override
                    public void onResponse(DataJson<String> response) {
                        if (response.hasError()) {
                            Log.i(LOG_CLASS, "[requestAccessToken] [onResponse] Error message : " + response.getError().toString());
                        } else if (response.getData() != null) {
                            requestGoogleAccountPhoto(account, response.getData());
                        }
                    }
                }, account.getToken());

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Fetches the Google user info with the access token, wraps its picture URL in a new
     * GoogleUserPhoto, caches it as JSON under the same key loadAccountsPhoto reads, then shows
     * it. If serialization fails it returns before caching or showing anything.
     */
    private void requestGoogleAccountPhoto(final Account account, String accessToken) {
        Request<UserInfo> request = googleRest.getUserInfo(accessToken, new VelesCallback<UserInfo>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.networkResponse != null
                        ? "Status code : " + error.networkResponse.statusCode +
                        ", error message : " + error.getMessage()
                        : error.getMessage();
                Log.i(LOG_CLASS, "[requestAccessToken] [onErrorResponse] Error message : " + errorMessage);
            }

            @Override
            public void onResponse(UserInfo response) {
                String pictureUrl = response.getPicture();
                GoogleUserPhoto googleUserPhoto = new GoogleUserPhoto();
                googleUserPhoto.setUrl(pictureUrl);
                String json = null;
                try {
                    json = mapper.writeValueAsString(googleUserPhoto);
                } catch (JsonProcessingException e) {
                    Log.w(LOG_CLASS, "Failed to parse 'UserInfo' json");
                    return;
                }
                String key = account.getEmail() + "_google_photo";
                SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
                sharedPreferences.edit().putString(key, json).apply();
                displayPhoto(account, googleUserPhoto);
            }
        });
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Stores the photo on the Account object held in the shared list, then redraws the rows so the
     * adapter can pick it up.
     */
    private void displayPhoto(Account account, GoogleUserPhoto googleUserPhoto) {
        account.setGoogleUserPhoto(googleUserPhoto);
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides any open row popup and, when the active account's email differs from the one seen at
     * creation, clears the cached cloud and users that belong to the previous account. A null
     * active account is only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.hidePopup();

        Account activeAccount = dataStore.getActiveAccount();
        if (activeAccount != null) {
            if (!previousAccount.equals(activeAccount.getEmail())) {
                Logger.i(LOG_CLASS, "[onDestroyView] Clearing cached data");
                AppController.getInstance().getCacheService().setCloud(null);
                AppController.getInstance().getCacheService().setUsers(null);
            }
        } else {
            Logger.i(LOG_CLASS, "[onDestroyView] Active account is null. inSpot must be closed!");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored on the header and while a flow is running. Example: position 3 maps to
        // accounts.first.get(2); passing true makes the activity finish after re-authentication.
        if (position != 0 && !inProgress) { // Not header
            final Account account = accounts.first.get(position - 1);
            selectAccount(account, true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows report a negative id (-1) through the header-wrapping adapter, so a long
        // press on the header is not consumed.
        if (id < 0) {
            return false;
        }

        adapter.onLongClick(parent, view, position, id);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A picked account whose email is already listed ends the flow here, before the result
        // reaches authManager; every other result is forwarded.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == android.app.Activity.RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            for (Account account : accounts.first) {
                if (account.getEmail().equals(email)) {
                    showEmailDuplicity();
                    return;
                }
            }
        }

        authManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the account is already active. Otherwise it persists the new active id in
     * settings, updates the pair and the ACRA email, redraws, then re-authenticates with the
     * stored email and token; success arrives in setupInspotAccount.
     */
    private void selectAccount(final Account account, boolean finish) {

        if (accounts.second != null && account.getId().equals(accounts.second)) {
            return;
        }

        inProgress = true;

        Settings settings = dataStore.getSettings();
        settings.setActiveAccount(account.getId());
        dataStore.saveSettings(settings);

        Logger.i(LOG_CLASS, "[selectAccount] Selecting account '" + account.getEmail() + "' as active account");

        accounts.second = account.getId();
        AppController.getInstance().setACRAEmail(dataStore.getAccount(account.getId()).getEmail());
        adapter.notifyDataSetChanged();

        finishActivity = finish;
        authManager.resetAuthFlow();
        authManager.authenticate(new CreateAccountDto(account.getEmail(), country, account.getToken()));
    }

    /**
     * When the authenticated email matches the stored active account, only its token is refreshed
     * and saved. Otherwise a new Account is built with the returned cloud id, saved, given the
     * returned id, made active in the pair, and the list is reloaded.
     */
    private void setupInspotAccount(CreateAccountDto dto) {
        Account account = dataStore.getActiveAccount();

        if (dto.getEmail().equals(account.getEmail())) {
            account.setToken(dto.getToken());
            dataStore.saveAccount(account, true);
        } else {
            Cloud cloud = new Cloud(dto.getCloudId());
            account = new Account(dto.getEmail(), dto.getToken(), cloud);
            long accountId = dataStore.saveAccount(account, true);
            account.setId(accountId);
            accounts.second = accountId;
            updateUI();
        }

        // In this branch the activity finishes whether the device count request succeeds or fails.
        if (finishActivity) {
            // Query the device count and finish the activity once it answers
            Request<DataJson<Integer>> r = AppController.getInstance().getNetworkDeviceRest()
                    .getNumberOfNetworkDevices(account.getToken(), account.getCloud().getUid(), new VelesCallback<DataJson<Integer>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            getActivity().finish();
                        }

                        @Override
                        public void onResponse(DataJson<Integer> response) {
                            getActivity().finish();
                        }
                    });
            AppController.getInstance().getRestController().addToRequestQueue(r, this);
        } else {
            // Query the device count without waiting for the answer
            Request<DataJson<Integer>> r = AppController.getInstance().getNetworkDeviceRest()
                    .getNumberOfNetworkDevices(account.getToken(), account.getCloud().getUid(), null);
            AppController.getInstance().getRestController().addToRequestQueue(r, this);
            // Cleared here because this branch does not wait for the request, so the screen
            // becomes usable again at once.
            inProgress = false;
        }
    }

    /**
     * Reloads accounts.first from the data store and refills the adapter, so a newly saved account
     * appears in the list.
     */
    private void updateUI() {
        accounts.first = dataStore.getAccounts();
        adapter.clear();
        adapter.addAll(accounts.first);
        adapter.notifyDataSetChanged();
    }

    private void showEmailDuplicity() {
        // The flow ends at the duplicate check, so taps must be re-enabled.
        inProgress = false;
        Snackbar.make(layoutView, R.string.my_account_email_exist_message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed(ErrorMessage message) {
        inProgress = false;
        Snackbar.make(layoutView, "Authentication failed : " + message.toString(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onAccountPickerCanceled() {
        inProgress = false;
    }

    @Override
    public void onAuthenticationSuccess(CreateAccountDto account) {
        setupInspotAccount(account);
        loadAccountsPhoto();
    }

    @Override
    public void onGooglePlayServicesUnavailabilityException() {
        Logger.e(LOG_CLASS, "[onGooglePlayServicesUnavailabilityException] Google play services are not available");
        inProgress = false;
        Snackbar.make(layoutView, R.string.auth_google_play_services_unavailable, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onRowMoreClick(Account account, PopupRowAction action) {
        // Only REMOVE_ACCOUNT is handled; any other action does nothing.
        switch (action) {
            case REMOVE_ACCOUNT:
                removeAccountDialog(account);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Volley does not deliver callbacks for cancelled requests, so pending photo, token or
        // device count callbacks are dropped once the fragment pauses.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
    }

    private void removeAccountDialog(final Account account) {
        int message = R.string.my_account_dialog_remove_message;
        // Removing the only account uses a separate message, since it leads to closing the app;
        // the email fills the format placeholder.
        if (accounts.first.size() == 1) {
            message = R.string.my_account_dialog_remove_message_last_account;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.my_account_dialog_remove_title)
                .setMessage(String.format(getString(message), account.getEmail()))
                .setNegativeButton(R.string.my_account_dialog_remove_cancel_btn, null)
                .setPositiveButton(R.string.my_account_dialog_remove_yes_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeAccount(account);
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the account from the data store (a failure is only logged and the list is still
     * updated), then from the in-memory list while tracking the removed position in index. If the
     * removed account was active, an empty list exits through IntroActivity; otherwise the account
     * now at that position becomes active.
     */
    private void removeAccount(Account account) {
        boolean isRemoved = dataStore.removeAccount(account);
        if (isRemoved) {
            Logger.i(LOG_CLASS, "[removeAccount] Account has been removed from DB: " + account);
        } else {
            Logger.e(LOG_CLASS, "[removeAccount] Failed to remove account fron DB: " + account);
        }
        boolean isFound = false;
        int index = -1;
        ListIterator<Account> iterator = accounts.first.listIterator();
        while (!isFound && iterator.hasNext()) {
            index++;
            Account acc = iterator.next();
            if (acc.getId().equals(account.getId())) {
                Logger.i(LOG_CLASS, "[removeAccount] Account '" + acc.getEmail() + "' has been removed from list");
                iterator.remove();
                isFound = true;
            }
        }
        if (accounts.second.equals(account.getId())) {
            if (accounts.first.isEmpty()) {
                // No account left: exit the application through IntroActivity
                Logger.i(LOG_CLASS, "[removeAccount] There isn't any account. inSpot is going to be closed!");
                Intent intent = new Intent(getActivity(), IntroActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(AppConst.EXIT, true);
                startActivity(intent);
            } else {
                Logger.i(LOG_CLASS, "[removeAccount] Selecting another active account");
                // After removal, index points at the next account, unless the removed one was
                // last. Example: from [A, B, C] removing C leaves index 2 equal to size 2, so it
                // steps back to 1 and B is selected; removing A keeps index 0, which is now B.
                if (accounts.first.size() == index) {
                    index--;
                }
                // Passing false keeps the activity open after re-authentication.
                selectAccount(accounts.first.get(index), false);
            }
        } else {
            // Removing an inactive account needs only a redraw, since the active id is unchanged.
            adapter.notifyDataSetChanged();
        }
    }
}
