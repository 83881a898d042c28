/*
 * Feeds a RecyclerView from a list of menu items, sizing it by that list.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.ui.menu.defaultMenu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pierfrancescosoffritti.androidyoutubeplayer.ui.menu.MenuItem;

import java.util.List;

class MenuAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<MenuItem> menuItems;

    /**
     * The list is kept by reference, not copied, so later changes by the caller show in the item
     * count.
     */
    MenuAdapter(Context context, List<MenuItem> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    /**
     * An empty list yields zero rows; a null list fails here.
     */
    @Override
    public int getItemCount() {
        return menuItems.size();
    }

}
