// Stand-in for an internal class of the Google Mobile Ads SDK: a type that unnamed/KmsAeadConfig only names
// in a registration.
package com.google.android.gms.internal.ads;

public final class zzgmx {

    private zzgmx() {
    }
}
