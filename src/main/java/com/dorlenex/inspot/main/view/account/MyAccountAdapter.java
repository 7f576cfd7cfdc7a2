/*
 * Adapts a list of accounts to rows that show each email, a marker on the account whose id matches
 * the pair's second value, and a profile photo loaded through Volley's ImageLoader. The pair's
 * first list feeds the ArrayAdapter and every read of count, item and row. A row's more button, or
 * a long click routed in through onLongClick, opens a shared ListPopupWindow with a single remove
 * entry. Choosing it dismisses the popup and reports the account and action to the registered
 * OnContextMenuListener.
 */
package com.dorlenex.inspot.main.view.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dorlenex.inspot.common.util.Pair;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.Util;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.inspot.main.view.menu.PopupMenuRow;
import com.dorlenex.inspot.main.view.menu.PopupRowAction;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * MyAccountAdapter is a list adapter, displaying logged in accounts
 *
 */
public class MyAccountAdapter extends ArrayAdapter<Account> {

    private static final String LOG_CLASS = "inspot [" + MyAccountAdapter.class.getSimpleName() + "] ";
    private int itemLayoutResourceId;
    private Context context;
    /**
     * The first value holds the accounts shown, and the second holds the id of the account marked
     * as selected in getView.
     */
    private Pair<List<Account>, Long> accounts;

    // Popup menu, will be displayed on request
    private ListPopupWindow popup;

    /**
     * May stay null, and menu choices are then dismissed without being reported.
     */
    private OnContextMenuListener onContextMenuListener;

    public interface OnContextMenuListener {
        void onRowMoreClick(Account account, PopupRowAction action);
    }

    public MyAccountAdapter(Context context, int itemLayoutResourceId, int textViewId, Pair<List<Account>, Long> accounts) {
        super(context, itemLayoutResourceId, textViewId, accounts.first);
        this.context = context;
        this.itemLayoutResourceId = itemLayoutResourceId;
        this.accounts = accounts;
    }

    public void setOnContextMenuListener(OnContextMenuListener onContextMenuListener) {
        this.onContextMenuListener = onContextMenuListener;
    }

    /**
     * The long id is cast to int and used as a list position, so it picks the right account when
     * the id equals the row position, as ArrayAdapter's default getItemId returns.
     */
    public void onLongClick(AdapterView<?> parent, View view, int position, long id) {
        // On long click, pop up the row's menu anchored to its "more" button
        showMenu(view.findViewById(R.id.my_account_row_item_more_btn), (int) id);
    }

    @Override
    public int getCount() {
        // Returns 0 when the pair or its list is null, so the list view asks for no rows.
        return accounts != null && accounts.first != null ? accounts.first.size() : 0;
    }

    @Override
    public Account getItem(int position) {
        return accounts.first.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;

        // A new row is inflated and its child views are cached in a ViewHolder tag. A recycled row
        // reuses that holder, so findViewById runs once per row view.
        if (row == null) {
            // The cast requires the constructor's context to be an Activity, or a
            // ClassCastException is thrown here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(itemLayoutResourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.email = row.findViewById(R.id.my_account_adapter_item_email);
            viewHolder.selected = row.findViewById(R.id.my_account_adapter_item_selected);
            viewHolder.menu = row.findViewById(R.id.my_account_row_item_more_btn);
            viewHolder.circleImage = row.findViewById(R.id.profile_image);

            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        Account account = accounts.first.get(position);
        viewHolder.email.setText(account.getEmail());

        // A null selected id would throw here. INVISIBLE rather than GONE keeps the marker's
        // space, so the rows stay aligned.
        if (accounts.second.equals(account.getId())) {
            viewHolder.selected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selected.setVisibility(View.INVISIBLE);
        }

        // A fresh listener is set on each bind, so a recycled button opens the menu for the
        // current position rather than an earlier one.
        viewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v, position);
            }
        });

        // A recycled row drops the previous account's photo and its pending load.
        viewHolder.circleImage.setImageResource(R.drawable.usr01);
        if (viewHolder.photo != null) {
            viewHolder.photo.cancelRequest();
        }
        if (null !=  account.getGoogleUserPhoto()) {
            ImageLoader imageLoader = AppController.getInstance().getRestController().getImageLoader();

            // A final copy, so the anonymous listener can capture the holder.
            final ViewHolder vh = viewHolder;

            // The container is kept in the holder so that a later rebind of this row can cancel
            // it. Passing 0, 0 asks ImageLoader not to limit the bitmap size.
            viewHolder.photo = imageLoader.get(account.getGoogleUserPhoto().getUrl(), new ImageLoader.ImageListener()
            {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can call this immediately with a null bitmap while the load is still
                    // pending, so the placeholder stays until a real bitmap arrives.
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        vh.circleImage.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Logs the HTTP status code when the error carries a network response, and
                    // otherwise only the message.
                    Log.i(LOG_CLASS, "[getView] [imageLoader.get] [onErrorResponse] Error message : " +
                            ((error.networkResponse != null)
                                    ? "Status code : " + error.networkResponse.statusCode + ", error message : " + error.getMessage()
                                    : error.getMessage()));
                }
            }, 0, 0, ImageView.ScaleType.CENTER_CROP);
        }
        return row;
    }

    /**
     * Generate the dropdown menu for the context associated with
     * the account, being requested.
     * @param v        Selected view, which is elected for menu anchor on display
     * @param position Position of the current item
     */
    private void showMenu(View v, int position) {
        // The position must be valid for accounts.first, or get throws IndexOutOfBoundsException.
        Account account = accounts.first.get(position);

        PopupMenuAdapter adapter = new PopupMenuAdapter(context);

        // The entry carries the account as its reference, so the click handler can hand it back to
        // the listener.
        adapter.addItem(new PopupMenuRow(context.getResources().getString(R.string.my_account_menu_remove), PopupRowAction.REMOVE_ACCOUNT, R.drawable.menu_dropdown_remove, account));

        // The popup is created once and reused for later requests
        if (popup == null) {
            popup = new ListPopupWindow(context);
            popup.setModal(true);
            popup.setDropDownGravity(Gravity.END);
            popup.setWidth(Util.recalculateDpToPx(AppConst.POPUP_MENU_DP));
        }
        // Adapter and anchor are reset on every call because one popup is shared by all rows.
        popup.setAdapter(adapter);
        popup.setAnchorView(v);

        adapter.setOnItemClickListener(new PopupMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PopupMenuRow item) {
                // The popup is dismissed first, and then the item's reference is cast back to
                // Account and reported with its action.
                popup.dismiss();

                if (onContextMenuListener != null) {
                    onContextMenuListener.onRowMoreClick((Account)item.getReference(), item.getAction());
                }
            }
        });

        popup.show();
    }

    /**
     * Hides the popup menu for the current active row
     */
    public void hidePopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * @return Check whether popup is currently visible (menu opened)
     */
    public boolean isPopupVisible() {
        // Stays false until the first menu request, since the popup is created lazily in showMenu.
        return popup != null && popup.isShowing();
    }

    /**
     * Caches a row's child views together with its current image request.
     */
    static class ViewHolder {
        TextView email;
        ImageView selected;
        View menu;
        CircleImageView circleImage;
        ImageLoader.ImageContainer photo;
    }
}
