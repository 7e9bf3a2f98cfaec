package unnamed;

import java.util.Collection;

/**
 * The values of one key of a multimap. delegate is the collection the multimap holds for the key.
 */
public class WrappedCollection
{

    public final MapBackedMultimap multimap;
    public final Object key;
    public Collection delegate;

    public WrappedCollection(MapBackedMultimap multimap, Object key, Collection collection)
    {
        this.multimap = multimap;
        this.key = key;
        delegate = collection;
    }

    // When empty, takes up the collection the multimap now holds for the key, if it has one.
    public final void refreshIfEmpty()
    {
        if(delegate.isEmpty())
        {
            Collection collection = (Collection)multimap.map.get(key);
            if(collection != null)
                delegate = collection;
        }
    }

    // When empty, takes the key out of the multimap.
    public final void removeIfEmpty()
    {
        if(delegate.isEmpty())
            multimap.map.remove(key);
    }
}
