/*
 * Shows the devices of the active account's cloud in a list that refreshes itself: a Handler posts
 * a runnable that requests the devices, and each reply, success or error, posts the next request
 * 4000 ms later until onPause removes it. Server entries with null fields are dropped, and the
 * rest are sorted by name, narrowed by the filter picked in the activity's spinner and then by a
 * name-prefix search. The result is written into the one list the adapter holds. Row actions from
 * the adapter's popup open confirm or rename dialogs that send a partial UserDeviceDto update. On
 * success the change goes into a UserDeviceQueue and the list is redrawn; on failure a Snackbar
 * explains it.
 */
package com.dorlenex.inspot.main.view.users;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.control.network.queue.UserDeviceQueue;
import com.dorlenex.inspot.main.control.network.rest.UserDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.ObjectReference;
import com.dorlenex.veles.version.home.UserDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements HasSearch so the host can pass search text in, and listens to the filter spinner and
 * to long clicks on list rows.
 */
@SuppressWarnings("CheckStyle")
public class UserDevicesFragment extends Fragment implements HasSearch, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener {

    /**
     * Prefix put in front of every log message written by this class.
     */
    private static final String LOG_CLASS = "inspot [" + UserDevicesFragment.class.getSimpleName() + "] ";

    /**
     * Delay in milliseconds before the next device request; the wait counts from the previous
     * reply, not from when that request was sent.
     */
    private static final int UPDATE_INTERVAL = 4000;

    /**
     * Orders devices by name, ignoring case, e.g. "alpha", "Beta", "charlie". Names must not be
     * null; validateUserDevices drops server entries whose name is null.
     */
    private static Comparator<UserDeviceDto> ALPHABETICAL_ORDER = new Comparator<UserDeviceDto>() {
        public int compare(UserDeviceDto object1, UserDeviceDto object2) {
            return String.CASE_INSENSITIVE_ORDER.compare(object1.getName(), object2.getName());
        }
    };

    /**
     * Read again in each onResume, before polling starts, because every request takes its token
     * and cloud UID from here.
     */
    private Account activeAccount;

    /**
     * Full device list from the last cache read or server reply, sorted in place; null until one
     * of them supplies data.
     */
    private List<UserDeviceDto> userDevices;
    /**
     * The adapter keeps a reference to this exact list, so the filters clear and refill it in
     * place; assigning a new list here would leave the adapter showing stale rows.
     */
    private List<UserDeviceDto> filteredUserDevices = new ArrayList<>(10);
    private UserDevicesAdapter adapter;
    private FilterItem activeFilter = FilterItem.ALL;
    private CoordinatorLayout layoutView;

    /**
     * Created in onCreate without a looper argument, so it is bound to the main thread and the
     * polling runnable runs there.
     */
    private Handler repeater;
    /**
     * Built once and reused, so the instance that was posted is the same one removeCallbacks later
     * takes off the queue.
     */
    private Runnable runnableUserDevices;
    /**
     * Each valid server entry and each successful update is handed to this queue; onPause clears
     * it.
     */
    private UserDeviceQueue updateQueue = new UserDeviceQueue();
    /**
     * MAC address of the phone running the app, as given by AppController. When null, the
     * automatic VIP step in validateUserDevices is skipped. It is set to null once that step sends
     * its request.
     */
    private String wirelessMacAddress = AppController.getInstance().getMacAddress();


    /**
     * Last text passed to search(); null or empty means no search narrowing.
     */
    private String searchInput;
    private ListViewProgress listViewProgress;

    public UserDevicesFragment() {
    }

