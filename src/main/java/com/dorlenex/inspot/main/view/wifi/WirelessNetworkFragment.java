/*
 * Shows and edits the active account's cloud settings: the secured Wi-Fi name and password, the
 * hotspot name and the UPnP switch. onViewCreated fills the rows through onCloudResponse, from the
 * cached CloudDto or from a REST fetch. That method stores the cloud and hotspot fields, which
 * every later edit reads and updates. Each dialog edit validates its input, queues a partial
 * update keyed to this fragment and, on success, changes the device's Wi-Fi setup. If the device
 * was on the SSID being changed, a blocking progress dialog stays up until one of the
 * WifiConnectedCallback methods reports the reconnect result.
 */
package com.dorlenex.inspot.main.view.wifi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.view.SupportNetworkStatus;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.inspot.main.view.menu.PopupMenuRow;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.ObjectReference;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.VirtualAccessPointDto;

/**
 * Implements WifiConnectedCallback so that connectRepeatedly can report the reconnect result to
 * this fragment, which then closes the progress dialog.
 */
public class WirelessNetworkFragment extends Fragment implements WifiConfigManager.WifiConnectedCallback {

    /**
     * Prefix for every log line from this class, for example "[WirelessNetworkFragment] ".
     */
    private final static String LOG_CLASS = "[" + WirelessNetworkFragment.class.getSimpleName() + "] ";

    /**
     * The secureWifi and hotspotWifi rows are made visible by onCloudResponse and hidden again by
     * hideRows when the first fetch fails.
     */
    private View layoutView, progressBar, secureWifi, hotspotWifi;
    private TextView wifiSecured, wifiHotspot;
    private SwitchCompat upnp;
    private LinearLayout upnpHolder;
    /**
     * Supplies the token for every request this fragment sends; activeCloud supplies the uid used
     * only by the initial fetch.
     */
    private Account activeAccount;
    private Cloud activeCloud;
    /**
     * Null until onCloudResponse runs; the three dialog edits log and return while it is null, and
     * successful edits write their new values back into it.
     */
    private CloudDto cloud;
    /**
     * Set only when the loaded cloud has a VAP, so the hotspot rename stays refused while the
     * cloud reports none.
     */
    private VirtualAccessPointDto hotspot;
    /**
     * Created once on first use and reused for every later reconnect.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily on the first confirmed edit and then shared by all edits and their callbacks.
     */
    private WifiConfigManager wifiConfigManager;
    /**
     * The host activity, cast in onAttach, told to ignore network status while a reconnect is in
     * progress.
     */
    private SupportNetworkStatus supportNetworkStatus;

