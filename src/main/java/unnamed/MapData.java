package unnamed;

/** The world map's tables: locations, their steps, scripts and animations, and the units' stats. */
public final class MapData {
    /** Per location: map x, map y, progress points needed to unlock it. Location 7 is the final one. */
    public static final short[] locations = {
        40, 60, 0,
        130, 40, 10,
        210, 100, 25,
        130, 170, 40,
        50, 250, 55,
        150, 300, 70,
        240, 230, 85,
        320, 330, 99
    };

    /** Per location: two Effect sequences played when it is unlocked, and its map icon frame sequence (-1 none). */
    public static final short[] locationSprites = {
        -1, -1, 20,
        60, -1, 20,
        60, -1, 20,
        60, -1, 20,
        60, -1, 20,
        60, -1, 20,
        60, 13, 20,
        60, 13, 21
    };

    /** Per location: unused, and the script section run on the first visit (-1 none). */
    public static final short[] locationScripts = {
        -1, 0,
        -1, 1,
        -1, -1,
        -1, -1,
        -1, -1,
        -1, -1,
        -1, -1,
        -1, 2
    };

    /** Per location: 2 = raced with the default unit, without the party scene. */
    public static final byte[] battleTypes = {0, 0, 0, 2, 0, 0, 0, 0};

    /** Per step: 0 race, 1 pursuit, 2 helicopter, 3 boss, 4 pickups. */
    public static final byte[] levelKinds = {0, 0, 0, 4, 1, 1, 2, 0, 3, 0, 1, 4, 2, 0, 3, 0};

    /** Per unit: attack, defense, speed, magic (0..5). */
    public static final byte[] unitStats = {
        3, 2, 4, 1,
        2, 4, 2, 3,
        4, 3, 3, 2,
        1, 5, 2, 4,
        5, 1, 4, 2,
        3, 3, 5, 1,
        2, 2, 3, 5
    };
}
