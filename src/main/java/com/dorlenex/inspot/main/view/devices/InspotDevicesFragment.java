/*
 * Shows the active account's network devices in a list, refreshes it every four seconds, and lets
 * the user rename, switch on or off, restart or remove a row, or open its statistics, from a popup
 * menu. Polling runs on a Handler: each fetch sorts the result by name, replaces the adapter
 * contents, offers the rows to a queue of confirmed renames, and then schedules the next fetch
 * whether it succeeded or failed. When the phone is on the device's own Wi-Fi during a restart,
 * polling pauses behind a blocking progress dialog until a Wi-Fi callback reports the reconnect
 * result. onResume and onPause check whether that dialog is showing to decide between driving the
 * poll loop and resuming or cancelling the pending reconnect. The host activity must implement
 * FragmentChanger.
 */
package com.dorlenex.inspot.main.view.devices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.queue.EntityQueue;
import com.dorlenex.inspot.main.control.network.rest.CloudRest;
import com.dorlenex.inspot.main.control.network.rest.NetworkDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.inspot.main.view.SupportNetworkStatus;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class InspotDevicesFragment extends Fragment implements InspotDevicesAdapter.OnContextMenuListener, AdapterView.OnItemLongClickListener, WifiConfigManager.WifiConnectedCallback
{
    /**
     * Tag for the poll requests only, so onPause and showProgressDialog can cancel a fetch without
     * touching other requests, which are tagged with the fragment itself.
     */
    private static final String GET_TAG = "INSPOTS_GET_TAG";
    private static final String LOG_CLASS = "inspot [" + InspotDevicesFragment.class.getSimpleName() + "] ";
    /**
     * Delay in milliseconds between one fetch finishing, on success or error, and the next one
     * starting.
     */
    private static final int UPDATE_INTERVAL = 4000;

    /**
     * Case-insensitive name order applied to every fetched list, so rows keep a stable order
     * between refreshes; for example "beta" sorts before "Gamma".
     */
    private static Comparator<NetworkDeviceDto> ALPHABETICAL_ORDER = new Comparator<NetworkDeviceDto>()
    {
        @Override
        public int compare(NetworkDeviceDto object1, NetworkDeviceDto object2)
        {
            return String.CASE_INSENSITIVE_ORDER.compare(object1.getName(), object2.getName());
        }
    };

    private ListViewProgress listViewProgress;
    private FragmentChanger fragmentChanger;
    /**
     * Rows on screen. The same list is handed to the adapter, and the delete callback removes
     * items from it directly.
     */
    private List<NetworkDeviceDto> inSpots;
    private InspotDevicesAdapter adapter;
    private CoordinatorLayout layoutView;
    /**
     * Renames confirmed by the server, keyed by device id, offered to the rows after every fetch;
     * it is emptied on every pause and an entry is dropped when its device is deleted.
     */
    private EntityQueue updateQueue = new EntityQueue();
    /**
     * Created lazily on the first remove or restart and then reused for SSID checks, for the
     * reconnect, and for cancelling it in onPause.
     */
    private WifiConfigManager wifiConfigManager;
    /**
     * Created on first use and reused; whether it is showing is the state onResume and onPause use
     * to tell a restart reconnect apart from normal polling.
     */
    private ProgressDialog progressDialog;
    /**
     * Reconnect step posted eight seconds after a successful restart; kept so onPause can unpost
     * it and onResume can run it again, and set back to null by hideProgressDialog.
     */
    private Runnable wifiConnectRunnable;
    /**
     * Created in onCreate on the UI thread; it runs every poll step, so fetch callbacks and list
     * changes stay on one thread.
     */
    private Handler updater;
    /**
     * Poll step, built once by startUpdate and reused, so stopUpdate's removeCallbacks matches
     * each posted copy.
     */
    private Runnable runnable;
    /**
     * Read once in onCreate; its token and cloud uid go into every request this fragment sends.
     */
    private Account account;



    public static InspotDevicesFragment newInstance()
    {
        return new InspotDevicesFragment();
    }



    /**
     * The cast fails at attach time when the host does not implement FragmentChanger, and the
     * exception is rethrown with a message naming the interface.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            fragmentChanger = (FragmentChanger)context;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException("Activity must implement FragmentChanger.");
        }
    }



    /**
     * Fields are set before super.onCreate, so the list and the Handler exist before onViewCreated
     * builds the adapter around inSpots.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        DataStore store = AppController.getInstance().getDataStore();

        account = store.getActiveAccount();
        updater = new Handler();
        inSpots = new ArrayList<>();

        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_inspot_devices, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        layoutView = view.findViewById(R.id.inspot_device_coordinator_layout);

        // The toolbar text lives in the activity layout, not the fragment layout, and is made
        // visible if it was hidden.
        TextView toolbarTxt = getActivity().findViewById(R.id.inspot_devices_toolbar_txt);

        if (toolbarTxt.getVisibility() == View.GONE)
            toolbarTxt.setVisibility(View.VISIBLE);

        FloatingActionButton addInspotBtn = view.findViewById(R.id.add_inspot_floating_button);

        addInspotBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startAddInspotActivity();
            }
        });

        listViewProgress = view.findViewById(R.id.inspot_devices_list);
        // Loading state is switched on here and switched off only by a successful fetch; a failing
        // fetch leaves it on while retrying.
        listViewProgress.showLoadingDelayed(true);

        ListView list = listViewProgress.getListView();

        adapter = new InspotDevicesAdapter(getContext(), R.layout.inspot_devices_adapter_item, R.id.inspot_device_row_item_name, inSpots);

        // The header is added before setAdapter, as ListView requires on older Android versions.
        // It occupies position 0, so device rows start at position 1.
        View header = getActivity().getLayoutInflater().inflate(R.layout.inspot_devices_header, list, false);

        list.addHeaderView(header);
        list.setAdapter(adapter);

        list.setLongClickable(true);
        list.setOnItemLongClickListener(this);

        adapter.setOnContextMenuListener(this);
    }



    /**
     * Without the dialog, polling starts at once. With it, a restart reconnect was interrupted by
     * onPause, which unposted the step and cancelled the connect, so the step runs again now
     * instead of after the original eight-second delay.
     */
    @Override
    public void onResume()
    {
        if (!isProgressDialogVisible())
            startUpdate(false);
        else
            if (wifiConnectRunnable != null)
                ThreadManager.runOnUi(wifiConnectRunnable);

        super.onResume();
    }



    /**
     * Pending fetches and fragment-tagged requests are cancelled first, because a fetch still in
     * flight would otherwise repost the poll step after stopUpdate. While the reconnect dialog
     * shows, polling is already stopped, so only the reconnect is halted. Queued renames are
     * discarded in both cases.
     */
    @Override
    public void onPause()
    {
        if (!isProgressDialogVisible())
        {
            AppController.getInstance().getRestController().cancelPendingRequests(GET_TAG);
            AppController.getInstance().getRestController().cancelPendingRequests(this);
            stopUpdate();
        }
        else
        if (wifiConnectRunnable != null)
        {
            ThreadManager.removeCallbacksFromUiThread(wifiConnectRunnable);

            if (wifiConfigManager != null)
                wifiConfigManager.cancelConnect();
        }

        updateQueue.clear();

        super.onPause();
    }



    /**
     * Closes any popup the adapter opened, so it does not outlive the list view it belongs to.
     */
    @Override
    public void onDestroyView()
    {
        adapter.hidePopup();
        super.onDestroyView();
    }



    /**
     * ListView reports the header with id -1, so the id check ignores long clicks on the header
     * and forwards only device rows to the adapter.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean result = false;

        if (id >= 0)
        {
            adapter.onLongClick(parent, view, position, id);
            result = true;
        }

        return result;
    }



    /**
     * Popup actions are dispatched here; statistics are shown by the host activity, and any action
     * without a case does nothing.
     */
    @Override
    public void onRowMoreClick(NetworkDeviceDto device, PopupRowAction action)
    {
        switch (action)
        {
            case DEVICE_STATISTICS:
                fragmentChanger.showStatistics(device);
                break;

            case MAKE_OFFLINE_OR_ONLINE:
                updateStatusNetworkDevice(device);
                break;

            case REMOVE:
                resolveCloudAndRemoveNetworkDevice(device);
                break;

            case RESTART:
                restartNetworkDeviceDialog(device);
                break;

            case RENAME_NETWORK_DEVICE:
                renameNetworkDevice(device);
                break;
        }

    }



    @Override
    public void onMenuOpened()
    {
        // stub
    }



    @Override
    public void onMenuClosed()
    {
        // stub
    }

    //------------------------------------------ Private Methods ----------------------------------------


    private void loopAndHandleUpdateItems()
    {
        if (!updateQueue.isEmpty())
            for (NetworkDeviceDto nd : inSpots)
                updateQueue.handle(nd);
    }



    /**
     * Each fetch ends by scheduling the next one from both callbacks, so the loop keeps running
     * through errors. It stops only when the pending post is removed and any fetch in flight is
     * cancelled by tag, because a cancelled request never reaches either callback.
     */
    private void getNetworkDevices()
    {
        NetworkDeviceRest rest = AppController.getInstance().getNetworkDeviceRest();

        Request<DataJson<List<NetworkDeviceDto>>> request =
                rest.getNetworkDevicesByCloud(account.getToken(), account.getCloud().getUid(), new VelesCallbackDataJson<List<NetworkDeviceDto>>()
                {
                    @Override
                    public void onError(ErrorMessage velesError, VolleyError volleyError)
                    {
                        Logger.e(LOG_CLASS,
                                "[getNetworkDevices] Error !\n" +
                                        " CLOUD ID    : " + account.getCloud().getId() + "\n" +
                                        " V_ERROR     : " + Util.volleyErrorToString(volleyError) + "\n" +
                                        " ERROR       : " + velesError + "\n");

                        repeatUpdateWithDelay();
                    }



                    @Override
                    public void onSuccess(List<NetworkDeviceDto> response)
                    {
                        // The first successful response ends the loading state that onViewCreated
                        // switched on.
                        listViewProgress.showLoadingDelayed(false);

                        // Sorting happens before the adapter is refilled, so the list never shows
                        // the server order.
                        Collections.sort(response, ALPHABETICAL_ORDER);

                        adapter.clear();
                        adapter.addAll(response);

                        // Queued renames are offered to the freshly loaded rows before the redraw,
                        // so a confirmed rename is applied on top of the fetched data.
                        loopAndHandleUpdateItems();

                        updateUI();

                        Logger.i(LOG_CLASS, "[getNetworkDevices] Size: " + inSpots.size() + ". Cloud UID: " + account.getCloud().getUid());
                        repeatUpdateWithDelay();


                    }



                });

        AppController.getInstance().getRestController().addToRequestQueue(request, GET_TAG);
    }



    /**
     * The cloud comes from the cache when present. Otherwise it is fetched by the account's cloud
     * uid, and the removal continues in the success callback; a failure only shows a snackbar.
     */
    private void resolveCloudAndRemoveNetworkDevice(final NetworkDeviceDto device)
    {
        CloudDto cloud = AppController.getInstance().getCacheService().getCloud();

        if (cloud == null)
        {
            CloudRest rest = AppController.getInstance().getCloudRest();

            Request<?> request = rest.getCloud(account.getToken(), account.getCloud().getUid(), new VelesCallbackDataJson<CloudDto>()
            {
                @Override
                public void onError(ErrorMessage velesError, VolleyError volleyError)
                {
                    Logger.e(LOG_CLASS, "[resolveCloudAndRemoveNetworkDevice] Unable to get cloud. " + Util.volleyErrorToString(volleyError));
                    showFeedback("Can't remove device. " + Util.volleyErrorToString(volleyError));
                }



                @Override
                public void onSuccess(CloudDto response)
                {
                    removeNetworkDevice(device, response);

                }

            });

            AppController.getInstance().getRestController().addToRequestQueue(request, this);
        }
        else
        {
            removeNetworkDevice(device, cloud);
        }
    }



    /**
     * Chooses the confirmation text, asks the user, and on confirmation sends the delete. The
     * special text is used only when the phone is on the cloud's SSID, or on its VAP's SSID, and
     * the cloud reports exactly one device. For example, on the cloud SSID with a count of 1 the
     * special text is shown; with a count of 3, or when on neither network, the regular text is
     * shown.
     */
    private void removeNetworkDevice(final NetworkDeviceDto device, final CloudDto cloud)
    {
        if (wifiConfigManager == null)
            wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();

        boolean isInspot = wifiConfigManager.isAndroidConnectedToSsid(cloud.getName());

        // The VAP SSID is checked only when the phone is not on the cloud's own SSID and the cloud
        // has a VAP.
        if (!isInspot)
            if (cloud.getVap() != null)
                isInspot = wifiConfigManager.isAndroidConnectedToSsid(cloud.getVap().getName());

        String message;

        // If this is the last device of inspot
        if (isInspot)
        {
            if (cloud.getNetworkDevicesCount() == 1)
            {
                message = getString(R.string.inspot_devices_dialog_remove_message_inspot);
            }
            else
                message = getString(R.string.inspot_devices_dialog_remove_message);
        }
        else
            message = getString(R.string.inspot_devices_dialog_remove_message);

        // The device name fills the format placeholder first; the result is then parsed as HTML,
        // so markup in the string resource is rendered in the dialog.
        message = String.format(message, device.getName());

        Spanned styledMessage = Html.fromHtml(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The negative button has no listener, so it only closes the dialog.
        builder.setMessage(styledMessage).
                setTitle(R.string.inspot_devices_dialog_remove_title).
                setNegativeButton(R.string.inspot_devices_dialog_remove_cancel_btn, null).
                setPositiveButton(R.string.inspot_devices_dialog_remove_yes_btn, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Request<?> request = AppController.getInstance().getNetworkDeviceRest().
                                deleteNetworkDevice(account.getToken(), device.getId(), new VelesCallbackDataJson<Void>()
                                {
                                    @Override
                                    public void onError(ErrorMessage errorMessage, VolleyError volleyError)
                                    {
                                        Logger.e(LOG_CLASS,
                                                "[removeNetworkDevice] Error !\n" +
                                                        " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                                        " DEVICE ID    : " + device.getId() + "\n" +
                                                        "        NAME  : " + device.getName() + "\n" +
                                                        " V_ERROR      : " + Util.volleyErrorToString(volleyError) + "\n" +
                                                        " ERROR        : " + errorMessage);

                                        showFeedback("Can't remove device. " + Util.getError(getContext(), volleyError, errorMessage));
                                    }



                                    @Override
                                    public void onSuccess(Void response)
                                    {
                                        Logger.i(LOG_CLASS,
                                                "[removeNetworkDevice] Success !\n" +
                                                        " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                                        " DEVICE ID    : " + device.getId() + "\n" +
                                                        "        NAME  : " + device.getName() + "\n"
                                        );

                                        // Any rename queued for the deleted id is dropped, so
                                        // later fetches no longer offer it.
                                        updateQueue.remove(device.getId());


                                        // The row is removed locally at once instead of waiting
                                        // for the next poll. Ids are compared with equals, and
                                        // only the first match is removed.
                                        for (Iterator<NetworkDeviceDto> it = inSpots.iterator(); it.hasNext(); )
                                        {
                                            NetworkDeviceDto dto = it.next();
                                            if (dto.getId().equals(device.getId()))
                                            {
                                                it.remove();
                                                break;
                                            }
                                        }



                                        updateUI();
                                    }

                                });

                        AppController.getInstance().getRestController().addToRequestQueue(request, InspotDevicesFragment.this);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Only asks for confirmation; the cloud is resolved, and the restart is sent, after the user
     * confirms.
     */
    private void restartNetworkDeviceDialog(final NetworkDeviceDto device)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format(getResources().getString(R.string.inspot_devices_dialog_restart_message), device.getName())).
                setTitle(R.string.inspot_devices_dialog_restart_title).
                setNegativeButton(R.string.inspot_devices_dialog_restart_cancel_btn, null).
                setPositiveButton(R.string.inspot_devices_dialog_restart_yes_btn, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        resolveCloudAndRestartNetworkDevice(device);
                    }

                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Same cache-then-fetch pattern as removal. Here the error snackbar text comes from
     * Util.getError instead of the raw Volley error string.
     */
    private void resolveCloudAndRestartNetworkDevice(final NetworkDeviceDto device)
    {
        CloudDto cloud = AppController.getInstance().getCacheService().getCloud();

        if (cloud == null)
        {
            CloudRest rest = AppController.getInstance().getCloudRest();

            Request<?> request = rest.getCloud(account.getToken(), account.getCloud().getUid(), new VelesCallbackDataJson<CloudDto>()
            {
                @Override
                public void onError(ErrorMessage velesError, VolleyError volleyError)
                {
                    Logger.e(LOG_CLASS, "[resolveCloudAndRemoveNetworkDevice] Unable to get cloud. " + Util.volleyErrorToString(volleyError));
                    showFeedback("Can't restart device. " + Util.getError(getContext(), volleyError, velesError));
                }



                @Override
                public void onSuccess(CloudDto response)
                {
                    restartNetworkDevice(device, response);

                }

            });

            AppController.getInstance().getRestController().addToRequestQueue(request, this);
        }
        else
        {
            restartNetworkDevice(device, cloud);
        }
    }



    /**
     * The progress dialog appears before the request when the phone is on the cloud SSID or,
     * failing that, on the VAP SSID. It pauses polling and blocks input because restarting the
     * device drops that Wi-Fi. The two flags are copied into finals so the callbacks can read
     * them.
     */
    private void restartNetworkDevice(final NetworkDeviceDto device, final CloudDto cloud)
    {
        if (wifiConfigManager == null)
            wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();

        boolean isInspot = wifiConfigManager.isAndroidConnectedToSsid(cloud.getName());
        boolean isHotspot = false;

        if (isInspot)
        {
            Logger.i(LOG_CLASS, "[restartNetworkDevice] This device is connected to wifi '" + cloud.getName());
            showProgressDialog();
        }
        else
            if (cloud.getVap() != null)
            {
                isHotspot = wifiConfigManager.isAndroidConnectedToSsid(cloud.getVap().getName());

                if (isHotspot)
                {
                    Logger.i(LOG_CLASS, "[restartNetworkDevice] This device is connected to hotspot '" + cloud.getVap().getName());
                    showProgressDialog();
                }
            }

        final boolean finalIsInspot = isInspot;
        final boolean finalIsHotspot = isHotspot;

        Request<?> request = AppController.getInstance().getNetworkDeviceRest().
                restartNetworkDevice(account.getToken(), device.getId(), new VelesCallbackDataJson<Void>()
                {
                    @Override
                    public void onError(ErrorMessage velesError, VolleyError volleyError)
                    {
                        // Hiding the dialog on failure also restarts polling, which
                        // showProgressDialog stopped.
                        if (finalIsInspot || finalIsHotspot)
                            hideProgressDialog();

                        Logger.e(LOG_CLASS,
                                "[restartNetworkDevice] Error !\n" +
                                        " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                        " DEVICE ID    : " + device.getId() + "\n" +
                                        "        NAME  : " + device.getName() + "\n" +
                                        " V_ERROR      : " + Util.volleyErrorToString(volleyError) + "\n" +
                                        " ERROR        : " + velesError + "\n");

                        showFeedback("Can't restart device. " + Util.getError(getContext(), volleyError, velesError));
                    }



                    @Override
                    public void onSuccess(Void response)
                    {
                        Logger.i(LOG_CLASS,
                                " [restartNetworkDevice] Success !\n" +
                                        " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                        " DEVICE ID    : " + device.getId() + "\n" +
                                        "        NAME  : " + device.getName() + "\n"
                        );

                        updateUI();

                        // When the phone was on either network, the saved configuration named
                        // after the cloud is removed before reconnecting.
                        if (finalIsInspot || finalIsHotspot)
                            wifiConfigManager.removeConfiguration(cloud.getName(), true, false);

                        // Eight seconds later the phone reconnects repeatedly to the network it
                        // was on: the cloud SSID with its password under WPA, or the VAP SSID with
                        // no password. When it was on neither, the step does nothing. The dialog
                        // stays up until one of the onWifi callbacks below runs.
                        wifiConnectRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (finalIsInspot)
                                {
                                    wifiConfigManager.connectRepeatedly(cloud.getName(), cloud.getWifiPassword(), WifiSecurity.WPA, InspotDevicesFragment.this, 45000, 15000);
                                }
                                else
                                if (finalIsHotspot)
                                {
                                    wifiConfigManager.connectRepeatedly(cloud.getVap().getName(), null, WifiSecurity.NONE, InspotDevicesFragment.this, 45000, 15000);
                                }
                            }
                        };

                        ThreadManager.delayOnUiThread(wifiConnectRunnable,8000);
                    }

                });

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }



    /**
     * The title and message follow the current status: ON gets the "make offline" wording, and
     * every other status gets the "make online" wording.
     */
    private void updateStatusNetworkDevice(final NetworkDeviceDto device)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String messageFormat = (device.getStatus() == ConfigurableStatus.ON) ?
                getResources().getString(R.string.inspot_device_dialog_status_message_offline) : getResources().getString(R.string.inspot_device_dialog_status_message_online);

        builder.setMessage(String.format(messageFormat, device.getName())).
                setTitle((device.getStatus() == ConfigurableStatus.ON) ? R.string.inspot_device_dialog_status_make_offline_title : R.string.inspot_device_dialog_status_make_online_title).
                setNegativeButton(R.string.inspot_device_dialog_status_cancel_btn, null).
                setPositiveButton(R.string.inspot_device_dialog_status_yes_btn, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the id and the new status are sent, so the server update touches no
                        // other fields.
                        NetworkDeviceDto update = new NetworkDeviceDto();
                        update.setId(device.getId());

                        // ON requests OFF, and OFF requests ON. For any other status the update
                        // carries only the id, while the dialog still shows the "online" wording.
                        if (device.getStatus() == ConfigurableStatus.ON)
                            update.setStatus(ConfigurableStatus.OFF);
                        else if (device.getStatus() == ConfigurableStatus.OFF)
                            update.setStatus(ConfigurableStatus.ON);

                        Logger.i(LOG_CLASS,
                                "[updateStatusNetworkDevice] Performing ... !\n" +
                                        " CLOUD ID    : " + account.getCloud().getId() + "\n" +
                                        " DEVICE STATUS CURRENT   : " + device.getStatus() + "\n" +
                                        " REQUESTED : " + update.getStatus() + "\n");

                        updateNetworkDevice(update, PopupRowAction.MAKE_OFFLINE_OR_ONLINE);
                    }

                });

        builder.show();
    }



    /**
     * Asks for a new name with inline validation. The name is sent only when it differs from the
     * current one and passes the input validator.
     */
    private void renameNetworkDevice(final NetworkDeviceDto inspot)
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog supplies the container when setView
        // attaches it.
        final LinearLayout editLayout = (LinearLayout)inflater.inflate(R.layout.rename_layout, null);
        final EditText input = editLayout.findViewById(R.id.rename_layout_edit_txt);
        final TextInputLayout textInputLayout = editLayout.findViewById(R.id.rename_text_input_layout);

        input.setText(inspot.getName());
        input.selectAll();
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // stub
            }



            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any validation error disappears as soon as the user edits the text.
                textInputLayout.setErrorEnabled(false);
                textInputLayout.setError(null);
            }



            @Override
            public void afterTextChanged(Editable s)
            {
                // stub
            }

        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(R.string.inspot_devices_dialog_rename_title);
        alert.setView(editLayout);
        alert.setMessage(R.string.inspot_devices_dialog_rename_message);

        // No listener is given here because a builder listener always closes the dialog. The real
        // handler is attached after show(), once getButton returns the button, so invalid input
        // can keep the dialog open.
        alert.setPositiveButton(R.string.inspot_devices_dialog_rename_yes_btn, null);

        alert.setNegativeButton(R.string.inspot_devices_dialog_rename_cancel_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Keeps the soft keyboard visible whenever the field's focus changes inside the
                // dialog.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = input.getText().toString();

                // An unchanged name closes the dialog without sending a request.
                if (name.equals(inspot.getName()))
                {
                    alertDialog.dismiss();
                }
                else if (AppController.getInstance().getInputValidator().validateNetworkDeviceName(name))
                {
                    alertDialog.dismiss();

                    NetworkDeviceDto renamed = new NetworkDeviceDto();
                    renamed.setId(inspot.getId());
                    renamed.setName(name);

                    Logger.i(LOG_CLASS,
                            "[renameNetworkDevice] Performing ... !\n" +
                                    " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                    " DEVICE ID    : " + inspot.getId() + "\n" +
                                    " CURRENT NAME    : " + inspot.getName() + "\n" +
                                    " REQUESTED NAME  : " + renamed.getName() + "\n");

                    // The row is renamed locally and redrawn right after the request is queued,
                    // without waiting for the server's answer.
                    updateNetworkDevice(renamed, PopupRowAction.RENAME_NETWORK_DEVICE);

                    inspot.setName(renamed.getName());
                    updateUI();
                }
                else
                {
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(getString(R.string.inspot_devices_dialog_rename_wrong_format_warning_txt));
                }
            }
        });
    }



    /**
     * Sends a partial device carrying only the fields to change. The action decides whether a
     * success is queued for later fetches and which text an error snackbar shows.
     */
    private void updateNetworkDevice(final NetworkDeviceDto device, final PopupRowAction action)
    {
        Logger.i(LOG_CLASS,
                "[updateNetworkDevice] Performing ND update: " + action + ". ID : " + device.getId());

        Request<?> request = AppController.getInstance().getNetworkDeviceRest().
                updateNetworkDevice(account.getToken(), device, new VelesCallbackDataJson<Void>()
                {
                    @Override
                    public void onError(ErrorMessage velesError, VolleyError volleyError)
                    {
                        Logger.e(LOG_CLASS,
                                "[updateNetworkDevice] Error !\n" +
                                        " ACTION       : " + action.toString() + "\n" +
                                        " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                        " DEVICE ID    : " + device.getId() + "\n" +
                                        " V_ERROR      : " + Util.volleyErrorToString(volleyError) + "\n" +
                                        " ERROR        : " + velesError + "\n");

                        showErrorMessageForUpdateOperation(Util.getError(getContext(), volleyError, velesError), device, action);
                    }



                    @Override
                    public void onSuccess(Void data)
                    {
                        Logger.i(LOG_CLASS,
                                "[updateNetworkDevice] Success !\n" +
                                        " ACTION       : " + action.toString() + "\n" +
                                        " CLOUD ID     : " + account.getCloud().getId() + "\n" +
                                        " DEVICE ID    : " + device.getId() + "\n"
                        );

                        // A successful rename is queued by device id and then applied to the
                        // current list right away. The queued entry is also offered to the devices
                        // from later fetches. The queue only knows renames (code 1).
                        if (action == PopupRowAction.RENAME_NETWORK_DEVICE)
                            updateQueue.put(device.getId(), device, EntityQueue.RENAME);
                        loopAndHandleUpdateItems();

                        updateUI();
                    }

                });

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }



    /**
     * Only status and rename have texts, matching the two callers; any other action shows nothing.
     */
    private void showErrorMessageForUpdateOperation(String errorMessage, NetworkDeviceDto device, PopupRowAction action)
    {
        switch (action)
        {
            case MAKE_OFFLINE_OR_ONLINE:
                showFeedback("Can't change status. " + errorMessage);
                break;

            case RENAME_NETWORK_DEVICE:
                showFeedback("Can't rename device. " + errorMessage);
                break;
        }
    }



    /**
     * Leaving for this activity pauses the fragment, which stops polling; returning resumes it,
     * which restarts polling.
     */
    private void startAddInspotActivity()
    {
        Intent intent = new Intent(getActivity(), AddInspotActivity.class);
        startActivity(intent);
    }



    /**
     * With postDelay false, the fetch runs on the next Handler turn; with true, it runs after
     * UPDATE_INTERVAL. Every call shown here passes false.
     */
    private void startUpdate(boolean postDelay)
    {
        if (runnable == null)
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    getNetworkDevices();
                }
            };

        if (postDelay)
            updater.postDelayed(runnable, UPDATE_INTERVAL);
        else
            updater.post(runnable);
    }



    /**
     * Removes only queued posts; a fetch already in flight would still repost, which is why
     * callers cancel GET_TAG requests alongside this call.
     */
    private void stopUpdate()
    {
       updater.removeCallbacks(runnable);
    }



    /**
     * Relies on runnable already existing, which holds because getNetworkDevices is only reached
     * through the poll step that startUpdate creates.
     */
    private void repeatUpdateWithDelay()
    {
        updater.postDelayed(runnable, UPDATE_INTERVAL);
    }



    private void updateUI()
    {
        adapter.notifyDataSetChanged();
    }



    /**
     * Keeps the screen on and tells the host to ignore network status while the device restarts
     * and Wi-Fi drops. The dialog cannot be cancelled by touch or back, so only hideProgressDialog
     * closes it.
     */
    private void showProgressDialog()
    {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fragmentChanger.setIgnoreNetworkStatus(true);

        // A fetch in flight would post the next poll itself, so it is cancelled with the post;
        // hideProgressDialog starts polling again.
        AppController.getInstance().getRestController().cancelPendingRequests(GET_TAG);
        stopUpdate();

        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(R.string.wireless_network_dialog_connecting_title);
            progressDialog.setMessage(getText(R.string.wireless_network_dialog_connecting_message));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }



    /**
     * Reverses each step of showProgressDialog, restarts polling at once, and clears the pending
     * reconnect, so the lifecycle methods go back to normal polling.
     */
    private void hideProgressDialog()
    {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fragmentChanger.setIgnoreNetworkStatus(false);

        startUpdate(false);

        if (progressDialog != null)
            progressDialog.dismiss();

        wifiConnectRunnable = null;
    }



    /**
     * This is the only state onResume and onPause use to tell that a restart reconnect is under
     * way.
     */
    private boolean isProgressDialogVisible()
    {
        return progressDialog != null && progressDialog.isShowing();
    }



    /**
     * Called back from connectRepeatedly; each of the three outcomes closes the dialog and resumes
     * polling, and the timeout and error cases also show a message.
     */
    @Override
    public void onWifiConnected(String ssid, String password)
    {
        hideProgressDialog();
    }



    @Override
    public void onWifiTimeout(String ssid, String password)
    {
        hideProgressDialog();
        showFeedback(R.string.add_inspot_device_timeout_wifi);
    }



    @Override
    public void onWifiError(int reason, String ssid, String password)
    {
        hideProgressDialog();
        showFeedback(R.string.add_inspot_wifi_error);
    }



    /**
     * Snackbars are anchored to the fragment's coordinator layout; the int overload below takes a
     * string resource id.
     */
    private void showFeedback(String message)
    {
        Snackbar.make(layoutView, message, Snackbar.LENGTH_LONG).show();
    }



    private void showFeedback(int message)
    {
        Snackbar.make(layoutView, message, Snackbar.LENGTH_LONG).show();
    }



    // ----------------------------------------- Interfaces ----------------------------------------


    public interface FragmentChanger extends SupportNetworkStatus
    {
        /**
         * Called for the statistics action of a row's popup menu; the host decides how to show
         * them.
         */
        void showStatistics(NetworkDeviceDto device);

    }

}
