/*
 * Keeps a char array with a separate used length, grows the array on demand as text is appended,
 * and builds formatted copies that replace %0..%9 placeholders with argument buffers.
 */
package unnamed;

/**
 * Growable character buffer used for all game texts.
 */
public final class TextBuffer {
    /**
     * Capacity may exceed length, and chars past length are leftovers that no method reads as
     * text.
     */
    char[] chars;
    int length;

    public TextBuffer(int capacity, int initialLength) {
        // Capacity is at least initialLength, so the first length already fits in the array.
        this.chars = new char[Math.max(capacity, initialLength)];
        this.length = initialLength;
    }

    public TextBuffer(String s) {
        this.chars = s.toCharArray();
        this.length = this.chars.length;
    }

    private void ensure(int n) {
        if (n > this.chars.length) {
            // Grows to at least twice the old capacity plus 16, so repeated single-char appends
            // rarely reallocate; for example, capacity 0 with n = 1 becomes 16.
            char[] c = new char[Math.max(n, this.chars.length * 2 + 16)];
            // Only the used part is copied.
            System.arraycopy(this.chars, 0, c, 0, this.length);
            this.chars = c;
        }
    }

    public final TextBuffer append(TextBuffer t) {
        int n = t.length;
        this.ensure(this.length + n);
        System.arraycopy(t.chars, 0, this.chars, this.length, n);
        this.length += n;
        return this;
    }

    public final TextBuffer append(String s) {
        int n = s.length();
        this.ensure(this.length + n);
        s.getChars(0, n, this.chars, this.length);
        this.length += n;
        return this;
    }

    public final TextBuffer append(int v) {
        return this.append(String.valueOf(v));
    }

    public final void setLength(int n) {
        // Raising the length exposes whatever chars sit in the array up to n.
        this.ensure(n);
        this.length = n;
    }

    public final int length() {
        return this.length;
    }

    public final String toString() {
        return new String(this.chars, 0, this.length);
    }

    /**
     * Returns a new buffer with every %0..%9 replaced by the argument of that index (missing ones are dropped).
     */
    public final TextBuffer format(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(this.length + 32, 0);
        char[] c = this.chars;
        for (int i = 0; i < this.length; i++) {
            // Looks at the next char as a digit, or uses -1 at the last char, so a trailing '%' is
            // copied unchanged.
            int a = i + 1 < this.length ? c[i + 1] - '0' : -1;
            if (c[i] == '%' && a >= 0 && a <= 9) {
                if (a < args.length && args[a] != null) {
                    out.append(args[a]);
                }
                // Skips the digit as well; for example, "a%1b" with args {x, y} gives "ayb", and
                // %5 with two args is dropped.
                i++;
            } else {
                out.ensure(out.length + 1);
                out.chars[out.length++] = c[i];
            }
        }
        return out;
    }
}
