package org.cybemex.birthdaymanager;

import android.content.DialogInterface;

/**
 * Used as the Cancel button handler. It only lets the dialog close.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
