/*
 * Adapter for spinner entries that shows a picture, a name and an email for each SpinnerItem. The
 * closed spinner view and the drop-down rows both come from getCustomView. That method inflates
 * layoutResId only when no view is recycled, keeps the child views in a SpinnerViewHolder tag, and
 * fills them from the item at the given position.
 */
package org.cybemex.birthdaymanager.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.cybemex.birthdaymanager.R;

public class CustomSpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    public Context context;
    public List<SpinnerItem> items;
    public int layoutResId;

    /**
     * textViewResourceId is only passed to ArrayAdapter; because getView is overridden, rows are
     * filled by getCustomView instead.
     */
    public CustomSpinnerAdapter(Context context, int layoutResId, int textViewResourceId, List<SpinnerItem> items) {
        super(context, layoutResId, textViewResourceId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    public CustomSpinnerAdapter(Context context, int layoutResId, List<SpinnerItem> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View view;
        SpinnerViewHolder holder;

        if (convertView == null) {
            // context must be an Activity for this cast to obtain its inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);

            holder = new SpinnerViewHolder();
            holder.leftPic = view.findViewById(R.id.left_pic);
            holder.nameView = view.findViewById(R.id.text_main_name);
            holder.emailView = view.findViewById(R.id.sub_text_email);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SpinnerViewHolder) view.getTag();
        }

        SpinnerItem data = items.get(position);

        // The item's drawable id is resolved against the row view's resources.
        holder.leftPic.setImageDrawable(view.getResources().getDrawable(data.getDrawableResID()));
        holder.nameView.setText(data.getName());
        holder.emailView.setText(data.getEmail());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public static final class SpinnerViewHolder {
        public ImageView leftPic;
        public TextView nameView;
        public TextView emailView;
    }
}
