/*
 * Loads sprite animation data from resources into static arrays and draws frames from it.
 * loadPalette, loadPartTable and loadFrames each read one resource and must have succeeded before
 * drawFrame or the size queries run, while loadImage fills the image slots that blit commands
 * reach through the part table. Each sequence is stored as one flat short command stream in which
 * every command starts with its type and takes commandSize(type) slots, and frameOffsets marks
 * where each frame begins. drawFrame walks one frame's commands on the plain or mirrored path, and
 * getFrameWidth and getFrameHeight walk the same stream to measure its extent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes and draws multi-part animation frames using part descriptors
 * from a separate image-region table.
 *
 * A frame is a sequence of drawing commands — image-region blits,
 * vector primitives (lines, rects, arcs, arrows) and palette colour changes.
 *
 * Animation playback is driven externally: callers pass a frame
 * index and a sequence id whose bit 0x4000 selects the mirrored path
 * of {@link #drawFrame}.
 */
public final class FrameRenderer implements KeyMap {

    // --- State ---
    private static byte [] palette;
    /**
     * One row per part: column 0 is the image slot index into images[0], and columns 1 to 4 are
     * the source x, y, width and height passed to drawRegion.
     */
    private static short[][] partTable;
    /**
     * A single row of five slots; the slot for an image id is its position in imageResources, and
     * a null slot makes blits that use it draw nothing.
     */
    private static Image[][]images = new Image[1][5];

    /** Per-frame duration in ms read from the frame data: frameDurations[seq][frame]. */
    private static short[][]frameDurations;
    /** Command offsets: frameOffsets[seq][frame] = offset into commands[seq]. */
    private static short[][] frameOffsets;
    /** Command stream of each sequence. */
    private static short[][]commands;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private FrameRenderer() {}

    /** Loads palette colours from the resource cache. */
    public static final boolean loadPalette(ResourceCache resourceManager) {

        DataInputStream dis = new DataInputStream(resourceManager.openResource(38));

        // The palette holds three bytes (red, green, blue) per colour, which applyPaletteColor
        // indexes as colour * 3.
        palette = new byte[AssetRegistry.sizeTable[38]];
        try{
            dis.read(palette);
            dis.close();
        }catch(Throwable t){
            return false;
        }

        return true;
    }

    /** Sets the graphics colour from a palette index. */
    public static final void applyPaletteColor(Graphics g, int colorpos){
        colorpos *=3;
        // Bytes are signed in Java, so each is masked with 0xff to give the 0 to 255 component
        // that setColor expects; for colour 2 this reads bytes 6, 7 and 8.
        g.setColor(palette[colorpos]&0xff,palette[colorpos+1]&0xff,palette[colorpos+2]&0xff);
    }

    /** Loads the image-region table used for frame blits. */
    public static final boolean loadPartTable(ResourceCache resourceManager)
    {
        try{
            // Each of the 137 records is one unsigned byte followed by four shorts, and the table
            // is built in a local so the field is replaced only after every record has been read.
            short[][] part_table             = new short[137][5];

            DataInputStream dis = new DataInputStream(resourceManager.openResource(48));
            for(int i = 0; i < 137; i++)
            {
                part_table[i][0] = (short)(dis.readUnsignedByte());

                part_table[i][1] = dis.readShort();
                part_table[i][2] = dis.readShort();
                part_table[i][3] = dis.readShort();
                part_table[i][4] = dis.readShort();
            }
            // A read failure jumps to the catch before this line, leaving any previously loaded
            // table in place.
            partTable = part_table;
            dis.close();
        }catch(Throwable t){
            return false;
        }

        return true;
    }