    public static UserDevicesFragment newInstance() {
        return new UserDevicesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler must exist before onResume calls startUpdate.
        repeater = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_devices, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Root used as the anchor for the error Snackbars.
        layoutView = (CoordinatorLayout) view.findViewById(R.id.user_device_coordinator_layout);

        this.listViewProgress = (ListViewProgress) view.findViewById(R.id.user_devices_list);
        ListView list = listViewProgress.getListView();
        // The adapter is given filteredUserDevices itself, so later changes to that list reach the
        // rows after notifyDataSetChanged.
        adapter = new UserDevicesAdapter(getContext(),
                R.layout.user_devices_item,
                R.id.user_device_row_item_name,
                filteredUserDevices);

        // The header is added before setAdapter, which older ListView versions require. It shifts
        // row positions by one and reports id -1 when clicked.
        View header = getActivity().getLayoutInflater().inflate(R.layout.user_devices_header, list, false);
        list.addHeaderView(header);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(this);

        // Maps each popup action to its handler. USERS_STATISTICS opens the chart screen directly;
        // every other action first shows a dialog.
        adapter.setOnContextMenuListener(new UserDevicesAdapter.OnContextMenuListener() {
            @Override
            public void onRowMoreClick(UserDeviceDto userDevice, PopupRowAction action) {
                switch (action) {
                    case BLOCK_USER:
                        blockUser(userDevice);
                        break;
                    case UNBLOCK_USER:
                        unblockUser(userDevice);
                        break;
                    case DISABLE_VIP:
                        disableVip(userDevice);
                        break;
                    case ENABLE_VIP:
                        enableVip(userDevice);
                        break;
                    case RENAME_USER:
                        renameUser(userDevice);
                        break;
                    case USERS_STATISTICS:
                        showStatistics(userDevice);
                        break;
                }
            }
        });

        // The spinner is looked up in the activity, not in this fragment's view, so the hosting
        // activity's layout must contain it.
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.user_devices_spinner);
        spinner.setOnItemSelectedListener(this);

