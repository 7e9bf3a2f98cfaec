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
        // Flag bit 2 marks the message-set wire format.
        return (flags & 2) == 2;
    }

    @Override
    public final int getSyntax()
    {
        // Bit 1 wins and gives 1. Otherwise bit 4 gives 3, and with neither bit set the result is
        // 2.
        int i = flags;
        if((i & 1) != 0)
            return 1;
        return (i & 4) != 4 ? 2 : 3;
    }

    public final zzgyr defaultInstance;
    public final String info;
    public final Object objects[];
    public final int flags;

    public RawMessageInfo(zzgyr zzgyr, String s, Object aobj[])
    {
        defaultInstance = zzgyr;
        info = s;
        objects = aobj;
        // Flags are packed into the leading chars, 13 bits per char at or above 0xD800.
        int i = s.charAt(0);
        // s must be non-empty. A first char below 0xD800 is the whole flag value.
        if(i < 55296)
        {
            flags = i;
            return;
        }
        int k = i & 0x1fff;
        int l = 13;
        for(int j = 1; (i = s.charAt(j)) >= 55296; j++)
        {
            k |= (i & 0x1fff) << l;
            l += 13;
        }

        // The final char, below 0xD800, supplies the top bits. For example, chars 0xD801 then
        // 0x0002 give 1 | (2 << 13) = 16385.
        flags = k | i << l;
    }
}
