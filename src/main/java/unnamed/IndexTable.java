package unnamed;

/** Shared index constants (none are read by the game's code). */
public interface IndexTable
{
}
