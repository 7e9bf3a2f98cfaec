// Stand-in for an internal class of the Google Mobile Ads SDK: a seek map with the three values that
// unnamed/OffsetSeekMap shifts.
package com.google.android.gms.internal.ads;

public interface zzacw {

    long zzd();

    long zze();

    long zzf();
}