    /** Reads the frame data twice: once to size the arrays, once to fill them. */
    public static final boolean loadFrames(ResourceCache resourceManager){
        try{
            // The first pass parses the whole resource only to count frames and command slots per
            // sequence, so that each array can be allocated at its exact size before the second
            // pass fills it.
            DataInputStream sizingStream = new DataInputStream(resourceManager.openResource(1));

            short[][] frame_durations = new short[84][];
            short[][] frame_offsets = new short[84][];
            short[][] commands = new short[84][];
            for(int i=0;i!=84;++i){
                int commands_count = 0;
                // Record layout per sequence: an unsigned frame count, then per frame a short
                // duration and an unsigned part count, then per part an unsigned type byte
                // followed by its payload.
                int frame_count=sizingStream.readUnsignedByte();
                for(int j=0;j<frame_count;j++){
                    sizingStream.readShort();
                    int frame_part_count = sizingStream.readUnsignedByte();
                    for(int k=0;k<frame_part_count;k++){
                        int data_count = 0;
                        int type=sizingStream.readUnsignedByte();
                        // data_count is the payload length in bytes for each type, matching what
                        // the second pass reads: three shorts for 0 and 11, four shorts for 1 to
                        // 6, two shorts for 7, four shorts plus one byte for 8, 12 and 13, and one
                        // byte for 10.
                        switch(type){
                            case 0:
                            case 11:
                                data_count = 6;
                                break;
                            case 10:
                                data_count = 1;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                data_count = 8;
                                break;
                            case 7:
                                data_count = 4;
                                break;
                            case 8:
                            case 12:
                            case 13:
                                data_count = 9;
                                break;
                        }
                        for(int l=0;l<data_count;l++){
                            sizingStream.readByte();
                        }
                        // Slots needed in the stream are the payload fields plus one for the type;
                        // a type 0 part, for example, takes 6 bytes on disk but 4 slots here.
                        commands_count+=commandSize(type);
                    }
                }
                frame_durations[i]=new short[frame_count];
                frame_offsets[i]=new short[frame_count];
                commands[i]=new short[commands_count];
            }
            // The arrays are published before the second pass, so if it throws they are already in
            // place with only some entries filled.
            frameDurations = frame_durations;
            frameOffsets=frame_offsets;
            FrameRenderer.commands=commands;

            sizingStream.close();

            // The resource is reopened so the second pass starts again from its first byte.
            DataInputStream fillingStream = new DataInputStream(resourceManager.openResource(1));
            for(int i=0;i!=84;++i){
                int offset = 0;
                short[]commands_loc = commands[i];
                short[]frame_durations_loc = frame_durations[i];
                short[]frame_offsets_loc =frame_offsets[i];
                int frame_count = fillingStream.readUnsignedByte();
                for (int j = 0; j < frame_count; j++) {
                    frame_durations_loc[j] = fillingStream.readShort();
                    // Offsets are stored as shorts, so a sequence's stream can be indexed only up
                    // to 32767 slots.
                    frame_offsets_loc[j] = (short)offset;
                    int frame_part_count = fillingStream.readUnsignedByte();
                    for (int k = 0; k < frame_part_count; k++) {
                        int type = fillingStream.readUnsignedByte();
                        switch(type){
                            case 0:
                            case 11:
                                // For blit types the first short on disk is the part index, stored
                                // in slot 3, while slots 1 and 2 take the x and y offsets read
                                // after it.
                                commands_loc[offset+3]=fillingStream.readShort();
                                commands_loc[offset+1]=fillingStream.readShort();
                                commands_loc[offset+2]=fillingStream.readShort();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                commands_loc[offset+1] = fillingStream.readShort();
                                commands_loc[offset+2] = fillingStream.readShort();
                                commands_loc[offset+3] = fillingStream.readShort();
                                commands_loc[offset+4] = fillingStream.readShort();
                                break;
                            case 7:
                                commands_loc[offset+1] = fillingStream.readShort();
                                commands_loc[offset+2] = fillingStream.readShort();
                                break;
                            case 8:
                            case 12:
                            case 13:
                                commands_loc[offset+1] = fillingStream.readShort();
                                commands_loc[offset+2] = fillingStream.readShort();
                                commands_loc[offset+3] = fillingStream.readShort();
                                commands_loc[offset+4] = fillingStream.readShort();
                                commands_loc[offset+5] = (short)(fillingStream.readUnsignedByte());
                                // For type 12 the endpoints are swapped when needed so slot 1
                                // never exceeds slot 3; getFrameWidth relies on this to compute
                                // the width as slot 3 minus slot 1 without taking an absolute
                                // value.
                                if(type==12){
                                    if(commands_loc[offset+1]>commands_loc[offset+3]){
                                        short temp = commands_loc[offset+1];
                                        commands_loc[offset+1]=commands_loc[offset+3];
                                        commands_loc[offset+3]=temp;
                                        temp = commands_loc[offset+2];
                                        commands_loc[offset+2]=commands_loc[offset+4];
                                        commands_loc[offset+4]=temp;
                                    }
                                }
                                break;
                            case 10:
                                commands_loc[offset+1] = (short)(fillingStream.readUnsignedByte());
                                break;
                        }
                        // The type is written into the command's first slot after its payload
                        // fields, and the offset then advances by the same size the sizing pass
                        // counted.
                        commands_loc[offset] = (short)(type);
                        offset += commandSize(type);
                    }
                }
            }

            fillingStream.close();

        }catch(IOException t){
            return false;
        }
        return true;
    }

