/*
 * Maps each resource index to a classpath resource path and records byte sizes for some fixed-size
 * resources; both arrays use the same resource index.
 */
package unnamed;

/** Resource paths by resource index, and the byte size of the fixed-size resources. */
public interface AssetRegistry
{
    /**
     * A null entry means the index has no file, and several indices share one path; indices 2 and
     * 3, for example, both name /model.m3g.
     */
    String[] resourcePaths = {
        "/anim.bin", "/frames.bin", "/model.m3g", "/model.m3g", "/strings.txt",
        "/layout.bin", "/sequences.txt", "/script.bin", "/levels.txt", "/track.txt",
        null, null, null, null, null, null,
        "/blank.png", "/blank.png", "/blank.png", "/blank.png", "/blank.png", "/blank.png", "/blank.png",
        "/blank.png", "/blank.png", "/blank.png", "/blank.png", "/blank.png",
        null, null,
        "/music.mid", "/sound.mid", "/sound.mid", "/sound.mid", "/sound.mid",
        null, null, null,
        "/palette.bin",
        null, null, null, null, null, null, null, null, null,
        "/parts.bin",
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null,
        "/model.m3g", "/model.m3g", null, "/blank.png", "/blank.png",
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null,
        "/model.m3g", "/model.m3g"
    };

    /**
     * Only indices 30 to 34 (the .mid files) and 38 (/palette.bin) have a nonzero size, and this
     * table ends at index 38, well before resourcePaths does.
     */
    short[] sizeTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        26, 26, 26, 26, 26, 0, 0, 0, 768
    };
}
