// Stand-in for an internal class of play-services-base: only the a.o.zab(...) path that
// unnamed/ApiClientCallback calls.
package com.google.android.gms.common.api.internal;

public class zaaj {

    public Client a;

    public static class Client {

        public Callbacks o;
    }

    public interface Callbacks {

        void zab(Object hint);
    }
}
