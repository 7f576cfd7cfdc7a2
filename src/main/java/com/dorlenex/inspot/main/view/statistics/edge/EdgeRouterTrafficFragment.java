/*
 * Shows total traffic per edge router in a list with a header, loaded from the cloud statistics
 * REST call each time the fragment starts. onCreateView builds the list and adapter and reads the
 * active account, and onStart then calls getStatistics. getStatistics queues a request tagged with
 * this fragment, and its success callback refills the list shared with the adapter. onRefresh
 * empties the list and schedules a new fetch one second later on the UI thread. onStop cancels
 * both the tagged requests and that pending fetch, and onAttach requires the host to implement the
 * interaction interface.
 */
package com.dorlenex.inspot.main.view.statistics.edge;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.control.network.rest.StatisticsRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.inspot.main.view.statistics.StatisticsAction;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsDto;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsOption;
import com.dorlenex.veles.version.home.pdc.TrafficDto;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Traffic per edge router statistics
 */
public class EdgeRouterTrafficFragment extends Fragment implements StatisticsAction {

  private static final String LOG_CLASS = "inspot [" + EdgeRouterTrafficFragment.class.getSimpleName() + "] ";
  
  private OnEdgeRouterTrafficFragmentInteraction mListener;  
  
  private ListViewProgress listViewProgress;
  private EdgeRouterTrafficAdapter adapter;
  /**
   * Backing list shared with the adapter, so filling it in onSuccess and then notifying the
   * adapter is enough to redraw the rows.
   */
  private List<TrafficDto> list = new ArrayList<>( 0 );
  
  //used for the refresh action in order  to avoid  duplications
  private Runnable refreshRunnable;
  /**
   * Set in onCreateView, which runs before onStart, so getStatistics can read the email, cloud uid
   * and token from it.
   */
  private Account account;  
  
  public static EdgeRouterTrafficFragment newInstance() {
    return new EdgeRouterTrafficFragment();
  }

  public EdgeRouterTrafficFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    View view = inflater.inflate(R.layout.fragment_er_fraffic, container, false);
    Context context = view.getContext(); 
    
    // The toolbar title belongs to the host activity's layout, so it is looked up through
    // getActivity instead of the inflated view.
    TextView textView = (TextView) getActivity().findViewById( R.id.toolbar_standard_txt );
    textView.setText( R.string.stats_toolbar_traffic_per_edge_router );
    
    listViewProgress = (ListViewProgress) view.findViewById( R.id.statistics_edge_routers_list );
    
    listViewProgress.showLoadingDelayed(true);
    
    adapter = new EdgeRouterTrafficAdapter( context, R.layout.fragment_er_traffic_adapter_item, list );
    //adding header to the list
    ListView list = listViewProgress.getListView();
    // The header is added before setAdapter, which ListView required on platforms older than API
    // 19.
    list.addHeaderView( getActivity().getLayoutInflater().inflate( R.layout.statistics_header, list, false ) );
    list.setAdapter( adapter );
    
    account = AppController.getInstance().getDataStore().getActiveAccount();
    
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnEdgeRouterTrafficFragmentInteraction) {
      mListener = (OnEdgeRouterTrafficFragmentInteraction) context;
    } else {
      // Failing at attach makes a host without the interface show up at once instead of later.
      throw new RuntimeException(context.toString() + " must implement OnEdgeRouterTrafficFragmentInteraction");
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
    getStatistics();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    // Cancels every request queued with this fragment as its tag in getStatistics, so no late
    // response updates the list after the fragment stops.
    AppController.getInstance().getRestController().cancelPendingRequests( this);
    // The runnable is removed and dropped, so a pending one-second refresh does not fire while
    // stopped, and the next onRefresh builds a new one.
    ThreadManager.removeCallbacksFromUiThread( refreshRunnable );
    refreshRunnable = null;
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }
  
  
  @Override
  public void onRefresh() {
    
    // ArrayAdapter clears the list it was given, which is the shared field, so the rows vanish at
    // once while loading is shown.
    adapter.clear();
    adapter.notifyDataSetChanged();
    
    listViewProgress.showLoading( true );
    
    // A single runnable instance is kept so that onStop can remove it from the UI thread queue.
    if( refreshRunnable == null ) {
      refreshRunnable = new Runnable() {
        public void run() {
          getStatistics();        
        }
      };  
    }
    
    // The fetch runs 1000 ms later, leaving the cleared list and loading indicator on screen
    // meanwhile.
    ThreadManager.delayOnUiThread( refreshRunnable, 1000 );
  }
  
  /**
   * Method invokes the rest call for getting traffic per edge router statistics
   */

  private void getStatistics() {


    StatisticsRest statsRest = AppController.getInstance().getStatisticsRest();

    // The request asks only for traffic per network device, identified by the account's email and
    // cloud uid.
    CloudStatisticsOption statsOpt = new CloudStatisticsOption();
    statsOpt.setEmail( account.getEmail() );
    statsOpt.setId( account.getCloud().getUid() );
    statsOpt.setStatisticsFlag( EnumSet.of( CloudStatisticsOption.StatisticsFlag.STATS_TOTAL_TRAFFIC_PER_NETWORK_DEVICE) );

    final VelesCallbackDataJson<CloudStatisticsDto> callbackStats = new VelesCallbackDataJson<CloudStatisticsDto>() {
      @Override
      public void onError(ErrorMessage velesError, VolleyError error) {
        Logger.e( "inspot", "Error while loading statistics per ND. Reason: " + Util.getError(  getContext(), error, velesError) );
        // On error only the loading indicator is turned off, so the list keeps whatever it held,
        // which is empty after a refresh.
        listViewProgress.showLoadingDelayed( false );
      }
      @Override
      public void onSuccess(CloudStatisticsDto t) {
        Logger.i( "inspot", "Statistics data per ND retrieved. Number of ERs: " + t.getNetworkDeviceTrafficDatas().size() );
        listViewProgress.showLoadingDelayed( false );
        // Clearing before adding replaces the old result instead of appending to it: a list of
        // three routers followed by a reply with two shows two rows.
        list.clear();
        list.addAll( t.getNetworkDeviceTrafficDatas() );
        adapter.notifyDataSetChanged();
      }
    };

    Request<?> r = statsRest.getCloudStatistics( account.getToken(), statsOpt, callbackStats);
    // Tagging the request with this fragment is what lets onStop cancel it.
    AppController.getInstance().getRestController().addToRequestQueue( r, this);
  }  
  
  public interface OnEdgeRouterTrafficFragmentInteraction {
  }
}
