/*
 * Shows the active account's cloud and lets the user toggle user control and free WiFi on it.
 * onResume either switches to the add screen when the cached network device count is zero, or
 * starts a polling loop in which the Handler runs loadCloud and each reply re-posts the same
 * runnable after 5 seconds, unless the loop was canceled or the count became zero. Button taps
 * send partial CloudDto or VirtualAccessPointDto updates, and each confirmed change goes into
 * updateQueue, which updateUI passes every loaded cloud through before rendering. The canceled
 * flag is set by stopUpdate in onPause and cleared by startUpdate, and it stops late replies from
 * rescheduling. The host activity must implement both DashboardMenuCallback and
 * DashboardScreenManager.
 */
package com.dorlenex.inspot.main.view.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.queue.CloudQueue;
import com.dorlenex.inspot.main.control.network.rest.CloudRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.ObjectReference;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.VirtualAccessPointDto;

public class DashboardFragment extends Fragment implements WifiConfigManager.WifiConnectedCallback
{
    /*
    * CONSTANTS
    * */
    private static final String LOG_CLASS = "inspot [" + DashboardFragment.class.getSimpleName() + "] ";
    /**
     * Tag for the user control and free WiFi update requests, which onDestroy cancels; onPause
     * only cancels requests tagged with the fragment itself, so these updates outlive a pause.
     */
    private static final String UPDATE_CLOUD_REQUEST_TAG
            = DashboardFragment.class.getSimpleName() + "_update_cloud";

    /**
     * Milliseconds between cloud polls, used after a successful poll and also as the retry delay
     * after a failed one.
     */
    private static final int UPDATE_INTERVAL = 5000;
    /**
     * The spinner appears only if the button is still disabled after this many milliseconds, so a
     * reply within 200 ms never shows it.
     */
    private static final int LOADING_ANIMATION_DELAY = 200;

    /*
    * STATE
    * */
    boolean canceled = false;
    /**
     * Holds changes the server has confirmed, stored by cloud id and change kind (USER_CONTROL or
     * FREE_WIFI); updateUI hands each loaded cloud to its handle method before drawing it.
     */
    private CloudQueue updateQueue = new CloudQueue();

    /*
    * VARIABLES
    * */
    private DataStore dataStore;
    /**
     * Re-read from dataStore on every onResume; loadCloud and both update requests take its token
     * and cloud from here.
     */
    private Account activeAccount;
    /**
     * Last successfully loaded cloud, null until the first poll succeeds; the share, user control
     * and free WiFi handlers do nothing while it is null.
     */
    private CloudDto cloud;
    /**
     * Non-null only while the reconnect started after a free WiFi change is running; it blocks
     * user control toggles and is cleared by onFreeWifiChange or onDestroy.
     */
    private WifiConfigManager wifiConfigManager;

    /*
    * CONTROLS
    * */
    private ImageView cloudStatusImg;
    private TextView cloudStatusText;
    private TextView cloudNameText;
    private TextView cloudDevicesCountText;
    private Button userControlBtn;
    private ProgressBar userControlLoading;
    private Button freeWifiBtn;
    private ProgressBar freeHotspotLoading;
    private ViewGroup dismissableContainer;
    /**
     * A second inflation of the dashboard layout, shown as the swipe-dismissable warning inside
     * dismissable_container.
     */
    private View alertView;


    /*
    * HELPERS
    * */
    private Handler updater;
    /**
     * Recreated by each startUpdate; the loadCloud callbacks re-post this same instance, which is
     * why stopUpdate can remove the pending poll by reference.
     */
    private Runnable cloudRunnable;

