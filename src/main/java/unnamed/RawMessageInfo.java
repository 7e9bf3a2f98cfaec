/*
 * Holds a default instance, an info string and an object array, and derives an int of flags from
 * the info string's leading chars in the constructor. isMessageSetWireFormat and getSyntax each
 * read bits of those flags.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzgyr;

public final class RawMessageInfo
    implements MessageInfo
{

    public final String getStringInfo()
    {
        return info;
    }

    public final Object[] getObjects()
    {
        return objects;
    }

    @Override
    public final zzgyr getDefaultInstance()
    {
        return defaultInstance;
    }

    @Override
    public final boolean isMessageSetWireFormat()
    {
        return (flags & 2) == 2;
    }

    @Override
    public final int getSyntax()
    {
        // Bit 0 wins: flags of 1 give 1; otherwise bit 2 picks 3, as for flags of 4, or 2, as for
        // flags of 0.
        if((flags & 1) != 0)
            return 1;
        return (flags & 4) != 4 ? 2 : 3;
    }

    public final zzgyr defaultInstance;
    public final String info;
    public final Object[] objects;
    public final int flags;

    public RawMessageInfo(zzgyr defaultInstance, String info, Object[] objects)
    {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
        // Flags are packed into the leading chars, 13 bits per char at or above 0xD800.
        int i = info.charAt(0);
        // info must be non-empty. A first char below 0xD800 is the whole flag value.
        if(i < Character.MIN_SURROGATE)
        {
            flags = i;
            return;
        }
        int flagBits = i & 0x1fff;
        int shift = 13;
        // A char below 0xD800 must end the run, or charAt runs past the string and throws. Chars
        // 0xE000 then 0x0001 give 0 from the first and 1 << 13 from the second, so flags are 8192.
        for(int j = 1; (i = info.charAt(j)) >= Character.MIN_SURROGATE; j++)
        {
            flagBits |= (i & 0x1fff) << shift;
            shift += 13;
        }

        flags = flagBits | i << shift;
    }
}
