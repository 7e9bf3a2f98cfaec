package org.cybemex.birthdaymanager;

/**
 * Gives RowBlinkTask the list screen whose row at scrollPosition it blinks.
 */
public final class RowBlinkOwner {
    public final BirthdayListActivity activity;

    public RowBlinkOwner(BirthdayListActivity activity) {
        this.activity = activity;
    }
}