    /**
     * Posted LOADING_ANIMATION_DELAY ms after a user control request starts; a disabled button
     * means the request has not finished yet, so only then is the spinner shown.
     */
    private Runnable userControlRunnable = new Runnable() {
        @Override
        public void run() {
            if (!userControlBtn.isEnabled())
                userControlLoading.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Same delayed spinner logic as userControlRunnable, but for the free WiFi button.
     */
    private Runnable freeHotspotRunnable = new Runnable() {
        @Override
        public void run() {
            if (!freeWifiBtn.isEnabled())
                freeHotspotLoading.setVisibility(View.VISIBLE);
        }
    };

    private DashboardMenuCallback mCallbacks;
    private DashboardScreenManager screenManager;

    /**
     * Implemented by the host activity; onAttach casts the context to it, and every menu button
     * and the network state toggle go through it.
     */
    public interface DashboardMenuCallback
    {
        void onDashboardMenuItemClick(DashboardMenuItem item);
        void onDashboardMenuItemClick(DashboardMenuItem item, Bundle params);
        /**
         * Set to true just before all WiFi networks are disabled for a reconnect, and back to
         * false in onFreeWifiChange when the reconnect ends.
         */
        void setIgnoreNetworkState(boolean ignore);
    }

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (DashboardMenuCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DashboardMenuCallback.");
        }
        try {
            screenManager = (DashboardScreenManager) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DashboardScreenManager.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataStore = AppController.getInstance().getDataStore();
        // A Handler built with no arguments is bound to the current thread's looper, here the main
        // thread, so loadCloud and all view updates from polling run on it.
        updater = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Force "dashboard" appearance
        updateActivityColors();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Not attached to the container here (attachToRoot is false); onResume adds it only while
        // the warning still has to be shown.
        alertView = inflater.inflate(R.layout.fragment_dashboard,
                (ViewGroup) view.findViewById(R.id.dismissable_container), false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*
        * INITIALIZE CONTROLS
        * */
        cloudStatusImg = view.findViewById(R.id.dashboard_img_status);
        cloudStatusText = view.findViewById(R.id.dashboard_cloud_status_txt);
        cloudNameText = view.findViewById(R.id.dashboard_cloud_name_txt);
        // A TextView that ellipsizes with a marquee scrolls only while selected, so long cloud
        // names can scroll.
        cloudNameText.setSelected(true);
        cloudDevicesCountText = view.findViewById(R.id.dashboard_cloud_devices_count_txt);
        userControlLoading = view.findViewById(R.id.dashboard_btn_user_control_loading);
        freeHotspotLoading = view.findViewById(R.id.dashboard_btn_user_free_hotspot_loading);

        Button sharePasswordBtn = view.findViewById(R.id.dashboard_btn_share_password);
        userControlBtn = view.findViewById(R.id.dashboard_btn_user_control);
        freeWifiBtn = view.findViewById(R.id.dashboard_btn_free_hotspot);
        Button userDevicesBtn = view.findViewById(R.id.dashboard_btn_user_devices);
        Button statsBtn = view.findViewById(R.id.dashboard_btn_stats);

        /*
        * SET LISTENERS
        * */
        sharePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before the first successful poll, because name and password come
                // from the loaded cloud.
                if (cloud != null) {
                    Bundle params = new Bundle();
                    params.putString(AppConst.CLOUD_SSID, cloud.getName());
                    params.putString(AppConst.CLOUD_PASSWORD, cloud.getWifiPassword());
                    mCallbacks.onDashboardMenuItemClick(DashboardMenuItem.SHARE_PASSWORD, params);
                }
            }
        });

        userControlBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the current activated state; activateUserControlState then requests the
                // opposite state.
                activateUserControlState(userControlBtn.isActivated());
            }
        });

        freeWifiBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // As with user control, the method receives the current state and asks for its
                // inverse.
                activateFreeWifiState(freeWifiBtn.isActivated());
            }
        });

        userDevicesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onDashboardMenuItemClick(DashboardMenuItem.USER_DEVICES);
            }
        });

        statsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onDashboardMenuItemClick(DashboardMenuItem.STATS);
            }
        });

        dismissableContainer = view.findViewById(R.id.dismissable_container);
    }

    /*
    * VIEW LIFE CYCLE METHODS
    * */
    @Override
    public void onResume()
    {
        super.onResume();
        // Re-read on every resume so that a change of the active account made elsewhere is picked
        // up before polling starts.
        activeAccount = dataStore.getActiveAccount();

        //Check if user needs to add inSpot
        if (resolveNeedToAddInspot(AppController.getInstance().getCacheService().getNumberOfNetworkDevices()))
            return;
        //Start update
        startUpdate(false);

        //Show the swipe-dismissable warning once
        if (AppConst.SPAWN_WARNING && dismissableContainer.getChildCount() == 0)
        {
            // Tapping the warning opens a dialog with only a cancel button; its dismiss listener
            // does nothing.
            alertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Text text text").setTitle("Message")
                            .setNegativeButton(R.string.cancel, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            // Dismissing by swipe removes the view and clears the static AppConst.SPAWN_WARNING,
            // so later resumes in the same process never add the warning again.
            alertView.setOnTouchListener(new SwipeDismissTouchListener(alertView, null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            dismissableContainer.removeView(alertView);
                            AppConst.SPAWN_WARNING = false;
                        }
                    }));
            // Added only when the container is empty, so a second resume does not add alertView
            // twice, which would fail because it already has a parent.
            dismissableContainer.addView(alertView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the fragment-tagged poll requests and stops the loop; requests tagged
        // UPDATE_CLOUD_REQUEST_TAG keep running, so their callbacks can still fire while the
        // fragment is paused.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        stopUpdate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending toggle requests and any reconnect in progress, and drops the manager so
        // no further callbacks are expected.
        AppController.getInstance().getRestController().cancelPendingRequests(UPDATE_CLOUD_REQUEST_TAG);
        if (wifiConfigManager != null) {
            wifiConfigManager.cancelConnect();
            wifiConfigManager = null;
        }
    }

    /*
   * UPDATE METHODS
   * */
    private void updateActivityColors() {
        // Dashboard colors; resolveNeedToAddInspot replaces them with the primary colors when it
        // switches to the add screen.
        screenManager.setToolbarColor(
                ContextCompat.getColor(getContext(), R.color.c_success_secondary));
        screenManager.setStatusBarColor(
                ContextCompat.getColor(getContext(), R.color.c_success_secondary_dark));
    }

    private void startUpdate(boolean postDelay)
    {
        cloudRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                loadCloud();
            }
        };
        if (postDelay)
            updater.postDelayed(cloudRunnable, UPDATE_INTERVAL);
        else
            updater.post(cloudRunnable);


        // Cleared after posting; the runnable only runs on a later pass of the main looper, so
        // every callback of the new cycle sees canceled as false.
        if (canceled)
            canceled = false;
    }

    private void stopUpdate()
    {
        if (cloudRunnable != null)
            updater.removeCallbacks(cloudRunnable);
        canceled = true;
        AppController.getInstance().getRestController().cancelPendingRequests(this);
    }

    /*
    * ACTIONS
    * */
    private void loadCloud()
    {
        CloudRest rest = AppController.getInstance().getCloudRest();

        Logger.i(LOG_CLASS, "[loadCloud] Loading cloud ...");
        // Requested by the account cloud's uid; the error log prints the cloud's id instead.
        Request<DataJson<CloudDto>> r = rest.getCloud(
                activeAccount.getToken(),
                activeAccount.getCloud().getUid(),
                new VelesCallbackDataJson<CloudDto>()
                {
                    @Override
                    public void onError(ErrorMessage velesError, VolleyError volleyError)
                    {
                        if (!canceled)
                        {
                            Logger.e(LOG_CLASS, "[loadCloud] Error!" +
                                    " \n CLOUD ID : " + activeAccount.getCloud().getId() +
                                    " \n V_ERROR  : " + Util.volleyErrorToString(volleyError) +
                                    " \n ERROR    : " + velesError);
                            updater.postDelayed(cloudRunnable, UPDATE_INTERVAL);
                        }
                    }

                    @Override
                    public void onSuccess(CloudDto response)
                    {
                        if (!canceled)
                        {
                            cloud = response;
                            Logger.i(LOG_CLASS, "[loadCloud] Success! " + String.valueOf(cloud));
                            if(!resolveNeedToAddInspot(response.getNetworkDevicesCount()))
                            {
                                updater.postDelayed(cloudRunnable, UPDATE_INTERVAL);
                                updateUI();
                            }
                        }
                    }
                }
        );

        // Tagged with the fragment, so onPause and stopUpdate cancel it.
        AppController.getInstance().getRestController().addToRequestQueue(r, this);
    }

    /**
     * Only a count of exactly 0 switches to the add screen with primary colors and returns true;
     * any other value, a missing one too, counts as having devices.
     */
    private boolean resolveNeedToAddInspot(Integer networkDeviceCount)
    {
        boolean needToAdd = false;
        if (networkDeviceCount != null && networkDeviceCount == 0)
        {
            //[LOGIC] User needs to add inSpot
            needToAdd = true;
            // Returning true makes onResume skip startUpdate and makes a successful poll stop
            // re-posting, so polling stays stopped while the add screen is shown.
            screenManager.showDashboardAdd();
            screenManager.setToolbarColor(ContextCompat.getColor(getContext(), R.color.c_primary));
            screenManager.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.c_primary_dark));
        }
        return needToAdd;
    }



    private void activateUserControlState(boolean actualState)
    {
        if (wifiConfigManager != null) {
            Logger.i(LOG_CLASS, "[activateUserControlState] Free WiFi update in progress. Skip UC update.");
            return;
        }
        if (cloud == null) {
            Logger.e(LOG_CLASS, "[activateUserControlState] Cloud object is null!");
            return;
        }

        boolean userControlActive = !actualState;
        final CloudDto updatedCloud = new CloudDto();
        updatedCloud.setId(cloud.getId());
        updatedCloud.setBlockInternet(userControlActive);

        Logger.i(LOG_CLASS, "[updateFreeWifiStatus] Updating user control status to:  " + userControlActive);

        /*
        * UI
        * */
        enableUserControl(false, false);
        ThreadManager.delayOnUiThread(userControlRunnable, LOADING_ANIMATION_DELAY);

        Request<DataJson<Void>> r =
                AppController.getInstance().getCloudRest().updateCloud(activeAccount.getToken(), updatedCloud,
                        new VelesCallbackDataJson<Void>() {
                            @Override
                            public void onError(ErrorMessage velesError, VolleyError volleyError) {
                                //Enable btn and hide progress bar
                                enableUserControl(true, true);
                                Logger.e(LOG_CLASS, "[activateUserControlState] Error!" +
                                        "\nOriginal: " + String.valueOf(cloud) +
                                        "\nUpdated: " + String.valueOf(updatedCloud) +
                                        "\nError: " + velesError +
                                        ", VError  : " + Util.volleyErrorToString(volleyError));
                                showFeedback("Can't change user control state. "
                                        + Util.getError(getContext(), volleyError, velesError));
                                // Redraws from the unchanged cloud, so the button goes back to the
                                // state the server last reported.
                                updateUI();
                            }

                            @Override
                            public void onSuccess(Void response) {
                                //Enable btn and hide progress bar
                                enableUserControl(true, true);

                                //Put changes into queue
                                updateQueue.put(updatedCloud.getId(), updatedCloud, CloudQueue.USER_CONTROL);
                                updateUI();
                                //Logging
                                Logger.i(LOG_CLASS, "[activateUserControlState] Success! "
                                        + String.valueOf(updatedCloud));
                            }
                        });

        //Add request
        AppController.getInstance().getRestController().addToRequestQueue(r, UPDATE_CLOUD_REQUEST_TAG);
    }

    private void activateFreeWifiState(boolean actualState)
    {
        if (cloud == null) {
            Logger.e(LOG_CLASS, "[activateFreeWifiState] Cloud object is null!");
            return;
        }

        boolean freeWifiActive = !actualState;
        //Open Free Wifi if: 1) We don't need to close FW; or 2) Android isn't connected to FW
        WifiConfigManager configManager = AppController.getInstance().newInstanceWifiConfigManager();
        if (freeWifiActive || !configManager.isAndroidConnectedToSsid(cloud.getVap().getName())) {
            //We must to have Android disconnect from inSpot if Android is connected to it
            boolean disconnect = configManager.isAndroidConnectedToSsid(cloud.getName());
            //Update WiFi
            updateFreeWifiStatus(freeWifiActive, disconnect);
            return;
        }

        //Show Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dashboard_dialog_disable_free_wifi_message)
                .setTitle(R.string.dashboard_dialog_disable_free_wifi_title)
                .setNegativeButton(R.string.dashboard_dialog_disable_free_wifi_cancel_btn, null)
                .setPositiveButton(R.string.user_devices_dialog_vip_disable_yes_btn,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //User has clicked OK button
                                updateFreeWifiStatus(false, false);
                            }
                        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateFreeWifiStatus(boolean active, final boolean disconnect)
    {
        //We want to update only FreeWifi state
        final VirtualAccessPointDto vapDto = new VirtualAccessPointDto();
        vapDto.setId(cloud.getVap().getId());
        vapDto.setEnabled(active);
        vapDto.setCloud(new ObjectReference(cloud.getId(), null));

        Logger.i(LOG_CLASS, "[updateFreeWifiStatus] Updating free wifi status to:  " + active);

        /*
        * UI
        * */
        enableFreeWifi(false, false);
        ThreadManager.delayOnUiThread(freeHotspotRunnable, LOADING_ANIMATION_DELAY);

        /*
        * CALL API
        * */
        Request<?> r =
            AppController.getInstance().getCloudRest().updateFreeWifi(activeAccount.getToken(), vapDto,
                    new VelesCallbackDataJson<Void>() {

                        @Override
                        public void onError(ErrorMessage velesError, VolleyError volleyError) {
                            // Re-enables the button and hides the spinner, then shows a message
                            // worded by the requested state and redraws from the unchanged cloud.
                            enableFreeWifi(true, true);
                            Logger.e(LOG_CLASS, "[updateFreeWifiStatus] Error! " +
                                    "\nOriginal: " + String.valueOf(cloud) +
                                    "\nUpdated: " + String.valueOf(vapDto) +
                                    "\nError: " + velesError +
                                    ", VError: " + Util.volleyErrorToString(volleyError));
                            showMessage(Util.getError(getContext(), volleyError, velesError));
                            updateUI();
                        }

                        @Override
                        public void onSuccess(Void response) {
                            //Logging
                            Logger.i(LOG_CLASS, "[updateFreeWifiStatus] Success! " + String.valueOf(vapDto));

                            // A CloudDto holding only the cloud id and the new VAP, the shape
                            // updateQueue stores for a FREE_WIFI change.
                            CloudDto updatedCloud = new CloudDto();
                            updatedCloud.setVap(vapDto);
                            updatedCloud.setId(cloud.getId());

                            //Put changes into queue
                            updateQueue.put(updatedCloud.getId(), updatedCloud, CloudQueue.FREE_WIFI);
                            updateUI();

                            //Connect to inSpot if disconnected
                            if(disconnect) {
                                // The host ignores network state changes while every WiFi network
                                // is disabled and the phone reconnects.
                                mCallbacks.setIgnoreNetworkState(true);
                                wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();
                                //Perform operation in background
                                ThreadManager.runInBackgroundThenUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        wifiConfigManager.disableAllWifiNetworks();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        wifiConfigManager.connectRepeatedly(cloud.getName(),
                                                cloud.getWifiPassword(),
                                                WifiSecurity.WPA,
                                                DashboardFragment.this,
                                                25000L,
                                                10000L);
                                    }
                                });
                                // Returns with the button still disabled and the spinner pending;
                                // onFreeWifiChange re-enables it when the reconnect ends.
                                return;
                            }
                            //Enable btn and hide progress bar
                            enableFreeWifi(true, true);
                        }

                        private void showMessage(String errorMessage) {
                            if (vapDto.getEnabled()) {
                                showFeedback("Can't activate free wifi. " + errorMessage);
                            } else {
                                showFeedback("Can't deactivate free wifi. " + errorMessage);
                            }
                        }
                    });

        //Add request
        AppController.getInstance().getRestController().addToRequestQueue(r, UPDATE_CLOUD_REQUEST_TAG);
    }

    private void enableUserControl(boolean enable, boolean asyncOperation)
    {
        if(asyncOperation)
        {
            userControlLoading.setVisibility(enable ? View.GONE : View.VISIBLE);
            if (enable)
                ThreadManager.removeCallbacksFromUiThread(userControlRunnable);
        }
        userControlBtn.setEnabled(enable);
    }

    private void enableFreeWifi(boolean enable, boolean asyncOperation)
    {
        if(asyncOperation)
        {
            freeHotspotLoading.setVisibility(enable ? View.GONE : View.VISIBLE);
            if (enable)
                ThreadManager.removeCallbacksFromUiThread(freeHotspotRunnable);
        }
        freeWifiBtn.setEnabled(enable);
    }

    /**
     * Renders cloud. It returns without touching the views if any field used below is null, so a
     * partial response never renders.
     */
    private void updateUI()
    {
        if(cloud == null)
        {
            Logger.e(LOG_CLASS, "[updateUI] Malformed CloudDto : null");
            return;
        }
        if (cloud.isBlockInternet() == null || cloud.getNetworkDevicesCount() == null
                || cloud.getUsersDevicesCount() == null || cloud.getWifiPassword() == null
                || cloud.getVap() == null || cloud.getVap().getEnabled() == null
                || cloud.getVap().getName() == null)
        {
            Logger.e(LOG_CLASS, "[updateUI] Malformed CloudDto: " + cloud);
            return;
        }

        //Update cloud status
        updateQueue.handle(cloud);

        //Update cloudStatusImg according to Cloud's state
        boolean isFreeWifi = cloud.getVap().getEnabled();
        // Maps the two flags to four images: both on, only blocking, only free WiFi, or neither.
        if (cloud.isBlockInternet() && isFreeWifi) //Both states active
            cloudStatusImg.setImageResource(R.drawable.dashboard_status_wifi_free_secure);
        else if (cloud.isBlockInternet()) //User Control (Security) State active
            cloudStatusImg.setImageResource(R.drawable.dashboard_status_wifi_secure);
        else if (isFreeWifi)  //Free Hotspot
            cloudStatusImg.setImageResource(R.drawable.dashboard_status_wifi_free);
        else //No states active
            cloudStatusImg.setImageResource(R.drawable.dashboard_status_wifi);

        //Update free wifi status
        setActivatedFreeWifi(isFreeWifi);

        //Update cloudStatusText
        if (cloud.getWifiPassword() != null && !cloud.getWifiPassword().isEmpty())
            cloudStatusText.setText(R.string.dashboard_network_secure_status);
        else
            cloudStatusText.setText(R.string.dashboard_network_not_secure_status);

        //Update cloudNameText
        cloudNameText.setText(isFreeWifi
                ? cloud.getName() + ", " + cloud.getVap().getName()
                : cloud.getName());

        //Update user control icon
        setActivatedUserControl(cloud.isBlockInternet());

        //Update devicesCountText
        updateDevicesCountStatusText(cloud.getNetworkDevicesCount(), cloud.getUsersDevicesCount());
    }

    private String vapToString(VirtualAccessPointDto vap)
    {
        return vap == null ? null : vap.getName() + ", " + vap.getEnabled();
    }

    private void setActivatedFreeWifi(boolean activated) {
        // The activated state is what the click listener reads back as actualState, and it also
        // picks the spoken content description.
        freeWifiBtn.setActivated(activated);
        freeWifiBtn.setContentDescription(activated
                ? getString(R.string.dashboard_free_hotspot_btn_on_content_description)
                : getString(R.string.dashboard_free_hotspot_btn_off_content_description));
    }

    private void setActivatedUserControl(boolean activated) {
        // Same as setActivatedFreeWifi; the user control click handler reads this activated state
        // back.
        userControlBtn.setActivated(activated);
        userControlBtn.setContentDescription(activated
                ? getString(R.string.dashboard_user_control_btn_on_content_description)
                : getString(R.string.dashboard_user_control_btn_off_content_description));

    }

    private void updateDevicesCountStatusText(int devicesCount, int usersCount) {
        // Joins two plural strings with " + "; each count both picks the plural form and fills the
        // placeholder, so 2 devices and 1 user give the plural device text plus the singular user
        // text.
        Resources res = getResources();
        String status = res.getQuantityString(R.plurals.dashboard_inspot_device_status,
                devicesCount, devicesCount) + " + " +
                res.getQuantityString(R.plurals.dashboard_user_status, usersCount, usersCount);
        cloudDevicesCountText.setText(status);
    }

    @Override
    public void onWifiConnected(String ssid, String password) {
        onFreeWifiChange(false);
    }

    @Override
    public void onWifiTimeout(String ssid, String password) {
        onFreeWifiChange(true);
    }

    @Override
    public void onWifiError(int error, String ssid, String password) {
        onFreeWifiChange(true);
    }

    /**
     * Ends a reconnect. Clearing wifiConfigManager unblocks user control toggles, the host resumes
     * handling network state, and the free WiFi button is re-enabled.
     */
    private void onFreeWifiChange(boolean showError) {
        wifiConfigManager = null;
        mCallbacks.setIgnoreNetworkState(false);
        enableFreeWifi(true, true);
        if(showError) {
            Toast.makeText(getContext(), "Unable to reconnect to inSpot network", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Skips the Snackbar when the view no longer exists, such as when a toggle reply arrives after
     * the view was destroyed.
     */
    private void showFeedback(String message) {
        View v = getView();
        if (v != null)
            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }


}
