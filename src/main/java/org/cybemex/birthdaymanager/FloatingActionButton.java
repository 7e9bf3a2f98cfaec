package org.cybemex.birthdaymanager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

/**
 * Round add button over the birthday list. Once attached to a list it hides while the list
 * scrolls down and shows again when it scrolls up.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(context.getColor(R.color.blue));
        setBackground(circle);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void attachToListView(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // first visible row at the last call
            int lastFirst = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > lastFirst)
                    setVisibility(INVISIBLE);
                else if (firstVisibleItem < lastFirst)
                    show();
                lastFirst = firstVisibleItem;
            }
        });
    }
}
