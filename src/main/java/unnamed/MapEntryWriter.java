/*
 * Declares two abstract write operations, one for a value and one for a map entry.
 */
package unnamed;

import java.util.Map;

public abstract class MapEntryWriter
{

    public abstract void writeValue(Object obj);

    public abstract void writeEntry(FieldWriter writer, Map.Entry entry);
}
