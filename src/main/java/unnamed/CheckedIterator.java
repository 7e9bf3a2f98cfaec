/*
 * Iterator over a WrappedCollection's backing collection that fails fast once the owner holds a
 * different backing collection than at creation, and keeps the owning multimap's size count in
 * step on removal. It walks a List through listIterator(), any other collection through
 * iterator(), or a ListIterator the caller supplies.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CheckedIterator
    implements Iterator
{

    public final WrappedCollection owner;
    public final Collection collection;
    public final Iterator iterator;

    public CheckedIterator(WrappedCollection owner)
    {
        this.owner = owner;
        collection = owner.delegate;
        iterator = collection instanceof List ? ((List)collection).listIterator() : collection.iterator();
    }

    public CheckedIterator(WrappedCollection owner, ListIterator listIterator)
    {
        this.owner = owner;
        collection = owner.delegate;
        iterator = listIterator;
    }

    // Throws if the owner's backing collection was replaced since this iterator was created.
    final void checkForComodification()
    {
        // Called first so the comparison sees delegate as the owner leaves it after
        // refreshIfEmpty; the test is by identity, so a different collection object throws even
        // with equal contents.
        owner.refreshIfEmpty();
        if(owner.delegate != collection)
        {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean hasNext()
    {
        checkForComodification();
        return iterator.hasNext();
    }

    @Override
    public final Object next()
    {
        checkForComodification();
        return iterator.next();
    }

    @Override
    public final void remove()
    {
        // Once the element is gone, totalSize drops by one to match, then removeIfEmpty runs on
        // the owner.
        iterator.remove();
        owner.multimap.totalSize--;
        owner.removeIfEmpty();
    }
}
