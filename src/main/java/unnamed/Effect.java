package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 2-D animation over a FrameRenderer sequence; each frame lasts getFrameDuration(seq, frame) ms.
 */
public final class Effect {
    /** Bit 2 = playing, bit 4 = loops. */
    public int flags;
    private int sequence = -1;
    private int frame;
    private int time;

    /** Plays seq from its first frame; mode holds the flag bits (4 = loop, else one-shot). */
    public final void start(int seq, int mode) {
        this.sequence = seq;
        this.frame = 0;
        this.time = 0;
        // A negative or empty sequence leaves bit 2 clear, so update skips it and isActive reports
        // false.
        this.flags = seq >= 0 && FrameRenderer.getSequenceLength(seq) > 0 ? mode | 2 : mode & ~2;
    }

    /** Starts seq unless it is already playing. */
    public final void set(int seq, int mode) {
        if (seq != this.sequence || (this.flags & 2) == 0) {
            this.start(seq, mode);
        }
    }

    public final void update(int dt) {
        if ((this.flags & 2) == 0) {
            return;
        }
        this.time += dt;
        int t;
        // A loop, because a large dt can pass several frames in one call; frameTime never returns
        // 0, so the loop always ends.
        while (this.time >= (t = this.frameTime())) {
            this.time -= t;
            if (this.frame + 1 < FrameRenderer.getSequenceLength(this.sequence)) {
                this.frame++;
            } else if ((this.flags & 4) != 0) {
                this.frame = 0;
            } else {
                // A one-shot stops on its last frame, which draw keeps showing.
                this.flags &= ~2;
                return;
            }
        }
    }

    private int frameTime() {
        int t = FrameRenderer.getFrameDuration(this.sequence, this.frame);
        // Frames without a positive duration last 100 ms.
        return t > 0 ? t : 100;
    }

    public final void draw(Graphics g, int x, int y) {
        FrameRenderer.drawFrame(g, this.sequence, this.frame, x, y);
    }

    public final boolean isActive() {
        return (this.flags & 2) != 0;
    }
}
