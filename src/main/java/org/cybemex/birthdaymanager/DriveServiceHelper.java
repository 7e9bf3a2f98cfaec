package org.cybemex.birthdaymanager;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Puts the backup file on the signed-in account's Google Drive and fetches it back. The calls run
 * on one background thread; the tasks' listeners run on the main thread. The Drive root URL is
 * the "pref_drive_root_url" setting, Google's when unset.
 */
public final class DriveServiceHelper {
    public static final String PREF_DRIVE_ROOT_URL = "pref_drive_root_url";
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveServiceHelper(Context context, GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        String rootUrl = context.getSharedPreferences("org.cybemex.birthdaymanager_preferences",
                Context.MODE_PRIVATE).getString(PREF_DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL);
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(rootUrl)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Uploads the file under its own name, replacing the content of the Drive file of that name
     * if there is one. The task's result is the Drive file id.
     */
    public Task<String> uploadFile(final java.io.File localFile) {
        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                FileContent content = new FileContent("application/x-sqlite3", localFile);
                String fileId = findFileId(localFile.getName());
                if (fileId == null) {
                    Drive.Files.Create create = drive.files().create(new File().setName(localFile.getName()), content);
                    create.getMediaHttpUploader().setDirectUploadEnabled(true);
                    return create.execute().getId();
                }
                Drive.Files.Update update = drive.files().update(fileId, null, content);
                update.getMediaHttpUploader().setDirectUploadEnabled(true);
                return update.execute().getId();
            }
        });
    }

    /**
     * Writes the Drive file of the local file's name over the local file. Leaves the local file
     * alone when the Drive has no such file.
     */
    public Task<Void> downloadFile(final java.io.File localFile) {
        return Tasks.call(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String fileId = findFileId(localFile.getName());
                if (fileId != null) {
                    OutputStream out = new FileOutputStream(localFile);
                    try {
                        drive.files().get(fileId).executeMediaAndDownloadTo(out);
                    } finally {
                        out.close();
                    }
                }
                return null;
            }
        });
    }

    private String findFileId(String name) throws java.io.IOException {
        List<File> files = drive.files().list()
                .setQ("name = '" + name + "' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute()
                .getFiles();
        return files.isEmpty() ? null : files.get(0).getId();
    }
}
