package unnamed;

/**
 * Text helpers over the game's string table.
 */
public final class TextUtil {
    /** Appends string id to out and returns out. */
    public static TextBuffer format(int id, TextBuffer out) {
        return out.append(GameScreen.getInstance().getTextLayer().getText(id));
    }
}
