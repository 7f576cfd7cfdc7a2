/*
 * Joins Android Wi-Fi to one requested network and reports the outcome through a callback.
 * connectRepeatedly checks its input, starts a watcher on a background thread that waits on a
 * shared lock, then either scans at once or first enables Wi-Fi and scans after the state-change
 * broadcast. Receivers run on a handler thread: the scan receiver rescans until the SSID appears,
 * then enables that network and registers a connectivity receiver that waits for a nonzero IP on
 * the right SSID. State changes happen under the lock and notify the watcher, which removes the
 * receivers, quits the handler thread and reports a timeout if needed. A request counter lets a
 * newer request take over from an older watcher.
 */
package com.dorlenex.inspot.sharerlib.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateUtils;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.WifiSecurity;

import java.util.List;

public class WifiConfigManager extends BaseWifiConfigManager {

	private static final String LOG_CLASS = "inspot[" + WifiConfigManager.class.getSimpleName() + "] ";
	/**
	 * Passed to onWifiError when addNetwork returns -1 or saveConfiguration returns false in
	 * listenToWifiScanAndStartScan.
	 */
	public static final int SAVE_WIFI_ERROR = 1;
	public static final int UNABLE_TO_START_SCAN_ERROR = 2;

	/**
	 * Default timeouts used by the four-argument connectRepeatedly.
	 */
	private static final long SCAN_TIMEOUT_MS = 45000;
	private static final long CONNECT_TIMEOUT_MS = 15000;
    
	/**
	 * A null currentState means idle. SCANNING is set when the scan receiver is registered,
	 * CONNECTING when the SSID is found and CONNECTED on an IP or on an error. TIMEOUT is set by
	 * the watcher, and null or TIMEOUT lets a new request start.
	 */
	public static enum WifiState {
		SCANNING, CONNECTING, CONNECTED, TIMEOUT
	}

	private ScanReceiver scanReceiver;
	private ChangeReceiver changeReceiver;
	private NetworkConnectReceiver networkConnectReceiver;
	private WifiConnectedCallback callback; 
	private WifiState currentState = null;
	private String ssid;
	private String password;
	private WifiManager wifiManager;

	/**
	 * Created without a looper argument, so it binds to the constructing thread's looper. Every
	 * callback result is posted through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Id returned by addNetwork in listenToWifiScanAndStartScan. connectToWifiNetwork enables this
	 * id once the SSID shows up in a scan.
	 */
	private int networkConfigurationId;
	private boolean shouldStopThread;
	/**
	 * Counts connectRepeatedly requests. A watcher whose request is no longer the latest one stops
	 * and leaves the receivers, handler and callback to the newer request.
	 */
	private int requestCount;
	/**
	 * Guards currentState, shouldStopThread and requestCount, and is the monitor the watcher waits
	 * on and the receivers notify.
	 */
	private final Object lock = new Object();

	/**
	 * Looper of the lazily created "WcmThread". cleanBackgroundHandler quits it and nulls the
	 * field, so the next request builds a fresh thread.
	 */
	private Handler backgroundHandler;
	
	public WifiConfigManager(Context context) {
		super(context);
	}
	
