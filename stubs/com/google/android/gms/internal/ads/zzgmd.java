// Stand-in for an internal class of the Google Mobile Ads SDK: a registration that unnamed/KmsAeadConfig
// builds and keeps; nothing reads it.
package com.google.android.gms.internal.ads;

public final class zzgmd {

    private zzgmd() {
    }

    public static zzgmd zzb(zzggl function, Class<?> objectClass, Class<?> serializationClass) {
        return new zzgmd();
    }
}
