/*
 * Lists user devices with an icon, name and status, and opens a popup action menu for a device
 * from its more button or from a long click. getView binds each row through a cached ViewHolder
 * and picks the icon and colors from the connection type, VIP flag, blocked flag and online
 * status. showMenu builds the rows for the chosen device, reuses one ListPopupWindow and passes
 * the picked action to the listener set through setOnContextMenuListener. The phone's own MAC
 * address, read once in the constructor, keeps the block and VIP actions out of the menu for the
 * device that matches it.
 */
package com.dorlenex.inspot.main.view.users;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.inspot.main.view.menu.PopupMenuRow;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;
import com.dorlenex.veles.version.home.UserDeviceDto;

import java.util.List;

/**
 * List view adapter showing user device details.
 */
public class UserDevicesAdapter extends ArrayAdapter<UserDeviceDto> {
  static class ViewHolder {
    TextView name;
    TextView detail;
    View menuImg;
    ImageView userDeviceImg;    
  }

  /**
   * Receives the device and the action picked in the popup; with no listener set, a pick only
   * closes the popup.
   */
  interface OnContextMenuListener {
    void onRowMoreClick(UserDeviceDto user, PopupRowAction action);
  }
  
  private final Context context;
  private final int itemLayoutResourceId;
  
  private ListPopupWindow popup;  
  private OnContextMenuListener onContextMenuListener;
  
  /**
   * This phone's MAC address, compared with each device's MAC in showMenu to recognise the user's
   * own device.
   */
  private String superUserMacAddress;
        
  public UserDevicesAdapter(Context context, int itemLayoutResourceId, int fieldId, List<UserDeviceDto> objects) {
    super( context, itemLayoutResourceId, fieldId, objects );
    this.context = context;
    this.itemLayoutResourceId = itemLayoutResourceId;
    
    superUserMacAddress = AppController.getInstance().getMacAddress();
    Logger.i( "inspot", "Android wireless MAC address: " + superUserMacAddress );
    // Null is replaced so that the equals call in showMenu always has a non-null receiver.
    if( superUserMacAddress == null ){
      superUserMacAddress = "";
    }
  }

  public void setOnContextMenuListener(OnContextMenuListener onContextMenuListener) {
    this.onContextMenuListener = onContextMenuListener;
  }
  
  /**
   * ArrayAdapter reports an item's position as its id, so the cast id selects the item, and the
   * menu anchors to the more button inside the pressed row.
   */
  public void onLongClick(AdapterView<?> parent, View view, int position, long id) {
    showMenu( view.findViewById( R.id.user_device_row_item_more_btn ), (int) id);
  }  
    
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder vh;    
    if (convertView == null) {
      // The context must be an Activity, because its layout inflater is reached through a cast.
      LayoutInflater inflater = ((Activity)context).getLayoutInflater();
      convertView = inflater.inflate( itemLayoutResourceId, parent, false);
      vh = new ViewHolder();
      vh.name = (TextView) convertView.findViewById( R.id.user_device_row_item_name );
      vh.detail = (TextView) convertView.findViewById( R.id.user_device_row_item_status );
      vh.menuImg = convertView.findViewById( R.id.user_device_row_item_more_btn );
      
      vh.userDeviceImg = (ImageView) convertView.findViewById( R.id.user_device_img ); 
      
      convertView.setTag( vh );
    } else {
      vh = (ViewHolder) convertView.getTag();
    }
    