    /** Returns the command-stream size for a given command type. */
    private static final int commandSize(int type) {
        // Unknown types return 0, both when sizing the arrays and when stepping through a stream.
        switch (type) {
            case 0:
            case 11:
                return 4;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 5;
            case 7:
                return 3;
            case 8:
            case 12:
            case 13:
                return 6;
            case 10:
                return 2;
            default:
                return 0;
        }
    }

    /** Returns the end command index for a given frame. */
    private static final int frameEnd(int seq, int frame) {
        // The end of a frame is the start of the next one, or the stream length for the last; with
        // offsets {0, 4, 9} and a 15-slot stream, frame 1 ends at 9 and frame 2 at 15.
        short[] offsets = frameOffsets[seq];
        return (frame < offsets.length - 1) ? offsets[frame + 1] : commands[seq].length;
    }

    // =================== RESOURCE MANAGEMENT ===================

    /** Loads the image for the given id into its slot unless already loaded. */
    public static final boolean loadImage(ResourceCache resourceManager, int id) {
        // Linear search of the five-entry imageResources list; the matching position becomes the
        // slot in images[0].
        int x=0;
        while((x<5)&&(id!=imageResources[x]))
            x++;

        // An id that is not in the list cannot be loaded.
        if(x == 5)
            return false;

        // An image already in its slot is kept and reported as loaded without reading it again.
        if((images[0][x]) == null){
            Image img;
            images[0][x]= img = ResourceCache.loadImage(id);
            // A failed load leaves the slot null and returns false, so a later call tries again.
            if(img == null)
                return false;
        }

        return true;
    }

    /** Releases a previously loaded sprite-sheet image. */
    public static final boolean releaseImage(int id, int slot) {
        // Finds the slot the same way loadImage does; images has a single row, so only slot 0 is
        // in range for the slot argument.
        int x=0;

        while((x<5)&&(id!=imageResources[x]))
            x++;

        if (x == 5) {
            return false;
        }
        // Returns false when the slot is already empty, so true means an image was actually
        // dropped.
        if ((images[slot][x]) == null) {
            return false;
        }

        images[slot][x] = null;
        return true;
    }

    // =================== FRAME RENDERING ===================

    /** Draws one frame of a sequence at the given position; bit 0x4000 of the sequence id selects the mirrored path. */
    public static final void drawFrame(Graphics g, int sequenceId, int frame, int dx, int dy){
        // Negative ids draw nothing.
        if(sequenceId < 0)
            return;
        // Bit 0x4000 is cleared by the mask before use as an array index; id 0x4003, for example,
        // draws sequence 3 mirrored.
        if((sequenceId & 0x4000) != 0){
            sequenceId &= 0xFFFFBFFF;
            drawFrameMirrored(g, sequenceId, frame, dx, dy);
            return;
        }

        drawFrameUnmirrored(g, sequenceId, frame, dx, dy);
    }

