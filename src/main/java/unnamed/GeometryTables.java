package unnamed;

/** Shared geometry constants (none are read by the game's code). */
public interface GeometryTables
{
}
