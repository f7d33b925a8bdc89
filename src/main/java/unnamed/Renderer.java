package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The board's screen-sequence state machine: the current sequence with popups pushed over it, each sequence's
 * layout entity, duration, successor, title, menu items and key bindings (read from /sequences.txt), the item
 * highlight and the slide transition. It calls the screen back when a sequence starts or ends and when an item
 * or a key binding fires, and draws the sequences through the AnimationPlayer.
 */
public final class Renderer {
    /** Commands run here; the screen's getKeyAction returns -1 for them. */
    private static final int MOVE_UP = 2, MOVE_DOWN = 3, SELECT = 4, CLOSE = 46, SKIP = 47;
    private static final int SLIDE_MS = 250;

    /** Sequence id (below 32) to its record, -1 none; then the records, their items and their key bindings. */
    private final byte[] rowOf = new byte[32];
    private final short[] entity = new short[32], duration = new short[32], next = new short[32],
            title = new short[32], itemsTop = new short[32], firstItem = new short[33], firstKey = new short[33];
    private final short[] itemText = new short[48], itemCommand = new short[48], itemValue = new short[48],
            itemId = new short[48];
    private final int[] keyMask = new int[64];
    private final short[] keyCommand = new short[64], keyValue = new short[64], keyItem = new short[64];
    private int first = -1;

    private BaseScreen host;
    private AnimationPlayer player;
    private TextLayer text;
    /** Level 0 is the current sequence, levels 1..depth the popups over it. */
    private final int[] sequence = new int[4], time = new int[4], selected = new int[4];
    private int depth;
    private int previous = -1;
    private int changes;
    private int slide;
    private int slideDirection;

    public Renderer(InputStream table) {
        for (int i = 0; i < this.rowOf.length; i++) {
            this.rowOf[i] = -1;
        }
        this.sequence[0] = -1;
        int rows = 0, items = 0, keys = 0;
        Vector lines = TextUtil.readLines(table);
        for (int l = 0; l < lines.size(); l++) {
            String line = (String) lines.elementAt(l);
            int[] v = TextUtil.numbers(line, 0);
            switch (line.charAt(0)) {
                case 's':
                    this.rowOf[v[0]] = (byte) rows;
                    this.entity[rows] = (short) v[1];
                    this.duration[rows] = (short) v[2];
                    this.next[rows] = (short) v[3];
                    this.title[rows] = (short) v[4];
                    this.itemsTop[rows] = (short) v[5];
                    this.firstItem[rows] = (short) items;
                    this.firstKey[rows++] = (short) keys;
                    if (this.first < 0) {
                        this.first = v[0];
                    }
                    break;
                case 'a':
                    this.rowOf[v[0]] = this.rowOf[v[1]];
                    break;
                case 'i':
                    this.itemText[items] = (short) v[0];
                    this.itemCommand[items] = (short) v[1];
                    this.itemValue[items] = (short) v[2];
                    this.itemId[items++] = (short) v[3];
                    break;
                case 'k':
                    this.keyMask[keys] = v[0];
                    this.keyCommand[keys] = (short) v[1];
                    this.keyValue[keys] = (short) v[2];
                    this.keyItem[keys++] = (short) (items > this.firstItem[rows - 1] ? items - 1 : -1);
                    break;
                default:
                    break;
            }
        }
        this.firstItem[rows] = (short) items;
        this.firstKey[rows] = (short) keys;
    }

    /** Joins the renderer to the board screen, its layout player and its text layer. */
    public final void attach(BaseScreen screen, AnimationPlayer player, TextLayer text) {
        this.host = screen;
        this.player = player;
        this.text = text;
        player.setHost(screen);
    }

    private int row(int id) {
        return id >= 0 && id < this.rowOf.length ? this.rowOf[id] : -1;
    }

    /** The start sequence: the first one the table lists. */
    public final int getFirst() {
        return this.first;
    }

