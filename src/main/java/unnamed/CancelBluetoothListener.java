package unnamed;

import android.content.DialogInterface;

/**
 * Cancel button of the Bluetooth transfer confirmation: closes the dialog and does nothing else.
 */
public final class CancelBluetoothListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
