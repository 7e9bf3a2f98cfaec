/*
 * Holds four registration objects built once when the class loads, plus conversions between zzgte
 * output prefix values and zzggj variants. Two of the objects are keyed by class pairs. The other
 * two share one value built from the KMS AEAD key type URL string. parseOutputPrefix and
 * serializeVariant handle the same two zzggj constants, zza and zzb, and raise
 * GeneralSecurityException for anything else.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzggi;
import com.google.android.gms.internal.ads.zzggj;
import com.google.android.gms.internal.ads.zzggk;
import com.google.android.gms.internal.ads.zzggl;
import com.google.android.gms.internal.ads.zzggm;
import com.google.android.gms.internal.ads.zzggn;
import com.google.android.gms.internal.ads.zzggo;
import com.google.android.gms.internal.ads.zzgkl;
import com.google.android.gms.internal.ads.zzgkp;
import com.google.android.gms.internal.ads.zzglz;
import com.google.android.gms.internal.ads.zzgmd;
import com.google.android.gms.internal.ads.zzgmw;
import com.google.android.gms.internal.ads.zzgmx;
import com.google.android.gms.internal.ads.zzgni;
import com.google.android.gms.internal.ads.zzgte;
import com.google.android.gms.internal.ads.zzgvd;

import java.security.GeneralSecurityException;

public final class KmsAeadConfig
{
  public static final zzgmd aeadRegistry;
  public static final zzglz kmsAeadRegistry;
  public static final zzgkp aeadKeyCreator;
  public static final zzgkl kmsAeadKeyCreator;
  
  static
  {
    // Built once and passed to both KMS registrations, so they refer to the same value.
    zzgvd typeUrl = zzgni.zzb("type.googleapis.com/google.crypto.tink.KmsAeadKey");
    aeadRegistry = zzgmd.zzb(new zzggl(), zzggk.class, zzgmx.class);
    kmsAeadRegistry = zzglz.zzb(new zzggm(), typeUrl, zzgmx.class);
    aeadKeyCreator = zzgkp.zzb(new zzggn(), zzggi.class, zzgmw.class);
    kmsAeadKeyCreator = zzgkl.zzb(new zzggo(), typeUrl, zzgmw.class);
  }

  public static zzggj parseOutputPrefix(zzgte outputPrefixType)
    throws GeneralSecurityException
  {
    // Only the prefix types with ordinals 1 and 3 are accepted.
    int ordinal = outputPrefixType.ordinal();
    if (ordinal == 1)
      return zzggj.zza;
    if (ordinal == 3)
      return zzggj.zzb;
    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.zza());
  }

  public static zzgte serializeVariant(zzggj variant)
    throws GeneralSecurityException
  {
    // Maps zza to TINK and zzb to RAW; parseOutputPrefix maps its two accepted ordinals back to
    // these same constants.
    if (zzggj.zza.equals(variant))
      return zzgte.TINK;
    if (zzggj.zzb.equals(variant))
      return zzgte.RAW;
    throw new GeneralSecurityException("Unable to serialize variant: " + variant.toString());
  }

}
