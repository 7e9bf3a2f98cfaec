// Stand-in for an internal class of the Google Mobile Ads SDK: an argument check (unnamed/OffsetSeekMap).
package com.google.android.gms.internal.ads;

public final class zzcv {

    private zzcv() {
    }

    public static void zzd(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
