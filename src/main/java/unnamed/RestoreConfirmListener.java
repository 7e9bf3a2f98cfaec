package unnamed;

import android.content.DialogInterface;

import org.cybemex.birthdaymanager.SettingActivity;

/**
 * Confirms the restore: starts Google sign-in with request code 200, whose result fetches the
 * backup from Drive and restores it.
 */
public final class RestoreConfirmListener implements DialogInterface.OnClickListener {
    public final SettingActivity activity;

    public RestoreConfirmListener(SettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingActivity.startGoogleSignIn(activity, 200);
        dialog.dismiss();
    }
}
