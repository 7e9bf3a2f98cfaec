package org.cybemex.birthdaymanager;

import android.content.DialogInterface;

/**
 * Dismisses the dialog; used as the cancel action of the duplicate-name prompt.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
