package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A view of a given size with a title and text lines; subclasses supply the painting and the routing of its hooks.
 */
public abstract class SizedItem {
    protected int width;
    protected int height;
    private String title;
    private final Vector lines = new Vector();
    private Object[] arguments;
    private byte[] data;
    /**
     * Starts true, so isReady stays false until the first render.
     */
    private boolean dirty = true;

    protected SizedItem(int w, int h) {
        this.width = w;
        this.height = h;
    }

    protected abstract void paintView(Graphics g);

    protected abstract void attachLine(TextBuffer line);

    protected abstract void detachLine(TextBuffer line);

    protected abstract void showMessage(String m);

    public final void setBounds(int w, int h) {
        this.width = w;
        this.height = h;
        this.refresh();
    }

    public final void setTitle(String t) {
        this.title = t;
        this.refresh();
    }

    /** Asks for a repaint; isReady is false until the next render. */
    public final void refresh() {
        this.dirty = true;
    }

    public final boolean isReady() {
        return !this.dirty;
    }

    /** Draws the view, then the title centred near the top and the attached lines below it, in white. */
    public final void render(Graphics g) {
        this.paintView(g);
        g.setColor(0xFFFFFF);
        g.setFont(TextLayer.font(0));
        // The first line is drawn at 4 + h even without a title. Lines advance by the height of
        // font 0, although they are drawn in font 1.
        int x = this.width >> 1, y = 4, h = g.getFont().getHeight();
        if (this.title != null) {
            g.drawString(this.title, x, y, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(TextLayer.font(1));
        for (int i = 0; i < this.lines.size(); i++) {
            g.drawString(this.lines.elementAt(i).toString(), x, y += h, Graphics.HCENTER | Graphics.TOP);
        }
        // This is cleared only after drawing, so a refresh made during paintView is lost.
        this.dirty = false;
    }

    /** Replaces the arguments: text arguments are attached as lines (the old ones detached), strings are shown as messages. */
    public final void setArguments(Object[] args) {
        // The previous text arguments are detached first, so only lines in args stay attached. A
        // line passed in both sets is detached, then attached again.
        for (int i = 0; this.arguments != null && i < this.arguments.length; i++) {
            if (this.arguments[i] instanceof TextBuffer) {
                this.detachLine((TextBuffer) this.arguments[i]);
            }
        }
        this.arguments = args;
        // A null args only detaches the old lines and shows no message.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof TextBuffer) {
                this.attachLine((TextBuffer) args[i]);
            } else if (args[i] instanceof String) {
                this.showMessage((String) args[i]);
            }
        }
    }

    /** Byte i of the data last written, 0 if there is none. */
    public final byte readByte(int i) {
        // A negative or out-of-range index reads 0 rather than throwing.
        return this.data != null && i >= 0 && i < this.data.length ? this.data[i] : 0;
    }

    public final void writeBytes(byte[] b) {
        // The array is kept, not copied: later changes to b show through readByte. Writing null
        // makes isDone false again.
        this.data = b;
    }

    /** True once data was written. */
    public final boolean isDone() {
        return this.data != null;
    }

    /** Default view: clears the item's area to black. */
    public final void paintContent(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
    }

    public final void attach(TextBuffer t) {
        // Attaching a line that is already attached only refreshes; the list never holds
        // duplicates.
        if (!this.lines.contains(t)) {
            this.lines.addElement(t);
        }
        this.refresh();
    }

    public final void detach(TextBuffer t) {
        this.lines.removeElement(t);
        this.refresh();
    }
}
