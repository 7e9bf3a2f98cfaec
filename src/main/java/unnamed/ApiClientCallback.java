package unnamed;

import com.google.android.gms.common.api.internal.zaaj;
import com.google.android.gms.common.api.internal.zabf;

/**
 * Task run through LockedClientTask with the given zabf. Its only work is calling zab(null) on
 * client.a.o.
 */
public final class ApiClientCallback extends LockedClientTask
{

    public final zaaj client;

    public ApiClientCallback(zaaj zaaj1, zabf zabf1)
    {
        super(zabf1);
        client = zaaj1;
    }

    @Override
    public final void run()
    {
        zaaj zaaj1 = client;
        zaaj1.a.o.zab(null);
    }
}