    public final int getCurrent() {
        return this.sequence[0];
    }

    public final int getPrevious() {
        return this.previous;
    }

    /** Successor of sequence id in the table, -1 if none. */
    public final int getNextSequence(int id) {
        int r = this.row(id);
        return r < 0 ? -1 : this.next[r];
    }

    /** Text id of the title of sequence id, -1 if none. */
    public final int getTitleId(int id) {
        int r = this.row(id);
        return r < 0 ? -1 : this.title[r];
    }

    /** Switches to sequence id, closing the popups. */
    public final void setSequence(int id) {
        this.previous = this.sequence[0];
        this.depth = 0;
        this.enter(id, 0);
        this.host.enterState(id);
    }

    /** Opens sequence id as a popup over the shown ones. */
    public final void pushSequence(int id) {
        if (this.depth < this.sequence.length - 1) {
            this.depth++;
            this.enter(id, 0);
            this.host.enterState(id);
        }
    }

    /** Closes the top popup; without one, goes on to the current sequence's successor. */
    public final void popSequence() {
        if (this.depth > 0) {
            this.depth--;
            this.changes++;
        } else if (this.getNextSequence(this.sequence[0]) != -1) {
            this.setSequence(this.getNextSequence(this.sequence[0]));
        }
    }

    /** Shows sequence id from time t on without calling enterState (enterState itself calls it). */
    public final void jumpTo(int id, int t) {
        if (id >= 0) {
            this.enter(id, t);
        }
    }

    private void enter(int id, int t) {
        this.sequence[this.depth] = id;
        this.time[this.depth] = t;
        this.selected[this.depth] = -1;
        this.changes++;
        this.player.notifyChange();
        this.move(1);
    }

    /** True while a slide transition runs: commands are dropped. */
    public final boolean isBusy() {
        return this.slide > 0;
    }

    /** True when the shown sequence takes no keys. */
    public final boolean isLocked() {
        int r = this.row(this.sequence[this.depth]);
        return r < 0 || this.firstItem[r] == this.firstItem[r + 1] && this.firstKey[r] == this.firstKey[r + 1];
    }

    /** Idle: no transition and no popup. */
    public final boolean isReady() {
        return this.slide <= 0 && this.depth == 0;
    }

    /** 3 while a menu item has the focus, else 0. */
    public final int getState() {
        return this.selected[this.depth] >= 0 ? 3 : 0;
    }

    /** Item id of the focused item. */
    public final int getSubState(int state) {
        int s = this.selected[this.depth];
        return state == 3 && s >= 0 ? this.itemId[s] : -1;
    }

    /** Slides the shown sequence in: 10 from the right (next), 8 from the left (previous). */
    public final void setTransition(int direction) {
        this.slide = SLIDE_MS;
        this.slideDirection = direction;
    }

    public final void update(int elapsed) {
        this.player.update(elapsed);
        this.player.updateEffects(elapsed);
        if (this.slide > 0 && (this.slide -= elapsed) <= 0) {
            this.slide = 0;
            this.host.onTransitionDone();
        }
        int r = this.row(this.sequence[this.depth]);
        int t = this.time[this.depth];
        this.time[this.depth] = t + elapsed;
        if (r >= 0 && this.duration[r] >= 0 && t < this.duration[r] && t + elapsed >= this.duration[r]) {
            this.stop();
        }
    }

    /** Ends the shown sequence: tells the screen, then closes the popup or goes on to the successor. */
    public final void stop() {
        int id = this.sequence[this.depth];
        int count = this.changes;
        this.host.onSequenceEnd(id);
        if (count == this.changes && (this.depth > 0 || this.getNextSequence(id) != -1)) {
            this.popSequence();
        }
    }

    private boolean isSelectable(int item) {
        int id = this.itemId[item];
        return this.host.isItemEnabled(id) && this.host.getItemState(id) != -1;
    }

