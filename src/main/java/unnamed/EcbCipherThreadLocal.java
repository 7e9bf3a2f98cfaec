/*
 * Gives each thread its own object, built on first use from the AES/ECB/NoPadding transformation
 * name, and turns GeneralSecurityException into IllegalStateException.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzgul;

import java.security.GeneralSecurityException;

public final class EcbCipherThreadLocal extends ThreadLocal
{
  @Override
  public final Object initialValue()
  {
    try
    {
      return zzgul.zza.zza("AES/ECB/NOPADDING");
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
