/*
 * Button handler that only dismisses its dialog, used for cancel buttons.
 */
package org.cybemex.birthdaymanager;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}

}
