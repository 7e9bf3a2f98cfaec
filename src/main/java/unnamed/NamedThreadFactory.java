/*
 * Thread factory naming threads AdWorker(prefix) #n, where n counts from 1 per factory. With
 * prefix Foo, names run AdWorker(Foo) #1, #2 and on, and the atomic counter keeps them distinct
 * across threads.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final String namePrefix;
    public final AtomicInteger threadCount;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.threadCount = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable r) {
        int count = this.threadCount.getAndIncrement();
        return new Thread(r, "AdWorker(" + this.namePrefix + ") #" + count);
    }
}
