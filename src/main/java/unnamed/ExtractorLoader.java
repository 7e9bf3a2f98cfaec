/*
 * Creates zzacv instances through a constructor obtained from extractorSource, and returns null
 * for good once that lookup has failed with ClassNotFoundException. The lookup runs under a lock
 * on loadFailed, so concurrent callers wait on each other there, while the constructor call runs
 * outside the lock.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.ads.zzacn;
import com.google.android.gms.internal.ads.zzacv;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ExtractorLoader
{

    @Nullable
    public final zzacv createExtractor(Object... args)
    {
        Constructor constructor;
        // Only ClassNotFoundException is remembered; any other lookup error throws
        // RuntimeException, and the next call tries the lookup again.
        synchronized (loadFailed)
        {
            if(loadFailed.get())
            {
                constructor = null;
            } else
            {
                try
                {
                    constructor = extractorSource.zza();
                }
                catch(ClassNotFoundException e)
                {
                    // Extension not bundled: remember and stop trying.
                    loadFailed.set(true);
                    constructor = null;
                }
                catch(Exception exception)
                {
                    throw new RuntimeException("Error instantiating extension", exception);
                }
            }
        }
        if(constructor == null)
        {
            return null;
        }
        try
        {
            // args go straight to the constructor, so their count and types must match it; any
            // failure becomes IllegalStateException.
            return (zzacv) constructor.newInstance(args);
        }
        catch(Exception exception)
        {
            throw new IllegalStateException("Unexpected error creating extractor", exception);
        }
    }

    public final zzacn extractorSource;
    public final AtomicBoolean loadFailed;

    public ExtractorLoader(zzacn extractorSource)
    {
        this.extractorSource = extractorSource;
        loadFailed = new AtomicBoolean(false);
    }
}
