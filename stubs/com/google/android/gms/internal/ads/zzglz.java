// Stand-in for an internal class of the Google Mobile Ads SDK: a registration that unnamed/KmsAeadConfig
// builds and keeps; nothing reads it.
package com.google.android.gms.internal.ads;

public final class zzglz {

    private zzglz() {
    }

    public static zzglz zzb(zzggm function, zzgvd typeUrl, Class<?> serializationClass) {
        return new zzglz();
    }
}
