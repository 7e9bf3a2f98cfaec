/*
 * A dialog button listener that opens the Play Store details page for the held activity's own
 * package. It builds the store URL from getPackageName and starts an ACTION_VIEW intent from that
 * activity.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;


public final class PlayStoreClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public PlayStoreClickListener(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String url = new StringBuilder("https://play.google.com/store/apps/details?id=").append(activity.getPackageName()).toString();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

}
