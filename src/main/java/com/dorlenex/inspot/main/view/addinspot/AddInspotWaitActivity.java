/*
 * Runs the wait screen that registers a device by serial number and then joins its Wi-Fi. onStart
 * creates the device through REST, or goes straight to loading the cloud when a device id is
 * already known. If the cloud's device count is not exactly one, the flow ends with a success
 * screen. Otherwise it registers this phone as a VIP user device, waits, and connects to the
 * cloud's Wi-Fi, whose callbacks pick the success or error screen. The create and cloud outcomes
 * are delayed so the wait screen stays up at least WAIT_SCREEN_MIN_TIME. The configured flag and
 * networkDeviceId survive recreation and gate onStart and onStop, and the return from the result
 * screen finishes this activity with OK or CANCELED.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.rest.NetworkDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.ConnectionType;
import com.dorlenex.veles.version.ObjectReference;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;
import com.dorlenex.veles.version.home.UserDeviceDto;

public class AddInspotWaitActivity extends AppCompatActivity implements WifiConfigManager.WifiConnectedCallback {

    private static final String CLASS_NAME = AddInspotWaitActivity.class.getSimpleName();
    private static final String LOG_CLASS = "[" + CLASS_NAME + "] ";

    /**
     * Intent extra holding the serial to register; without it onStart cancels and finishes.
     */
    public static final String SERIAL_NUMBER_KEY = "com.dorlenex.inspot.main.AddInspotWaitActivity.SERIAL_NUMBER";

    /**
     * Bundle keys for the state that must outlive recreation.
     */
    private static final String CONFIGURED_KEY = "configured";
    private static final String NETWORK_DEVICE_ID_KEY = "networkDeviceId";

    /**
     * Request codes that onActivityResult uses to tell the success screen's return from the error
     * screen's.
     */
    private static final int ADD_INSPOT_SUCCESS_REQUEST_CODE = 11113;
    private static final int ADD_INSPOT_ERROR_REQUEST_CODE = 11114;

    /**
     * Lower bound, in milliseconds, on how long the wait screen shows before a create or cloud
     * outcome is acted on; see showNext.
     */
    private static final long WAIT_SCREEN_MIN_TIME = 2500; //2.5sec.

    private WifiConfigManager wifiConfigManager;
    private Account activeAccount;
    /**
     * Set once success or an error is shown. After that, onStart and onStop do nothing, so returning
     * from either screen neither restarts the flow nor cancels anything.
     */
    private boolean configured;
    /**
     * Id returned by the create request; a non-null value makes onStart skip creation, and
     * onWifiTimeout queries this device.
     */
    private String networkDeviceId;
    /**
     * Time createDevice sent its request; showNext measures the elapsed wait from it.
     */
    private long startTime;
    /**
     * Pending delayed outcome, kept so onStop can remove it from the UI thread queue.
     */
    private Runnable createDeviceResponseRunnable;
    /**
     * Pending delayed Wi-Fi connect, kept so onStop can remove it before it fires.
     */
    private Runnable connectToWifiRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_inspot_wait);

        // A recreated screen goes on from where it was, so a created device is not created again.
        configured = savedInstanceState != null && savedInstanceState.getBoolean(CONFIGURED_KEY);
        wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();
        DataStore dataStore = AppController.getInstance().getDataStore();
        activeAccount = dataStore.getActiveAccount();
        networkDeviceId = savedInstanceState != null ? savedInstanceState.getString(NETWORK_DEVICE_ID_KEY) : null;

        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.add_inspot_wait_fragment_holder, AddInspotWaitFragment.newInstance())
                .commit();
        }
    }

    /**
     * Both values are read back in onCreate; without them a recreation during the wait would rerun
     * the flow from the start.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CONFIGURED_KEY, configured);
        outState.putString(NETWORK_DEVICE_ID_KEY, networkDeviceId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child's result code is ignored: returning from success always ends this screen with
        // RESULT_OK and returning from error with RESULT_CANCELED, so the caller sees one result
        // for the whole flow.
        if (requestCode == ADD_INSPOT_SUCCESS_REQUEST_CODE) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == ADD_INSPOT_ERROR_REQUEST_CODE) {
            setResult(RESULT_CANCELED);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once a result screen has been shown, coming back into view must not start another
        // request.
        if (!configured) {
            String serialNumber = getSerialNumber();
            // Example: a first launch has a serial and no id, so the device is created; a restart
            // that kept the id only reloads the cloud; a missing serial always ends the screen.
            if(networkDeviceId != null && serialNumber != null) {
                //if is device and serial - just get cloud info
                getCloudInfo();
            } else if(networkDeviceId == null && serialNumber != null) {
                //if we have serial but dont have device id - we need to create device
                createDevice(getSerialNumber());
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels everything in flight when the screen leaves view: the delayed outcome, the REST
        // requests queued with this activity as tag, the delayed connect and the Wi-Fi attempt.
        // onStart starts the flow again on return.
        if (!configured) {
            ThreadManager.removeCallbacksFromUiThread(createDeviceResponseRunnable);
            AppController.getInstance().getRestController().cancelPendingRequests(this);

            if(connectToWifiRunnable != null){
                ThreadManager.removeCallbacksFromUiThread(connectToWifiRunnable);
                connectToWifiRunnable = null;
            }

            if (wifiConfigManager != null) {
                wifiConfigManager.cancelConnect();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled while the device is being added
    }

    private String getSerialNumber() {
        return getIntent().getStringExtra(SERIAL_NUMBER_KEY);
    }

    /**
     * Sends the create request for the serial under the active account's cloud. A created id is
     * stored and the cloud is loaded next. An error reply or a failure becomes an error screen
     * through SerialNumberResponseRunnable after the minimum wait.
     */
    private void createDevice(String serialNumber) {
        configured = false;
        networkDeviceId = null;

        startTime = System.currentTimeMillis();
        NetworkDeviceRest rest = AppController.getInstance().getNetworkDeviceRest();

        Request<DataJson<String>> request = rest.createNetworkDevice(
            activeAccount.getToken(),
            new AddDeviceDto(serialNumber, activeAccount.getCloud().getUid()),
            new VelesCallback<DataJson<String>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("rest_inspot", LOG_CLASS + "[createDevice] error : " + (error != null ? error.getMessage() : "null"));
                    showNext(new SerialNumberResponseRunnable(error));
                }

                @Override
                public void onResponse(DataJson<String> response) {
                    if (response.hasError()) {
                        Logger.e("rest_inspot", LOG_CLASS + "[createDevice] error : " + response.getError());
                        showNext(new SerialNumberResponseRunnable(response));
                    } else {
                        // Stored before getCloudInfo so that a stop and restart from here reloads
                        // the cloud rather than creating the device a second time.
                        networkDeviceId = response.getData();
                        getCloudInfo();
                    }
                }

                private void showNext(SerialNumberResponseRunnable runnable) {
                    // Example: a reply after 800 ms is delayed by 2500 - 800 = 1700 ms; a reply
                    // after 3000 ms runs at once.
                    long duration = System.currentTimeMillis() - startTime;
                    long delayTime = duration < WAIT_SCREEN_MIN_TIME ? (WAIT_SCREEN_MIN_TIME - duration) : 0;
                    // Kept in the field so onStop can remove it if the screen leaves before it
                    // runs.
                    createDeviceResponseRunnable = runnable;
                    ThreadManager.delayOnUiThread(createDeviceResponseRunnable, delayTime);
                }
            }
        );

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Loads the account's cloud to decide how the flow ends. A usable reply has no error and a
     * cloud with a name and a Wi-Fi password; without these the error screen shows at once, not
     * after the minimum wait.
     */
    private void getCloudInfo() {
        Request<DataJson<CloudDto>> request = AppController.getInstance().getCloudRest().getCloud(
            activeAccount.getToken(),
            activeAccount.getCloud().getUid(),
            new VelesCallback<DataJson<CloudDto>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("rest_inspot", LOG_CLASS + "[getCloud] Error : " + error);
                    showNext(new SerialNumberResponseRunnable(error));
                }

                @Override
                public void onResponse(DataJson<CloudDto> response) {
                    CloudDto data = response.getData();
                    if (!response.hasError() && data != null && data.getName() != null && data.getWifiPassword() != null) {
                        // A count of exactly one sends the phone on to become the VIP user and
                        // join the Wi-Fi. Any other count, or none, shows the success screen with
                        // the non-first-device text, since the runnable carries a response without
                        // error.
                        if (data.getNetworkDevicesCount() != null && data.getNetworkDevicesCount() == 1) {
                            registerSuperUser(response.getData());
                        } else {
                            showNext(new SerialNumberResponseRunnable(new DataJson<String>(networkDeviceId), false));
                        }
                    } else {
                        Logger.e("rest_inspot", LOG_CLASS + "[getCloud] Error while loading cloud after creating device! " + response.getError());
                        showError(DeviceError.NETWORK_ERROR);
                    }
                }

                private void showNext(SerialNumberResponseRunnable runnable) {
                    // When this runs on a recreated screen that came straight here from onStart,
                    // startTime is still zero, so the elapsed time far exceeds the minimum and
                    // there is no delay.
                    long duration = System.currentTimeMillis() - startTime;
                    long delayTime = duration < WAIT_SCREEN_MIN_TIME ? (WAIT_SCREEN_MIN_TIME - duration) : 0;
                    createDeviceResponseRunnable = runnable;
                    ThreadManager.delayOnUiThread(createDeviceResponseRunnable, delayTime);
                }
            }
        );

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Registers this phone, by its MAC address, as a VIP Wi-Fi user device of the cloud, then
     * schedules the Wi-Fi connect. A failed update ends in the superuser error screen. A missing
     * MAC skips the update, sends a report and still goes on to the connect.
     */
    private void registerSuperUser(final CloudDto cloud) {
        final String macAddress = AppController.getInstance().getMacAddress();
        Logger.i(LOG_CLASS, "[registerSuperUser] Trying to register super user with MAC address: " + macAddress);
        if (macAddress != null) {
            final UserDeviceDto userDevice = new UserDeviceDto();
            userDevice.setMac(macAddress);
            userDevice.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
            userDevice.setVip(true);
            userDevice.setName(getString(R.string.add_inspot_superuser_name));
            userDevice.setConnectionType(ConnectionType.WIFI);
            Request<?> request = AppController.getInstance().getUserDeviceRest().updateUserDevice(
                activeAccount.getToken(),
                userDevice,
                new VelesCallback<DataJson<Void>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e("rest_inspot", LOG_CLASS + "[registerSuperUser] Fatal ERROR while updating user device! " + error);
                        showError(DeviceError.UNABLE_TO_CREATE_SUPERUSER);
                    }

                    @Override
                    public void onResponse(DataJson<Void> response) {
                        if (response.hasError()) {
                            Logger.e("rest_inspot", LOG_CLASS + "[registerSuperUser] Fatal ERROR! Cannot set VIP to user: " + response.getError());
                            showError(DeviceError.UNABLE_TO_CREATE_SUPERUSER);
                        } else {
                            Logger.i("rest_inspot", LOG_CLASS + "[registerSuperUser] VIP has been enabled to user: " + userDevice.getMac());
                            connectToInspotWifiDelayed(cloud);
                        }
                    }
                }
            );
            AppController.getInstance().getRestController().addToRequestQueue(request, this);
        } else {
            AppController.getInstance().sendReportToVeles();
            Logger.e(LOG_CLASS, "[registerSuperUser] Super user has not been create because MAC address is null");
            connectToInspotWifiDelayed(cloud);
        }
    }

    /**
     * The connect runs 5000 ms later on the UI thread; the runnable is kept so onStop can remove
     * it before it fires.
     */
    private void connectToInspotWifiDelayed(final CloudDto cloud) {
        connectToWifiRunnable = new Runnable() {
            @Override
            public void run() {
                connectToInspotWifi(cloud);
            }
        };

        ThreadManager.delayOnUiThread(connectToWifiRunnable, 5000);
    }

    /**
     * Hands the cloud's name and password to the manager with WPA security and this activity as
     * callback; the outcome arrives in onWifiConnected, onWifiTimeout or onWifiError.
     */
    private void connectToInspotWifi(CloudDto cloud) {
        wifiConfigManager.connectRepeatedly(
            cloud.getName(),
            cloud.getWifiPassword(),
            WifiSecurity.WPA,
            this,
            90000,
            15000
        );
    }


    /**
     * Error kinds of the flow; showError maps each one to its own message string.
     */
    enum DeviceError {
        DEVICE_ALREADY_IN_USE,
        INVALID_SERIAL_NUMBER,
        NETWORK_ERROR,
        GENERIC_ERROR,
        TIMEOUT_WIFI_DEVICE_ERROR,
        TIMEOUT_WIFI_DEVICE_OK,
        WIFI_ERROR,
        UNABLE_TO_CREATE_SUPERUSER
    }

    /**
     * Starts the error screen with the matching message; the switch has a case for every
     * DeviceError value, so the extra is always set.
     */
    private void showError(DeviceError error) {
        // The flow ends here, as in showSuccess: the return must not register the serial again.
        configured = true;
        Intent intent = new Intent(this, AddInspotErrorActivity.class);
        switch (error) {
            case DEVICE_ALREADY_IN_USE:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_already_in_use));
                break;
            case INVALID_SERIAL_NUMBER:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_invalid_serial_number));
                break;
            case TIMEOUT_WIFI_DEVICE_ERROR:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_timeout_wifi_device_error));
                break;
            case TIMEOUT_WIFI_DEVICE_OK:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_timeout_wifi_device_ok));
                break;
            case WIFI_ERROR:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_wifi_error));
                break;
            case NETWORK_ERROR:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_network_error));
                break;
            case GENERIC_ERROR:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_generic_error));
                break;
            case UNABLE_TO_CREATE_SUPERUSER:
                intent.putExtra(AddInspotErrorActivity.ERROR_MESSAGE, getResources().getString(R.string.add_inspot_device_superuser_error));
                break;
        }

        startActivityForResult(intent, ADD_INSPOT_ERROR_REQUEST_CODE);
    }

    private void showSuccess(boolean isFirstDevice) {
        configured = true;
        Intent intent = new Intent(this, AddInspotSuccessActivity.class);
        // The first-device text follows a Wi-Fi join after the single-device path; the other text
        // follows a cloud reply whose device count is not exactly one.
        if (isFirstDevice) {
            intent.putExtra(AddInspotSuccessActivity.SUCCESS_MESSAGE, getResources().getString(R.string.add_inspot_success_message));
        } else {
            intent.putExtra(AddInspotSuccessActivity.SUCCESS_MESSAGE, getResources().getString(R.string.add_inspot_success_ap_device_message));
        }
        startActivityForResult(intent, ADD_INSPOT_SUCCESS_REQUEST_CODE);
    }

    @Override
    public void onWifiConnected(String ssid, String password) {
        // Wi-Fi is only attempted on the path where the cloud had exactly one device, so the
        // first-device message is shown.
        showSuccess(true);
    }

    /**
     * On timeout the device's reported status picks the error text. Status ON selects the
     * TIMEOUT_WIFI_DEVICE_OK message; any other status, an error reply or a failed lookup selects
     * TIMEOUT_WIFI_DEVICE_ERROR. Both cases end on the error screen.
     */
    @Override
    public void onWifiTimeout(String ssid, String password) {
        Request<?> request = AppController.getInstance().getNetworkDeviceRest().getNetworkDevice(
            activeAccount.getToken(),
            networkDeviceId,
            new VelesCallback<DataJson<NetworkDeviceDto>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("rest_inspot", LOG_CLASS + "[onWifiTimeout] Unable to get info about ND: "
                        + networkDeviceId + ", Error: " + error);

                    showError(DeviceError.TIMEOUT_WIFI_DEVICE_ERROR);
                }

                @Override
                public void onResponse(DataJson<NetworkDeviceDto> response) {
                    if(response.hasError()) {
                        Logger.e("rest_inspot", LOG_CLASS + "[onWifiTimeout] Error: ND: "
                            + networkDeviceId + ", Error: " + response.getError());

                        showError(DeviceError.TIMEOUT_WIFI_DEVICE_ERROR);
                    } else {
                        if(ConfigurableStatus.ON.equals(response.getData().getStatus())) {
                            showError(DeviceError.TIMEOUT_WIFI_DEVICE_OK);
                        } else {
                            showError(DeviceError.TIMEOUT_WIFI_DEVICE_ERROR);
                        }
                    }
                }
            }
        );

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    @Override
    public void onWifiError(int error, String ssid, String password) {
        showError(DeviceError.WIFI_ERROR);
    }

    /**
     * Delayed outcome of the create and cloud steps. Without a response it treats the case as a
     * transport failure and shows the network error. A response with an error code is mapped to an
     * error screen. A response without error shows success, with isFirstDevice choosing the text.
     */
    private class SerialNumberResponseRunnable implements Runnable {
        private DataJson<String> response;
        private VolleyError error;
        private boolean isFirstDevice = true; // selects which success message is shown

        public SerialNumberResponseRunnable(VolleyError error) {
            this.error = error;
        }

        public SerialNumberResponseRunnable(DataJson<String> response) {
            this.response = response;
        }

        public SerialNumberResponseRunnable(DataJson<String> response, boolean isFirstDevice) {
            this.response = response;
            this.isFirstDevice = isFirstDevice;
        }

        @Override
        public void run() {
            if (response == null) {
                Logger.e("inspot",
                    LOG_CLASS + "Unable to add inSpot device. VolleyError message: " +
                        error.getMessage() + ". NetworkResponse code: " +
                        (error.networkResponse != null ? error.networkResponse.statusCode : "null"));
                showError(DeviceError.NETWORK_ERROR);
            } else {
                if (response.hasError()) {
                    // Only the already-in-use and invalid-serial codes get their own text; every
                    // other code is logged and shown as a generic error.
                    switch (response.getError()) {
                        case SUN_ERR_ALREADY_IN_USE:
                            showError(DeviceError.DEVICE_ALREADY_IN_USE);
                            break;
                        case SUN_ERR_INVALID_SERIAL:
                            showError(DeviceError.INVALID_SERIAL_NUMBER);
                            break;
                        default:
                            Logger.e("inspot", LOG_CLASS + "Unable to add inSpot device. SunError: " + response.getError());
                            showError(DeviceError.GENERIC_ERROR);
                            break;
                    }
                } else {
                    showSuccess(isFirstDevice);
                }
                response = null;
            }
        }
    }

}
