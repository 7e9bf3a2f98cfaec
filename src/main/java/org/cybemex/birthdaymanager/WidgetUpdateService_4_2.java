/*
 * Supplies the 4x2 widget's list. Each adapter binding gets a BirthdayProvider_4_2 built with the
 * application context and the binding intent, which carries the widget id.
 */
package org.cybemex.birthdaymanager;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class WidgetUpdateService_4_2 extends RemoteViewsService {

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BirthdayProvider_4_2(this.getApplicationContext(), intent);
    }

}
