/*
 * Runs the startup screen: it settles on a country code, signs the user in, stores the resulting
 * account and cloud, then opens either the device dashboard or the add-device screen. onStart
 * calls requestLocation, which tries a stored country, then the SIM's network country, then one
 * location fix sent to reverse geocoding, then a country picker. Each path that yields a code ends
 * in onCountryAcquired and authenticate. Success arrives through the AuthenticationFlowAware
 * callbacks, then setupInspotAccount runs and then the device-count request. A background thread
 * waiting on a shared lock times out the location fix.
 */
package com.dorlenex.inspot.main.view.intro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.AuthenticationManager;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.rest.NetworkDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.inspot.main.view.dashboard.DashboardActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.CreateAccountDto;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Listens for clicks on the retry button and receives sign-in results from the
 * AuthenticationManager built in onCreate.
 */
public class IntroFragment extends Fragment implements View.OnClickListener, AuthenticationManager.AuthenticationFlowAware {

    /**
     * Prefix placed before every log message from this class.
     */
    private static final String LOG_CLASS = "inspot [" + IntroFragment.class.getSimpleName() + "] ";
    /**
     * Base of the reverse-geocoding URL; onGPSLocationRetrieved appends "latitude,longitude" and
     * then the fixed query suffix.
     */
    private static final String GEOCODING_ADDRESS = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 11112;
    /**
     * Milliseconds the background waiter blocks on lock, and also the elapsed time that counts as
     * a timeout.
     */
    private static final int LOCATION_TIMEOUT = 20000;
    /**
     * Passed with the add-device screen's intent so onActivityResult can recognise its return and
     * open the dashboard.
     */
    private static final int ADD_INSPOT_DEVICE_REQUEST = 11111;

    private LinearLayout errorNotifierHolder;
    private TextView errorNotifierText;
    private AuthenticationManager authManager;
    /**
     * Monitor shared by the waiting background thread and stopWaitingForGPSLocation, whose notify
     * ends the wait early.
     */
    private final Object lock = new Object();
    /**
     * Set by gpsListener when a fix arrives; the main-thread timeout handler reads it to decide
     * whether the no-location dialog is needed.
     */
    private boolean locationAcquired = false;
    private DataStore dataStore;
    /**
     * Current account and its cloud. onCreate loads them, setupInspotAccount replaces them, and
     * authenticate and checkCloudHasDevice read them.
     */
    private Account activeAccount;
    private Cloud activeCloud;

    //indicates that the dashboard is already being started from this fragment (or the add screen leading to it)
    private boolean startingDashboardInProgress;

