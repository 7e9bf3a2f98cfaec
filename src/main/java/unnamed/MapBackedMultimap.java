package unnamed;

import java.util.Map;

/**
 * Multimap kept as a map from each key to its collection of values. totalSize counts the values
 * in all collections.
 */
public class MapBackedMultimap
{

    public final Map map;
    public int totalSize;

    public MapBackedMultimap(Map map)
    {
        this.map = map;
    }
}
