package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Application-wide helpers: the running MIDlet, logging and line breaking.
 */
public final class AppContext {
    /** The running MIDlet (set when the game starts). */
    public static MIDlet midlet;

    public static void log(String s) {
        System.out.println(s);
    }

    /**
     * Breaks text into lines no wider than width, measured with the font of slot 0; breakChar forces a break.
     * out[0] = line count, then start and end index of each line (out[2i+1], out[2i+2]).
     */
    public static void layout(TextBuffer text, short[] out, int width, short breakChar) {
        TextLayer.wrap(text, out, width, breakChar, TextLayer.font(0));
    }
}
