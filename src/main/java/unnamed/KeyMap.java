package unnamed;

/** The five PNG resources of the 2-D frames, in image-slot order. */
public interface KeyMap
{
    /**
     * Slot i loads resource 23 + i, so valid slots are 0 through 4.
     */
    short[] imageResources = {23, 24, 25, 26, 27};
}
