package unnamed;

import android.content.DialogInterface;

/**
 * Cancel button of the backup confirmation: closes the dialog and does nothing else.
 */
public final class CancelBackupListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