	public void connectRepeatedly(String ssid, String password,
			WifiSecurity security, WifiConnectedCallback callback) {
		connectRepeatedly(ssid, password, security, callback, SCAN_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
	}

	/**
	 * Configures wifi settings of android so it connects to network with given params. Retries searching network until wifi interface is found and opens connection.
	 * It is also possible to not specify password for OPEN wifi network. For other network types, password cannot be null.
	 * 
	 * @param ssid SSID of network to connect to.
	 * @param password Network password.
	 * @param security Network specification provided as {@link WifiSecurity} enum.
	 * @param callback {@link WifiConnectedCallback} that is called when wifi is successfully found or when timeout of search window occurs.
	 * @param scanTimeout Timeout in millis, used as a timeout to connect network.
	 * @param connectTimeout Timeout in millis, used as a timeout to get internet connection after a wifi is connected.
	 *
	 * @see WifiSecurity
	 */
	public void connectRepeatedly(String ssid, String password, WifiSecurity security,
								  WifiConnectedCallback callback, long scanTimeout, long connectTimeout) {
		// Zero timeouts are allowed and make the matching watcher loop skip entirely, since
		// elapsed 0 is not below 0. This also keeps lock.wait(0), which would block without limit,
		// from being reached.
		if (scanTimeout < 0 || connectTimeout < 0) {
			throw new IllegalArgumentException("Scan timeout or Connect timeout can not be < 0");
		}

		if (ssid == null || ssid.isEmpty() || security == null) {
			throw new IllegalArgumentException("SSID or security cannot be null!");
		}

		if (!security.equals(WifiSecurity.NONE) && (password == null || password.isEmpty())) {
			throw new IllegalArgumentException("Password cannot be null!");
		}

		final int request;
		// Only one request runs at a time. While SCANNING, CONNECTING or a not-yet-reset CONNECTED
		// is set, the call returns after logging and the new callback is never invoked.
		synchronized (lock) {
			if (currentState != null && currentState != WifiState.TIMEOUT) {
				Logger.w(LOG_CLASS, "Connecting in progress. Please call cancelConnect if you want to use " +
						"this manager or wait until operation complete.");
				return;
			}

			currentState = null;
			shouldStopThread = false;
			// Captured so the watcher and its posted timeout can tell they were superseded. For
			// example, after a cancel and a new call requestCount is 2 while the old watcher still
			// holds 1.
			request = ++requestCount;
		}

		// Read later by the receivers and result methods on other threads.
		this.callback = callback;
		this.ssid = ssid;
		this.password = password;

		Logger.d(LOG_CLASS,
				"[connectRepeatedly] New wifi configuration request,\n SSID : " + ssid + ",\n" + " password : "
						+ (password != null ? "***" : null) + ",\n wifi type : "
						+ security.toString().toLowerCase() + "\n");

		final WifiConfiguration configuration = createConfiguration(ssid,
				password, security);
		
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Watcher. It holds the lock for its whole run, except inside wait, which releases it so
		// receivers can change state and notify.
		ThreadManager.runInBackground(new Runnable() {
			@Override
			public void run() {
				long scanWaitingTime = 0;
				long connectWaitingTime = 0;
				long startTime = System.currentTimeMillis();
				long wifiScanningTimeMillis = scanTimeout;
				long wifiConnectingTimeMillis = connectTimeout;

				// The first loop waits through both SCANNING and CONNECTING. It ends only on
				// cancel, a newer request, CONNECTED or scanTimeout. The second loop then gives a
				// network still CONNECTING up to connectTimeout more. With defaults, a found
				// network that never gets an IP ends in TIMEOUT after about 45 s plus 15 s.
				synchronized (lock) {
					// wait until the network is found or the scan timeout elapses
					while(!shouldStopThread && request == requestCount && currentState != WifiState.CONNECTED
							&& scanWaitingTime < scanTimeout) {
						try {
							Logger.i(LOG_CLASS, "[BackgroundChecker] Start waiting for SSID, timeout: " + wifiScanningTimeMillis);
							lock.wait(wifiScanningTimeMillis);
						} catch (InterruptedException e) {
							Logger.w(LOG_CLASS, "[BackgroundChecker] SSID wait, InterruptedException: " + e.getMessage());
							e.printStackTrace();
							scanWaitingTime = System.currentTimeMillis() - startTime;

							// After an interrupt the next wait uses only the remaining time. For
							// example, with scanTimeout 45000 and an interrupt at 10000 ms, the
							// next wait is 35000 ms.
							if (scanWaitingTime < scanTimeout) {
								wifiScanningTimeMillis = scanTimeout - scanWaitingTime;
							}
						}
						scanWaitingTime = System.currentTimeMillis() - startTime;
					}

					// Restarts the clock so connectTimeout is measured from the end of the first
					// phase.
					startTime = System.currentTimeMillis();
					// wait until the connected network gets an IP address or the connect timeout elapses
					while(!shouldStopThread && request == requestCount && currentState == WifiState.CONNECTING
							&& connectWaitingTime < connectTimeout) {
						try {
							Logger.i(LOG_CLASS, "[BackgroundChecker] Start waiting for INTERNET connection, timeout: " + wifiConnectingTimeMillis);
							lock.wait(wifiConnectingTimeMillis);
						} catch (InterruptedException e) {
							Logger.w(LOG_CLASS, "[BackgroundChecker] Connect wait, InterruptedException: " + e.getMessage());
							e.printStackTrace();
							connectWaitingTime = System.currentTimeMillis() - startTime;
							if (connectWaitingTime < connectTimeout) {
								wifiConnectingTimeMillis = connectTimeout - connectWaitingTime;
							}
						}
						connectWaitingTime = System.currentTimeMillis() - startTime;
					}

					// Cancelled and superseded by a newer request before this watcher woke up.
					if (request != requestCount) return;

					long totalTime = scanWaitingTime + connectWaitingTime;

					Logger.i(LOG_CLASS, "[BackgroundChecker] after waiting, was canceled: " + shouldStopThread + ", "
							+ "current state: " + currentState + ", " + "time: " + totalTime);
					unregisterReceivers();
					cleanBackgroundHandler();
					
					// Also reached after cancelConnect, which left the state null. Since
					// cancelConnect nulled the callback, the posted onWifiTimeout then only
					// re-enables networks.
					if (currentState != WifiState.CONNECTED) {
						currentState = WifiState.TIMEOUT;
						handler.post(new Runnable() {

							@Override
							public void run() {
								// A request started since then owns the callback now.
								if (request == requestCount) onWifiTimeout();
							}
						});
					} else {
						// A success or an error (callWifiError also sets CONNECTED) resets to
						// idle, so the manager accepts the next request.
						currentState = null;
					}

				}
			}
		});
		
		// Built after the watcher starts. It is reused while a previous request's thread is still
		// alive, for example after a cancel followed by a new call.
		if (backgroundHandler == null) {
			HandlerThread handlerThread = new HandlerThread("WcmThread");
			handlerThread.start();
			backgroundHandler = new Handler(handlerThread.getLooper());
		}
		
		scanReceiver = new ScanReceiver(configuration, backgroundHandler);
		
		// When Wi-Fi is off, scanning waits for the WIFI_STATE_ENABLED broadcast handled by
		// ChangeReceiver.
		if (wifiManager.isWifiEnabled()) {
			listenToWifiScanAndStartScan(scanReceiver, configuration);
		} else {
			listenToWifiStateChanged(configuration);
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * One-shot variant with no watcher, no callback and no state change. It only refuses to run
	 * while a connectRepeatedly request is busy.
	 */
	public void connect(String ssid, String password, WifiSecurity security) {
		synchronized (lock) {
			if (currentState != null && currentState != WifiState.TIMEOUT) {
				Logger.w(LOG_CLASS, "Connecting in progress. Please call cancelConnect if you want to use " +
						"this manager or wait until operation complete.");
				return;
			}
		}

		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		WifiConfiguration configuration = createConfiguration(ssid, password, security);
		int networkId = wifiManager.addNetwork(configuration);

		// -1 means addNetwork failed, and then nothing else is done.
		if (networkId != -1) {
			wifiManager.setWifiEnabled(true);

			wifiManager.startScan();
			wifiManager.saveConfiguration();
			// Passing true disables every other configured network. The delayed
			// enableAllWifiNetworks call 2 s later re-enables them without forcing a switch.
			wifiManager.enableNetwork(networkId, true);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enableAllWifiNetworks();
				}
			}, 2000);
		}
    }
    
