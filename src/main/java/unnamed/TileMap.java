package unnamed;

import java.util.Vector;

/**
 * The track: segments (length, curve class -3..3, flags, width, rise) turned into a centreline sampled one
 * track unit apart, and one cursor per sprite. Positions, points and tangents are 16.16 track units.
 * A curve class c turns the heading by c * CURVE_RATE per unit; c > 0 bends toward +x (left when heading +z).
 */
public final class TileMap {
    /** Segment flag: a junction, where traffic holds and cross traffic appears. */
    static final int JUNCTION = 2;

    /** Heading change per unit of length of curve class 1 (a quarter turn over 30 units). */
    private static final int CURVE_RATE = 3431;

    private final boolean closed;
    private final int length;
    private final int[] segStart, segCurve, segFlags, segWidth, segGrade;
    private final int[] sampleX, sampleY, sampleZ, sampleHeading;
    private int[] cursorPos = new int[0], cursorSeg = new int[0];
    private int[][] cursorPoint = new int[0][], cursorTangent = new int[0][];
    private int cursorCount;

    /**
     * Builds a track from segment rows of 16.16 numbers: length (whole units), curve class, flags, width and
     * optionally rise (height gained over the segment). A closed track is bent shut: the gap left by the
     * integration is spread over the whole lap.
     */
    TileMap(int[][] rows, boolean closed) {
        this.closed = closed;
        int n = rows.length;
        segStart = new int[n + 1];
        segCurve = new int[n];
        segFlags = new int[n];
        segWidth = new int[n];
        segGrade = new int[n];
        int units = 0;
        for (int i = 0; i < n; i++) {
            int[] row = rows[i];
            int len = row[0] >> 16;
            segStart[i] = units << 16;
            segCurve[i] = Math.max(-3, Math.min(3, row[1] >> 16));
            segFlags[i] = row[2] >> 16;
            segWidth[i] = row[3];
            segGrade[i] = row.length > 4 ? row[4] / len : 0;
            units += len;
        }
        segStart[n] = units << 16;
        length = units << 16;
        sampleX = new int[units + 1];
        sampleY = new int[units + 1];
        sampleZ = new int[units + 1];
        sampleHeading = new int[units + 1];
        int seg = 0;
        for (int i = 0; i < units; i++) {
            while (segStart[seg + 1] <= i << 16) {
                seg++;
            }
            int turn = segCurve[seg] * CURVE_RATE;
            int mid = sampleHeading[i] + (turn >> 1);
            sampleX[i + 1] = sampleX[i] + FixedMath.sin(mid);
            sampleY[i + 1] = sampleY[i] + segGrade[seg];
            sampleZ[i + 1] = sampleZ[i] + FixedMath.cos(mid);
            sampleHeading[i + 1] = sampleHeading[i] + turn;
        }
        if (closed) {
            int ex = sampleX[units], ey = sampleY[units], ez = sampleZ[units];
            for (int i = 1; i <= units; i++) {
                sampleX[i] -= (int) ((long) ex * i / units);
                sampleY[i] -= (int) ((long) ey * i / units);
                sampleZ[i] -= (int) ((long) ez * i / units);
            }
        }
    }

