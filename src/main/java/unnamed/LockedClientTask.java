package unnamed;

import com.google.android.gms.common.api.internal.zabf;

/**
 * A task built with the zabf it belongs to; subclasses give the work in run().
 */
public abstract class LockedClientTask
{

    public final zabf owner;

    public LockedClientTask(zabf owner)
    {
        this.owner = owner;
    }

    public abstract void run();
}
