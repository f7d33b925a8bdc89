/*
 * Tests TextBuffer formatting, AppContext.layout line breaking, TextLayer parsing of id-prefixed
 * lines, and Effect timing against frame sequence durations. The harness is started once for the
 * whole class and stopped after it, so all the tests share one running game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    /** Fonts come from the emulator's device. */
    @BeforeClass
    public static void device() {
        GameHarness.start();
    }

    @AfterClass
    public static void stop() {
        GameHarness.stop();
    }

    private static String line(TextBuffer t, short[] l, int i) {
        // layout writes the line count into l[0], and line i spans l[2i+1] to l[2i+2] of the
        // buffer's text.
        return t.toString().substring(l[2 * i + 1], l[2 * i + 2]);
    }

    @Test
    public void formatFillsArgumentsAndAppendsNumbers() {
        TextBuffer n = new TextBuffer(0, 0).append(-12);
        // %2 has no argument and becomes empty, leaving the trailing ", ", while the number
        // appended to n shows up as "-12".
        TextBuffer t = new TextBuffer("%0 needs %1 more, %2").format(new TextBuffer[] {new TextBuffer("Rome"), n});
        assertEquals("Rome needs -12 more, ", t.toString());
    }

    @Test
    public void layoutBreaksAtBarAndWrapsToWidth() {
        short[] l = new short[255];
        TextBuffer t = new TextBuffer("ab|cd");
        // A width of 1000 is ample, so only the bar breaks the text, giving two lines with the
        // second being "cd".
        AppContext.layout(t, l, 1000, (short) '|');
        assertEquals(2, l[0]);
        assertEquals("cd", line(t, l, 1));
        t = new TextBuffer("one two three four five six seven eight nine");
        Font f = TextLayer.font(0);
        // With the width of "one two three", the text needs at least three lines; each must fit,
        // and joining them with single spaces must rebuild the text, so each break consumes
        // exactly one space.
        int width = f.stringWidth("one two three");
        AppContext.layout(t, l, width, (short) '|');
        assertTrue(l[0] >= 3);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < l[0]; i++) {
            assertTrue(f.stringWidth(line(t, l, i)) <= width);
            all.append(i > 0 ? " " : "").append(line(t, l, i));
        }
        assertEquals(t.toString(), all.toString());
    }

    @Test
    public void textLayerReadsIdLinesOnly() throws Exception {
        // The comment line, the blank line and "foo 3", which lacks a leading numeric id, are all
        // skipped, and the \r of the CRLF line is dropped.
        byte[] data = "# note\n7 Hello %0\r\n\n12 Caf\u00e9|x\nfoo 3\n".getBytes("UTF-8");
        TextLayer layer = new TextLayer(new ByteArrayInputStream(data));
        assertEquals("Hello %0", layer.getText(7).toString());
        assertEquals("Caf\u00e9|x", layer.getText(12).toString());
        // Ids with no text, such as 3 and 999, give an empty buffer rather than null.
        assertEquals("", layer.getText(3).toString());
        assertEquals("", layer.getText(999).toString());
        // Each call returns a separate buffer.
        assertTrue(layer.getText(7) != layer.getText(7));
    }

    @Test
    public void effectOneShotEndsAndLoopWraps() {
        assertTrue(FrameRenderer.loadFrames(new ResourceCache()));
        int total = 0;
        for (int i = 0; i < FrameRenderer.getSequenceLength(0); i++) {
            int t = FrameRenderer.getFrameDuration(0, i);
            // Frames with a duration of zero or less count as 100, matching how the effect times
            // them.
            total += t > 0 ? t : 100;
        }
        Effect e = new Effect();
        e.start(0, 0);
        // One millisecond short of the total the effect is still running, and the last millisecond
        // ends it.
        e.update(total - 1);
        assertTrue(e.isActive());
        e.update(1);
        assertFalse(e.isActive());
        // After set(0, 4) the same sequence must still be running past three full passes plus 1
        // ms, so it wraps instead of ending.
        e.set(0, 4);
        e.update(total * 3 + 1);
        assertTrue(e.isActive());
    }
}