    /** Loads track {@code id} from the track resource: a "track id closed" line, then one segment per line. */
    static TileMap load(int id) {
        Vector lines = TextUtil.readLines(GameScreen.getInstance().getResources().openResource(9));
        Vector rows = new Vector();
        boolean inTrack = false, closed = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int[] values = TextUtil.numbers(line, 16);
            if (line.startsWith("track")) {
                inTrack = values[0] >> 16 == id;
                closed |= inTrack && values[1] != 0;
            } else if (inTrack) {
                rows.addElement(values);
            }
        }
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return new TileMap(table, closed);
    }

    /** Returns a new cursor, placed at the start. */
    public final int allocate() {
        if (cursorCount == cursorPos.length) {
            int size = cursorCount + 16;
            int[] pos = new int[size], seg = new int[size];
            int[][] point = new int[size][], tangent = new int[size][];
            System.arraycopy(cursorPos, 0, pos, 0, cursorCount);
            System.arraycopy(cursorSeg, 0, seg, 0, cursorCount);
            System.arraycopy(cursorPoint, 0, point, 0, cursorCount);
            System.arraycopy(cursorTangent, 0, tangent, 0, cursorCount);
            cursorPos = pos;
            cursorSeg = seg;
            cursorPoint = point;
            cursorTangent = tangent;
        }
        int cur = cursorCount++;
        cursorPoint[cur] = new int[3];
        cursorTangent[cur] = new int[3];
        setPosition(cur, 0);
        return cur;
    }

    /** Moves the cursor by a signed distance: around a closed track, or up to an end of an open one. */
    public final void move(int cur, int delta) {
        setPosition(cur, cursorPos[cur] + delta);
    }

    /** Puts the cursor at an along-track position and refreshes its segment, point and tangent. */
    public final void setPosition(int cur, int pos) {
        if (closed) {
            pos %= length;
            if (pos < 0) {
                pos += length;
            }
        } else {
            pos = Math.max(0, Math.min(length, pos));
        }
        cursorPos[cur] = pos;
        int seg = cursorSeg[cur];
        while (seg > 0 && pos < segStart[seg]) {
            seg--;
        }
        while (seg < segCurve.length - 1 && pos >= segStart[seg + 1]) {
            seg++;
        }
        cursorSeg[cur] = seg;
        int i = Math.min(pos >> 16, sampleX.length - 2);
        int f = pos - (i << 16);
        int[] point = cursorPoint[cur];
        point[0] = sampleX[i] + FixedMath.mul(sampleX[i + 1] - sampleX[i], f);
        point[1] = sampleY[i] + FixedMath.mul(sampleY[i + 1] - sampleY[i], f);
        point[2] = sampleZ[i] + FixedMath.mul(sampleZ[i + 1] - sampleZ[i], f);
        int heading = sampleHeading[i] + FixedMath.mul(sampleHeading[i + 1] - sampleHeading[i], f);
        int[] tangent = cursorTangent[cur];
        tangent[0] = FixedMath.sin(heading);
        tangent[1] = segGrade[seg];
        tangent[2] = FixedMath.cos(heading);
    }

    public final int getPosition(int cur) {
        return cursorPos[cur];
    }

    public final int getLength() {
        return length;
    }

    public final boolean isClosed() {
        return closed;
    }

    /** Centreline point (x, y, z) at the cursor; the array is the cursor's own. */
    public final int[] getPoint(int cur) {
        return cursorPoint[cur];
    }

    /** Unit direction of travel (x, z) at the cursor, with the climb per unit as y. */
    public final int[] getTangent(int cur) {
        return cursorTangent[cur];
    }

    /** Signed distance from cursor a ahead to cursor b (> 0 when b is ahead). */
    public final int getGap(int a, int b) {
        return offsetBetween(cursorPos[a], cursorPos[b]);
    }

    /** Signed distance from position a to position b, the shorter way round on a closed track. */
    public final int offsetBetween(int a, int b) {
        int d = b - a;
        if (closed) {
            int half = length >> 1;
            if (d > half) {
                d -= length;
            } else if (d < -half) {
                d += length;
            }
        }
        return d;
    }

    public final int getSegment(int cur) {
        return cursorSeg[cur];
    }

    public final int getSegmentCount() {
        return segCurve.length;
    }

    /** Along-track position where the segment starts. */
    public final int getSegmentStart(int seg) {
        return segStart[seg];
    }

    public final int getCurve(int seg) {
        return segCurve[seg];
    }

    public final int getSegmentFlags(int seg) {
        return segFlags[seg];
    }

    public final int getSegmentWidth(int seg) {
        return segWidth[seg];
    }

    /** Climb per unit of length of the segment (16.16, < 0 downhill). */
    public final int getGrade(int seg) {
        return segGrade[seg];
    }
}
