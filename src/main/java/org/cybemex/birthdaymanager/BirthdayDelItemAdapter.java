/*
 * List adapter for selecting birthdays to delete, with one checkbox per entry. A shared
 * selectedIds list records the checked item ids. A separate select-all checkbox is ticked when the
 * selection reaches totalCount and cleared on any uncheck. Items with id -1 are header rows: in
 * mode 1 and other modes outside 0, 2 and 3 they show a month name, otherwise they are blank. In
 * modes 0, 2 and 3 the last fixedCount items are also kept out of the list. Entry rows show the
 * name, a zero-padded yyyy-MM-dd date with an optional lunar tag, a D-day label and a count from
 * Common.getBirthCount.
 */
package org.cybemex.birthdaymanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class BirthdayDelItemAdapter extends ArrayAdapter<BirthdayItem> {
  public Context context;
  public int layoutResId;
  public int mode;
  public int fixedCount;
  public List<Integer> selectedIds;
  public CheckBox selectAllBox;
  public int totalCount;

  public BirthdayDelItemAdapter(Context context, int layoutResource, List<BirthdayItem> objects, int mode, int fixedCount,
      List<Integer> selectedIds, CheckBox selectAllBox, int totalCount) {
    super(context, layoutResource, objects);
    this.layoutResId = layoutResource;
    this.context = context;
    this.fixedCount = fixedCount;
    this.mode = mode;
    this.selectedIds = selectedIds;
    this.selectAllBox = selectAllBox;
    this.totalCount = totalCount;
  }

  @Override
  public int getCount() {
    // Positions run from 0 to getCount() - 1, so shrinking the count hides the trailing fixedCount
    // items: 10 items with fixedCount 2 show only the first 8.
    if (mode == 0 || mode == 2 || mode == 3) {
      return super.getCount() - fixedCount;
    } else {
      return super.getCount();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    BirthdayItem item = getItem(position);
    int itemId = item.getId();
    Long birthday = item.getDate();
    String name = item.getName();
    int month = item.getSrc();
    int lunar = item.getLunar();

    // Rows are recycled. A new row inflates the layout into a RelativeLayout wrapper, and each
    // branch below resets every field's visibility and the row's click listener.
    View view = (convertView == null ? new RelativeLayout(getContext()) : (RelativeLayout) convertView);
    if (convertView == null) {
      // inflate layout
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      vi.inflate(layoutResId, (RelativeLayout) view, true);
    }

    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkAll);
    final TextView txtName = (TextView) view.findViewById(R.id.txtName);
    final TextView txtAge = (TextView) view.findViewById(R.id.txtAge);
    final TextView txtBir = (TextView) view.findViewById(R.id.txtBir);
    final TextView txtDday = (TextView) view.findViewById(R.id.txtDday);

    // Header rows get no click listener and no checkbox, so they can never enter selectedIds.
    if (itemId == -1) {
      view.setOnClickListener(null);
      checkBox.setVisibility(View.GONE);
      txtName.setVisibility(View.GONE);
      txtAge.setVisibility(View.GONE);
      txtDday.setVisibility(View.GONE);

      if (mode == 0 || mode == 2 || mode == 3) {
        txtBir.setVisibility(View.GONE);
      } else {
        txtBir.setVisibility(View.VISIBLE);
        // Falls back to the generic birthday string when the source value is outside 1–12.
        int m = R.string.birthday;
        switch (month) {
        case 1:
          m = R.string.january;
          break;
        case 2:
          m = R.string.february;
          break;
        case 3:
          m = R.string.march;
          break;
        case 4:
          m = R.string.april;
          break;
        case 5:
          m = R.string.may;
          break;
        case 6:
          m = R.string.june;
          break;
        case 7:
          m = R.string.july;
          break;
        case 8:
          m = R.string.august;
          break;
        case 9:
          m = R.string.september;
          break;
        case 10:
          m = R.string.october;
          break;
        case 11:
          m = R.string.november;
          break;
        case 12:
          m = R.string.december;
          break;
        }
        txtBir.setText(m);
      }
    } else {
      view.setOnClickListener(new CheckBoxClickForwarder(checkBox));
      checkBox.setVisibility(View.VISIBLE);
      // The row click forwards here through performClick, so tapping the row or the box runs the
      // same bookkeeping.
      checkBox.setOnClickListener(v -> {
        if (checkBox.isChecked()) {
          selectedIds.add(itemId);
          if (totalCount == selectedIds.size()) {
            selectAllBox.setChecked(true);
          }
        } else {
          // Boxing the id makes this remove(Object); a plain int would call remove(int) and drop
          // the element at that index instead.
          selectedIds.remove(Integer.valueOf(itemId));
          selectAllBox.setChecked(false);
        }
      });
      // setChecked does not trigger the click listener, so restoring a recycled row's state leaves
      // selectedIds untouched.
      if (selectedIds.contains(itemId)) {
        checkBox.setChecked(true);
      } else {
        checkBox.setChecked(false);
      }
      txtName.setVisibility(View.VISIBLE);
      txtAge.setVisibility(View.VISIBLE);
      txtBir.setVisibility(View.VISIBLE);
      txtDday.setVisibility(View.VISIBLE);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(birthday);
      String mon;
      // Calendar months are 0-based, so 1 is added before padding: MONTH 2 becomes "03", and with
      // DATE 7 and YEAR 1990 the text is "1990-03-07".
      if (calendar.get(Calendar.MONTH) + 1 < 10) {
        mon = (new StringBuilder()).append("0").append(calendar.get(Calendar.MONTH) + 1).toString();
      } else {
        mon = (new StringBuilder()).append("").append(calendar.get(Calendar.MONTH) + 1).toString();
      }
      String day;
      if (calendar.get(Calendar.DATE) < 10) {
        day = (new StringBuilder()).append("0").append(calendar.get(Calendar.DATE)).toString();
      } else {
        day = (new StringBuilder()).append("").append(calendar.get(Calendar.DATE)).toString();
      }

      StringBuilder sb = new StringBuilder("");
      sb.append(calendar.get(Calendar.YEAR));
      sb.append("-");
      sb.append(mon);
      sb.append("-");
      sb.append(day);
      // A lunar flag of 1 appends the localized lunar label in parentheses.
      if (lunar == 1) {
        sb.append("(");
        sb.append(context.getString(R.string.lunar));
        sb.append(")");
      }
      txtBir.setText(sb.toString());

      int dday = item.getDday();
      // A D-day of 0 shows "D-day" and the birthday title and count strings; otherwise the label
      // is "D-" plus the day count, such as "D-12".
      if (dday == 0) {
        txtDday.setText("D-day");
        txtName.setText(context.getString(R.string.notiddayalarm_title, name));
        int count = Common.getBirthCount(birthday, lunar, false, item.getTheDate());
        txtAge.setText(context.getString(R.string.birthday3, count));
      } else {
        txtDday.setText((new StringBuilder()).append("D-").append(item.getDday()).toString());
        txtName.setText(name);
        int count = Common.getBirthCount(birthday, lunar, false, item.getTheDate());
        txtAge.setText(context.getString(R.string.birthday2, count));
      }
    }

    return view;
  }
}
