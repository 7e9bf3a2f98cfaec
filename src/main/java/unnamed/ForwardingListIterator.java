/*
 * List iterator that can also walk backwards, passing each element from previous through
 * transform. Index and presence queries pass through unchanged, and add and set always throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public abstract class ForwardingListIterator extends TransformingIterator
    implements ListIterator
{

    public ForwardingListIterator(ListIterator listIterator)
    {
        super(listIterator);
    }

    @Override
    public final void add(Object obj)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasPrevious()
    {
        // The casts here and below require backingIterator to be a ListIterator.
        return ((ListIterator)backingIterator).hasPrevious();
    }

    @Override
    public final int nextIndex()
    {
        return ((ListIterator)backingIterator).nextIndex();
    }

    @Override
    public final Object previous()
    {
        return transform(((ListIterator)backingIterator).previous());
    }

    @Override
    public final int previousIndex()
    {
        return ((ListIterator)backingIterator).previousIndex();
    }

    @Override
    public final void set(Object obj)
    {
        throw new UnsupportedOperationException();
    }
}
