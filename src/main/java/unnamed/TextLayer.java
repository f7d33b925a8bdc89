package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * String table (strings.txt: "id text" lines, UTF-8) and text drawing with lcdui fonts by slot
 * (0 medium bold, 1 and 2 small plain, 3 large bold; other slots use slot &amp; 3).
 * Text is drawn in white on the Graphics last given to setGraphics; '|' forces a line break.
 */
public final class TextLayer {
    private static final Font[] fonts = new Font[4];
    private String[] texts = new String[0];
    private Graphics graphics;
    private TextBuffer layoutText;
    private final short[] layout = new short[255];
    private final short[] lines = new short[255];

    public TextLayer(InputStream in) {
        Vector lines = TextUtil.readLines(in);
        for (int i = 0; i < lines.size(); i++) {
            this.addLine((String) lines.elementAt(i));
        }
    }

    private void addLine(String s) {
        int n = s.length(), i = 0, id = 0;
        char c;
        while (i < n && (c = s.charAt(i)) >= '0' && c <= '9') {
            id = id * 10 + c - '0';
            i++;
        }
        if (i == 0) {
            return;
        }
        if (id >= this.texts.length) {
            String[] t = new String[id + 32];
            System.arraycopy(this.texts, 0, t, 0, this.texts.length);
            this.texts = t;
        }
        this.texts[id] = s.substring(i < n && s.charAt(i) == ' ' ? i + 1 : i);
    }

    /** Returns a new buffer holding string id (empty if there is none). */
    public final TextBuffer getText(int id) {
        String s = id >= 0 && id < this.texts.length ? this.texts[id] : null;
        return new TextBuffer(s == null ? "" : s);
    }

    public final TextBuffer createBuffer() {
        return new TextBuffer(64, 0);
    }

    /** Sets the Graphics the draw methods use; the painter calls it each frame before rendering. */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }

    static Font font(int slot) {
        slot &= 3;
        Font f = fonts[slot];
        if (f == null) {
            fonts[slot] = f = Font.getFont(Font.FACE_SYSTEM, slot == 0 || slot == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    slot == 0 ? Font.SIZE_MEDIUM : slot == 3 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        }
        return f;
    }

    /** Line height of a font slot. */
    public final int getFontHeight(int font) {
        return font(font).getHeight();
    }

    public final int getTextWidth(int textId, int font) {
        return this.measureBuffer(this.getText(textId), font);
    }

    /** Width of the widest '|'-separated line. */
    public final int measureBuffer(TextBuffer t, int font) {
        Font f = font(font);
        char[] c = t.chars;
        int w = 0, start = 0;
        for (int i = 0; i <= t.length; i++) {
            if (i == t.length || c[i] == '|') {
                w = Math.max(w, f.charsWidth(c, start, i - start));
                start = i + 1;
            }
        }
        return w;
    }

    public final void drawText(int textId, int font, int x, int y, int anchor) {
        this.drawTextBuffer(this.getText(textId), font, x, y, anchor);
    }

    public final void drawTextBuffer(TextBuffer t, int font, int x, int y, int anchor) {
        wrap(t, this.lines, 0, '|', null);
        this.drawLines(t, this.lines, 0, this.lines[0], font, x, y, anchor);
    }

    /** Wraps t to maxWidth, keeps it as the current layout and returns its line count. */
    public final int layoutText(TextBuffer t, int font, int maxWidth) {
        this.layoutText = t;
        wrap(t, this.layout, maxWidth, '|', font(font));
        return this.layout[0];
    }

    /** Draws lineCount lines of the current layout from firstLine on, the first one at y. */
    public final void drawWrapped(int font, int x, int y, int anchor, int firstLine, int lineCount) {
        if (this.layoutText != null) {
            this.drawLines(this.layoutText, this.layout, firstLine, lineCount, font, x, y, anchor);
        }
    }

    public final void drawLayout(int font, int x, int y, int anchor) {
        this.drawWrapped(font, x, y, anchor, 0, this.layout[0]);
    }

    /** Draws text broken by a table from AppContext.layout. */
    public final void drawLayoutBuffer(TextBuffer t, short[] layout, int font, int x, int y, int anchor) {
        this.drawLines(t, layout, 0, layout[0], font, x, y, anchor);
    }

    private void drawLines(TextBuffer t, short[] l, int first, int count, int font, int x, int y, int anchor) {
        Graphics g = this.graphics;
        if (g == null) {
            return;
        }
        Font f = font(font);
        int h = f.getHeight();
        count = Math.min(count, l[0] - first);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * h;
        }
        anchor = ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP;
        g.setFont(f);
        g.setColor(0xFFFFFF);
        for (int i = 2 * first + 1; count-- > 0; i += 2, y += h) {
            g.drawChars(t.chars, l[i], l[i + 1] - l[i], x, y, anchor);
        }
    }

    /**
     * Breaks t into lines: at breakChar always, and (when f is not null) at spaces so that no line is wider than width.
     * out[0] = line count, then start and end index of each line.
     */
    static void wrap(TextBuffer t, short[] out, int width, int breakChar, Font f) {
        char[] c = t.chars;
        int n = t.length, count = 0, start = 0, max = out.length - 1 >> 1;
        while (start < n && count < max) {
            int end = start, space = -1, w = 0;
            char ch;
            while (end < n && (ch = c[end]) != breakChar) {
                if (ch == ' ') {
                    space = end;
                }
                if (f != null && (w += f.charWidth(ch)) > width && end > start) {
                    break;
                }
                end++;
            }
            int next = end + 1;
            if (end < n && c[end] != breakChar) {
                if (space > start) {
                    end = space;
                }
                next = end;
                while (next < n && c[next] == ' ') {
                    next++;
                }
            }
            out[2 * count + 1] = (short) start;
            out[2 * count + 2] = (short) end;
            count++;
            start = next;
        }
        out[0] = (short) count;
    }
}
