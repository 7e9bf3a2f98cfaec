// Stand-in for an internal class of the Google Mobile Ads SDK: output prefix types. unnamed/KmsAeadConfig
// maps them by ordinal (TINK is 1, RAW is 3); zza() gives the type's number.
package com.google.android.gms.internal.ads;

public enum zzgte {
    UNKNOWN_PREFIX,
    TINK,
    LEGACY,
    RAW;

    public int zza() {
        return ordinal();
    }
}
