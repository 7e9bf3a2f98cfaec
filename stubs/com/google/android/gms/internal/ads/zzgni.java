// Stand-in for an internal class of the Google Mobile Ads SDK: makes a byte string from printable ASCII
// text (unnamed/KmsAeadConfig).
package com.google.android.gms.internal.ads;

import java.nio.charset.StandardCharsets;

public final class zzgni {

    private zzgni() {
    }

    public static zzgvd zzb(String text) {
        return new zzgvd(text.getBytes(StandardCharsets.US_ASCII));
    }
}