    /** Non-mirrored frame path — draws all commands for one animation frame. */
    private static final void drawFrameUnmirrored(Graphics g, int sequenceId, int frame, int dx, int dy){
        Image[] image_loc = images[0];
        short[][] part_table_loc = partTable;
        short[] commands_loc = commands[sequenceId];

        int index = frameOffsets[sequenceId][frame];int end = frameEnd(sequenceId, frame);

        // Each command is skipped by its own size, so the loop visits only the command starts
        // between this frame's offset and the next frame's.
        for(int i=index;i<end;i+=commandSize(commands_loc[i])) {
            int command = commands_loc[i];

            if(command == 0){
                // Slot 3 holds the part index, and the part's first column names the image slot;
                // the 0xFFFF mask treats that column as unsigned.
                short[] part = part_table_loc[commands_loc[i + 3]];
                Image img = image_loc[part[0]&0xFFFF];
                if (img != null)
                    g.drawRegion(img, part[1], part[2], part[3], part[4], 0, dx + commands_loc[i + 1], dy + commands_loc[i + 2], 20);
            }else if(command == 11){
                short[] part = part_table_loc[commands_loc[i + 3]];
                Image img = image_loc[part[0]&0xFFFF];
                if(img != null)
                    g.drawRegion(img, part[1], part[2], part[3], part[4], 2, dx + commands_loc[i +1], dy + commands_loc[i +2], 20);
            }else{
                    switch(command){
                        case 3:
                            // MIDP drawRect and drawArc cover one pixel more than their width and
                            // height, so 1 is subtracted to make the outline fill exactly the
                            // stored size, while fillRect and fillArc take the size as is.
                            g.drawRect(dx + commands_loc[i +1], dy + commands_loc[i +2], commands_loc[i +3]-1, commands_loc[i +4]-1);
                            break;
                        case 4:
                            g.fillRect(dx + commands_loc[i +1], dy + commands_loc[i + 2], commands_loc[i + 3], commands_loc[i + 4]);
                            break;
                        case 8:
                            g.drawLine(dx + commands_loc[i +1], dy + commands_loc[i +2], dx + commands_loc[i +3], dy + commands_loc[i +4]);
                            break;
                        case 5:
                            g.drawArc(dx + commands_loc[i +1], dy + commands_loc[i +2], commands_loc[i +3]-1, commands_loc[i +4]-1, 0, 360);
                            break;
                        case 6:
                            g.fillArc(dx + commands_loc[i +1], dy + commands_loc[i +2], commands_loc[i +3], commands_loc[i +4], 0, 360);
                            break;
                        case 10:
                            // A colour command changes the colour used by every later primitive in
                            // this frame and stays set on the Graphics object afterward.
                            applyPaletteColor(g, commands_loc[i+1]);
                            break;
                        case 13:
                            int ax = dx + commands_loc[i+1];
                            int ay= dy + commands_loc[i+2];

                            int bx = dx + commands_loc[i+3];
                            int by = dy + commands_loc[i+4];
                            int sz=commands_loc[i+5];

                            // Builds a thick line from endpoint b to a: dxf and dyf are divided by
                            // the length to give the direction scaled by 1 << 16, and its
                            // perpendicular (-ny, nx) supplies the sideways step.
                            int dxf = ax-bx;
                            int dyf = ay-by;
                            int length = (FixedMath.sqrt(dxf*dxf+dyf*dyf))>>8;
                            int nx = (dxf<<16)/length;
                            int ny = (dyf<<16)/length;
                            int n1 = -ny,n2 = nx;

                            // Each endpoint is moved half of sz to either side along the
                            // perpendicular, and shifting right by 16 removes the 1 << 16 scale,
                            // giving the four corners of the band.
                            int ax1 = ax + ((-(sz>>1)*n1)>>16), ay1 = ay + ((-(sz>>1)*n2)>>16);
                            int bx1 = bx + ((-(sz>>1)*n1)>>16), by1 = by + ((-(sz>>1)*n2)>>16);
                            int ax2 = ax + (((sz>>1)*n1)>>16), ay2 = ay + (((sz>>1)*n2)>>16);
                            int bx2 = bx + (((sz>>1)*n1)>>16), by2 = by + (((sz>>1)*n2)>>16);
                            // The two triangles share the diagonal from the first corner at a to
                            // the second corner at b, so together they fill the quadrilateral, and
                            // the centre line covers the axis when the band is thinner than a
                            // pixel.
                            g.fillTriangle(ax1,ay1,ax2,ay2,bx2,by2);
                            g.drawLine(ax, ay, bx, by);
                            g.fillTriangle(ax1,ay1,bx1,by1,bx2,by2);
                            break;
                    }
            }
        }
    }
    /** Mirrored frame path — applies horizontal mirror to all commands. */
    private static final void drawFrameMirrored(Graphics g,int sequenceId, int frame,int dx,int dy){
        Image[] image_loc = images[0];
        short[][]part_table_loc = partTable;
        short[]commands_loc = commands[sequenceId];

        // The mirrored path walks the same command range as the plain path; only the drawing of
        // each command differs.
        int index = frameOffsets[sequenceId][frame];
        int end = frameEnd(sequenceId, frame);

        for(int i=index;i<end;i+=commandSize(commands_loc[i])) {
            int command = commands_loc[i];

            if(command == 0){
                short[] part = part_table_loc[commands_loc[i + 3]];
                Image img = image_loc[part[0]&0xFFFF];
                // Each shape is reflected about dx: a part at offset x with width w is placed from
                // dx - x - w to dx - x, so with dx 100, x 2 and w 10 it spans 88 to 98, mirroring
                // 102 to 112.
                if (img != null)
                    g.drawRegion(img, part[1], part[2], part[3], part[4], 2, dx - commands_loc[i + 1] - (part[3]), dy + commands_loc[i + 2], 20);
            }else if(command == 11){
                short[] part = part_table_loc[commands_loc[i + 3]];
                Image img = image_loc[part[0]&0xFFFF];
                if(img != null)
                    g.drawRegion(img, part[1], part[2], part[3], part[4], 0, dx - commands_loc[i +1] - (part[3]), dy + commands_loc[i +2], 20);
            }else{
                switch(command){
                    case 3:
                        g.drawRect(dx - commands_loc[i +1] - commands_loc[i +3], dy + commands_loc[i +2], commands_loc[i +3]-1, commands_loc[i +4]-1);
                        break;
                    case 4:
                        g.fillRect(dx - commands_loc[i +1] - commands_loc[i +3], dy + commands_loc[i + 2], commands_loc[i + 3], commands_loc[i + 4]);
                        break;
                    case 8:
                    case 13:
                        // Lines are mirrored by negating both endpoint x offsets, which needs no
                        // width correction.
                        g.drawLine(dx - commands_loc[i +1], dy + commands_loc[i +2], dx - commands_loc[i +3], dy + commands_loc[i +4]);
                        break;
                    case 5:
                        g.drawArc(dx - commands_loc[i +1] - commands_loc[i +3], dy + commands_loc[i +2], commands_loc[i +3]-1, commands_loc[i +4]-1, 0, 360);
                        break;
                    case 6:
                        g.fillArc(dx - commands_loc[i +1] - commands_loc[i +3], dy + commands_loc[i +2], commands_loc[i +3], commands_loc[i +4], 0, 360);
                        break;
                    case 10:
                        applyPaletteColor(g, commands_loc[i+1]);
                        break;
                }
            }
        }
    }

