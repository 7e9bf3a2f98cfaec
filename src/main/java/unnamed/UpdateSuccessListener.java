/*
 * Success callback for an app-update info request. When the store reports an update available, it
 * shows a dialog whose confirm button opens the store page through PlayStoreClickListener and
 * whose cancel button only dismisses it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.cybemex.birthdaymanager.PlayStoreClickListener;
import org.cybemex.birthdaymanager.R;

/**
 * Receives the store's update info. When a newer version is available it asks, and confirm opens
 * the store page.
 */
public final class UpdateSuccessListener implements OnSuccessListener<AppUpdateInfo> {
    public final Activity activity;

    public UpdateSuccessListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(AppUpdateInfo info) {
        // Every other availability value, including an update already in progress, returns without
        // showing anything.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE)
            return;

        new AlertDialog.Builder(activity)
                .setMessage(R.string.update_available)
                .setPositiveButton(R.string.confirm, new PlayStoreClickListener(activity))
                .setNegativeButton(R.string.cancel, new DismissOnClickListener())
                .create()
                .show();
    }
}
