/*
 * Loads per-sequence animation tables from resource 0 and serves them by sequence index. Each
 * sequence has a frame window (minPos/maxPos) and an optional list of frame ranges, each with a
 * start, an end and a flag word. Players made by createPlayer read minPos and maxPos directly and
 * the ranges through the getters, so load must have succeeded before play is called.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimationData
{
    short[] minPos;
    short[] maxPos;
    /**
     * These are parallel arrays: for sequence i, index j of each array describes one range, and
     * the row is null when the sequence declared no ranges.
     */
    private short[][] rangeStarts;
    private short[][] rangeEnds;
    private short[][] rangeFlags;
    public final boolean load(ResourceCache rc)
    {
        try
        {
            DataInputStream dis = new DataInputStream(rc.openResource(0));
            short count = dis.readShort();
            short[] mins = new short[count];
            short[] maxs = new short[count];
            short[][] starts = new short[count][];
            short[][] ends = new short[count][];
            short[][] flags = new short[count][];
            for (int i = 0; i < count; i++)
            {
                mins[i] = dis.readShort();
                maxs[i] = dis.readShort();
                short rangeCount;
                // A range count of zero or below leaves the three rows null, and getRangeCount
                // then reports 0. A negative sequence count throws inside the try instead, so load
                // returns false and keeps the old fields.
                if ((rangeCount = dis.readShort()) > 0)
                {
                    starts[i] = new short[rangeCount];
                    ends[i] = new short[rangeCount];
                    flags[i] = new short[rangeCount];
                    for (int j = 0; j < rangeCount; j++)
                    {
                        starts[i][j] = dis.readShort();
                        ends[i][j] = dis.readShort();
                        flags[i][j] = dis.readShort();
                    }
                }
            }
            dis.close();
            // fields are only replaced once the whole resource was read
            minPos = mins;
            maxPos = maxs;
            rangeFlags = flags;
            rangeStarts = starts;
            rangeEnds = ends;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
        return true;
    }

    public final SequencePlayer createPlayer()
    {
        return new SequencePlayer(this);
    }

    public final int getRangeCount(int seq)
    {
        return rangeStarts[seq] == null ? 0 : rangeStarts[seq].length;
    }
    
    public final int getRangeStart(int seq, int range)
    {
        return rangeStarts[seq][range];
    }

    public final int getRangeEnd(int seq, int range)
    {
        return rangeEnds[seq][range];
    }

    public final int getRangeFlags(int seq, int range)
    {
        return rangeFlags[seq][range];
    }

}
