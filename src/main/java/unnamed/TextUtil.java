package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Text helpers over the game's string table and its text data files.
 */
public final class TextUtil {
    /** Appends string id to out and returns out. */
    public static TextBuffer format(int id, TextBuffer out) {
        // The text is looked up through the running GameScreen, so this needs a started game.
        return out.append(GameScreen.getInstance().getTextLayer().getText(id));
    }

    /** The lines of a UTF-8 text resource that are not empty and do not start with '#', trimmed. */
    static Vector readLines(InputStream in) {
        Vector lines = new Vector();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            // Reads until read returns -1, the end of the stream.
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            // Splits on '\n' only. trim also drops the '\r' of CRLF endings and any surrounding
            // blanks.
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
            }
        } catch (Exception e) {
            // Any read or decoding failure is logged and yields an empty Vector, not an exception.
            AppContext.log("text: " + e);
        }
        return lines;
    }

    /**
     * The numbers of a line times 2^shift ("-1.25" = -81920 with shift 16); "0x" starts a hexadecimal number;
     * any other character separates them.
     */
    static int[] numbers(String line, int shift) {
        int len = line.length(), count = 0;
        // Each number takes at least one character, so len slots always suffice.
        int[] out = new int[len];
        for (int i = 0; i < len; i++) {
            // A '-' counts as a sign only directly before a digit. "a-b" holds no number, and "-1"
            // gives -(1 << shift).
            boolean negative = line.charAt(i) == '-' && i + 1 < len && Character.isDigit(line.charAt(i + 1));
            if (!negative && !Character.isDigit(line.charAt(i))) {
                continue;
            }
            if (negative) {
                i++;
            }
            // "0x" works after a sign too ("-0x10" is -16). With no hex digits after it, the value
            // is 0.
            int radix = line.startsWith("0x", i) ? 16 : 10, whole = 0, frac = 0, scale = 1;
            if (radix == 16) {
                i += 2;
            }
            for (int digit; i < len && (digit = Character.digit(line.charAt(i), radix)) >= 0; i++) {
                whole = whole * radix + digit;
            }
            if (i + 1 < len && line.charAt(i) == '.' && Character.isDigit(line.charAt(i + 1))) {
                // At most five fraction digits are taken, so scale is at most 100000.
                for (i++; i < len && Character.isDigit(line.charAt(i)) && scale < 100000; i++) {
                    frac = frac * 10 + line.charAt(i) - '0';
                    scale *= 10;
                }
            }
            // "1.25" with shift 16: 1 << 16 = 65536, plus (25 << 16) / 100 = 16384, gives 81920.
            // The long keeps frac << shift from overflowing.
            int value = (whole << shift) + (int) (((long) frac << shift) / scale);
            out[count++] = negative ? -value : value;
        }
        int[] result = new int[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
