package com.dorlenex.inspot.main.view.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the rows of a ListPopupWindow menu. Each row shows its name and icon; a SEPARATOR
 * row is a divider that can't be clicked. Rows handle their own clicks, so the listener may be
 * set after the adapter is given to the popup.
 */
public class PopupMenuAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(PopupMenuRow item);
    }

    private final LayoutInflater inflater;
    private final List<PopupMenuRow> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public PopupMenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addItem(PopupMenuRow row) {
        items.add(row);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PopupMenuRow getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSeparator(position) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSeparator(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSeparator(position)) {
            return convertView != null ? convertView : inflater.inflate(R.layout.popup_menu_separator, parent, false);
        }
        View row = convertView != null ? convertView : inflater.inflate(R.layout.popup_menu_item, parent, false);
        final PopupMenuRow item = items.get(position);
        ((TextView) row.findViewById(R.id.popup_menu_item_name)).setText(item.getName());
        ((ImageView) row.findViewById(R.id.popup_menu_item_img)).setImageResource(item.getImgResource());
        // The listener is read at click time, because callers set it after popup.setAdapter.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item);
                }
            }
        });
        return row;
    }

    private boolean isSeparator(int position) {
        return items.get(position).getAction() == PopupRowAction.SEPARATOR;
    }
}
