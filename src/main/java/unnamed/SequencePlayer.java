/*
 * Plays one sequence from AnimationData by moving position between that sequence's window bounds
 * multiplied by scale. Each new position is pushed to the attached M3G node through animate. play
 * selects a sequence and resets position, update advances it by elapsed time, and getEvent and
 * getFlags match the current frame against the sequence's ranges.
 */
package unnamed;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

public class SequencePlayer
{
    private AnimationData data;
    public int sequence;
    private int scale;
    public int position;
    private int minPosition;
    private int maxPosition;
    public int rate;
    /**
     * Bit set of the FLAG_ constants. The no-argument constructor leaves it 0, so for such a
     * player update and play do nothing and getEvent and getFlags return -1.
     */
    private int state;
    public Node node;
    private static final int FLAG_LOOP=1 << 2;
    private static final int FLAG_ACTIVE=1 << 1;
    private static final int FLAG_REVERSE=1 << 3;
    private static final int FLAG_LOADED=1;

    protected SequencePlayer(AnimationData data)
    {
        this.data=data;
        sequence=-1;
        scale=40;
        rate=128;
        state=FLAG_LOADED;
    }

    public final void update(int elapsed)
    {
        int s=state;
        if((s&FLAG_LOADED)==0)return;
        if((s&FLAG_ACTIVE)==0)return;
        int cur=position;
        // A rate of 128 is normal speed: elapsed 50 advances 50 units at rate 128 and 25 units at
        // rate 64.
        int dt=(elapsed*rate)>>7;
        int range=maxPosition-minPosition;
        int newPos;
        if((s&FLAG_REVERSE)!=0)
        {
            newPos=cur-dt;
            if(newPos<minPosition)
            {
                // A looping pass wraps by one window length, but a step at least as long as the
                // window lands on maxPosition in either direction. Without looping, the player
                // stops at the bound and clears FLAG_ACTIVE.
                if((s&FLAG_LOOP)!=0)
                newPos=dt<range?newPos+range:maxPosition;
                else
                {
                    newPos=minPosition;s&=~FLAG_ACTIVE;
                }

            }

        }
        else
        {
            newPos=cur+dt;
            if(newPos>maxPosition)
            {
                if((s&FLAG_LOOP)!=0)
                newPos=dt<range?newPos-range:maxPosition;
                else
                {
                    newPos=maxPosition;s&=~FLAG_ACTIVE;
                }

            }

        }

        position=newPos;
        state=s;
        if(node!=null)
        ((Object3D)node).animate(newPos);
    }

    public final void play(int index,boolean flag,boolean loop)
    {
        if((state&FLAG_LOADED)==0)return;
        if(index>=data.minPos.length)return;
        if(index<0)return;
        sequence=(short)index;
        // Frames are stored multiplied by scale, so with scale 40, frames 2 to 10 give positions
        // 80 to 400.
        minPosition=data.minPos[index]*scale;
        maxPosition=data.maxPos[index]*scale;
        if((state&FLAG_REVERSE)!=0)
        position=maxPosition;
        else
        position=minPosition;
        int f=FLAG_ACTIVE|FLAG_LOADED;
        if(loop)
        f=FLAG_ACTIVE|FLAG_LOADED|FLAG_LOOP;
        // FLAG_REVERSE survives a new play call and decides which bound the position starts from
        // above.
        state=f|(state&FLAG_REVERSE);
        if(node!=null)
        ((Object3D)node).animate(position);
    }

    public final int getSequence()
    {
        return sequence;
    }

    public final boolean isPlaying()
    {
        if((state&FLAG_ACTIVE)!=0)
        return true;
        else
        return false;
    }

    public final int getPosition()
    {
        return position;
    }

    public final int getFrame()
    {
        return position/scale;
    }

    public final int getEvent()
    {
        if((state&FLAG_LOADED)==0)
        return-1;
        // With scale 40, position 200 is frame 5. Given ranges [3,6] with flags 1 and [5,9] with
        // flags 4, getEvent returns 0, the first match, and getFlags returns 1|4 = 5.
        int fr=position/scale;
        int count=data.getRangeCount(sequence);
        for(int i=0;i<count;i++)
        {
            int start=data.getRangeStart(sequence,i);
            int end=data.getRangeEnd(sequence,i);
            if(fr>=start&&fr<=end)
            return i;
        }

        return-1;
    }

    public final int getFlags()
    {
        if((state&FLAG_LOADED)==0)
        return-1;
        int sum=0;
        int fr=position/scale;
        int count=data.getRangeCount(sequence);
        for(int i=0;i<count;i++)
        {
            int start=data.getRangeStart(sequence,i);
            int end=data.getRangeEnd(sequence,i);
            if(fr>=start&&fr<=end)
            sum|=data.getRangeFlags(sequence,i);
        }

        return sum;
    }

    public final void stop(boolean flag)
    {
        state&=~FLAG_ACTIVE;
    }

    public final void rewind(int v)
    {
        position=minPosition;
        if(node!=null)
        ((Object3D)node).animate(position);
    }

    public final void setFrame(int v)
    {
        position=0;
        if(node!=null)
        ((Object3D)node).animate(position);
    }

    public SequencePlayer() {}
}
