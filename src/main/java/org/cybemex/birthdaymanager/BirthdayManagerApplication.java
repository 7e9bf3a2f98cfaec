/*
 * Application class that only extends MultiDexApplication, adding no startup logic.
 */
package org.cybemex.birthdaymanager;

import androidx.multidex.MultiDexApplication;

public class BirthdayManagerApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
