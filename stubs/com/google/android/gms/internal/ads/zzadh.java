// Stand-in for an internal class of the Google Mobile Ads SDK: hands the three values on from the wrapped
// seek map (unnamed/OffsetSeekMap).
package com.google.android.gms.internal.ads;

public class zzadh {

    private final zzacw seekMap;

    public zzadh(zzacw seekMap) {
        this.seekMap = seekMap;
    }

    public long zzd() {
        return seekMap.zzd();
    }

    public long zze() {
        return seekMap.zze();
    }

    public long zzf() {
        return seekMap.zzf();
    }
}
