package unnamed;

/** Gives the bytes of a sound by its sound index. */
public interface ResourceLoader
{
    byte[] load(int index);
}
