package org.cybemex.birthdaymanager;

import android.content.DialogInterface;

/**
 * Does nothing; AlertDialog buttons dismiss the dialog themselves.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {
	}
}
