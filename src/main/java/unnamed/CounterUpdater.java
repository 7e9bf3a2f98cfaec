package unnamed;

import com.google.android.gms.internal.ads.i0;

import java.util.Set;

/**
 * Updates the count and the stored set of an i0 state.
 */
public abstract class CounterUpdater
{

    public abstract int decrementCount(i0 state);

    public abstract void storeSet(i0 state, Set set);
}