    // =================== ANIMATION QUERIES ===================

    /** Returns the total number of animation frames for a given animation id. */
    public static final int getSequenceLength(int anim){
        // Masks off the mirror bit so mirrored and plain ids report the same count.
        return frameDurations[anim&0xFFFFBFFF].length;
    }

    /** Returns how long a frame lasts, in ms. */
    public static final short getFrameDuration(int anim, int frame){
        return frameDurations[anim&0xFFFFBFFF][frame];
    }

    /** Returns the bounding-box width of the first frame of a sequence. */
    public static final int getFrameWidth(int anim, int frame) {
        int lowestX = Integer.MAX_VALUE;
        int highestX = Integer.MIN_VALUE;

        // Measures frame 0 of the sequence, after clearing the mirror bit, and returns 0 for a
        // frame with no commands.
        short[] commands_loc = commands[anim &= (~0x4000)];
        int index=frameOffsets[anim][0];
        int end = frameEnd(anim,0);
        if(index==end){
            return 0;
        }
        for(index=index;index<end;index+=commandSize(commands_loc[index])){
            int t_low,t_high;
            // Colour commands have no position, so they take no part in the bounds.
            if(commands_loc[index] == 10)
                continue;
            // Each command yields its left edge t_low and right edge t_low + extent; blits take
            // their width from the part table and shapes from slot 3.
            switch(commands_loc[index]){

                case 11:
                case 0:
                    t_high=commands_loc[index+3];
                    t_high = partTable[t_high&0xFFFF][3];
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    t_high = commands_loc[index + 3];
                    break;
                case 12:
                    int gx1=commands_loc[index + 1];
                    int gx2=commands_loc[index + 3];
                    t_high = gx2-gx1;
                    break;
                // Lines may run in either direction, so the extent is the absolute x difference
                // and the left edge is the smaller x.
                case 8:
                case 13:
                    t_high = Math.abs(commands_loc[index + 1]-commands_loc[index + 3]);
                    break;
                default: t_high=0;break;

            }
            // Types outside the listed cases count as a point at x 0 with no width.
            t_low=0;
            switch(commands_loc[index]){
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                case 12:
                    t_low=commands_loc[index + 1];
                    break;
                case 8:
                case 13:
                    int gx1=commands_loc[index + 1];
                    int gx2=commands_loc[index + 3];
                    t_low = gx1<gx2 ? gx1 : gx2;
                    break;
            }
            // For example, a blit at x -5 with width 20 and a rectangle at x 10 with width 30 give
            // lows -5 and 10 and highs 15 and 40, so the width is 40 - (-5) = 45.
            t_high += t_low;
            if(t_low<lowestX) lowestX=t_low;
            if(t_high>highestX) highestX=t_high;
        }

        return highestX-lowestX;
    }

