package unnamed;

/**
 * Target that MapEntryWriter writes map entries through.
 */
public interface FieldWriter
{
}
