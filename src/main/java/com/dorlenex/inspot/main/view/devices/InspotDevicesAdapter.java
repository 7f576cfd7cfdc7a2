package com.dorlenex.inspot.main.view.devices;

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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.inspot.main.view.menu.PopupMenuRow;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.NetworkDeviceType;
import com.dorlenex.veles.version.home.NetworkDeviceDto;

import java.util.List;

/**
 * Rows of inSpot devices (type icon, name, status), each with a "more" button opening the
 * device's actions in a popup menu. Works on the list it is given, so the caller's list changes
 * with clear and addAll.
 */
public class InspotDevicesAdapter extends ArrayAdapter<NetworkDeviceDto>
{
    /**
     * Receives the device and the action picked from its popup menu, and the menu's opening and
     * closing.
     */
    interface OnContextMenuListener
    {
        void onRowMoreClick(NetworkDeviceDto device, PopupRowAction action);

        void onMenuOpened();

        void onMenuClosed();
    }

    private final int itemLayoutResourceId;
    private ListPopupWindow popup;
    private OnContextMenuListener onContextMenuListener;



    public InspotDevicesAdapter(Context context, int itemLayoutResourceId, int textViewResourceId, List<NetworkDeviceDto> objects)
    {
        super(context, itemLayoutResourceId, textViewResourceId, objects);
        this.itemLayoutResourceId = itemLayoutResourceId;
    }



    public void setOnContextMenuListener(OnContextMenuListener onContextMenuListener)
    {
        this.onContextMenuListener = onContextMenuListener;
    }



    /**
     * The id is the adapter position; the position counts the list's header.
     */
    public void onLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        showMenu(view.findViewById(R.id.inspot_device_row_item_more_btn), (int) id);
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(itemLayoutResourceId, parent, false);

        NetworkDeviceDto device = getItem(position);
        TextView name = convertView.findViewById(R.id.inspot_device_row_item_name);
        TextView status = convertView.findViewById(R.id.inspot_device_row_item_status);
        ImageView image = convertView.findViewById(R.id.inspot_device_row_item_img);

        name.setText(device.getName());
        image.setImageResource(NetworkDeviceType.EDGE.equals(device.getType()) ? R.drawable.inspot_device_edge : R.drawable.inspot_device_ap);

        if (device.getStatus() == ConfigurableStatus.ON)
        {
            status.setText(R.string.inspot_device_online_status);
            status.setTextColor(ContextCompat.getColor(getContext(), R.color.c_success));
        }
        else
        {
            status.setText(device.getStatus() == ConfigurableStatus.OFF ? R.string.inspot_device_offline_status : R.string.inspot_device_unreachable_status);
            status.setTextColor(ContextCompat.getColor(getContext(), R.color.c_grey_400));
        }

        convertView.findViewById(R.id.inspot_device_row_item_more_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMenu(v, position);
            }
        });

        return convertView;
    }



    /**
     * Does nothing if the menu is not shown.
     */
    public void hidePopup()
    {
        if (popup != null)
            popup.dismiss();
    }



    private void showMenu(View anchor, int position)
    {
        final NetworkDeviceDto device = getItem(position);
        Context context = getContext();

        PopupMenuAdapter menu = new PopupMenuAdapter(context);
        menu.addItem(new PopupMenuRow(context.getString(R.string.inspot_devices_menu_statistics), PopupRowAction.DEVICE_STATISTICS, R.drawable.menu_dropdown_stats, device));
        menu.addItem(new PopupMenuRow(context.getString(R.string.inspot_devices_menu_rename), PopupRowAction.RENAME_NETWORK_DEVICE, R.drawable.menu_dropdown_rename, device));
        menu.addItem(new PopupMenuRow(context.getString(R.string.inspot_devices_menu_restart), PopupRowAction.RESTART, R.drawable.menu_dropdown_restart, device));
        menu.addItem(new PopupMenuRow(context.getString(device.getStatus() == ConfigurableStatus.ON ? R.string.inspot_devices_menu_make_offline : R.string.inspot_devices_menu_make_online),
                PopupRowAction.MAKE_OFFLINE_OR_ONLINE, R.drawable.menu_dropdown_status, device));
        menu.addItem(new PopupMenuRow(context.getString(R.string.inspot_devices_menu_remove), PopupRowAction.REMOVE, R.drawable.menu_dropdown_remove, device));

        if (popup == null)
        {
            popup = new ListPopupWindow(context);
            popup.setModal(true);
            popup.setDropDownGravity(Gravity.END);
            popup.setWidth(Util.recalculateDpToPx(AppConst.POPUP_MENU_DP));
            popup.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    if (onContextMenuListener != null)
                        onContextMenuListener.onMenuClosed();
                }
            });
        }

        popup.setAdapter(menu);
        popup.setAnchorView(anchor);

        menu.setOnItemClickListener(new PopupMenuAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(PopupMenuRow item)
            {
                popup.dismiss();

                if (onContextMenuListener != null)
                    onContextMenuListener.onRowMoreClick((NetworkDeviceDto) item.getReference(), item.getAction());
            }
        });

        popup.show();

        if (onContextMenuListener != null)
            onContextMenuListener.onMenuOpened();
    }
}
