/*
 * Task that, when run, calls zab(null) on the object reached through client.a.o; the owner goes to
 * the LockedClientTask superclass.
 */
package unnamed;

import com.google.android.gms.common.api.internal.zaaj;
import com.google.android.gms.common.api.internal.zabf;

public final class ApiClientCallback extends LockedClientTask
{

    public final zaaj client;

    public ApiClientCallback(zaaj client, zabf owner)
    {
        super(owner);
        this.client = client;
    }

    @Override
    public final void run()
    {
        client.a.o.zab(null);
    }
}