    // The click listener is set again on every bind because a recycled row may now stand for
    // another position, and the captured position selects the item in showMenu.
    vh.menuImg.setOnClickListener( new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          showMenu( v, position );        
        }      
    });
    
    UserDeviceDto objectItem = getItem( position );
    
    // VIP takes precedence over blocked, so a blocked VIP device on Wi-Fi still gets the VIP icon;
    // only WIFI and CABLE set an icon.
    switch( objectItem.getConnectionType() ){
        case WIFI:
          if( objectItem.getVip() ){
            vh.userDeviceImg.setImageResource( R.drawable.usr02 );
          }else if( objectItem.isBlockInternet() ){
            vh.userDeviceImg.setImageResource( R.drawable.usrred01 );
          }else if( !objectItem.isBlockInternet() ){
            vh.userDeviceImg.setImageResource( R.drawable.usr01 );
          }
          break;
        case CABLE:
          if( objectItem.getVip() ){
            vh.userDeviceImg.setImageResource( R.drawable.usr04 );
          }else if( objectItem.isBlockInternet() ){
            vh.userDeviceImg.setImageResource( R.drawable.usrred03 );
          }else if( !objectItem.isBlockInternet() ){
            vh.userDeviceImg.setImageResource( R.drawable.usr03 );
          }
          break;
    }      
    
    vh.name.setText( objectItem.getName() );
    // Blocked devices get a grey name and a fixed blocked label in place of the online status.
    if( objectItem.isBlockInternet() ){
      vh.name.setTextColor( ContextCompat.getColor( context, R.color.c_grey_400 ) );      
    }else{
      vh.name.setTextColor( ContextCompat.getColor( context, R.color.c_primary_text ) );
    }
    
    if( objectItem.isBlockInternet() ){
      vh.detail.setTextColor( ContextCompat.getColor( context, R.color.c_grey_400 ) );
      vh.detail.setText( R.string.user_device_blocked );
    }else{
      // A switch on a null enum throws NullPointerException, so a null status is skipped; its
      // row, recycled or not, shows no status.
      vh.detail.setText( "" );
      if( objectItem.getStatus() != null ) {
      switch( objectItem.getStatus() ){
        case ON:
          vh.detail.setTextColor( ContextCompat.getColor( context, R.color.c_success ) );
          vh.detail.setText( R.string.inspot_device_online_status );                    
          break;
        case OFF:
          vh.detail.setTextColor( ContextCompat.getColor( context, R.color.c_grey_400 ) );
          vh.detail.setText( R.string.inspot_device_offline_status );
          break;
      }
      }
    }

    return convertView;
  }
  
  private void showMenu( View v, int position ) {    
      // Menu rows are rebuilt on each call from the device's current flags, and every row carries
      // the device as its reference for the listener.
      final UserDeviceDto user = getItem( position );
            
      PopupMenuAdapter adapter = new PopupMenuAdapter( context );
      adapter.addItem( new PopupMenuRow( context.getResources().getString( R.string.user_devices_menu_statistics ), PopupRowAction.USERS_STATISTICS, R.drawable.menu_dropdown_stats, user ) );
      adapter.addItem( new PopupMenuRow( context.getResources().getString( R.string.user_devices_menu_rename ), PopupRowAction.RENAME_USER, R.drawable.menu_dropdown_rename, user ) );
      //adding if not superuser
      if( !superUserMacAddress.equals( user.getMac() ) ){
        // For any device other than this phone: a non-VIP blocked device offers unblock, a non-VIP
        // unblocked device offers block and enable VIP, and a VIP device offers only disable VIP.
        // For example, an unblocked non-VIP device gets four rows: statistics, rename, block and
        // enable VIP.
        if( !user.getVip() ){
          if( user.isBlockInternet() ){
            adapter.addItem( new PopupMenuRow( context.getResources().getString( R.string.user_devices_menu_unblock ), PopupRowAction.UNBLOCK_USER, R.drawable.menu_dropdown_block, user ) );
          }else{        
            adapter.addItem( new PopupMenuRow( context.getResources().getString( R.string.user_devices_menu_block ), PopupRowAction.BLOCK_USER, R.drawable.menu_dropdown_block, user ) );
            adapter.addItem( new PopupMenuRow( context.getResources().getString( R.string.user_devices_menu_enable_vip ), PopupRowAction.ENABLE_VIP, R.drawable.menu_dropdown_vip, user ) );
          }
        }else{
          adapter.addItem( new PopupMenuRow( context.getResources().getString( R.string.user_devices_menu_disable_vip ), PopupRowAction.DISABLE_VIP, R.drawable.menu_dropdown_vip, user ) );                
        }
      }
      
      // One popup is created lazily and kept, so modal mode, end gravity and width are set once,
      // while the adapter and anchor are replaced on every call.
      if( popup == null ) {
        popup = new ListPopupWindow( context );
        popup.setModal(true);
        popup.setDropDownGravity(Gravity.END);
              
        popup.setWidth( Util.recalculateDpToPx( AppConst.POPUP_MENU_DP ) );
              
      }
      
      popup.setAdapter(adapter);
      popup.setAnchorView( v );
              
      adapter.setOnItemClickListener( new PopupMenuAdapter.OnItemClickListener(){
        @Override
        public void onItemClick(PopupMenuRow item) {
          // The popup closes before the listener runs, so the listener always finds it dismissed.
          popup.dismiss();
          
          if( onContextMenuListener != null) {
              
            onContextMenuListener.onRowMoreClick( (UserDeviceDto) item.getReference(), item.getAction() );
          }
        }      
      });

      popup.show();

      
  }
  
  @Override
  public boolean isEnabled(int position) {
    // Every row stays enabled
    return true;
  }
  
  /**
   * Lets the owner close an open menu; before the first showMenu there is no popup and nothing
   * happens.
   */
  public void hidePopup(){
    if( popup != null ){
      popup.dismiss();
    }
  }
  
  public boolean isPopupVisible(){
    // False until showMenu has created the popup, then true only while it is on screen.
    return popup != null && popup.isShowing();
  }
  

}
