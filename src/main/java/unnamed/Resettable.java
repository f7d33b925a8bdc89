package unnamed;

/** Marks the classes whose state the game rebuilds on a new start. */
public interface Resettable
{
}
