/*
 * Shows each birthday as a row with its name and an age line, reusing a given row view when there
 * is one and otherwise inflating the layout resource into a new RelativeLayout. A countdown of 0
 * wraps the name in the alarm title text, and the row's tag holds the item id.
 */
package org.cybemex.birthdaymanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class SimpleBirthdayItemAdapter extends ArrayAdapter<BirthdayItem> {
    public int resource;
    public Context context;

    public SimpleBirthdayItemAdapter(Context context, int resource, List<BirthdayItem> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BirthdayItem item = getItem(position);
        Long date = item.getDate();
        String name = item.getName();
        int lunar = item.getLunar();
        RelativeLayout layout;
        // A recycled view is cast to RelativeLayout, which holds because every view made here is
        // one.
        if (convertView == null) {
            layout = new RelativeLayout(getContext());
            ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, layout, true);
        } else {
            layout = (RelativeLayout) convertView;
        }
        TextView nameView = layout.findViewById(R.id.txtName);
        TextView ageView = layout.findViewById(R.id.txtAge);
        if (item.getDday() == 0) {
            nameView.setText(context.getString(R.string.notiddayalarm_title, name));
        } else {
            nameView.setText(name);
        }
        // The age line joins the birth count from the date, lunar flag and item date with the
        // ordinal and birthday strings.
        ageView.setText(Common.getBirthCount(date, lunar, false, item.getTheDate())
                + context.getString(R.string.thcount) + " " + context.getString(R.string.birthday));
        // Storing the id lets click handlers find the item from the view alone.
        layout.setTag(item.getId());
        return layout;
    }
}
