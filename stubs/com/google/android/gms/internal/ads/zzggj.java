// Stand-in for an internal class of the Google Mobile Ads SDK: the two variants that unnamed/KmsAeadConfig
// maps to and from output prefix types.
package com.google.android.gms.internal.ads;

public enum zzggj {
    zza,
    zzb
}