    /** Returns the bounding-box height of the first frame of a sequence. */
    public static final int getFrameHeight(int anim, int frame){
        int lowestY = Integer.MAX_VALUE;
        int highestY = Integer.MIN_VALUE;

        // Mirrors getFrameWidth on the y columns: slot 2 for the top edge, slot 4 or part column 4
        // for the extent.
        short[] commands_loc = commands[anim &= (~0x4000)];
        int index=frameOffsets[anim][0];
        int end = frameEnd(anim,0);
        if(index==end){
            return 0;
        }
        for(index=index;index<end;index+=commandSize(commands_loc[index])){
            int t_low,t_high;
            if(commands_loc[index] == 10)
                continue;
            switch(commands_loc[index]){

                case 11:
                case 0:
                    t_high=commands_loc[index+3];
                    t_high = partTable[t_high&0xFFFF][4];
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    t_high = commands_loc[index + 4];
                    break;
                // Type 12 endpoints are swapped only by x at load time, so this y difference can
                // come out negative, which lowers the top-plus-height value used for the bottom
                // edge.
                case 12:
                    int gx1=commands_loc[index + 2];
                    int gx2=commands_loc[index + 4];
                    t_high = gx2-gx1;
                    break;
                case 8:
                case 13:
                    t_high = Math.abs(commands_loc[index + 2]-commands_loc[index +4]);
                    break;
                default: t_high=0;break;

            }
            t_low=0;
            switch(commands_loc[index]){
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                case 12:
                    t_low=commands_loc[index + 2];
                    break;
                case 8:
                case 13:
                    int gx1=commands_loc[index + 2];
                    int gx2=commands_loc[index + 4];
                    t_low = gx1<gx2 ? gx1 : gx2;
                    break;
            }
            t_high += t_low;
            if(t_low<lowestY) lowestY=t_low;
            if(t_high>highestY) highestY=t_high;
        }

        return highestY-lowestY;
    }
}
