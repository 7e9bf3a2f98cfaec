/*
 * Looks up the row at the activity's scrollPosition in birthdayListView through getViewByPosition.
 * When that row exists, it starts the row_blink animation and posts a ClearRowAnimationTask on the
 * same view to stop it.
 */
package org.cybemex.birthdaymanager;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

// Blinks the selected row of the birthday list and clears the animation after three seconds.
public final class RowBlinkTask implements Runnable {
    public final RowBlinkOwner owner;

    public RowBlinkTask(RowBlinkOwner owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        ViewGroup rowView = (ViewGroup)owner.activity.getViewByPosition(owner.activity.scrollPosition,
                owner.activity.birthdayListView);

        // A null row is skipped with no retry, so nothing blinks in that case.
        if ( rowView != null ) {
            Animation blink = AnimationUtils.loadAnimation(owner.activity.getApplicationContext(), R.anim.row_blink);
            rowView.startAnimation(blink);

            // The task is posted on the row view's own queue, so the clear runs on the UI thread
            // about 3000 ms after the blink starts.
            rowView.postDelayed(new ClearRowAnimationTask(rowView), 3000);
        }
    }

}
