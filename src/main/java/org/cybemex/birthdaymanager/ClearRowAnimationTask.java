/*
 * A Runnable that stops whatever animation is running on the given row view; RowBlinkTask posts it
 * three seconds after starting a blink.
 */
package org.cybemex.birthdaymanager;

import android.view.ViewGroup;

public final class ClearRowAnimationTask implements Runnable {
    public final ViewGroup view;

    public ClearRowAnimationTask(ViewGroup view) {
        super();
        this.view = view;
    }

    @Override
    public final void run() {
        view.clearAnimation();
    }
}
