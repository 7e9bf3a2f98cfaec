package unnamed;

import com.google.android.gms.internal.ads.zzgyr;

/**
 * What is known of a message type: its default instance, wire format and syntax.
 */
public interface MessageInfo
{

    zzgyr getDefaultInstance();

    boolean isMessageSetWireFormat();

    int getSyntax();
}
