// Stand-in for an internal class of the Google Mobile Ads SDK: an immutable byte string (the type URL in
// unnamed/KmsAeadConfig).
package com.google.android.gms.internal.ads;

public final class zzgvd {

    private final byte[] bytes;

    zzgvd(byte[] bytes) {
        this.bytes = bytes;
    }
}
