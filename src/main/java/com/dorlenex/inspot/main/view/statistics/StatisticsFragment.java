/*
 * Shows cloud statistics for the active account in three rows: total traffic, network devices and
 * user devices. When the view is created, the rows are drawn from the cached DTO or from an empty
 * one, and a REST request is queued only when nothing is cached. onRefresh queues the same request
 * again. The success callback stores the DTO in statsDto and redraws every row. The two expander
 * buttons toggle a row's child content and then redraw that row, because each row's text depends
 * on whether it is collapsed. Pending requests and any delayed redraw are dropped in onDetach.
 */
package com.dorlenex.inspot.main.view.statistics;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.control.network.rest.StatisticsRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsDto;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsOption;
import com.dorlenex.veles.version.home.pdc.NetworkDeviceStatisticsDto;
import com.dorlenex.veles.version.home.pdc.TrafficDto;
import com.dorlenex.veles.version.home.pdc.UserDeviceStatisticsDto;

import java.util.EnumSet;

/**
 * Fragment that provides access to the statistics information downloaded from the cloud.
 */
public class StatisticsFragment extends Fragment implements StatisticsAction {

    private static final String LOG_CLASS = "inspot [" + StatisticsFragment.class.getSimpleName() + "] ";
    /**
     * Minimum time in milliseconds the progress bar stays up after a manual refresh; it is
     * compared against differences of System.currentTimeMillis.
     */
    private static final long REQUEST_MIN_DURATION = 1000;

    // read-only data
    private Account account;

    // for caching
    private CloudStatisticsDto statsDto;
    /**
     * Flags sent in every request and passed to render. The statsDto field above stays null until
     * the first successful response, and that null is what makes onViewCreated start a load.
     */
    private EnumSet<CloudStatisticsOption.StatisticsFlag> defaultSet = EnumSet.of(
            CloudStatisticsOption.StatisticsFlag.STATS_NETWORK_DEVICES,
            CloudStatisticsOption.StatisticsFlag.STATS_USER_DEVICES,
            CloudStatisticsOption.StatisticsFlag.STATS_TOTAL_TRAFFIC);

    /**
     * Host activity cast in onAttach and cleared in onDetach; only the total traffic click uses
     * it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Delayed redraw posted after a quick refresh, kept in a field so onDetach can remove it from
     * the UI thread queue.
     */
    private Runnable refreshRunnable;

    // layout elements
    private View progressBar;
    private View statsItemContainer;

    private TextView cloudDown;
    private TextView cloudUp;

    // inspots row
    private TextView inSpotsHeader;
    private TextView inspotsEdge;
    private TextView inspotsAp;
    private TextView inspotsChildContentText;
    private View inspotsChildContent;

    // users row
    private TextView userHeader;
    private TextView userOnline;
    private TextView userOffline;
    private TextView userChildContentText;
    private View userChildContent;

