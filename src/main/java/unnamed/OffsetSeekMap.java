/*
 * Wraps a zzacw and reports zzd, zze and zzf minus a fixed offset; the constructor requires
 * seekMap.zzf() to be at least that offset.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzacw;
import com.google.android.gms.internal.ads.zzadh;
import com.google.android.gms.internal.ads.zzcv;

public final class OffsetSeekMap extends zzadh
{
  public final long offset;

  public OffsetSeekMap(zzacw seekMap, long offset)
  {
    super(seekMap);
    zzcv.zzd(seekMap.zzf() >= offset);
    this.offset = offset;
  }

  /**
   * A wrapped value of 1000 with an offset of 200 is reported as 800.
   */
  @Override
  public final long zzd()
  {
    return super.zzd() - offset;
  }

  @Override
  public final long zze()
  {
    return super.zze() - offset;
  }

  @Override
  public final long zzf()
  {
    return super.zzf() - offset;
  }
}
