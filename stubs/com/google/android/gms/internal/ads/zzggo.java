// Stand-in for an internal class of the Google Mobile Ads SDK: a conversion that unnamed/KmsAeadConfig only
// hands to a registration; nothing calls it.
package com.google.android.gms.internal.ads;

public final class zzggo {
}
