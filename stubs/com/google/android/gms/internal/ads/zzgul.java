// Stand-in for an internal class of the Google Mobile Ads SDK: looks up ciphers by transformation name
// through javax.crypto (unnamed/EcbCipherThreadLocal).
package com.google.android.gms.internal.ads;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public final class zzgul {

    public static final zzgul zza = new zzgul();

    private zzgul() {
    }

    public Object zza(String transformation) throws GeneralSecurityException {
        return Cipher.getInstance(transformation);
    }
}
