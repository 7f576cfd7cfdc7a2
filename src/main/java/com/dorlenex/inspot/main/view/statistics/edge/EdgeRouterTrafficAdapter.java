/*
 * Renders each TrafficDto as a list row showing its name and formatted download and upload totals.
 * getView inflates the row layout only when no recycled view is supplied. It caches the row's
 * three TextViews in a ViewHolder stored as the view's tag, then rebinds all three on every call.
 */
package com.dorlenex.inspot.main.view.statistics.edge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.main.R;
import com.dorlenex.veles.version.home.pdc.TrafficDto;

import java.util.List;

/**
 * Adapter for edge routers statistics traffic  
 */
public class EdgeRouterTrafficAdapter extends ArrayAdapter<TrafficDto> {

  /**
   * Same list instance handed to the ArrayAdapter constructor, so getView reads the same items the
   * adapter counts and any change made through the adapter shows up here.
   */
  private final List<TrafficDto> mValues;
  static class ViewHolder {
    TextView mNameView;
    TextView mDownView;
    TextView mUpView;
  }
  
  public EdgeRouterTrafficAdapter(Context context, int resourceId, List<TrafficDto> objects) {
    super( context, resourceId, objects );
    this.mValues = objects;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {    
    TrafficDto objectItem = mValues.get( position );
    ViewHolder holder = null;

    // A null convertView means there is no row to recycle; otherwise its tag already holds the
    // ViewHolder attached at first inflation.
    if(convertView == null) {
      convertView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.fragment_er_traffic_adapter_item, parent, false );
      holder = new ViewHolder();      
      holder.mNameView = (TextView) convertView.findViewById( R.id.stats_inspot_device_row_item_name );
      holder.mDownView = (TextView) convertView.findViewById( R.id.stats_inspot_device_down );
      holder.mUpView = (TextView) convertView.findViewById( R.id.stats_inspot_device_up );
      convertView.setTag( holder );
    } else {
      holder = (ViewHolder) convertView.getTag();
    }    
      
    Context ctx = getContext();  
    holder.mNameView.setText( objectItem.getName() );    
    // The string resource is a format pattern whose single argument is the byte count, already
    // converted to readable text by CommonUtil.
    holder.mDownView.setText( String.format( ctx.getString( R.string.stats_total_traffic_download ), CommonUtil.convertBytesToString( ctx, objectItem.getDownload() ) ) );
    holder.mUpView.setText( String.format( ctx.getString( R.string.stats_total_traffic_upload ), CommonUtil.convertBytesToString( ctx, objectItem.getUpload() ) ) );
    return convertView;  

  }

}
