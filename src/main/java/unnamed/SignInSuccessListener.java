/*
 * Handles a successful Google sign-in by building a Drive helper for the account and a new
 * progress dialog, and keeps both on the settings screen. It then starts an upload or a download
 * of the fixed backup file. The request code given at construction picks the branch: 100 uploads,
 * and any other value downloads. SignInFailureListener reports the failures of both Drive tasks
 * and closes the dialog. On upload success this class closes the dialog and confirms; on download
 * success it hands off to RestoreBackupThread.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

import org.cybemex.birthdaymanager.Common;
import org.cybemex.birthdaymanager.DriveServiceHelper;
import org.cybemex.birthdaymanager.R;
import org.cybemex.birthdaymanager.RestoreBackupThread;
import org.cybemex.birthdaymanager.SettingActivity;

/**
 * Runs once the person has signed in. Request code 100 uploads the backup file to the account's
 * Drive; 200 fetches it back into the backup path and then restores the rows from it.
 */
public final class SignInSuccessListener implements OnSuccessListener<GoogleSignInAccount> {
    public final SettingActivity activity;
    public final int requestCode;

    public SignInSuccessListener(SettingActivity activity, int requestCode) {
        super();
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onSuccess(GoogleSignInAccount account) {
        // Same place as BackupClickListener and RestoreBackupThread use.
        File dir;
        // From API 30 the app's own external files directory is used; earlier versions use the
        // shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = activity.getExternalFilesDir(null);
        } else {
            dir = Environment.getExternalStorageDirectory();
        }
        File backupFile = new File(dir, "birthdaymanager_backup.db");

        // Both fields are replaced on every sign-in, so the helper is always bound to the account
        // that was just returned.
        activity.driveHelper = new DriveServiceHelper(activity, account);
        activity.progressDialog = new ProgressDialog(activity);
        if (requestCode == 100) {
            Common.makeProgressDialog(activity, 115, activity.progressDialog);
            activity.driveHelper.uploadFile(backupFile)
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String fileId) {
                            // Checked for null because the field is shared, and
                            // SignInFailureListener also clears it.
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }
                            Toast.makeText(activity, R.string.complete, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(new SignInFailureListener(activity));
        } else {
            // RestoreBackupThread sets the progress of this dialog and closes it.
            Common.makeProgressDialog(activity, 114, activity.progressDialog);
            activity.driveHelper.downloadFile(backupFile)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            // The restore starts only after the download task has succeeded, so it
                            // reads the fully written file on its own thread.
                            new RestoreBackupThread(activity).start();
                        }
                    })
                    .addOnFailureListener(new SignInFailureListener(activity));
        }
    }
}
