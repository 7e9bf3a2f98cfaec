/*
 * A dialog button listener that does nothing, so pressing the button only dismisses the dialog.
 */
package org.cybemex.birthdaymanager;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
