package unnamed;

/**
 * Help and about pages (text lists 18-22).
 */
public final class MessageIds {
    /** Page 0 menus, 1 map, 2 race controls, 3 how to play, 4 about: string 300 + page. */
    public static TextBuffer build(int page, int arg, Object unused) {
        return TextUtil.format(300 + page, new TextBuffer(256, 0));
    }
}
