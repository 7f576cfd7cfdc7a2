/*
 * Adds, removes and reads saved Wi-Fi networks through the system WifiManager, using the stored
 * Context. createConfiguration builds a WifiConfiguration with a quoted SSID and its security
 * fields. rememberNetwork adds and persists that configuration and returns the network id or -1,
 * and the public save methods wrap these two steps. When Wi-Fi is off, the async variants switch
 * it on, do their work once a WIFI_STATE_CHANGED broadcast reports ENABLED, and report the result
 * to an optional ConfigurationCallback.
 */
package com.dorlenex.inspot.sharerlib.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.model.WifiCredentials;

import java.util.List;

public class BaseWifiConfigManager {

	private static final String LOG_CLASS = "inspot[" + BaseWifiConfigManager.class.getSimpleName() +"] ";

	protected static final int WIFI_PRIORITY = 40;

	protected final Context context;

	/**
	 * Either async method accepts a null callback, in which case nothing is reported.
	 */
	public interface ConfigurationCallback {
		void onSuccess();
		void onError();
	}

	public BaseWifiConfigManager(Context context) {
		this.context = context;
	}

	/**
	 * Deletes saved networks whose SSID, with its surrounding quotes stripped, equals eventSsid.
	 * Returns false for a null or empty SSID, a null saved list, or the first failed remove or
	 * save, which stops the loop and keeps the earlier removals. Otherwise it returns true, even
	 * when nothing matched. If onlyFirst is false, every duplicate entry for the SSID is removed.
	 */
	public boolean removeConfiguration(String eventSsid, boolean disconnect, boolean onlyFirst) {

		if (eventSsid == null || eventSsid.isEmpty())
			return false;

		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();

		if (configuredNetworks != null) {

			for (WifiConfiguration configuredNetwork : configuredNetworks) {

				String ssid = configuredNetwork.SSID;

				// Saved SSIDs are stored quoted, so "\"Cafe\"" is compared as Cafe.
				if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length() - 1);
				}

				if (eventSsid.equals(ssid)) {

					Logger.i(LOG_CLASS, "[removeConfiguration] Removing saved wifi configuration with SSID : "
							+ eventSsid);

					if (!wifiMgr.removeNetwork(configuredNetwork.networkId)) {
						Logger.e(LOG_CLASS, "[removeConfiguration] Unable to remove network from wifi manager : " + eventSsid);
						return false;
					}

					if (!wifiMgr.saveConfiguration()) {
						Logger.e(LOG_CLASS, "[removeConfiguration] Unable to save network configuration: " + eventSsid);
						return false;
					}

					if(disconnect){
						wifiMgr.disconnect();
					}

					if (onlyFirst) break;

				}

			}

		}

		else {
			Logger.w(LOG_CLASS, "[removeConfiguration] WifiManager does not contain saved configuration");
			return false;
		}

		return true;
	}

	public boolean saveConfiguration(String eventSsid, String password, WifiSecurity wifiSecurity) {

		final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiConfiguration configuration = createConfiguration(eventSsid, password, wifiSecurity);

		int netID = rememberNetwork(configuration, wifiMgr);

		return netID != -1;

	}


	public boolean saveConfiguration(WifiCredentials credentials, boolean activate) {

		final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiConfiguration configuration = createConfiguration(credentials.getSsid(),
                credentials.getPassword(), credentials.getSecurity());

		int netID = rememberNetwork(configuration, wifiMgr);

		// With activate set and an id obtained, the result is whether enableNetwork succeeded;
		// passing true also asks the system to disable the other networks. Without activate, the
		// result is just whether the add and save worked.
		return activate && netID != -1 ? wifiMgr.enableNetwork(netID, true) : netID != -1;

	}


	/**
	 * When Wi-Fi is on, the save runs at once on the calling thread. Otherwise the work waits for
	 * the broadcast, and if the request to switch Wi-Fi on is refused, the receiver is
	 * unregistered and onError is posted.
	 */
	public void saveConfigurationAsync(final WifiCredentials credentials, final boolean activate,
									   final ConfigurationCallback callback) {

		final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) {

            if (saveConfiguration(credentials, activate)) callSuccessCallback(callback);
            else callErrorCallback(callback);

        }

		else {

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        // Unregistering first makes the receiver one-shot, so later state changes
                        // do not repeat the save.
                        ctx.unregisterReceiver(this);
                        if (saveConfiguration(credentials, activate)) callSuccessCallback(callback);
                        else callErrorCallback(callback);
                        // Wi-Fi was switched on only for this save, so it is switched off again
                        // unless the new network was meant to be used.
                        if (!activate) wifiMgr.setWifiEnabled(false);
                    }
                }
            };

            context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            if (!wifiMgr.setWifiEnabled(true)) {
                context.unregisterReceiver(receiver);
                callErrorCallback(callback);
            }

        }
    }


    /**
     * Replaces the saved network oldEventSsid with a new one that is saved but not enabled. The
     * result of the removal is ignored, so the callback reports only the save. Removal runs first
     * so that, when the old and new SSIDs are equal, the fresh entry is not removed as well.
     */
    public void removeAndSaveConfiguration(final String oldEventSsid, final String newEventSsid, final String
			newPassword, final WifiSecurity wifiSecurity, final ConfigurationCallback callback) {

        final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) {

			removeConfiguration(oldEventSsid, false, false);

            if (saveConfiguration(newEventSsid, newPassword, wifiSecurity)) callSuccessCallback(callback);
            else callErrorCallback(callback);

		}

        else {

			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
					if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
						ctx.unregisterReceiver(this);
						removeConfiguration(oldEventSsid, false, false);
						if (saveConfiguration(newEventSsid, newPassword, wifiSecurity))
							callSuccessCallback(callback);
						else callErrorCallback(callback);
						// Unlike saveConfigurationAsync, this path always switches Wi-Fi back off,
						// because nothing is activated.
						wifiMgr.setWifiEnabled(false);
					}
				}
			};

            context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            if (!wifiMgr.setWifiEnabled(true)) {
                context.unregisterReceiver(receiver);
                callErrorCallback(callback);
            }

        }

	}


	public void removeAndSaveConfiguration(String oldEventSsid, String newEventSsid,
                                           String newPassword, WifiSecurity wifiSecurity) {

        removeAndSaveConfiguration(oldEventSsid, newEventSsid, newPassword, wifiSecurity, null);

    }


	/**
	 * Returns the MAC address from the current connection info, or null when that info is null.
	 */
	public String getMacAddress() {

		String result = null;
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) {

			WifiInfo wifiInf = wifiMgr.getConnectionInfo();
			if (wifiInf != null) result = wifiInf.getMacAddress();

		}

        else {

            // Wi-Fi is switched on only for this read and switched off again afterwards. Switching
            // on is asynchronous, so the read waits up to 3 s for Wi-Fi to report it is on.
            if (wifiMgr.setWifiEnabled(true)) {
                // The loop ends as soon as Wi-Fi reports enabled; if it never does, the read still
                // happens after the last sleep. If setWifiEnabled(true) was refused, there is no
                // wait, but the read and the switch-off still run.
                for (int i = 0; i < 30 && !wifiMgr.isWifiEnabled(); i++) SystemClock.sleep(100);
            }

            WifiInfo wifiInf = wifiMgr.getConnectionInfo();
            if (wifiInf != null) result = wifiInf.getMacAddress();

            wifiMgr.setWifiEnabled(false);

		}

		return result;

	}


	public String getCurrentSsid() {

		String result;
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) {

			result = wifiMgr.getConnectionInfo().getSSID();
			// Any quote character causes the first and last characters to be dropped, so
			// "\"Home\"" gives Home.
			if (result.contains("\"")) result = result.substring(1, result.length() - 1);

		}

        else result = null;

		return result;

	}



	/**
	 * Returns the first scan result whose SSID equals eventSsid exactly, or null; no quotes are
	 * added or stripped before the comparison.
	 */
	protected ScanResult findScanResultBySsid(String eventSsid, List<ScanResult> scanResult) {

		for (ScanResult scanResultItem : scanResult) {
			if (scanResultItem.SSID.equals(eventSsid)) return scanResultItem;
		}

		return null;

    }



	/**
	 * The SSID is wrapped in quotes, so Home becomes "\"Home\"", which is the form
	 * removeConfiguration strips off.
	 */
	protected WifiConfiguration createConfiguration(String eventSsid, String password, WifiSecurity wifiSecurity) {

		final WifiConfiguration configuration = new WifiConfiguration();

		configuration.SSID = "\"".concat(eventSsid).concat("\"");
		configuration.status = WifiConfiguration.Status.DISABLED;
		configuration.priority = WIFI_PRIORITY;

		setUpWifiTypeAndPassword(configuration, wifiSecurity, password);

		Logger.d(LOG_CLASS, "[createConfiguration] Configuration object for ssid '" + eventSsid + "' has been created");

		return configuration;

	}


	/**
	 * Returns -1 if either the add or the save fails, and every caller treats -1 as failure.
	 */
	protected int rememberNetwork(WifiConfiguration configuration, WifiManager wifiMgr) {

		int netID = wifiMgr.addNetwork(configuration);

		if (netID != -1) {
			if (wifiMgr.saveConfiguration()) {
				Logger.d(LOG_CLASS, "[rememberNetwork] WiFi configuration saved, configuration SSID: "
						+ configuration.SSID);
			}
			else {
				Logger.e(LOG_CLASS, "[rememberNetwork] Error! Wifi configuration has not been saved, configuration SSID: "
						+ configuration.SSID);
				netID = -1;
			}
		}
		else Logger.e(LOG_CLASS, "[rememberNetwork] Unable to add network configuration, SSID: " + configuration.SSID);

		return netID;

	}


	/**
	 * Both callback helpers skip a null callback; otherwise they post the call through
	 * ThreadManager.runOnUi, whether the work ran at once or inside a receiver.
	 */
	private void callErrorCallback(final ConfigurationCallback callback) {

        if (callback != null) ThreadManager.runOnUi(new Runnable() { @Override public void run() { callback.onError(); }});

    }


	private void callSuccessCallback(final ConfigurationCallback callback) {

		if (callback != null) ThreadManager.runOnUi(new Runnable() { @Override public void run() { callback.onSuccess(); }});

    }


	/**
	 * A null wifiSecurity throws NullPointerException from the switch, and a value that matches no
	 * case leaves the security fields as the new WifiConfiguration had them.
	 */
	private void setUpWifiTypeAndPassword(WifiConfiguration configuration, WifiSecurity wifiSecurity, String password) {

		switch(wifiSecurity) {

			case NONE:

				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				configuration.allowedAuthAlgorithms.clear();
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                break;

			case WEP:

				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				// The key is stored quoted so that it is taken as a text passphrase rather than as
				// hex digits; the WPA preSharedKey below is quoted the same way.
				configuration.wepKeys[0] = "\"".concat(password).concat("\""); //This is the WEP Password
				configuration.wepTxKeyIndex = 0;

                break;

			case WPA:

				configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				configuration.allowedKeyManagement.set((WifiConfiguration.KeyMgmt.WPA_PSK));
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				configuration.preSharedKey = "\"".concat(password).concat("\"");

				break;

		}

	}

}
