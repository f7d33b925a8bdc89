package unnamed;

/** Sound index to resource index: 0 menu music, 3 click, 8 nitro on, 9 nitro off, 10 gear shift. */
public interface ColorPalette
{
    /**
     * Indexed by sound id, so order matters; sounds 1 to 7 share resource 31.
     */
    short[] soundResources = {30, 31, 31, 31, 31, 31, 31, 31, 32, 33, 34};
}
