package unnamed;

import android.content.DialogInterface;

import org.cybemex.birthdaymanager.BirthdayDelListActivity;

/**
 * Confirm button of the delete screen: deletes the checked rows (or all with select-all).
 */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final BirthdayDelListActivity activity;

    public DeleteConfirmListener(BirthdayDelListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.deleteItem();
    }
}
