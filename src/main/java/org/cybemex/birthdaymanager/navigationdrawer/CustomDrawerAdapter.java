/*
 * Renders navigation drawer rows from a list of DrawerItem. Each row is shown as one of three
 * layouts inside the same row view: a spinner, a section title, or an icon with a name. getView
 * inflates a row once, caches its child views in a ViewHolder stored as the view's tag, and reads
 * that holder back when the row is reused. The item then decides which of the three layouts is
 * visible and fills it.
 */
package org.cybemex.birthdaymanager.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cybemex.birthdaymanager.R;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    public Context context;
    public List<DrawerItem> items;
    public int layoutResId;

    /**
     * context must be an Activity, because getView casts it to get a layout inflater.
     */
    public CustomDrawerAdapter(Context context, int layoutResourceId, List<DrawerItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // Only a fresh row is inflated and searched; a recycled convertView already carries its
        // ViewHolder as its tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            holder = new ViewHolder();
            view = inflater.inflate(layoutResId, parent, false);
            holder.itemNameView = view.findViewById(R.id.drawer_itemName);
            holder.iconView = view.findViewById(R.id.drawer_icon);
            holder.drawerSpinner = view.findViewById(R.id.drawerSpinner);
            holder.titleView = view.findViewById(R.id.drawerTitle);
            holder.headerLayout = view.findViewById(R.id.headerLayout);
            holder.itemLayout = view.findViewById(R.id.itemLayout);
            holder.spinnerLayout = view.findViewById(R.id.spinnerLayout);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        DrawerItem item = items.get(position);
        // Every branch sets all three layouts' visibility, because a recycled row may still show
        // the layout of a different kind of item. INVISIBLE, unlike GONE, keeps the hidden
        // layouts' space in the row.
        if (item.isSpinner()) {
            holder.headerLayout.setVisibility(View.INVISIBLE);
            holder.itemLayout.setVisibility(View.INVISIBLE);
            holder.spinnerLayout.setVisibility(View.VISIBLE);

            // The spinner gets a new, empty item list on every getView call, and its listener
            // ignores selections.
            ArrayList<SpinnerItem> spinnerItems = new ArrayList<>();

            CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(context, R.layout.custom_spinner_item, spinnerItems);
            holder.drawerSpinner.setAdapter(spinnerAdapter);
            holder.drawerSpinner.setOnItemSelectedListener(new EmptyItemSelectedListener());
        } else {
            // A title takes precedence over the icon and name: any non-spinner item with a
            // non-null title is drawn as a header.
            if (item.getTitle() != null) {
                // there is only a title
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.INVISIBLE);
                holder.spinnerLayout.setVisibility(View.INVISIBLE);
                holder.titleView.setText(item.getTitle());
            } else {
                // An item with no title and no spinner flag lands here, so its imgResId has to
                // name a drawable.
                holder.headerLayout.setVisibility(View.INVISIBLE);
                holder.spinnerLayout.setVisibility(View.INVISIBLE);
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable(view.getResources().getDrawable(item.getImgResID()));
                holder.itemNameView.setText(item.getItemName());
            }
        }
        return view;
    }


    /**
     * Keeps the row's child views, found once at inflation, so reuse skips findViewById.
     */
    public static final class ViewHolder {
        public TextView itemNameView;
        public ImageView iconView;
        public Spinner drawerSpinner;
        public TextView titleView;
        public LinearLayout headerLayout;
        public LinearLayout itemLayout;
        public LinearLayout spinnerLayout;
    }
}