    /** Moves the highlight by step over the selectable items, wrapping around. */
    private void move(int step) {
        int r = this.row(this.sequence[this.depth]);
        if (r < 0) {
            return;
        }
        int base = this.firstItem[r], count = this.firstItem[r + 1] - base;
        int i = this.selected[this.depth] < 0 ? -1 : this.selected[this.depth] - base;
        for (int n = 0; n < count; n++) {
            i = (i + step + count) % count;
            if (this.isSelectable(base + i)) {
                this.selected[this.depth] = base + i;
                return;
            }
        }
    }

    /** Fires the key binding of the shown sequence that takes a newly pressed key (keys[0]). */
    public final void handleInput(int source, int[] keys) {
        int pressed = keys[0];
        int r = this.row(this.sequence[this.depth]);
        if (pressed == 0 || r < 0) {
            return;
        }
        for (int k = this.firstKey[r]; k < this.firstKey[r + 1]; k++) {
            if ((pressed & this.keyMask[k]) != 0 && (this.keyItem[k] < 0 || this.keyItem[k] == this.selected[this.depth])) {
                int command = this.keyCommand[k];
                if ((this.keyMask[k] & 0x30000) != 0 && this.host.getSoftKey(command) >= 0) {
                    command = this.host.getSoftKey(command);
                }
                this.run(command, this.keyValue[k]);
                return;
            }
        }
        if (this.firstItem[r] < this.firstItem[r + 1]) {
            if ((pressed & 0x2004) != 0) {
                this.run(MOVE_UP, 0);
            } else if ((pressed & 0x4100) != 0) {
                this.run(MOVE_DOWN, 0);
            } else if ((pressed & 0x11010) != 0) {
                this.run(SELECT, 0);
            }
        }
    }

    private void run(int command, int value) {
        switch (this.host.getKeyAction(command)) {
            case -5:
                return;
            case -1:
                break;
            default:
                this.host.onCommand(command, (short) value);
                return;
        }
        switch (command) {
            case MOVE_UP:
            case MOVE_DOWN:
                this.move(command == MOVE_UP ? -1 : 1);
                GameScreen.getInstance().playSound(3);
                break;
            case SELECT: {
                int s = this.selected[this.depth];
                if (s >= 0 && this.isSelectable(s)) {
                    this.run(this.itemCommand[s], this.itemValue[s]);
                }
                break;
            }
            case CLOSE:
                this.popSequence();
                break;
            case SKIP:
                this.stop();
                break;
            default:
                break;
        }
    }

    /** Draws the current sequence and its popups: layout entity, then the items (disabled ones in the small font). */
    public final void paint(Graphics g, int x, int y, int w, int h, boolean full) {
        this.text.setGraphics(g);
        for (int d = 0; d <= this.depth; d++) {
            int r = this.row(this.sequence[d]);
            if (r < 0) {
                continue;
            }
            int left = x;
            if (d == this.depth && this.slide > 0) {
                left += (this.slideDirection == 10 ? w : -w) * this.slide / SLIDE_MS;
            }
            this.player.render(g, this.entity[r], left, y, w, h, Math.min(this.time[d], 32767), false);
            int line = this.text.getFontHeight(0) + 4;
            int top = y + h * this.itemsTop[r] / 100;
            for (int i = this.firstItem[r]; i < this.firstItem[r + 1]; i++) {
                int id = this.itemId[i];
                if (this.host.getItemState(id) == -1) {
                    continue;
                }
                if (i == this.selected[d] && d == this.depth) {
                    g.setColor(0xC87800);
                    g.fillRect(left + w / 8, top - 2, w * 3 / 4, line);
                }
                int t = this.itemText[i];
                this.text.drawTextBuffer(t < 0 ? this.host.getText(-t) : this.text.getText(t),
                        this.host.isItemEnabled(id) ? 0 : 1, left + w / 2, top, 17);
                top += line;
            }
        }
    }
}
