/*
 * Failure callback for the Drive tasks that run after sign-in. It closes the progress dialog held
 * on the settings screen, if one is open, and then shows the error toast.
 */
package unnamed;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import org.cybemex.birthdaymanager.R;
import org.cybemex.birthdaymanager.SettingActivity;

/**
 * Reports a failed sign-in or Drive call and closes any progress dialog.
 */
public final class SignInFailureListener implements OnFailureListener {
    public final SettingActivity activity;

    public SignInFailureListener(SettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception e) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            // Cleared so that later checks of this shared field, such as the upload success
            // callback, see no open dialog.
            activity.progressDialog = null;
        }
        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
    }
}