        // Cached users are shown at once while the first server request is still pending.
        List<UserDeviceDto> cachedUsers = AppController.getInstance().getCacheService().getUsers();
        if (cachedUsers != null) {
            setUserDevices(cachedUsers);
        } else {
            // With no cache, the loading indicator stays until the first successful reply hides
            // it.
            listViewProgress.showLoadingDelayed(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activeAccount = AppController.getInstance().getDataStore().getActiveAccount();
        // While the adapter's row popup is open, polling is not restarted.
        if (!adapter.isPopupVisible()) {
            startUpdate();
        }
    }

    private void startUpdate() {
        // The runnable is created only on the first call and reused after that.
        if (runnableUserDevices == null) {
            runnableUserDevices = new Runnable() {
                @Override
                public void run() {
                    getUserDevices();
                }
            };
        }
        // Posting without delay makes the first request go out as soon as the main thread is free;
        // later requests are scheduled by repeatUpdateWithDelay.
        repeater.post(runnableUserDevices);
    }

    private void repeatUpdateWithDelay() {
        // Called from both reply callbacks, which is what keeps the loop going; if neither
        // callback runs, polling stops until the next startUpdate.
        repeater.postDelayed(runnableUserDevices, UPDATE_INTERVAL);
    }


    private void stopUpdate() {
        // Removes any pending post of the runnable.
        repeater.removeCallbacks(runnableUserDevices);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests are queued with this fragment as their tag, so passing it here cancels exactly
        // this fragment's pending requests.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        stopUpdate();
        // Cleared so entries from this session are not applied after the fragment comes back.
        updateQueue.clear();
    }

    @Override
    public void onDestroyView() {
        // The popup is closed before polling stops and the view goes away.
        adapter.hidePopup();
        stopUpdate();
        super.onDestroyView();
    }


    private void getUserDevices() {
        UserDeviceRest rest = AppController.getInstance().getUserDeviceRest();
        // Uses activeAccount, so it must run after onResume has set it.
        Request<DataJson<List<UserDeviceDto>>> request = rest.getUserDevicesByCloud(activeAccount.getToken(), activeAccount.getCloud().getUid(), new VelesCallbackDataJson<List<UserDeviceDto>>() {
            @Override
            public void onError(ErrorMessage velesError, VolleyError volleyError) {
                // On error the list keeps its last data and the request is simply tried again
                // after the interval.
                Logger.e(LOG_CLASS, "[getUserDevices] VE : " + volleyError + " , EM:" + velesError);
                repeatUpdateWithDelay();
            }

            @Override
            public void onSuccess(List<UserDeviceDto> data) {
                // Hides the loading indicator on the first successful reply; later calls leave it
                // hidden.
                UserDevicesFragment.this.listViewProgress.showLoadingDelayed(false);
                // Kept for the log. For example, a reply of 5 entries with one null name logs
                // "Size: 4. Before validation: 5".
                int sizeBeforeValidation = data.size();
                // validateUserDevices returns true in every case, so only the else branch runs.
                // Both branches schedule the next poll.
                if (!validateUserDevices(data)) {
                    repeatUpdateWithDelay();
                } else {
                    Logger.i(LOG_CLASS, "[getUserDevices] Success. Size: " + data.size() + ". Before validation:  " + sizeBeforeValidation);
                    UserDevicesFragment.this.setUserDevices(data);
                    repeatUpdateWithDelay();
                }
            }
        });
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Removes, through the iterator, every entry that has any of the five checked fields null, and
     * passes each remaining entry to updateQueue tagged "[VAL]". It may also send one VIP update
     * for this phone's own device.
     */
    private boolean validateUserDevices(List<UserDeviceDto> users) {

        Iterator<UserDeviceDto> it = users.iterator();
        while (it.hasNext()) {
            UserDeviceDto ud = it.next();
            // Later code depends on these fields: the sort uses the name, the VIP filter uses
            // getVip, and the self check uses the MAC.
            if (ud.getName() == null || ud.getStatus() == null || ud.getVip() == null || ud.getConnectionType() == null || ud.getMac() == null) {
                Logger.e(LOG_CLASS, "[getUserDevices] Malformed data ! Some of UserDeviceDto fields are NULL: " + ud);
                it.remove();
            } else {
                updateQueue.handle(ud, "[VAL]");
                if (wirelessMacAddress != null) {
                    // The device running this app is always made VIP, once
                    if (!ud.getVip() && wirelessMacAddress.equals(ud.getMac())) {
                        Logger.w(LOG_CLASS, "[onSuperUserIsNotVip] Setting VIP status for user: " + ud);
                        // A separate DTO is built for the request, so the list entry itself is not
                        // changed here. Its non-VIP state stays until the update succeeds or a
                        // later reply says otherwise.
                        UserDeviceDto udNew = new UserDeviceDto();
                        udNew.setMac(ud.getMac());
                        udNew.setVip(true);
                        udNew.setBlockInternet(false);
                        udNew.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
                        udNew.setName(ud.getName());
                        udNew.setConnectionType(ud.getConnectionType());
                        updateUserDevice(ud, udNew, PopupRowAction.ENABLE_VIP, UserDeviceQueue.VIP);
                        // Cleared as soon as the request is queued rather than on success, so this
                        // step runs at most once per fragment instance whatever the result.
                        wirelessMacAddress = null;
                    }
                }
            }

        }
        return true;
    }

    //Pressed long click
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean result;
        // A click on the header reports id -1, and returning false leaves that click unhandled.
        if (id < 0) {
            //header clicked
            result = false;
        } else {
            adapter.onLongClick(parent, view, position, id);
            result = true;
        }
        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected label is matched against the three filter strings from resources; any other
        // label changes nothing.
        String item = (String) parent.getItemAtPosition(position);

        if (item.equals(this.getResources().getString(R.string.user_device_filter_all))) {
            filterAll();
        } else if (item.equals(this.getResources().getString(R.string.user_device_filter_blocked_devices))) {
            filterBlockedUsers();
        } else if (item.equals(this.getResources().getString(R.string.user_device_filter_vips))) {
            filterVip();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }



    @Override
    public void search(String input) {
        // Stores the text and redraws from the full list. If no data has arrived yet,
        // setUserDevices ignores the null list, and the stored text is applied when data does
        // arrive.
        searchInput = input;
        setUserDevices(userDevices);
    }

    private void applySearch() {
        // Matches case-insensitively on the start of the name, after trimming the input. For
        // example, " jo " keeps "John phone" and "Jolly" but drops "My John".
        if (searchInput != null && !searchInput.isEmpty()) {
            Iterator<UserDeviceDto> it = filteredUserDevices.iterator();
            while(it.hasNext()) {
                UserDeviceDto user = it.next();
                if (!user.getName().toLowerCase().startsWith(searchInput.trim().toLowerCase())) {
                    it.remove();
                }
            }
        }
        // Called even when there is no search, because every filter path ends here and relies on
        // this to refresh the rows.
        adapter.notifyDataSetChanged();
    }

    private void setUserDevices(List<UserDeviceDto> newUsers) {
        // A null list is ignored, so the previous data stays on screen.
        if (newUsers != null) {
            this.userDevices = newUsers;
            redrawUserDevices();
        }
    }

    /**
     * Sorts the full list in place, then reruns the remembered filter, which in turn runs the
     * search and refreshes the adapter.
     */
    private void redrawUserDevices() {
// filter & search & sort
        Collections.sort(userDevices, ALPHABETICAL_ORDER);
        switch (activeFilter) {
            case ALL:
                filterAll();
                break;
            case BLOCKED:
                filterBlockedUsers();
                break;
            case VIP:
                filterVip();
                break;
        }
    }

    private void filterVip() {
        // The filter is recorded first so later polls and updates reapply it through
        // redrawUserDevices.
        activeFilter = FilterItem.VIP;
        filteredUserDevices.clear();
        if (userDevices != null && !userDevices.isEmpty()) {

            for (UserDeviceDto user : userDevices) {
                // The VIP flag was checked for null during validation of server data.
                if (user.getVip()) {
                    filteredUserDevices.add(user);
                }
            }
        }
        applySearch();
    }

    private void filterBlockedUsers() {
        activeFilter = FilterItem.BLOCKED;
        filteredUserDevices.clear();
        if (this.userDevices != null && !this.userDevices.isEmpty()) {
            for (UserDeviceDto user : this.userDevices) {
                // Keeps only devices whose internet access is blocked.
                if (user.isBlockInternet()) {
                    filteredUserDevices.add(user);
                }
            }
        }
        applySearch();
    }

    private void filterAll() {
        activeFilter = FilterItem.ALL;
        filteredUserDevices.clear();
        if (this.userDevices != null && !this.userDevices.isEmpty()) {
            // Copies the whole sorted list, so the order is kept.
            filteredUserDevices.addAll(this.userDevices);
        }
        applySearch();
    }

    /**
     * Sends the partial DTO userDevice to the server. oldUserDevice is used only to pick the error
     * message, and queueAction tells the queue which kind of change succeeded.
     */
    private void updateUserDevice(final UserDeviceDto oldUserDevice, final UserDeviceDto userDevice, final PopupRowAction action, final int queueAction) {
        Logger.i(LOG_CLASS, "[updateUserDevice] Performing UD update: " + action + ". MAC : " + userDevice.getMac());
        UserDeviceRest rest = AppController.getInstance().getUserDeviceRest();
        Request<?> request = rest.updateUserDevice(activeAccount.getToken(), userDevice, new VelesCallbackDataJson<Void>() {
            @Override
            public void onError(ErrorMessage velesError, VolleyError volleyError) {
                Logger.e(LOG_CLASS, "[updateUserDevice] Action: " + action + ", Error: " + velesError + ", VError: " + Util.volleyErrorToString(volleyError));
                // Turns the Volley and server errors into one readable text for the Snackbar.
                String errorMessage = Util.getError(getContext(), volleyError, velesError);
                showErrorMessageForUpdateOperation(errorMessage, oldUserDevice, action);
            }

            @Override
            public void onSuccess(Void data) {
                Logger.i(LOG_CLASS, "[updateUserDevice] Action: " + action + " succeed. " + userDevice);
                // The sent DTO is stored under its MAC with its action type.
                UserDevicesFragment.this.updateQueue.put(userDevice.getMac(), userDevice, queueAction);
                // Every device in the current list is passed through the queue before the redraw,
                // so the stored change can show up before the next poll.
                for (UserDeviceDto dto : UserDevicesFragment.this.userDevices) {
                    UserDevicesFragment.this.updateQueue.handle(dto, "[PUT]");
                }
                redrawUserDevices();
            }
        });
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    private void showErrorMessageForUpdateOperation(String errorMessage, UserDeviceDto ud, PopupRowAction action) {
        // USERS_STATISTICS never reaches updateUserDevice and has no case here, so it would show
        // nothing.
        switch (action) {

            case BLOCK_USER:
                Snackbar.make(layoutView, "Can't block user device. " + errorMessage, Snackbar.LENGTH_LONG).show();
                break;
            case UNBLOCK_USER:
                Snackbar.make(layoutView, "Can't unblock user device. " + errorMessage, Snackbar.LENGTH_LONG).show();
                break;
            case DISABLE_VIP:
                Snackbar.make(layoutView, "Can't disable VIP. " + errorMessage, Snackbar.LENGTH_LONG).show();
                break;
            case ENABLE_VIP:
                Snackbar.make(layoutView, "Can't set VIP. " + errorMessage, Snackbar.LENGTH_LONG).show();
                break;
            case RENAME_USER:
                Snackbar.make(layoutView, "Can't rename user device. " + errorMessage, Snackbar.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Asks for confirmation; the update is sent only when the positive button is pressed, and
     * cancel does nothing.
     */
    private void blockUser(final UserDeviceDto userDevice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.user_devices_dialog_block_message)
                .setTitle(String.format(getResources().getString(
                        R.string.user_devices_dialog_block_title), userDevice.getName()))
                .setNegativeButton(R.string.user_devices_dialog_block_cancel_btn, null)
                .setPositiveButton(R.string.user_devices_dialog_block_yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request DTO carries only the MAC, the new block flag, the cloud
                        // reference, the name and the connection type; other fields are whatever a
                        // new UserDeviceDto holds.
                        UserDeviceDto ud = new UserDeviceDto();
                        ud.setMac(userDevice.getMac());
                        ud.setBlockInternet(true);
                        ud.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
                        ud.setName(userDevice.getName());
                        ud.setConnectionType(userDevice.getConnectionType());
                        updateUserDevice(userDevice, ud, PopupRowAction.BLOCK_USER, UserDeviceQueue.BLOCK);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void unblockUser(final UserDeviceDto userDevice) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.user_devices_dialog_unblock_message)
                .setTitle(String.format(getResources().getString(
                        R.string.user_devices_dialog_unblock_title), userDevice.getName()))
                .setNegativeButton(R.string.user_devices_dialog_unblock_cancel_btn, null)
                .setPositiveButton(R.string.user_devices_dialog_unblock_yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        UserDeviceDto ud = new UserDeviceDto();
                        ud.setMac(userDevice.getMac());
                        ud.setBlockInternet(false);
                        ud.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
                        ud.setName(userDevice.getName());
                        ud.setConnectionType(userDevice.getConnectionType());
                        // Unblocking uses the same BLOCK queue action as blocking; the direction
                        // is carried by the false flag in the DTO.
                        updateUserDevice(userDevice, ud, PopupRowAction.UNBLOCK_USER, UserDeviceQueue.BLOCK);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void enableVip(final UserDeviceDto userDevice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(getResources().getString(
                R.string.user_devices_dialog_vip_enable_message), userDevice.getName()))
                .setTitle(R.string.user_devices_dialog_vip_enable_title)
                .setNegativeButton(R.string.user_devices_dialog_vip_enable_cancel_btn, null)
                .setPositiveButton(R.string.user_devices_dialog_vip_enable_yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDeviceDto ud = new UserDeviceDto();
                        ud.setMac(userDevice.getMac());
                        ud.setVip(true);
                        ud.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
                        ud.setName(userDevice.getName());
                        ud.setConnectionType(userDevice.getConnectionType());
                        // Same shape as the block request, but the changed field is the VIP flag
                        // set to true, filed under the VIP queue action.
                        updateUserDevice(userDevice, ud, PopupRowAction.ENABLE_VIP, UserDeviceQueue.VIP);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void disableVip(final UserDeviceDto userDevice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format(getResources().getString(
                R.string.user_devices_dialog_vip_disable_message), userDevice.getName()))
                .setTitle(R.string.user_devices_dialog_vip_disable_title)
                .setNegativeButton(R.string.user_devices_dialog_vip_disable_cancel_btn, null)
                .setPositiveButton(R.string.user_devices_dialog_vip_disable_yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDeviceDto ud = new UserDeviceDto();
                        ud.setMac(userDevice.getMac());
                        ud.setVip(false);
                        ud.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
                        ud.setName(userDevice.getName());
                        ud.setConnectionType(userDevice.getConnectionType());
                        // Disabling VIP shares the VIP queue action with enabling; the false flag
                        // tells them apart.
                        updateUserDevice(userDevice, ud, PopupRowAction.DISABLE_VIP, UserDeviceQueue.VIP);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Opens ChartActivity for this device with no confirmation and no server update.
     */
    private void showStatistics(UserDeviceDto userDevice) {
        Intent intent = new Intent(getContext(), ChartActivity.class);
        intent.putExtra(ChartActivity.CHART_ID, userDevice.getId());
        intent.putExtra(ChartActivity.CHART_NAME, userDevice.getName());
        intent.putExtra(ChartActivity.CHART_TYPE, ChartActivity.USER_CHART);
        // The data types are passed as the ordinals of the two traffic values, inbound first.
        intent.putExtra(ChartActivity.CHART_DATA,
                new int[]{StatisticsDataType.TRAFFIC_IN.ordinal(), StatisticsDataType.TRAFFIC_OUT.ordinal()});
        startActivity(intent);
    }

    /**
     * Shows an edit box pre-filled with the current name and all of it selected, so typing
     * replaces the whole name.
     */
    private void renameUser(final UserDeviceDto userDevice) {
        //Create layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout editLayout = (LinearLayout) inflater.inflate(R.layout.rename_layout, null);

        final EditText input = (EditText) editLayout.findViewById(R.id.rename_layout_edit_txt);
        final TextInputLayout textInputLayout = (TextInputLayout) editLayout.findViewById(R.id.rename_text_input_layout);
        input.setText(userDevice.getName());
        input.selectAll();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error shown for a rejected name.
                textInputLayout.setErrorEnabled(false);
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Create dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.user_devices_dialog_rename_title);
        alert.setView(editLayout);
        alert.setMessage(R.string.user_devices_dialog_rename_message);

        alert.setNegativeButton(R.string.inspot_devices_dialog_rename_cancel_btn, null);
        // A listener given here would make the dialog close on every click, even for an invalid
        // name, so the real listener is attached after show().
        alert.setPositiveButton(R.string.user_devices_dialog_rename_yes_btn, null); //listener later

        final AlertDialog alertDialog = alert.create();
        // getButton returns the button only after the dialog has been shown, so this call must
        // come before the listener below is attached.
        alertDialog.show();
        //add listener
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = input.getText().toString();
                // An unchanged name just closes the dialog without sending a request.
                if (name.equals(userDevice.getName())) {
                    alertDialog.dismiss();
                } else {
                    // Only a name accepted by the input validator closes the dialog and is sent;
                    // the rename DTO carries no block or VIP flag.
                    if (AppController.getInstance().getInputValidator().validateUserDeviceName(name)) {
                        alertDialog.dismiss();
                        UserDeviceDto ud = new UserDeviceDto();
                        ud.setMac(userDevice.getMac());
                        ud.setName(name);
                        ud.setConnectionType(userDevice.getConnectionType());
                        ud.setCloud(new ObjectReference(activeAccount.getCloud().getUid(), null));
                        updateUserDevice(userDevice, ud, PopupRowAction.RENAME_USER, UserDeviceQueue.RENAME);
                    } else {
                        // A rejected name keeps the dialog open and shows the warning under the
                        // field.
                        textInputLayout.setErrorEnabled(true);
                        textInputLayout.setError(getString(R.string.user_devices_dialog_rename_wrong_format_warning_txt));
                    }
                }
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field's focus changes, the dialog window is set to keep the soft
                // keyboard showing.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    /**
     * The three list filters; activeFilter holds the current one so each redraw applies it again.
     */
    enum FilterItem {
        ALL,
        BLOCKED,
        VIP
    }

}