    public void disconnect() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

    	wifiManager.disconnect();
    }

    /**
     * Exact equals match, with no quote stripping as in compareSsid. A null current SSID always
     * gives false.
     */
    public boolean isAndroidConnectedToSsid(String ssid) {
    	String currentSsid = getCurrentSsid();
    	return currentSsid != null && currentSsid.equals(ssid);
    }

    private void listenToWifiStateChanged(WifiConfiguration configuration) {
		changeReceiver = new ChangeReceiver(configuration);
		context.registerReceiver(changeReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), null, backgroundHandler);
	}

	/**
	 * Runs either on the caller of connectRepeatedly or on WcmThread from ChangeReceiver, which is
	 * why the thread name is logged.
	 */
	private void listenToWifiScanAndStartScan(ScanReceiver receiver, WifiConfiguration configuration) {
		String threadName = Thread.currentThread().getName();
		removeConfiguration(ssid, false, false);

		networkConfigurationId = wifiManager.addNetwork(configuration);

		// Both failure paths end the request through callWifiError rather than waiting for a
		// timeout.
		if (networkConfigurationId == -1) {
			Logger.e(LOG_CLASS, "[" + threadName + "] [listenToWifiScanAndStartScan] Unable to add inSpot wifi network. Calling error callback.");
			callWifiError(SAVE_WIFI_ERROR);
			return;
		}

		boolean isConfigSaved = wifiManager.saveConfiguration();
		if (!isConfigSaved) {
			Logger.e(LOG_CLASS, "[" + threadName + "] [listenToWifiScanAndStartScan] Unable to save inSpot wifi network. Calling error callback.");
			callWifiError(SAVE_WIFI_ERROR);
			return;
		}

		Logger.d(LOG_CLASS, "[" + threadName + "] [listenToWifiScanAndStartScan] Register ScanReceiver");

		synchronized (lock) {
			// TIMEOUT here means the watcher expired, for example while Wi-Fi was still being
			// enabled. Registering now would leave a receiver no one removes.
			if (currentState == WifiState.TIMEOUT) {
				Logger.w(LOG_CLASS, "[" + threadName + "] [listenToWifiScanAndStartScan] Current state is TIMEOUT. Returning...");
				return;
			}
			currentState = WifiState.SCANNING;
			context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null,
					backgroundHandler);
		}

		// A failed start is only logged; the scan receiver reacts only to scan-result broadcasts.
		boolean isScanStarted = wifiManager.startScan();
		if (isScanStarted) {
			Logger.i(LOG_CLASS, "[" + threadName + "] [listenToWifiScanAndStartScan] Wifi scan started...");
		} else {
			Logger.e(LOG_CLASS, "[" + threadName + "] [listenToWifiScanAndStartScan] Unable to start wifi scan. " +
					"Possible system error.");
		}
	}

	/**
	 * Sets CONNECTED so the watcher leaves both loops and resets the state to null instead of
	 * reporting a timeout. The error itself is posted to the callback thread.
	 */
	private void callWifiError(final int error) {
		synchronized (lock) {
			currentState = WifiState.CONNECTED;
			unregisterReceivers();
			cleanBackgroundHandler();
			lock.notify();
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				onWifiError(error);
			}
		});
	}

	/**
	 * Cancels current opened connection.
	 */
	public void cancelConnect() {
		Logger.i(LOG_CLASS, "[cancelConnect] Cancelling connect operation.");

		synchronized (lock) {
			currentState = null;
			callback = null;
			shouldStopThread = true;
			// Released here, since a new request may start before the watcher wakes.
			unregisterReceivers();
			lock.notify();
		}
	}
	
	/**
	 * Called on every scan broadcast that finds the SSID, including rescans started by
	 * NetworkConnectReceiver. The connectivity receiver is registered only once per request.
	 */
	private void connectToWifiNetwork(WifiConfiguration configuration, WifiManager wifiManager) {
		String threadName = Thread.currentThread().getName();
		synchronized (lock) {
			if (currentState == WifiState.CONNECTED || currentState == WifiState.TIMEOUT) {
				Logger.w(LOG_CLASS, "[" + threadName + "] [connectToWifiNetwork] Current state is " + currentState + ". Returning...");
				return;
			}
			
			currentState = WifiState.CONNECTING;
			if (networkConnectReceiver == null) {
				networkConnectReceiver = new NetworkConnectReceiver();
				context.registerReceiver(networkConnectReceiver,
						new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, backgroundHandler);
			}
		}

		Logger.i(LOG_CLASS, "[" + threadName + "] [connectToWifiNetwork] Enabling wifi network and reconnecting");
		// The true flag disables other networks so the device prefers the requested one. reconnect
		// then makes it associate.
		wifiManager.enableNetwork(networkConfigurationId, true);
		wifiManager.reconnect();
	}

	/**
	 * Callers hold the lock. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException, hence the try blocks. Nulling each field makes a repeated call a
	 * no-op.
	 */
	private void unregisterReceivers() {
		if (changeReceiver != null) {
			try {
				context.unregisterReceiver(changeReceiver);
			} catch (Exception ex) {
				Logger.w(LOG_CLASS, "[unregisterReceivers] Unable to unregister ChangeReceiver: " + ex.getMessage());
			}

			changeReceiver = null;
		}

		if (scanReceiver != null) {
			try {
				context.unregisterReceiver(scanReceiver);
			} catch (Exception ex) {
				Logger.w(LOG_CLASS, "[unregisterReceivers] Unable to unregister ScanReceiver: " + ex.getMessage());
			}

			scanReceiver = null;
		}

		if (networkConnectReceiver != null) {
			try {
				context.unregisterReceiver(networkConnectReceiver);
			} catch (Exception ex) {
				Logger.w(LOG_CLASS, "[unregisterReceivers] Unable to unregister NetworkConnectReceiver: " + ex.getMessage());
			}

			networkConnectReceiver = null;
		}
	}

	/**
	 * Dropping queued messages cancels pending rescans from ScanReceiver.startScan before the
	 * looper quits and WcmThread ends.
	 */
	private void cleanBackgroundHandler() {
		if (backgroundHandler != null) {
			backgroundHandler.removeCallbacksAndMessages(null);
			backgroundHandler.getLooper().quit();
			backgroundHandler = null;
		}
	}

	/**
	 * WifiInfo.getSSID returns UTF-8 names wrapped in double quotes, so one pair of surrounding
	 * quotes is stripped from each side. For example, "\"Cafe\"" and "Cafe" compare equal.
	 */
	private boolean compareSsid(String firstSsid, String secondSsid) {
		String ssid1 = firstSsid;
		String ssid2 = secondSsid;

		if (firstSsid.startsWith("\"") && firstSsid.endsWith("\"")) {
			ssid1 = firstSsid.substring(1, firstSsid.length() - 1);
		}

		if (secondSsid.startsWith("\"") && secondSsid.endsWith("\"")) {
			ssid2 = secondSsid.substring(1, secondSsid.length() - 1);
		}

		return ssid1.equals(ssid2);
	}

	/**
	 * Undoes the exclusive enableNetwork calls. Passing false enables each network without forcing
	 * a switch. A null list is skipped.
	 */
	private void enableAllWifiNetworks() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		if (configuredNetworks != null) {
			Logger.i(LOG_CLASS, "[enableAllWifiNetworks]: Enabling " + configuredNetworks.size() + " wifi configurations.");
			for(WifiConfiguration network : configuredNetworks) {
				wifiManager.enableNetwork(network.networkId, false);
			}
		}
	}

	/**
	 * Disable all wifi networks in android settings.
	 * */
	public void disableAllWifiNetworks() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		if (configuredNetworks != null) {
			Logger.i(LOG_CLASS, "[disableAllWifiNetworks]: Disabling " + configuredNetworks.size() + " wifi configurations.");
			for(WifiConfiguration network : configuredNetworks) {
				wifiManager.disableNetwork(network.networkId);
			}
		}
	}

	/**
	 * Callback called when {@link WifiConfigManager#connectRepeatedly} is successful (wifi has internet connection)
	 * or when connect is unsuccessful (timeout occurs while waiting for wifi to make connection).
	 */
	public static interface WifiConnectedCallback {
		public void onWifiTimeout(String ssid, String password);
		public void onWifiError(int error, String ssid, String password);
		public void onWifiConnected(String ssid, String password);
	}

	/**
	 * Each result method runs on the handler's thread and nulls the callback after one call, so at
	 * most one result reaches it. Networks are re-enabled even when the callback is already null.
	 */
	private void onWifiConnected() {
		enableAllWifiNetworks();
		if (callback != null) {
			callback.onWifiConnected(ssid, password);
			callback = null;
		}
	}
	
	private void onWifiError(int error) {
		enableAllWifiNetworks();
		if (callback != null) {
			callback.onWifiError(error, ssid, password);
			callback = null;
		}
	}
	
	private void onWifiTimeout() {
		enableAllWifiNetworks();
		if (callback != null) {
			callback.onWifiTimeout(ssid, password);
			callback = null;
		}
	}
	
	/**
	 * Each scan-result broadcast either triggers another scan, at least SCAN_INTERVAL after the
	 * broadcast arrived, or starts the connection.
	 */
	private class ScanReceiver extends BroadcastReceiver {
		private static final long SCAN_INTERVAL = 1 * DateUtils.SECOND_IN_MILLIS;
		private int numberOfScans = 0;
		private int numberOfSuccessfulScans = 0;
		private final WifiConfiguration configuration;
		private Handler scanHandler;
		private long startTime;
		
		public ScanReceiver(WifiConfiguration configuration, Handler scanHandler) {
			this.configuration = configuration;
			this.scanHandler = scanHandler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receipt time for spacing rescans. If handling took 300 ms, the next scan is posted
			// 700 ms later; if it took 1500 ms, the delay is 0.
			startTime = System.currentTimeMillis();
			String threadName = Thread.currentThread().getName();
			ScanResult result = findScanResultBySsid(ssid,
					wifiManager.getScanResults());
			
			if (result == null) {
				numberOfScans++;
				Logger.i(LOG_CLASS, "[" + threadName + "] [ScanReceiver] [onReceive] '" + ssid + "' wifi not found! " +
						"Number of scans: " + numberOfScans + ". Starting another scan.");
				startScan();
			} else {
				numberOfSuccessfulScans++;
				Logger.i(LOG_CLASS, "[" + threadName + "] [ScanReceiver] [onReceive] '" + ssid +
						"' found. Number of successful scans: " + numberOfSuccessfulScans);
				connectToWifiNetwork(configuration, wifiManager);
			}
		}
		
		private void startScan() {
			long delay = System.currentTimeMillis() - startTime;
			
			if (delay < SCAN_INTERVAL) {
				delay = SCAN_INTERVAL - delay;
			} else {
				delay = 0;
			}
			
			// Posted on WcmThread. A failed start reschedules from the same startTime, so once a
			// second has passed, retries follow with no delay until one starts or the handler is
			// cleaned.
			scanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean isScanStarted = wifiManager.startScan();
					if (!isScanStarted) {
						Logger.e(LOG_CLASS, "[" + Thread.currentThread().getName() + "] [ScanReceiver] [startScan] Unable " +
								"to start scan. Possible android system error. Starting again...");
						startScan();
					}
				}
			}, delay);
		}
	}
	
	/**
	 * Ignores every Wi-Fi state except ENABLED. It unregisters itself once and clears the field so
	 * unregisterReceivers will not try again, then continues the scan flow on WcmThread.
	 */
	private class ChangeReceiver extends BroadcastReceiver {
		private WifiConfiguration configuration;
		
		public ChangeReceiver(WifiConfiguration configuration) {
			this.configuration = configuration;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String threadName = Thread.currentThread().getName();
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			
			switch (state) {
			case WifiManager.WIFI_STATE_ENABLED:
				Logger.i(LOG_CLASS, "[" + threadName + "] [ChangeReceiver] [onReceive] WIFI_STATE_ENABLED");
				context.unregisterReceiver(this);
				changeReceiver = null;
				listenToWifiScanAndStartScan(scanReceiver, configuration);
				break;
			}
		}
		
	}

	/**
	 * Reacts to every connectivity broadcast while connecting. A missing connection info or an IP
	 * of 0 means no address yet; noIpCounter is only logged.
	 */
	private class NetworkConnectReceiver extends BroadcastReceiver {
		private int noIpCounter;
		@Override
		public void onReceive(Context context, Intent intent) {
			String threadName = Thread.currentThread().getName();

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			Logger.i(LOG_CLASS, "[" + threadName + "] [NetworkConnectReceiver] [onReceive]: Active SSID: " + (wifiInfo != null ? wifiInfo.getSSID() : "null") +
					", IP: " + (wifiInfo != null ? wifiInfo.getIpAddress() : "null") + ", noConnectivity: " + isNoConnectivity + ", counter: " + noIpCounter
					+ ", failover: " + isFailover);

			if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
				noIpCounter++;
				return;
			}

			// Connected to another network: a new scan leads ScanReceiver to call
			// connectToWifiNetwork again for the requested one.
			if (!compareSsid(wifiInfo.getSSID(), ssid)) {
				Logger.i(LOG_CLASS, "[" + threadName +"] [NetworkConnectReceiver] [onReceive]: Starting another scan " +
						"because we are connected to incorrect SSID.");

				boolean isStarted = wifiManager.startScan();
				if (!isStarted) {
					Logger.e(LOG_CLASS, "[" + threadName + "] [NetworkConnectReceiver] [onReceive]: Unable to start scan. " +
							"Possible android system error.");
				}
			} else {
				Logger.w(LOG_CLASS, "[" + threadName + "] [NetworkConnectReceiver] [onReceive] Yay! We have internet! Unregister " +
						"receivers [Scan=" + (scanReceiver == null) + ", NetworkConnect=" + (networkConnectReceiver == null)
						+ "] Lets notify checker thread...");
				synchronized (lock) {
					// TIMEOUT means the watcher already reported the failure, so the receivers are
					// only removed.
					if (currentState == WifiState.TIMEOUT) {
						Logger.w(LOG_CLASS, "[" + threadName + "] [NetworkConnectReceiver] [onReceive] Current state is TIMEOUT. Returning...");
						unregisterReceivers();
						return;
					}

					// Marks success, removes receivers, quits the handler thread and wakes the
					// watcher, which then resets the state to null.
					currentState = WifiState.CONNECTED;
					unregisterReceivers();
					cleanBackgroundHandler();
					lock.notify();
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						onWifiConnected();
					}
				});
			}
		}
	}

}