    public StatisticsFragment() {
    }

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.statistics_fragment_progress_bar);
        statsItemContainer = view.findViewById(R.id.stats_item_container);
        // The placeholder is visible only while the inspots row is collapsed; the inspots expander
        // hides it on expand and shows it again on collapse.
        final View placeholder = view.findViewById(R.id.placeholder);

        // The toolbar lives in the host activity, not in this fragment's layout.
        TextView toolbarText = (TextView) getActivity().findViewById(R.id.toolbar_standard_txt);
        toolbarText.setText(R.string.statistics_toolbar);

        cloudDown = (TextView) view.findViewById(R.id.cloud_sum_download);
        cloudUp = (TextView) view.findViewById(R.id.cloud_sum_upload);
        View cloudTotal = view.findViewById(R.id.cloud_sum_statistics_container);
        cloudTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTotalTrafficClick();
            }
        });

        ImageView inspotsExpander = (ImageView) view.findViewById(R.id.inspots_expander);
        inSpotsHeader = (TextView) view.findViewById(R.id.inspots_row_header);
        inspotsEdge = (TextView) view.findViewById(R.id.inspots_edge);
        inspotsAp = (TextView) view.findViewById(R.id.inspots_ap);
        inspotsChildContent = view.findViewById(R.id.inspots_child_content);
        inspotsChildContentText = (TextView) view.findViewById(R.id.inspots_child_content_text);
        inspotsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is switched before renderInspotsRow runs, so isInSpotRowCollapsed
                // already reports the new state and the row text matches it.
                if (isInSpotRowCollapsed()) {
                    inspotsChildContent.setVisibility(View.VISIBLE);
                    placeholder.setVisibility(View.GONE);
                    animateExpander(v, true);
                } else {
                    inspotsChildContent.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                    animateExpander(v, false);
                }
                // Redraws from the cache, or from an empty DTO if no response has arrived yet.
                renderInspotsRow(getCachedOrEmptyStatsDto());
            }
        });

        ImageView udExpander = (ImageView) view.findViewById(R.id.user_device_expander);
        userHeader = (TextView) view.findViewById(R.id.user_devices_row_header);
        userOnline = (TextView) view.findViewById(R.id.user_device_online);
        userOffline = (TextView) view.findViewById(R.id.user_device_offline);
        userChildContent = view.findViewById(R.id.user_device_child_content);
        userChildContentText = (TextView) view.findViewById(R.id.user_device_child_content_text);
        udExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the inspots expander: toggle the child view first, then redraw so
                // renderUsersRow sees the new state.
                if (isUserRowCollapsed()) {
                    userChildContent.setVisibility(View.VISIBLE);
                    animateExpander(v, true);
                } else {
                    userChildContent.setVisibility(View.GONE);
                    animateExpander(v, false);
                }
                renderUsersRow(getCachedOrEmptyStatsDto());
            }
        });

        account = AppController.getInstance().getDataStore().getActiveAccount();

        // Draws at once so the rows are never left unset. With no cache the empty DTO is used and
        // the progress bar covers the rows until the response arrives. A cached DTO, kept on the
        // fragment instance when the view is recreated, skips the request entirely.
        render(defaultSet, getCachedOrEmptyStatsDto());
        if (statsDto == null) {
            showLoading(true);
            // Passes false, so the initial load renders as soon as data arrives, without the
            // minimum delay.
            getStatistics(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancels by the same tag that getStatistics passes to addToRequestQueue.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        // Removes a pending delayed redraw. The field is nulled because the runnable is only
        // rebuilt on the next quick refresh.
        ThreadManager.removeCallbacksFromUiThread(refreshRunnable);
        refreshRunnable = null;
    }

    /**
     * The progress bar and the row container are mutually exclusive: one is VISIBLE while the
     * other is GONE.
     */
    private void showLoading(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            statsItemContainer.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            statsItemContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        showLoading(true);
        getStatistics(true);
    }

    /**
     * Builds an option from the account and defaultSet, sends it with the account token, and
     * queues the request tagged with this fragment. The start time taken first is what onSuccess
     * measures against.
     */
    private void getStatistics(final boolean delay) {
        final long start = System.currentTimeMillis();
        StatisticsRest statsRest = AppController.getInstance().getStatisticsRest();

        CloudStatisticsOption option = new CloudStatisticsOption();
        option.setEmail(account.getEmail());
        option.setId(account.getCloud().getUid());
        option.setStatisticsFlag(defaultSet);

        Request<?> request = statsRest.getCloudStatistics(account.getToken(), option,
                new VelesCallbackDataJson<CloudStatisticsDto>() {
                    @Override
                    public void onError(ErrorMessage velesError, VolleyError volleyError) {
                        // On failure the rows are shown again unchanged and statsDto is not
                        // touched, so an earlier cache survives.
                        showLoading(false);
                        Logger.e(LOG_CLASS, "Error while loading cloud statistics. Reason: "
                                + Util.getError(getContext(), volleyError, velesError));
                        showFeedback("Can't load statistics. "
                                + Util.getError(getContext(), volleyError, velesError));
                    }

                    @Override
                    public void onSuccess(final CloudStatisticsDto data) {
                        Logger.i(LOG_CLASS, "Cloud statistics data retrieved.");
                        long duration = System.currentTimeMillis() - start;

                        // Example: a refresh answered after 300 ms waits another 700 ms before
                        // renderData. An answer after 1200 ms, or any initial load, renders at
                        // once.
                        if (delay && duration < REQUEST_MIN_DURATION) {
                            // keep the progress bar visible for a minimum time
                            refreshRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    renderData(data);
                                }
                            };
                            ThreadManager.delayOnUiThread(refreshRunnable, REQUEST_MIN_DURATION - duration);
                        } else {
                            renderData(data);
                        }
                    }

                    // Hides the progress bar, replaces the cache and redraws every row from it.
                    private void renderData(CloudStatisticsDto data) {
                        showLoading(false);
                        statsDto = data;
                        render(defaultSet, statsDto);
                    }
                });

        // The tag passed here is what cancelPendingRequests in onDetach matches.
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Each row method reads its own part of data, so data must carry the ALL traffic entry and
     * both device DTOs.
     */
    private void render(EnumSet<CloudStatisticsOption.StatisticsFlag> flags, CloudStatisticsDto data) {
        renderTotalTrafficRow(data);
        renderInspotsRow(data);
        renderUsersRow(data);
    }

    private void renderTotalTrafficRow(CloudStatisticsDto data) {
        // Only the ALL range is shown; byte counts become text through
        // CommonUtil.convertBytesToString and are then inserted into the format strings.
        TrafficDto traffic = data.getTraffic().get(CloudStatisticsDto.TotalTrafficRange.ALL);
        cloudDown.setText(String.format(
                getString(R.string.stats_total_traffic_download),
                CommonUtil.convertBytesToString(getContext(), traffic.getDownload())));
        cloudUp.setText(String.format(
                getString(R.string.stats_total_traffic_upload),
                CommonUtil.convertBytesToString(getContext(), traffic.getUpload())));
    }

    private void renderInspotsRow(CloudStatisticsDto data) {
        Resources res = getResources();
        NetworkDeviceStatisticsDto nd = data.getNetworkDeviceStatisticsDto();

        int inspotsCount = nd.getCount();
        inSpotsHeader.setText(res.getQuantityString(R.plurals.stats_inspots_header,
                inspotsCount, inspotsCount));

        // Collapsed, both counts appear in short form on the row. Expanded, the edge count uses
        // the long form and the access point slot is cleared, because the child text lists access
        // points instead.
        if (isInSpotRowCollapsed()) {
            inspotsEdge.setText(res.getQuantityString(R.plurals.stats_edge_routers_abv,
                    nd.getEdge(), nd.getEdge()));
            inspotsAp.setText(res.getQuantityString(R.plurals.stats_access_points_abv,
                    nd.getAccessPoint(), nd.getAccessPoint()));
        } else {
            inspotsEdge.setText(res.getQuantityString(R.plurals.stats_edge_routers,
                    nd.getEdge(), nd.getEdge()));
            inspotsAp.setText("");
        }

        // Online counts both device kinds, and offline is the total count minus that. Example:
        // count 5 with 2 access points and 1 edge online gives 3 online and 2 offline.
        int online = nd.getAccessPointOnline() + nd.getEdgeOnline();
        // compose expanded row text
        StringBuilder ndSb = new StringBuilder();
        // The child text is built in both states, so it is already current whenever the row is
        // expanded.
        ndSb.append(res.getQuantityString(R.plurals.stats_access_points,
                nd.getAccessPoint(), nd.getAccessPoint()))
                .append('\n')
                .append(String.format(res.getString(R.string.stats_inspots_online), online))
                .append('\n')
                .append(String.format(res.getString(R.string.stats_inspots_offline), inspotsCount - online));
        inspotsChildContentText.setText(ndSb.toString());
    }

    private void renderUsersRow(CloudStatisticsDto data) {
        Resources res = getResources();
        UserDeviceStatisticsDto ud = data.getUserDeviceStatisticsDto();

        int usersCount = ud.getCount();
        userHeader.setText(res.getQuantityString(R.plurals.stats_users_header,
                usersCount, usersCount));

        // Collapsed shows online and offline on the row; expanded keeps online and moves offline
        // into the child text. Example: 10 users with 4 online show 6 offline.
        if (isUserRowCollapsed()) {
            userOnline.setText(String.format(res.getString(R.string.stats_users_online),
                    ud.getOnline()));
            userOffline.setText(String.format(res.getString(R.string.stats_users_offline),
                    usersCount - ud.getOnline()));
        } else {
            userOnline.setText(String.format(res.getString(R.string.stats_users_online),
                    ud.getOnline()));
            userOffline.setText("");
        }

        // compose expanded row text
        StringBuilder userSb = new StringBuilder();
        userSb.append(String.format(res.getString(R.string.stats_users_offline),
                usersCount - ud.getOnline()))
                .append('\n')
                .append(String.format(res.getString(R.string.stats_users_vip),
                        ud.getVip()))
                .append('\n')
                .append(String.format(res.getString(R.string.stats_users_blocked),
                        ud.getBlocked()));
        userChildContentText.setText(userSb.toString());
    }

    private boolean isInSpotRowCollapsed() {
        // A row counts as collapsed only when its child view is GONE; the expanders set that
        // state.
        return inspotsChildContent.getVisibility() == View.GONE;
    }

    private boolean isUserRowCollapsed() {
        return userChildContent.getVisibility() == View.GONE;
    }

    /**
     * Returns statsDto when set. Otherwise it returns a fresh DTO holding an ALL traffic entry and
     * both device DTOs, so the render methods find every object they read. The fresh DTO is not
     * stored, so statsDto stays null.
     */
    private CloudStatisticsDto getCachedOrEmptyStatsDto() {
        CloudStatisticsDto cloudStats;
        if (statsDto != null) {
            cloudStats = statsDto;
        } else {
            cloudStats = new CloudStatisticsDto();
            cloudStats.getTraffic().put(CloudStatisticsDto.TotalTrafficRange.ALL, new TrafficDto());
            cloudStats.setNetworkDeviceStatisticsDto(new NetworkDeviceStatisticsDto());
            cloudStats.setUserDeviceStatisticsDto(new UserDeviceStatisticsDto());
        }
        return cloudStats;
    }

    private void animateExpander(View v, boolean expand) {
        ObjectAnimator anim;
        if (expand) {
            // Expanding turns the arrow from 0 to 180 degrees and collapsing turns it back, each
            // over 500 ms.
            anim = ObjectAnimator.ofFloat(v, "rotation", 0, 180);
        } else {
            anim = ObjectAnimator.ofFloat(v, "rotation", 180, 0);
        }
        anim.setDuration(500);
        anim.start();
    }


    private void showFeedback(String message) {
        // Needs the fragment's root view, so it works only while the view exists.
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Implemented by the host activity; onTotalTrafficClick fires when the total traffic container
     * is tapped.
     */
    public interface OnFragmentInteractionListener {
        void onTotalTrafficClick();
    }

}
