/*
 * Supplies WifiSecurity values to a spinner, drawing each row from the spinner_wifi_security_item
 * layout with the value's getValue() text. The count and the items come from the array given to
 * the constructor. Rows reuse recycled views through a ViewHolder kept in each view's tag.
 */
package com.dorlenex.inspot.sharerlib.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.sharerlib.R;

/**
 * Adapter for supported WiFi network security
 *
 */
public class WifiSecurityAdapter extends ArrayAdapter<WifiSecurity> {

    /**
     * The same array is handed to the superclass, and getCount, getItem and getView all index into
     * it, so positions run from 0 to length minus 1.
     */
    private WifiSecurity[] filteredWifiSecurityValues;
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;

    public WifiSecurityAdapter(Context context, int resource, int textViewResourceID, WifiSecurity[] filteredWifiSecurityValues) {

        super(context, resource, textViewResourceID, filteredWifiSecurityValues);
        this.filteredWifiSecurityValues = filteredWifiSecurityValues;
        this.context = context;
    }

    @Override
    public int getCount() {

        return filteredWifiSecurityValues.length;
    }

    @Override
    public WifiSecurity getItem(int position) {
        return filteredWifiSecurityValues[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // TextView is looked up once and stored in the tag; recycled rows skip that lookup.
        if (convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            convertView = inflater.inflate(R.layout.spinner_wifi_security_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.spinner_wifi_security_item_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textViewItem.setText(filteredWifiSecurityValues[position].getValue());

        return convertView;
    }

    /**
     * Holder for performance
     */
    static class ViewHolder {
        TextView textViewItem;
    }
}
