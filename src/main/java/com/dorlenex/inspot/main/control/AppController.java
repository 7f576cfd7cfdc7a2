/*
 * Application subclass that builds the app's shared services once per process and holds them.
 * onCreate stores the instance for the static getInstance, starts logging, opens the private
 * preferences and configures ACRA crash reporting. It then creates the JSON mapper, the memory
 * cache and the REST clients that share them. Other code reaches each service through
 * getInstance() and the getters, so none of them exist until onCreate has run.
 */
package com.dorlenex.inspot.main.control;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.BuildConfig;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.dao.DataSource;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.ErrorHandler;
import com.dorlenex.inspot.main.control.network.NetworkAvailabilityChecker;
import com.dorlenex.inspot.main.control.network.rest.AccountRest;
import com.dorlenex.inspot.main.control.network.rest.CloudRest;
import com.dorlenex.inspot.main.control.network.rest.GoogleRest;
import com.dorlenex.inspot.main.control.network.rest.NetworkDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.RestController;
import com.dorlenex.inspot.main.control.network.rest.StatisticsRest;
import com.dorlenex.inspot.main.control.network.rest.UserDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.WifiRest;
import com.dorlenex.inspot.sharerlib.control.BaseWifiConfigManager;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

/**
 * ACRA defaults: a toast on crash, a JSON PUT to the server report path, and a report holding the
 * last 400 log lines, device and version fields, the user email and the stack trace.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        buildConfigClass = BuildConfig.class,
        resToastText = R.string.sending_report,
        applicationLogFileLines = 400,
        customReportContent = {ReportField.APPLICATION_LOG, ReportField.REPORT_ID,
                ReportField.USER_EMAIL, ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                ReportField.BUILD, ReportField.DISPLAY, ReportField.BRAND, ReportField.ENVIRONMENT,
                ReportField.AVAILABLE_MEM_SIZE, ReportField.STACK_TRACE},
        // Required: the HTTP Form URI.
        formUri = AppConst.BASE_URL + "/rest/android/report",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON
)
public class AppController extends Application {
    public static final String INSPOT_PREFERENCES = "inspot_preferences";

    // Preference key under which getMacAddress caches the upper-cased MAC address.
    private static final String MAC_ADDRESS_KEY = "super_user_mac_address";

    // Set in onCreate; getInstance returns null before that.
    private static AppController mInstance;
    private SharedPreferences sharedPreferences;

    private RestController restController;
    private ErrorHandler errorHandler;
    private NetworkAvailabilityChecker network;
    private UserDeviceRest userDeviceRest;
    private NetworkDeviceRest networkDeviceRest;
    private StatisticsRest statisticsRest;
    private WifiRest wifiRest;
    private AccountRest accountRest;
    private CloudRest cloudRest;
    private GoogleRest googleRest;
    private CacheService cacheService;
    private PasscodeManager passcodeManager;
    private InputValidator inputValidator;
    private ObjectMapperWrapper objectMapperWrapper;
    private DataStore dataStore;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that getInstance works for code running later in onCreate.
        mInstance = this;
        Logger.startLogging(this);

        sharedPreferences = getSharedPreferences(INSPOT_PREFERENCES, Context.MODE_PRIVATE);
        // The data store gets the same preferences object as the rest of this class.
        dataStore = new DataSource(getApplicationContext(), sharedPreferences);

        // ConfigurationBuilder starts from the @ReportsCrashes values; the log file, preferences
        // name and form URI set here replace them, with the URI passed through
        // RestController.rewrite.
        ACRAConfiguration config = new ConfigurationBuilder(this)
                .setApplicationLogFile(Logger.getInternalLogFilePath(this))
                .setSharedPreferenceName(INSPOT_PREFERENCES)
                .setFormUri(RestController.rewrite(AppConst.BASE_URL + "/rest/android/report"))
                .build();
        ACRA.init(this, config);

        // The mapper and cache are created before the REST clients because those clients take them
        // in their constructors; each client that takes them shares these same two instances.
        objectMapperWrapper = new ObjectMapperWrapper();
        cacheService = new MemoryCacheService();
        network = new NetworkAvailabilityChecker(getApplicationContext());
        restController = new RestController(getApplicationContext());
        networkDeviceRest = new NetworkDeviceRest(objectMapperWrapper, cacheService);
        accountRest = new AccountRest(objectMapperWrapper);
        cloudRest = new CloudRest(objectMapperWrapper, cacheService);
        userDeviceRest = new UserDeviceRest(objectMapperWrapper, cacheService);
        googleRest = new GoogleRest(objectMapperWrapper);
        wifiRest = new WifiRest(objectMapperWrapper);
        statisticsRest = new StatisticsRest(objectMapperWrapper, cacheService);
        // Receives this Application itself rather than the application context.
        passcodeManager = new PasscodeManager(this);
        errorHandler = new ErrorHandler(this);
    }

    public static AppController getInstance() {
        return mInstance;
    }

    public NetworkAvailabilityChecker getNetworkChecker() {
        return network;
    }

    public RestController getRestController() {
        return restController;
    }

    public NetworkDeviceRest getNetworkDeviceRest() {
        return networkDeviceRest;
    }

    public UserDeviceRest getUserDeviceRest() {
        return userDeviceRest;
    }

    public AccountRest getAccountRest() {
        return accountRest;
    }

    public WifiRest getWifiRest() {
        return wifiRest;
    }

    public GoogleRest getGoogleRest() {
        return googleRest;
    }

    public StatisticsRest getStatisticsRest() {
        return statisticsRest;
    }

    public CloudRest getCloudRest() {
        return cloudRest;
    }

    public DataStore getDataStore(){
        return dataStore;
    }

    // Unlike the other getters, returns a new WifiConfigManager on every call.
    public WifiConfigManager newInstanceWifiConfigManager() {
        return new WifiConfigManager(getApplicationContext());
    }

    public PasscodeManager getPasscodeManager() {
        return passcodeManager;
    }

    // Writes to the preferences file ACRA was configured with, under the key ACRA reads for the
    // USER_EMAIL report field.
    public void setACRAEmail(String email) {
        sharedPreferences.edit().putString("acra.user.email", email).apply();
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    // Returns the base context, not the getApplicationContext() used for the services above.
    public Context getContext() {
        return getBaseContext();
    }

    public CacheService getCacheService() {
        return cacheService;
    }


    // Created on the first call; later calls return the same DefaultInputValidator.
    public InputValidator getInputValidator(){
        if(inputValidator == null){
            inputValidator = new DefaultInputValidator();
        }
        return inputValidator;
    }

    public ErrorHandler getErrorHandler(){
        return errorHandler;
    }

    // Sends an ACRA report without an exception, carrying the configured report fields.
    public void sendReportToVeles() {
        ACRA.getErrorReporter().handleException(null);
    }


    // Reads the cached MAC first; on a miss it asks BaseWifiConfigManager, upper-cases the answer
    // and caches it. A null answer is not stored, so the lookup repeats on the next call.
    public String getMacAddress() {
        String macAddress = sharedPreferences.getString(MAC_ADDRESS_KEY,null);
        if(macAddress == null){
            BaseWifiConfigManager wifiManager = new BaseWifiConfigManager(getApplicationContext());
            macAddress = wifiManager.getMacAddress();
            if(macAddress != null){
                macAddress = macAddress.toUpperCase();
                sharedPreferences.edit().putString(MAC_ADDRESS_KEY, macAddress).apply();
            }
        }
        return macAddress;
    }

    public ObjectMapperWrapper getObjectMapperWrapper() {
        return objectMapperWrapper;
    }
}