    public static IntroFragment newInstance() {
        return new IntroFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is passed both as the host for the manager's screens and as the target for
        // its result callbacks.
        authManager = new AuthenticationManager(this, this);
        Logger.i(LOG_CLASS, "[onCreate] URL: https://server.example/server");
        dataStore = AppController.getInstance().getDataStore();
        activeAccount = dataStore.getActiveAccount();
        if (activeAccount != null) {
            activeCloud = activeAccount.getCloud();
            Logger.i(LOG_CLASS, "[onCreate] Active account is\n " + activeAccount);
            Logger.i(LOG_CLASS, "[onCreate] Active cloud is\n" + activeCloud);
        } else {
            // With no active account, the first stored account is saved again with the true flag,
            // as setupInspotAccount does for the account it keeps. With no stored accounts both
            // fields stay null, and authenticate then sends a null email and token.
            List<Account> accounts = dataStore.getAccounts();
            if (accounts != null && !accounts.isEmpty()) {
                dataStore.saveAccount(accounts.get(0),true);
                activeAccount = accounts.get(0);
                activeCloud = activeAccount.getCloud();
            }
        }

        //Disable spawn warning
        AppConst.SPAWN_WARNING = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The error panel stays hidden until showError runs; its retry button sends clicks to
        // onClick.
        errorNotifierHolder = (LinearLayout)view.findViewById(R.id.intro_error_notifier_holder);
        errorNotifierText = (TextView)view.findViewById(R.id.intro_error_notifier_txt);

        Button tryAgain = (Button)view.findViewById(R.id.intro_error_try_again);
        tryAgain.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Retry hides the panel, resets the manager's flow and signs in again with the stored
        // country, without repeating the location steps.
        errorNotifierHolder.setVisibility(View.GONE);
        authManager.resetAuthFlow();
        authenticate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips the whole country and sign-in sequence while the add-device screen or the
        // dashboard is being opened, and also while a passcode check runs.
        if(!startingDashboardInProgress) {
            if (!AppController.getInstance().getPasscodeManager().isPassCheckInProcess()) {
                requestLocation();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops queued requests tagged with this fragment, that is the device-count and geocoding
        // calls, so their listeners are not called after the stop.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        // Wakes the location waiter so its progress dialog closes and the listener is removed;
        // when a later screen is opening, no wake is sent here.
        if(!startingDashboardInProgress) {
            stopWaitingForGPSLocation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager sees every result first and handles its own request codes; only then is the
        // add-device code checked here.
        authManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ADD_INSPOT_DEVICE_REQUEST:
                //open the dashboard once add inspot activity returns
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    // Both OK and canceled lead to the dashboard; the flag stays set so the
                    // onStart that follows does not start signing in.
                    startingDashboardInProgress = true;
                    Intent i = new Intent(getActivity(), DashboardActivity.class);
                    startActivity(i);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CODE: {
                // The first entry is fine location, the first permission in the array passed by
                // requestLocationByGPS. A denial, or an empty array from an interrupted request,
                // falls back to the country picker.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    registerGPSListener();
                } else {
                    startCountryPicker();
                }
                break;
            }
        }
    }

    private void startApplicationActivity() {
        // Network callbacks can arrive after the fragment is detached; with no activity the
        // dashboard is simply not opened.
        if(getActivity() != null) {
            Intent i = new Intent(getActivity(), DashboardActivity.class);
            startActivity(i);
        }
    }

    private void startAddInspotDeviceActivity() {
        Intent i = new Intent(getActivity(), AddInspotActivity.class);
        // Set now: on return onStart runs before onActivityResult and must not sign in again.
        startingDashboardInProgress = true;
        startActivityForResult(i, ADD_INSPOT_DEVICE_REQUEST);
    }

    /**
     * Shows the panel with the given text; the retry button hides it again.
     */
    private void showError(String message) {
        errorNotifierHolder.setVisibility(View.VISIBLE);
        errorNotifierText.setText(message);
    }

    /**
     * Asks the server how many network devices the active cloud has, using the token and cloud uid
     * set by setupInspotAccount. A count above zero opens the dashboard, so data 3 leads there;
     * zero or less opens the add-device screen. A null count or a network error shows the
     * service-unavailable panel.
     */
    private void checkCloudHasDevice() {
        NetworkDeviceRest rest = AppController.getInstance().getNetworkDeviceRest();
        Request<DataJson<Integer>> request = rest.getNumberOfNetworkDevices(activeAccount.getToken(), activeCloud.getUid(), 
                new VelesCallback<DataJson<Integer>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(LOG_CLASS, "[checkCloudHasDevice] Get number of network devices failed. Cause: ", error.getCause());
                        showError(getResources().getString(R.string.service_unavailable));
                    }

                    @Override
                    public void onResponse(DataJson<Integer> response) {
                        if(response.getData() != null) {
                            if (response.getData() > 0) {
                                Logger.d(LOG_CLASS, "[checkCloudHasDevice] Number of devices: " + response.getData() + ". Starting DashboardActivity");
                                startApplicationActivity();
                            } else {
                                Logger.d(LOG_CLASS, "[checkCloudHasDevice] Number of devices: " + response.getData() + ". Starting AddInspotActivity");
                                startAddInspotDeviceActivity();
                            }
                        } else {
                            Logger.e(LOG_CLASS, "[checkCloudHasDevice] REST, get number of network devices failed. Cause: unknown");
                            showError(getResources().getString(R.string.service_unavailable));
                        }
                    }
                });
                // Tagged with this fragment so onStop can cancel it.
                AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }


    /**
     * Merges the sign-in result into local storage, and its outcome decides whether
     * onAuthenticationSuccess continues.
     */
    private void setupInspotAccount(CreateAccountDto dto) {
        // An existing active account takes the new token and the stored cloud matching the
        // returned cloud id; if no such cloud is stored, a new Cloud with that id replaces the
        // account's old one.
        if (activeAccount != null) {
            activeAccount.setToken(dto.getToken());
            Cloud cloudFromDb = dataStore.getCloud(dto.getCloudId());
            if (cloudFromDb == null) {
                Cloud leakedCloud = activeAccount.getCloud();
                // The old cloud is removed inside this string concatenation, so the delete runs
                // exactly when this warning line runs.
                Logger.w(LOG_CLASS, "[setupInspotAccount] Active account already exists, but cloud with ID " + dto.getCloudId() + " does not exist. "
                        + "This is inconsistency between local DB and Perun. Old cloud with ID " + (leakedCloud != null ? leakedCloud.getUid() : "NULL") + " is deleted from local DB. "
                        + "Delete result: " + dataStore.removeCloud(leakedCloud));
                cloudFromDb = new Cloud(dto.getCloudId());
                activeAccount.setCloud(cloudFromDb);
            }
            dataStore.saveAccount(activeAccount,true);
            // activeCloud now equals the cloud on the saved account, whether found in storage or
            // newly built.
            activeCloud = cloudFromDb;
        } else {
            // With no active account a new Account is built around the stored cloud for this id,
            // or a new Cloud if none is stored.
            Cloud cloud = dataStore.getCloud(dto.getCloudId());
            if (cloud != null) {
                Logger.w(LOG_CLASS, "[setupInspotAccount] Cloud with cloud id " + dto.getCloudId() + " already exists in DB but active account is not selected!");
            } else {
                cloud = new Cloud(dto.getCloudId());
            }
            Account acc = new Account(dto.getEmail(), dto.getToken(), cloud);
            // A -1 from saveAccount is handled as a stored copy of this account already existing:
            // the copy is removed and the save repeated once. If removal fails, the activity
            // finishes and the fields are left unchanged.
            if (dataStore.saveAccount(acc,true) == -1) {
                if (dataStore.removeAccount(acc)) {
                    Logger.w(LOG_CLASS, "[setupInspotAccount] Account " + acc.getEmail() + " with cloud id " + dto.getCloudId() + " was stored in DB. "
                            + "This is weird because active account is not selected!");
                    dataStore.saveAccount(acc,true);
                } else {
                    Logger.e(LOG_CLASS, "[setupInspotAccount] Fatal error. Account " + acc.getEmail() + " with cloud id " + dto.getCloudId() + " cannot be saved! "
                            + "Unexpected DB error occurred.");
                    getActivity().finish();
                    return;
                }
            }
            this.activeAccount = acc;
            this.activeCloud = cloud;
            // Only a newly built account's email goes to setACRAEmail; updating an existing
            // account does not call it.
            AppController.getInstance().setACRAEmail(acc.getEmail());
        }
    }

    /**
     * Builds the sign-in request from the stored country and, when an active account exists, its
     * email and token, both null on a first sign-in. An unset country is sent as an empty string.
     * The manager answers through onAuthenticationSuccess or onAuthenticationFailed.
     */
    private void authenticate() {
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
        String country = sharedPreferences.getString(AppConst.COUNTRY_ISO, "");
        Logger.i(LOG_CLASS, "[authenticate] Country: " + country);
        CreateAccountDto createAccountDto = new CreateAccountDto(activeAccount != null ? activeAccount.getEmail() : null, country);
        createAccountDto.setToken(activeAccount != null ? activeAccount.getToken() : null);
        authManager.authenticate(createAccountDto);
    }

    @Override
    public void onAuthenticationFailed(ErrorMessage message) {
        Logger.e(LOG_CLASS, "[onAuthenticationFailed] Authentication failed. Cause: " + message);
        // Two error codes get their own messages and every other code shows service unavailable;
        // all of them leave the retry panel visible.
        switch (message) {
            case SUN_ERR_TOKEN:
                showError(getResources().getString(R.string.invalid_token));
                break;
            case AUTHORIZATION_CODE_ALREADY_EXCHANGED:
                showError(getResources().getString(R.string.authorization_code_already_exchanged));
                break;
            default:
                showError(getResources().getString(R.string.service_unavailable));
                break;
        }
    }
    
    @Override
    public void onAuthenticationSuccess(CreateAccountDto account) {
        setupInspotAccount(account);
        // Must run after setupInspotAccount, which sets the token and cloud uid this request uses,
        // unless it could not store the account and finished.
        if (!getActivity().isFinishing())
            checkCloudHasDevice();
    }
    
    @Override
    public void onGooglePlayServicesUnavailabilityException() {
        // Shows the panel; retry calls authenticate again through onClick.
        showError(getResources().getString(R.string.auth_google_play_services_unavailable));
    }

    @Override
    public void onAccountPickerCanceled() {
        // Closing the account picker without a choice closes the whole activity.
        getActivity().finish();
    }

    /**
     * The first source that yields a country wins. With "DE" stored, sign-in starts at once. With
     * nothing stored, a SIM present and network country "cz", onCountryAcquired stores "CZ" and
     * signs in. Otherwise a location fix is attempted.
     */
    private void requestLocation() {
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
        // Checking if the country ISO is already stored
        if (sharedPreferences.contains(AppConst.COUNTRY_ISO)) {
            authenticate();
            return;
        }

        //If we do not know the country, check for SIM card and try to get country from it
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        //Getting SIM card state
        int simState = tm.getSimState();
        // Try to retrieve the country from the network only if a SIM card is present
        if (simState != TelephonyManager.SIM_STATE_ABSENT) {
            // Can return an empty string, for example when the device has no network registration,
            // and then the location path is used.
            String countryCode = tm.getNetworkCountryIso();
            if (countryCode != null && !countryCode.isEmpty()) {
                onCountryAcquired(countryCode);
                return;
            }
        }

        // If country is still not retrieved, try to get location from GPS or network provider
        requestLocationByGPS();
    }

    private void requestLocationByGPS() {
        // The dialog's settings button leaves this screen, so on return onStart runs
        // requestLocation again unless a passcode check runs; its other button opens the country
        // picker.
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Checking if GPS provider and network provider are enabled on the device
        boolean networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // If both of GPS provider and network provider are not enabled on the device, prompt the user to enable at least one of them
        if (!networkEnabled && !gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.localization_dialog_title);
            builder.setMessage(R.string.localization_dialog_message)
                    .setPositiveButton(R.string.localization_dialog_positive_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            // Open device settings
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            d.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.localization_dialog_negative_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                            // Open country picker dialog -> let the user pick his country
                            startCountryPicker();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Ask for location permission if neither fine nor coarse location is granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API 23 permissions are granted at install, so this check is skipped.
                // Holding either fine or coarse location goes straight to registerGPSListener.
                boolean shouldAllowAccessFineLocation = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                boolean shouldAllowAccessCoarseLocation = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                if (shouldAllowAccessFineLocation && shouldAllowAccessCoarseLocation) {
                    // The answer comes back in onRequestPermissionsResult, which either registers
                    // the listener or opens the picker, so this path stops here.
                    getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
            registerGPSListener();
        }
    }

    private void registerGPSListener() {
        // The application's manager, the same one unregisterGPSListener uses after a detach.
        LocationManager service = (LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);
       // The network provider is tried first. With a null looper, requestSingleUpdate delivers on
       // the calling thread's looper, the main thread here, and the listener receives at most one
       // fix.
       if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //Prefer a single update from the network provider
            service.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,gpsListener,null);
            startWaitingForGPSLocation();
            Log.i(LOG_CLASS, "Location listener registered (Network Provider)");
        } else if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Before Android 12 the GPS provider refuses an app with coarse location only, so the
            // user picks the country instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                startCountryPicker();
                return;
            }
            //Request a single update from GPS provider
            service.requestSingleUpdate(LocationManager.GPS_PROVIDER,gpsListener,null);
            startWaitingForGPSLocation();
            Log.i(LOG_CLASS, "Location listener registered (GPS provider)");
        } else {
            throw new IllegalStateException("Network provider and GPS provider were allowed by user, but both of theme are unavailable !!!");
        }
    }

    private void unregisterGPSListener() {
        // Runs from the main-thread handler each time a wait ends, whether by a fix, onStop or
        // timeout, so the listener is removed even when no fix arrived.
        LocationManager service = (LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);
        service.removeUpdates(gpsListener);
        Log.i(LOG_CLASS, "Location listener unregistered");
    }

    /**
     * Shows an indeterminate progress dialog, then parks a background thread on lock for at most
     * LOCATION_TIMEOUT. When a notify or the timeout ends the wait, a post to the main thread
     * closes the dialog, removes the listener and decides whether to show the no-location dialog.
     */
    private void startWaitingForGPSLocation() {
        Log.i(LOG_CLASS, "Waiting for GPS location started. Timeout : " + LOCATION_TIMEOUT);
        final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(),
                getResources().getString(R.string.please_wait),
                getResources().getString(R.string.retrieving_location), true);
        ringProgressDialog.show();
        //Start separate thread at background.
        ThreadManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                //Measure start time.
                final Long startTime = System.currentTimeMillis();
                // wait must hold the monitor. notify only wakes a thread already waiting, so a
                // notify sent before this thread reaches wait is not remembered and the wait runs
                // its full length.
                synchronized (lock) {
                    try {
                        //This will wait for maximum timeout of :LOCATION_TIMEOUT or until waiting
                        //thread is manually notified that this thread should stop waiting.
                        lock.wait(LOCATION_TIMEOUT);
                    } catch (InterruptedException e) {
                        // On interrupt the dialog is dismissed from this background thread; the
                        // main-thread post below still runs afterwards.
                        ringProgressDialog.dismiss();
                        e.printStackTrace();
                    }
                }
                //Handle the result on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread because it touches dialogs and LocationManager.
                        // After an early notify, by a fix or onStop, the elapsed time is below
                        // LOCATION_TIMEOUT, so the no-location dialog appears only after a full
                        // 20000 ms without a fix, and only while the fragment is still attached.
                        Log.i(LOG_CLASS, "Waiting for GPS location stopped");
                        ringProgressDialog.dismiss();
                        unregisterGPSListener();
                        //If waiting thread timed out, let the user pick the country or quit
                        if (!locationAcquired && isAdded() && System.currentTimeMillis() - startTime >= LOCATION_TIMEOUT) {
                            Log.i(LOG_CLASS, "Waiting for GPS location timed out");
                            onNoLocationRetrieved();
                        }
                    }
                });
            }
        });
    }

    /**
     * notify wakes at most one thread waiting on lock and does nothing when none is waiting.
     */
    private void stopWaitingForGPSLocation() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * One shared listener object, passed to requestSingleUpdate and later to removeUpdates;
     * removal matches by this same object.
     */
    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(LOG_CLASS, "Location retrieved. Latitude " + location.getLatitude() + " Longitude " + location.getLongitude());
            // Set before waking the waiter so the main-thread handler sees it and skips the
            // no-location dialog.
            locationAcquired = true;
            stopWaitingForGPSLocation();
            // The geocoding request starts right away, alongside the waiter's cleanup.
            onGPSLocationRetrieved(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LOG_CLASS, provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LOG_CLASS, provider + " disabled");
        }
    };

    /**
     * Sends the fix to reverse geocoding; latitude 50.08 and longitude 14.42 give
     * "...latlng=50.08,14.42" followed by the fixed suffix. The JSON is parsed with unknown fields
     * ignored. A parse failure, a status other than "OK", no address components or an HTTP error
     * leads to onNoLocationRetrieved.
     */
    private void onGPSLocationRetrieved(double latitude, double longitude) {
        String url = GEOCODING_ADDRESS + latitude + "," + longitude +
                "&keyYOUR_GOOGLE_CLIENT_ID";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ObjectMapper mapper = new ObjectMapper();
                        com.dorlenex.inspot.common.model.Location location = null;
                        try {
                            location = mapper.disable(
                                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(response, com.dorlenex.inspot.common.model.Location.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (location != null && location.getStatus().equals("OK")) {
                            // The last result is read and the short name of its first address
                            // component is taken as the country code; with five results, index 4
                            // is used.
                            int lastIndex = location.getResults().length - 1;
                            if (location.getResults()[lastIndex].getAddress_components() != null &&
                                    location.getResults()[lastIndex].getAddress_components().length > 0) {
                                onCountryAcquired(location.getResults()[lastIndex].getAddress_components()[0].getShort_name());
                                return;
                            }
                        }
                        onNoLocationRetrieved();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onNoLocationRetrieved();
            }
        });
        // Tagged so onStop can cancel it; a cancelled request calls neither listener.
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    private void onCountryAcquired(String countryISO) {
        // Locale.ROOT keeps the upper-casing the same on every device locale, so "cz" always
        // becomes "CZ".
        String upperCaseIso = countryISO.toUpperCase(Locale.ROOT);
        Log.i(LOG_CLASS, "[onCountryAcquired] country ISO: " + upperCaseIso);
        // Update country ISO in SharedPreferences
        SharedPreferences.Editor edit = AppController.getInstance().getSharedPreferences().edit();
        edit.putString(AppConst.COUNTRY_ISO, upperCaseIso);
        // apply writes to disk later, but the in-memory preferences change at once, so
        // authenticate reads the new value.
        edit.apply();
        //Here the country is retrieved we can send it to perun and get the authorization code
        authenticate();
    }

    private void onNoLocationRetrieved() {
        // Reached from the timeout handler only while the fragment is attached, and from the
        // geocoding callbacks. Its buttons open the country picker or finish the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.localization_dialog_2_title);
        builder.setMessage(R.string.localization_dialog_2_message);
        builder.setPositiveButton(R.string.localization_dialog_2_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startCountryPicker();
            }
        });
        builder.setNegativeButton(R.string.localization_dialog_2_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        builder.show();
    }

    // Prompts user with a country picker dialog, so he can select a country
    private void startCountryPicker() {
        // Retrieve all ISO country codes
        final String[] isoCountries = Locale.getISOCountries();
        // Retrieve the local names that corresponds to all these ISO names
        final String[] localCountryNames = new String[isoCountries.length];
        // Builds parallel arrays in which index i of localCountryNames is the display name of
        // isoCountries[i] in the default locale, so the picked index maps back to its two-letter
        // code.
        for (int i = 0; i < isoCountries.length; i++) {
            Locale locale = new Locale("", isoCountries[i]);
            localCountryNames[i] = locale.getDisplayCountry();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.country_picker_dialog_title);
        builder.setItems(localCountryNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                Log.i(LOG_CLASS, "[startCountryPicker] Picked country. Current locale country name : " + localCountryNames[which] + ", ISO : " + isoCountries[which]);
                onCountryAcquired(isoCountries[which]);
            }
        });
        // Back or an outside touch cancels the dialog and finishes the activity; picking an item
        // dismisses it without calling this listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User canceled the dialog -> finish activity
                getActivity().finish();
            }
        });
        builder.show();
    }
}
