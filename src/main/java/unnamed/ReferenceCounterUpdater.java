/*
 * Locks the given state object itself for each update. decrementCount lowers state.i and returns
 * the new value. storeSet sets state.h only while it is still null.
 */
package unnamed;

import com.google.android.gms.internal.ads.i0;

import java.util.Set;

public final class ReferenceCounterUpdater extends CounterUpdater
{

    @Override
    public final int decrementCount(i0 state)
    {
        synchronized (state)
        {
            return --state.i;
        }
    }

    @Override
    public final void storeSet(i0 state, Set set)
    {
        synchronized (state)
        {
            if(state.h == null)
                state.h = set;
        }
    }
}
