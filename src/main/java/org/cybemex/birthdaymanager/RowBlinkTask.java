package org.cybemex.birthdaymanager;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

// Blinks the selected row of the birthday list and clears the animation after three seconds.
public final class RowBlinkTask implements Runnable {
    public final RowBlinkOwner holder;

    public RowBlinkTask(RowBlinkOwner holder) {
        super();
        this.holder = holder;
    }

    /**
     * The row is looked up at the activity's current scrollPosition. It is null when that row is
     * not laid out, and then no blink or cleanup is scheduled.
     */
    public final void run() {
        ViewGroup scrollView = (ViewGroup)holder.activity.getViewByPosition(holder.activity.scrollPosition,
                holder.activity.birthdayListView);

        if ( scrollView != null ) {
            Animation blink = AnimationUtils.loadAnimation(holder.activity.getApplicationContext(), R.anim.row_blink);
            scrollView.startAnimation(blink);

            // The animation is removed 3000 ms after it starts.
            scrollView.postDelayed(new ClearRowAnimationTask(scrollView), 3000);
        }
    }

}