    public static WirelessNetworkFragment newInstance() {
        return new WirelessNetworkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataStore dataStore = AppController.getInstance().getDataStore();
        activeAccount = dataStore.getActiveAccount();
        activeCloud = activeAccount.getCloud();
        // Starts with no hotspot, so a rename cannot target one until a response supplies a VAP.
        hotspot = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every request in this fragment is queued with this fragment as the key, so destroying
        // the view cancels all of them before their callbacks can touch views that are gone. A
        // stop lets them end, so a pending update still closes its progress dialog.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            supportNetworkStatus = (SupportNetworkStatus) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SupportNetworkStatus.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_network, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutView = view.findViewById(R.id.wireless_network_parent_view);
        upnpHolder = (LinearLayout) view.findViewById(R.id.upnp);
        upnp = (SwitchCompat) view.findViewById(R.id.upnp_switch);
        upnp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls from onCloudResponse and from the UPnP rollback also fire this
                // listener, so only a real user press sends an update.
                if(buttonView.isPressed()){
                    changeUpnp(isChecked);
                }
            }
        });

        wifiSecured = (TextView) view.findViewById(R.id.wireless_secure_row_item_name);
        wifiHotspot = (TextView) view.findViewById(R.id.wireless_hotspot_row_item_name);
        wifiSecured.setSelected(true);
        wifiHotspot.setSelected(true);
        final View menuSecure = view.findViewById(R.id.wireless_secure_menu_btn);
        final View menuHotspot = view.findViewById(R.id.wireless_hotspot_menu_btn);
        secureWifi = view.findViewById(R.id.secure_wifi);
        hotspotWifi = view.findViewById(R.id.hotspot_wifi);
        progressBar = view.findViewById(R.id.wireless_network_progress_bar);

        // A long press on either row opens the same popup as its menu button, by clicking that
        // button programmatically.
        secureWifi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menuSecure.callOnClick();
                return true;
            }
        });

        hotspotWifi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menuHotspot.callOnClick();
                return true;
            }
        });

        // Use the cached cloud if there is one, otherwise load it.
        CloudDto cachedCloud = AppController.getInstance().getCacheService().getCloud();
        if(cachedCloud != null)
        {
            // Cached data skips both the progress bar and the request.
            onCloudResponse(cachedCloud, true);
        }else {

            // The spinner stays visible until one of the two callbacks hides it.
            progressBar.setVisibility(View.VISIBLE);

            Request request = AppController.getInstance().getCloudRest().getCloud(activeAccount.getToken(), activeCloud.getUid(), new VelesCallbackDataJson<CloudDto>() {
                @Override
                public void onError(ErrorMessage velesError, VolleyError volleyError) {
                    progressBar.setVisibility(View.GONE);
                    Logger.e(LOG_CLASS, "[getCloud] Error:  " + velesError + " , VError " + Util.volleyErrorToString(volleyError));
                    // After a failed fetch the rows are hidden, so no row with empty or stale data
                    // can be opened.
                    hideRows();
                    showFeedback(R.string.wireless_network_get_error);
                }

                @Override
                public void onSuccess(CloudDto data) {
                    progressBar.setVisibility(View.GONE);
                    onCloudResponse(data, false);
                }
            });

            AppController.getInstance().getRestController().addToRequestQueue(request, this);
        }

        // Builds a new adapter and popup on each click, with rename and change-password entries
        // for the secured network.
        menuSecure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                final PopupMenuAdapter adapter = new PopupMenuAdapter(context);
                adapter.addItem(new PopupMenuRow(context.getResources().getString(R.string.wireless_network_secure_rename), PopupRowAction.RENAME_WIFI,
                        R.drawable.menu_dropdown_rename, null));
                adapter.addItem(new PopupMenuRow(context.getResources().getString(R.string.wireless_network_secure_change_password), PopupRowAction.CHANGE_PASSWORD,
                        R.drawable.menu_dropdown_change_password, null));
                final ListPopupWindow popup = new ListPopupWindow(context);
                // A modal popup takes focus and consumes touches outside it, so a tap elsewhere
                // only dismisses the menu.
                popup.setModal(true);
                popup.setAdapter(adapter);
                popup.setAnchorView(v);
                popup.setDropDownGravity(Gravity.END);
                // The popup width is a dp constant converted to pixels for the current screen
                // density.
                popup.setWidth(Util.recalculateDpToPx(AppConst.POPUP_MENU_DP));
                adapter.setOnItemClickListener(new PopupMenuAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(PopupMenuRow item) {
                        // The popup is closed before the chosen dialog opens, so the two are never
                        // shown together.
                        popup.dismiss();
                        if (item.getAction() == PopupRowAction.RENAME_WIFI) {
                            renameWifiNetwork();
                        } else if (item.getAction() == PopupRowAction.CHANGE_PASSWORD) {
                            changeWifiPassword();
                        }
                    }
                });
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                popup.show();
            }
        });


        // Same popup setup as the secured row, but with a single rename entry for the hotspot.
        menuHotspot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                final PopupMenuAdapter adapter = new PopupMenuAdapter(context);
                adapter.addItem(new PopupMenuRow(context.getResources().getString(R.string.wireless_network_hotspot_rename), PopupRowAction.RENAME_HOTSPOT,
                        R.drawable.menu_dropdown_rename, null));
                final ListPopupWindow popup = new ListPopupWindow(context);
                popup.setAdapter(adapter);
                popup.setModal(true);
                popup.setAnchorView(v);
                popup.setDropDownGravity(Gravity.END);
                popup.setWidth(Util.recalculateDpToPx(AppConst.POPUP_MENU_DP));

                adapter.setOnItemClickListener(new PopupMenuAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(PopupMenuRow item) {
                        popup.dismiss();
                        if (item.getAction() == PopupRowAction.RENAME_HOTSPOT) {
                            renameHotspot();
                        }
                    }
                });
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Shows the rows and fills them from the response; the cloud field set here becomes the shared
     * state that every edit compares against and updates.
     */
    private void onCloudResponse(CloudDto response, boolean cached){

        secureWifi.setVisibility(View.VISIBLE);
        hotspotWifi.setVisibility(View.VISIBLE);
        upnpHolder.setVisibility(View.VISIBLE);

        cloud = response;
        wifiSecured.setText(cloud.getName());
        // This programmatic setChecked does not send an update, because the switch listener
        // ignores changes that were not pressed.
        upnp.setChecked(cloud.getuPNP());

        // Without a VAP the hotspot row keeps its previous text, and hotspot stays as it was, null
        // after onCreate.
        if(cloud.getVap() != null){
            hotspot = cloud.getVap();
            wifiHotspot.setText(hotspot.getName());
        }
    }

    /**
     * Used only when the initial fetch fails.
     */
    private void hideRows(){
        secureWifi.setVisibility(View.GONE);
        hotspotWifi.setVisibility(View.GONE);
        upnpHolder.setVisibility(View.GONE);
    }

    /**
     * Renames the secured network: dialog, validation, a server update, then the device's saved
     * Wi-Fi config is moved to the new SSID.
     */
    private void renameWifiNetwork(){
        if(cloud == null){
            Logger.e(LOG_CLASS, "[renameWifiNetwork] Cloud = null");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog supplies the container through setView.
        LinearLayout editLayout = (LinearLayout) inflater.inflate(R.layout.rename_layout, null);
        final EditText input = (EditText) editLayout.findViewById(R.id.rename_layout_edit_txt);
        final TextInputLayout textInputLayout = (TextInputLayout) editLayout.findViewById(R.id.rename_text_input_layout);
        input.setText(cloud.getName());
        // Selecting the prefilled name lets the first keystroke replace it.
        input.selectAll();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the format error shown by a previous failed confirm.
                textInputLayout.setErrorEnabled(false);
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.wireless_network_dialog_rename_title);
        alert.setView(editLayout);
        alert.setMessage(R.string.wireless_network_dialog_rename_message);
        // The positive listener is null here and set after show, so an invalid name can leave the
        // dialog open instead of closing it automatically.
        alert.setPositiveButton(R.string.wireless_network_dialog_rename_yes_btn, null);
        alert.setNegativeButton(R.string.wireless_network_dialog_rename_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        // Once the field gains focus, the dialog window is asked to keep the soft keyboard
        // visible.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // Buttons exist only after show, which is why this listener is attached after
        // alertDialog.show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = input.getText().toString();

                // An unchanged name closes the dialog without any request or Wi-Fi change.
                if(name.equals(cloud.getName())){
                    alertDialog.dismiss();
                }else if(AppController.getInstance().getInputValidator().validateWifiName(name)){
                    alertDialog.dismiss();

                    if(wifiConfigManager == null){
                        wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();
                    }

                    // Checked against the old name before the request, and captured as final so
                    // both callbacks agree on whether a progress dialog was opened.
                    final boolean reconnect = wifiConfigManager.isAndroidConnectedToSsid(cloud.getName());
                    if(reconnect){
                        Logger.i(LOG_CLASS, "[renameWifiNetwork] This device is connected to wifi '" + cloud.getName() + "', which is going to be renamed!");

                        showProgressDialog();
                    }

                    // The update carries only the id and the new name; the local cloud is not
                    // changed until the server accepts it.
                    final CloudDto renamed = new CloudDto();
                    renamed.setId(cloud.getId());
                    renamed.setName(name);
                    Request<DataJson<Void>> request = AppController.getInstance().getCloudRest().updateCloud(activeAccount.getToken(), renamed, new VelesCallbackDataJson<Void>() {
                        @Override
                        public void onError(ErrorMessage velesError, VolleyError volleyError) {
                            Logger.e(LOG_CLASS, "[renameWifiNetwork] Update cloud error : " + Util.getError(getContext(), volleyError, velesError));
                            // The progress dialog was shown only when reconnect is true, so it is
                            // hidden only in that case.
                            if(reconnect){
                                hideProgressDialog();
                            }
                            showFeedback("Can't rename inSpot network. " + Util.getError(getContext(), volleyError, velesError));
                        }

                        @Override
                        public void onSuccess(Void data) {
                            Logger.i(LOG_CLASS, "[renameWifiNetwork] Rename cloud succeed. ID : "+cloud.getId()+", old name : "+cloud.getName()+", new name : "+renamed.getName());
                            if(reconnect){
                                // While connected, every network is disabled and the old SSID's
                                // config is removed before reconnecting by the new name with the
                                // current password. The progress dialog stays up until a
                                // WifiConnectedCallback method runs.
                                wifiConfigManager.disableAllWifiNetworks();
                                wifiConfigManager.removeConfiguration(cloud.getName(), true, false);
                                wifiConfigManager.connectRepeatedly(renamed.getName(), cloud.getWifiPassword(), WifiSecurity.WPA, WirelessNetworkFragment.this);
                            }else{
                                // Not connected: the saved config under the old SSID is replaced
                                // by one under the new SSID with the same password.
                                wifiConfigManager.removeAndSaveConfiguration(cloud.getName(), renamed.getName(), cloud.getWifiPassword(), WifiSecurity.WPA);
                            }
                            // Updated only after the Wi-Fi calls, because they read
                            // cloud.getName() as the old SSID; reversing the order would make them
                            // act on the new name twice.
                            cloud.setName(renamed.getName());
                            wifiSecured.setText(renamed.getName());
                        }
                    });

                    AppController.getInstance().getRestController().addToRequestQueue(request, WirelessNetworkFragment.this);
                }else{
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(getString(R.string.wireless_network_dialog_rename_wrong_format_warning_txt));
                }
            }
        });
    }

    /**
     * Changes the secured network's password through the same dialog, validation and reconnect
     * flow as the rename, keeping the SSID.
     */
    private void changeWifiPassword(){
        if(cloud == null){
            Logger.e(LOG_CLASS, "[changeWifiPassword] Cloud = null");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout editLayout = (LinearLayout) inflater.inflate(R.layout.change_password_layout, null);
        final EditText inputPassword = (EditText) editLayout.findViewById(R.id.change_password_edit_txt);
        final TextInputLayout textInputLayout = (TextInputLayout) editLayout.findViewById(R.id.change_password_layout_edit_txt);
        CheckBox showPassCheckbox = (CheckBox) editLayout.findViewById(R.id.change_password_show_hide_pass);

        // The field is prefilled with the current password and selected, so typing replaces it.
        inputPassword.setText(cloud.getWifiPassword());
        inputPassword.selectAll();

        inputPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textInputLayout.setErrorEnabled(false);
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Toggles plain versus masked text; the selection is saved and restored because changing
        // the transformation method moves the cursor.
        showPassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int start = inputPassword.getSelectionStart();
                int end = inputPassword.getSelectionEnd();

                if (isChecked) {
                    inputPassword.setTransformationMethod(null);
                } else {
                    inputPassword.setTransformationMethod(new PasswordTransformationMethod());
                }

                inputPassword.setSelection(start, end);
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(R.string.wireless_network_dialog_change_password_title);
        alert.setView(editLayout);
        alert.setMessage(R.string.wireless_network_dialog_change_password_message);
        alert.setPositiveButton(R.string.wireless_network_dialog_change_password_yes_btn, null);
        alert.setNegativeButton(R.string.wireless_network_dialog_change_password_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        inputPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newPass = inputPassword.getText().toString();

                // An unchanged password closes the dialog without a request.
                if(newPass.equals(cloud.getWifiPassword())){
                    alertDialog.dismiss();
                }else if(AppController.getInstance().getInputValidator().validateWifiPassword(newPass)){
                    alertDialog.dismiss();

                    if(wifiConfigManager == null){
                        wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();
                    }

                    // Decided before the request from the unchanged SSID, and captured for both
                    // callbacks.
                    final boolean reconnect = wifiConfigManager.isAndroidConnectedToSsid(cloud.getName());
                    if(reconnect){
                        Logger.i(LOG_CLASS, "[changeWifiPassword] This device is connected to inSpot wifi '" + cloud.getName() + "' but wifi password is going to change!");
                        showProgressDialog();
                    }

                    // The update carries only the id and the new password.
                    final CloudDto cloudNew = new CloudDto();
                    cloudNew.setId(cloud.getId());
                    cloudNew.setWifiPassword(newPass);
                    Request request = AppController.getInstance().getCloudRest().updateCloud(activeAccount.getToken(), cloudNew, new VelesCallbackDataJson<Void>() {
                        @Override
                        public void onError(ErrorMessage velesError, VolleyError volleyError) {
                            Logger.e(LOG_CLASS, "[changeWifiPassword] Update cloud pass error : " + Util.getError(getContext(), volleyError, velesError));
                            if(reconnect){
                                hideProgressDialog();
                            }
                            showFeedback("Can't change password. " + Util.getError(getContext(), volleyError, velesError));
                        }

                        @Override
                        public void onSuccess(Void data) {
                            Logger.i(LOG_CLASS, "[changeWifiPassword] Change cloud password succeed. ID : "+cloud.getId());

                            // Safe to store first here only in the sense that the Wi-Fi calls
                            // below take the name, which this edit leaves alone, and the new
                            // password from cloudNew.
                            cloud.setWifiPassword(cloudNew.getWifiPassword());
                            if(reconnect){
                                wifiConfigManager.disableAllWifiNetworks();
                                wifiConfigManager.removeConfiguration(cloud.getName(), true, false);
                                // Reconnects to the same SSID with the new password after dropping
                                // the old config.
                                wifiConfigManager.connectRepeatedly(cloud.getName(), cloudNew.getWifiPassword(), WifiSecurity.WPA, WirelessNetworkFragment.this);
                            }else{
                                // The same SSID is passed as both old and new name, so only the
                                // saved password changes.
                                wifiConfigManager.removeAndSaveConfiguration(cloud.getName(), cloud.getName(), cloudNew.getWifiPassword(), WifiSecurity.WPA);
                            }
                        }
                    });
                    AppController.getInstance().getRestController().addToRequestQueue(request, WirelessNetworkFragment.this);
                }else{
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(getString(R.string.wireless_network_dialog_change_password_wrong_format_warning_txt));
                }
            }
        });
    }

    /**
     * Renames the hotspot (VAP); it needs both the cloud and a hotspot, and uses its own name
     * validation.
     */
    private void renameHotspot() {

        if (cloud == null || hotspot == null) {
            Logger.e(LOG_CLASS, "[renameHotspot] Cloud or HotSpot = null");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout editLayout = (LinearLayout) inflater.inflate(R.layout.rename_layout, null);
        final EditText input = (EditText) editLayout.findViewById(R.id.rename_layout_edit_txt);
        final TextInputLayout textInputLayout = (TextInputLayout) editLayout.findViewById(R.id.rename_text_input_layout);
        input.setText(hotspot.getName());
        input.selectAll();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textInputLayout.setErrorEnabled(false);
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.wireless_network_dialog_rename_title);
        alert.setView(editLayout);
        alert.setMessage(R.string.wireless_network_dialog_rename_message);
        alert.setPositiveButton(R.string.wireless_network_dialog_rename_yes_btn, null);
        alert.setNegativeButton(R.string.wireless_network_dialog_rename_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alert.create();

        alertDialog.show();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = input.getText().toString();

                // An unchanged hotspot name closes the dialog without a request.
                if(name.equals(hotspot.getName())){
                    alertDialog.dismiss();
                }else if(AppController.getInstance().getInputValidator().validateFreeWifiName(name)) {
                    alertDialog.dismiss();
                    // The old name is captured before any change and used for the connection
                    // check.
                    final String oldHotspotName = hotspot.getName();
                    if(wifiConfigManager == null){
                        wifiConfigManager = AppController.getInstance().newInstanceWifiConfigManager();
                    }

                    final boolean reconnect = wifiConfigManager.isAndroidConnectedToSsid(oldHotspotName);
                    if(reconnect){
                        Logger.i(LOG_CLASS, "[renameHotspot] This device is connected to inSpot hotspot wifi '" + oldHotspotName + "' which is going to be renamed to" + name);
                        showProgressDialog();
                    }

                    // The update carries the hotspot id, the new name and a reference to the
                    // owning cloud by id.
                    final VirtualAccessPointDto renamed = new VirtualAccessPointDto();
                    renamed.setId(hotspot.getId());
                    renamed.setName(name);
                    renamed.setCloud(new ObjectReference(cloud.getId(), null));
                    Request r = AppController.getInstance().getCloudRest().updateFreeWifi(activeAccount.getToken(), renamed, new VelesCallbackDataJson<Void>() {
                        @Override
                        public void onError(ErrorMessage velesError, VolleyError volleyError) {
                            Logger.e(LOG_CLASS, "[renameHotspot] Update hotspot error : "+Util.getError(getContext(), volleyError, velesError));
                            if(reconnect){
                                hideProgressDialog();
                            }
                            showFeedback("Can't rename hotspot. " + Util.getError(getContext(), volleyError, velesError));
                        }

                        @Override
                        public void onSuccess(Void data) {
                            Logger.i(LOG_CLASS, "[renameHotspot] Rename hotspot succeed. ID : "+hotspot.getId()+", old name : "+hotspot.getName()+", new name : "+renamed.getName());
                            if(reconnect){
                                wifiConfigManager.disableAllWifiNetworks();
                                wifiConfigManager.removeConfiguration(hotspot.getName(), true, false);
                                // The hotspot is reconnected as an open network: no password and
                                // WifiSecurity.NONE.
                                wifiConfigManager.connectRepeatedly(renamed.getName(), null, WifiSecurity.NONE, WirelessNetworkFragment.this);
                            }

                            // Local name and row text change after the Wi-Fi calls, because those
                            // still read hotspot.getName() as the old SSID; when not reconnected,
                            // no saved config is touched.
                            hotspot.setName(renamed.getName());
                            wifiHotspot.setText(renamed.getName());
                            // Then persists activeCloud through the data store.
                            AppController.getInstance().getDataStore().saveCloud(activeCloud);
                        }
                    });
                    AppController.getInstance().getRestController().addToRequestQueue(r, WirelessNetworkFragment.this);
                }else{
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(getString(R.string.wireless_network_dialog_rename_wrong_format_warning_txt));
                }
            }
        });
    }

    /**
     * Tells the host to ignore network status first, because the reconnect that follows drops the
     * device's connection on purpose.
     */
    private void showProgressDialog(){
        supportNetworkStatus.setIgnoreNetworkStatus(true);
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(R.string.wireless_network_dialog_connecting_title);
            progressDialog.setMessage(getText(R.string.wireless_network_dialog_connecting_message));
            // Neither back nor an outside touch can close it; only hideProgressDialog does, after
            // a callback or a failed update.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Restores network-status handling; if the dialog was never created, this only resets the host
     * flag.
     */
    private void hideProgressDialog(){
        supportNetworkStatus.setIgnoreNetworkStatus(false);
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }


    /**
     * Sends a UPnP change only when the requested state differs from the stored one, updating the
     * local cloud optimistically before the request.
     */
    private void changeUpnp(final boolean state){
        // Example: stored false, user switches on, state is true, so the request carries uPNP true
        // and cloud is set to true at once. On error cloud goes back to false and the switch is
        // unchecked, and that programmatic change sends nothing further.
        if(cloud.getuPNP().booleanValue() != state){
            CloudDto newCloud = new CloudDto();
            newCloud.setId(cloud.getId());
            newCloud.setuPNP(state);

            Request request = AppController.getInstance().getCloudRest().updateCloud(activeAccount.getToken(), newCloud, new VelesCallbackDataJson<Void>() {
                @Override
                public void onError(ErrorMessage velesError, VolleyError volleyError) {
                    Logger.e(LOG_CLASS, "[changeUpnp] Update cloud error : "+Util.getError(getContext(), volleyError, velesError));
                    showFeedback("Can't change uPNP status. " + Util.getError(getContext(), volleyError, velesError));
                    // Restore the previous state, the local cloud was already updated optimistically.
                    cloud.setuPNP(!state);
                    upnp.setChecked(cloud.getuPNP());
                }

                @Override
                public void onSuccess(Void data) {
                    Logger.i(LOG_CLASS, "[changeUpnp] Update cloud succeed ,  upnp :  "+cloud.getuPNP());
                }
            });

            // Set before queueing so a second toggle during the request compares against the new
            // value.
            cloud.setuPNP(newCloud.getuPNP());
            AppController.getInstance().getRestController().addToRequestQueue(request, this);
        }
    }

    @Override
    public void onWifiConnected(String ssid, String password) {
        hideProgressDialog();
    }

    @Override
    public void onWifiTimeout(String ssid, String password) {
        hideProgressDialog();
        showFeedback(R.string.wireless_network_wifi_connect_error);
    }

    @Override
    public void onWifiError(int error, String ssid, String password) {
        hideProgressDialog();
        showFeedback(R.string.wireless_network_wifi_connect_error);
    }

    /**
     * Messages anchor to the parent layout view, so they are usable only while the view exists,
     * which the request cancellation in onDestroyView keeps true.
     */
    private void showFeedback(String message) {
        Snackbar.make(layoutView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Overload for string resources, used for the fixed fetch and connect errors.
     */
    private void showFeedback(int message) {
        Snackbar.make(layoutView, message, Snackbar.LENGTH_LONG).show();
    }
}
