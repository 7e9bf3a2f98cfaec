/*
 * Wraps another iterator lazily. hasNext and remove go straight to the backing iterator, and next
 * passes each element through the subclass's transform, so removal acts on the underlying
 * collection.
 */
package unnamed;

import java.util.Iterator;

/**
 * Iterator that passes each element of the backing iterator through transform().
 */
public abstract class TransformingIterator
    implements Iterator
{

    public final Iterator backingIterator;

    public TransformingIterator(Iterator iterator)
    {
        backingIterator = iterator;
    }

    public abstract Object transform(Object obj);

    @Override
    public final boolean hasNext()
    {
        return backingIterator.hasNext();
    }

    @Override
    public final Object next()
    {
        return transform(backingIterator.next());
    }

    @Override
    public final void remove()
    {
        backingIterator.remove();
    }
}
