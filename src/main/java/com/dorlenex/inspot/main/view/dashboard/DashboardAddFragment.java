/*
 * Shown while the account has no network devices. Tapping the image or the text opens the add
 * activity, and an OK result switches the host to the full dashboard. While the screen is resumed
 * and the cached count is not positive, it polls the cloud for the device count through Volley,
 * posting the next check 5 s after each response until a positive count arrives. Polling starts in
 * onResume and stops in onPause, which cancels queued requests tagged with this fragment and any
 * pending handler posts.
 */
package com.dorlenex.inspot.main.view.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.rest.NetworkDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;

public class DashboardAddFragment extends Fragment implements View.OnClickListener
{
    private static final String LOG_CLASS = "[" + DashboardAddFragment.class.getSimpleName() + "] ";
    /**
     * The host activity, cast in onAttach, which runs before any use of it.
     */
    private DashboardScreenManager screenManager;

    /**
     * Milliseconds, the unit postDelayed uses.
     */
    private static final int UPDATE_INTERVAL = 5000;
    private static final int ADD_INSPOT_REQUEST_CODE = 2222;

    private Handler handler;
    /**
     * Rebuilt on each startUpdate; stopUpdate removes whatever was last posted.
     */
    private Runnable runnable;

    private Account activeAccount;

    public static DashboardAddFragment newInstance()
    {
        return new DashboardAddFragment();
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails at once, with a clearer message
            // than the original cast error.
            screenManager = (DashboardScreenManager) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DashboardScreenManager.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Safe to call before inflating, because onAttach has already set screenManager.
        updateActivityColors();

        return inflater.inflate(R.layout.fragment_dashboard_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView add = (ImageView) view.findViewById(R.id.dashboard_add_inspot_img);
        TextView txt = (TextView) view.findViewById(R.id.dashboard_add_inspot_text);

        add.setOnClickListener(this);
        txt.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        DataStore dataStore = AppController.getInstance().getDataStore();
        // Re-read on every resume; checkCloudHasDevice takes the token and cloud uid from this
        // account.
        activeAccount = dataStore.getActiveAccount();

        Integer deviceCount = AppController.getInstance().getCacheService().getNumberOfNetworkDevices();

        // A positive cached count switches to the dashboard at once with no network call; zero or
        // null starts polling.
        if (!resolveDashboard(deviceCount))
        {
            startUpdate();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopUpdate();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(getActivity(), AddInspotActivity.class);
        startActivityForResult(intent, ADD_INSPOT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any OK result switches the screen, whatever the request code; other results leave this
        // screen, and polling resumes in onResume.
        if (resultCode == Activity.RESULT_OK)
        {
            screenManager.showDashboard();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void stopUpdate()
    {
        // Uses this fragment as the tag, matching addToRequestQueue(request, this), so only this
        // screen's requests are dropped.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        handler.removeCallbacks(runnable);
    }

    private void startUpdate()
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                checkCloudHasDevice();
            }
        };

        // The first check runs on the next loop pass, not after the interval; the callbacks
        // schedule later checks, so only one request is in flight at a time.
        handler.post(runnable);
    }

    private void checkCloudHasDevice()
    {
        Logger.i(LOG_CLASS, "[checkCloudHasDevice] Checking if cloud has devices ...");

        NetworkDeviceRest rest = AppController.getInstance().getNetworkDeviceRest();
        // An error shows a snackbar and always retries after UPDATE_INTERVAL; a success retries
        // only while the count is not positive.
        Request<DataJson<Integer>> request = rest.getNumberOfNetworkDevices(
                activeAccount.getToken(),
                activeAccount.getCloud().getUid(),
                new VelesCallbackDataJson<Integer>()
                {
                    @Override
                    public void onError(ErrorMessage velesError, VolleyError volleyError)
                    {
                        Logger.e(LOG_CLASS, "[checkCloudHasDevice] Error." +
                                "\n          CLOUD ID : " + activeAccount.getCloud().getId() + "" +
                                "\n               UID : " + activeAccount.getCloud().getUid() + "\n             ERROR : " + velesError + "" +
                                "\n             ERROR : " + (volleyError != null ? volleyError.getMessage() : null));
                        showServiceUnavailable();

                        handler.postDelayed(runnable, UPDATE_INTERVAL);
                    }

                    @Override
                    public void onSuccess(Integer data)
                    {
                        Logger.d(LOG_CLASS, "[checkCloudHasDevice] Success...\n" +
                                "  NETWORK DEVICE COUNT : " + data + "\n" +
                                "              CLOUD ID : " + activeAccount.getCloud().getId() + "\n" +
                                "                   UID : " + activeAccount.getCloud().getUid() + "\n");

                        if (!resolveDashboard(data))
                            handler.postDelayed(runnable, UPDATE_INTERVAL);
                    }
                });

        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    private void updateActivityColors()
    {
        int color = ContextCompat.getColor(getContext(), R.color.c_primary);

        screenManager.setStatusBarColor(color);
        screenManager.setToolbarColor(color);
    }

    /**
     * Returns true only for a non-null positive count, after asking the host to show the
     * dashboard. For example, 0 or null returns false and polling continues; 3 switches screens
     * and polling stops.
     */
    private boolean resolveDashboard(Integer deviceCount)
    {
        boolean proceed = false;

        if (deviceCount != null && deviceCount > 0)
        {
            screenManager.showDashboard();
            proceed = true;
        }

        return proceed;
    }

    private void showServiceUnavailable()
    {
        // getView is null once the view is gone, for example when a late callback arrives; the
        // snackbar is then skipped.
        View view = getView();
        if (view != null)
        {
            Snackbar.make(view, R.string.service_unavailable, Snackbar.LENGTH_LONG).show();
        }
    }
}
