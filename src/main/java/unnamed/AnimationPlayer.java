/*
 * Loads a packed stream of layout groups and plays them back as timed drawings on a MIDP Graphics.
 * load fills flat short arrays with each group's entries, base coordinate quads, keyframe runs and
 * drawing commands, and records each group's start offsets so later methods can slice their group
 * out of the shared arrays. Each render call copies a group's base values, applies its keyframes
 * at the given timeline position, then walks its commands; each command consumes one or two
 * coordinate quads plus its own operands to fill, draw text, images or tiles, or draw another
 * group. update advances the 16.16 timers behind auto-scroll and marquee text, and updateEffects
 * must run before each frame's renders so the effect pool is reused from its first slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
    /**
     * RGB triples, three ints per colour, so colour n starts at index n * 3; opcode 0 indexes it
     * this way.
     */
    private int[] palette;
    /**
     * Resource ids read from the stream; images[i] holds the picture for imageIds[i], or null
     * until loadImage succeeds for that slot.
     */
    private int[] imageIds;
    private Image[] images;
    /**
     * Fixed pool of eight effects, handed out in order by opcode 3 during a frame.
     */
    private Effect[] effects;
    /**
     * Next free effect slot; each opcode 3 draw raises it and updateEffects sets it back to zero.
     */
    private int effectIndex;
    /**
     * Triples of value, type and key per group: getValueAt reads type 0 entries, findByKey type 1
     * and findAtLeast type 2.
     */
    private short[] entries;
    /**
     * Quads per coordinate: two shorts, then two unsigned bytes, which render reads as a fixed x
     * and y offset and a 0..255 share of the width and height.
     */
    private short[] baseValues;
    /**
     * Same size as baseValues; render overwrites a group's range with its base values and then the
     * keyframed ones, so the range is only meaningful while that group is drawn.
     */
    private short[] workingValues;
    /**
     * Triples of packed slot and ease mode, keyframe time and target value, grouped into
     * consecutive runs per slot.
     */
    private short[] keyframes;
    /**
     * Each opcode is followed by the operands load reads for it; render must step over exactly the
     * same count or every later command of the group is misread.
     */
    private short[] commands;
    /**
     * Each of these four arrays has one entry per group plus a closing one equal to the total, so
     * group g spans starts[g] up to but excluding starts[g + 1].
     */
    private short[] entryStarts;
    private short[] valueStarts;
    private short[] keyframeStarts;
    private short[] commandStarts;
    private TextLayer painter;
    private ResourceCache imageLoader;
    private BaseScreen host;
    /**
     * animTime, scrollPos and pulseTime are 16.16 fixed-point values; readers shift right by 16 to
     * get whole pixels.
     */
    private int animTime;
    private int scrollPos;
    private int pulseTime;
    /**
     * Countdown in dt units set by notifyChange; pulseTime stays frozen until it reaches zero or
     * below.
     */
    private int startDelay;
    /**
     * Set by handleInput and read by update to move scrollPos each frame.
     */
    private boolean scrollReverse = false;
    private boolean scrollForward = false;
    /**
     * Per opcode, 1 when the command takes a single point (one quad) and 2 when it takes a
     * rectangle (two quads); filled in the static block.
     */
    private static final int[] argCounts;
    /**
     * When false, opcodes 5 and 10 of group 1 are skipped if they start in the left quarter of the
     * width.
     */
    private boolean interactive = true;
    /**
     * Item id whose wrapped text is held in itemText; -1 means nothing is held.
     */
    public static int currentId;
    private static TextBuffer formatBuffer;
    private static TextBuffer itemText;
    /**
     * Layout output for drawItemEntry, whose element 0 is the line count; null until a constructor
     * allocates it.
     */
    private static short[] scratch;
    /**
     * Thumb offset from the scrollbar track top, kept between calls because the thumb is drawn
     * before it is recomputed.
     */
    private int scrollOffset = 0;

    /**
     * Allocates the shared layout array with zero lines and clears the held item id before
     * parsing, so every new player starts with an empty item text cache.
     */
    public AnimationPlayer(DataInputStream stream, TextLayer painter, ResourceCache imageLoader, Renderer renderer) {
        this.painter = painter;
        this.imageLoader = imageLoader;
        scratch = new short[255];
        scratch[0] = 0;
        currentId = -1;
        try {
            this.load(stream);
        }
        catch (IOException ex) {
            // A read error ends parsing early; fields assigned before the failure remain, and the
            // effect pool is only created when parsing completes.
            return;
        }
    }

    private void load(final DataInputStream is) throws IOException {
        // Number of groups; every per-group section below repeats that many times.
        final byte group = is.readByte();
        // The count byte is multiplied by three because each colour is stored as three unsigned
        // bytes.
        final int[] palette = new int[is.readByte() * 3];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = is.readUnsignedByte();
        }
        this.palette = palette;
        final byte imageCount = is.readByte();
        this.imageIds = new int[imageCount];
        this.images = new Image[imageCount];
        for (int j = 0; j < imageCount; ++j) {
            this.imageIds[j] = readShortSafe(is);
        }
        // These totals size the flat arrays, so they must equal the sum of what the groups hold or
        // a write runs past an array end.
        final short totalCommands = is.readShort();
        final short totalBaseValues = is.readShort();
        final short totalKeyframes = is.readShort();
        final short totalEntries = is.readShort();
        // group + 1 slots leave room for the closing offsets written after the loop.
        this.entryStarts = new short[group + 1];
        this.valueStarts = new short[group + 1];
        this.keyframeStarts = new short[group + 1];
        this.commandStarts = new short[group + 1];
        this.entries = new short[totalEntries];
        this.commands = new short[totalCommands];
        this.baseValues = new short[totalBaseValues];
        this.workingValues = new short[totalBaseValues];
        this.keyframes = new short[totalKeyframes];
        short entryIdx = 0;
        short valueIdx = 0;
        short keyframeIdx = 0;
        short commandIdx = 0;
        int k;
        for (k = 0; k < group; ++k) {
            // Offsets are recorded before the group's data is read, so they point at the first
            // element this group writes.
            this.entryStarts[k] = entryIdx;
            this.valueStarts[k] = valueIdx;
            this.keyframeStarts[k] = keyframeIdx;
            this.commandStarts[k] = commandIdx;
            final byte instructionCount = is.readByte();
            final byte entryCount = is.readByte();
            // Each entry takes three slots, so an entryCount of 4 advances entryIdx by 12.
            for (int l = 0; l < entryCount; ++l) {
                this.entries[entryIdx++] = is.readShort();
                this.entries[entryIdx++] = is.readByte();
                this.entries[entryIdx++] = is.readByte();
            }
            final byte baseCount = is.readByte();
            // Four slots per coordinate quad; the unsigned reads keep both share bytes in 0..255.
            for (int l = 0; l < baseCount; ++l) {
                this.baseValues[valueIdx++] = is.readShort();
                this.baseValues[valueIdx++] = is.readShort();
                this.baseValues[valueIdx++] = (short) is.readUnsignedByte();
                this.baseValues[valueIdx++] = (short) is.readUnsignedByte();
            }
            final short runCount = is.readShort();
            for (int l = 0; l < runCount; ++l) {
                // the ease mode is packed into the two top bits of the target slot
                this.keyframes[keyframeIdx] = is.readShort();
                // A mode byte of 1 adds 0x4000 and 2 adds 0x8000; render recovers it with >> 14 &
                // 3 and takes the slot with & 0x3FFF.
                this.keyframes[keyframeIdx++] |= is.readByte() << 14;
                this.keyframes[keyframeIdx++] = is.readShort();
                this.keyframes[keyframeIdx++] = is.readShort();
            }
            // Operand counts must match render: one for opcodes 0, 1, 2, 3 and 8, three for 4 and
            // 5, five for 6, 7, 9 and 10, and two for 11.
            for (int l = 0; l < instructionCount; ++l) {
                final short opcode = this.commands[commandIdx++] = is.readByte();
                switch (opcode) {
                    case 0: {
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                    case 1: {
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                    case 2: {
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                    case 3: {
                        this.commands[commandIdx++] = readShortSafe(is);
                        break;
                    }
                    case 4: {
                        this.commands[commandIdx++] = readShortSafe(is);
                        this.commands[commandIdx++] = is.readShort();
                        this.commands[commandIdx++] = is.readShort();
                        break;
                    }
                    case 5: {
                        this.commands[commandIdx++] = is.readShort();
                        this.commands[commandIdx++] = is.readShort();
                        this.commands[commandIdx++] = readShortSafe(is);
                        break;
                    }
                    case 6: {
                        this.commands[commandIdx++] = is.readShort();
                        this.commands[commandIdx++] = is.readShort();
                        this.commands[commandIdx++] = readShortSafe(is);
                        this.commands[commandIdx++] = is.readByte();
                        this.commands[commandIdx++] = is.readByte();
                        break;
                    }
                    case 7: {
                        this.commands[commandIdx++] = readShortSafe(is);
                        this.commands[commandIdx++] = is.readShort();
                        this.commands[commandIdx++] = readShortSafe(is);
                        this.commands[commandIdx++] = is.readByte();
                        this.commands[commandIdx++] = is.readByte();
                        break;
                    }
                    case 8: {
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                    case 9: {
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                    case 10: {
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                    case 11: {
                        this.commands[commandIdx++] = readShortSafe(is);
                        this.commands[commandIdx++] = (short) is.readUnsignedByte();
                        break;
                    }
                }
            }
        }
        // Closing offsets: the last group ends where the totals filled so far end.
        this.entryStarts[k] = entryIdx;
        this.valueStarts[k] = valueIdx;
        this.keyframeStarts[k] = keyframeIdx;
        this.commandStarts[k] = commandIdx;
        this.effects = new Effect[8];
        for (int l = 0; l < this.effects.length; ++l) {
            this.effects[l] = new Effect();
        }
    }

    /**
     * Returns -1 instead of throwing when the read fails, so the caller stores -1 and carries on
     * reading.
     */
    private static short readShortSafe(final DataInputStream dis) {
        try {
            return dis.readShort();
        }
        catch (IOException ex) {
            return -1;
        }
    }

    public final void setHost(final BaseScreen screen) {
        this.host = screen;
    }

    /**
     * Counts only type 0 entries, so targetSlot is an index among them: with types 1, 0, 0 a
     * targetSlot of 1 returns the third entry's value. Returns 0 when the group has fewer type 0
     * entries.
     */
    public final int getValueAt(final int entityIdx, final int targetSlot) {
        for (int entryIdx = this.entryStarts[entityIdx], end = this.entryStarts[entityIdx + 1], slot = 0; entryIdx < end; ) {
            final short value = this.entries[entryIdx++];
            final short type = this.entries[entryIdx++];
            // Skips the key field, which this lookup does not compare.
            entryIdx++;
            if (type == 0) {
                if (slot == targetSlot) {
                    return value;
                }
                ++slot;
            }
        }
        return 0;
    }

    /**
     * Returns the value of the first type 1 entry whose key field matches, or -1 when none does.
     */
    public final int findByKey(final int entityIdx, final int targetKey) {
        for (int entryIdx = this.entryStarts[entityIdx], end = this.entryStarts[entityIdx + 1]; entryIdx < end; entryIdx += 3) {
            final short value = this.entries[entryIdx];
            final short type = this.entries[entryIdx + 1];
            if (type == 1) {
                final short key = this.entries[entryIdx + 2];
                if (key == targetKey) {
                    return value;
                }
            }
        }
        return -1;
    }

    /**
     * Scans in stored order and returns the first type 2 value that is at least minValue, not the
     * smallest: values 5, 20, 10 with minValue 8 give 20. Returns -1 when none qualifies.
     */
    public final int findAtLeast(final int entityIdx, final int minValue) {
        for (int entryIdx = this.entryStarts[entityIdx], end = this.entryStarts[entityIdx + 1]; entryIdx < end; entryIdx += 3) {
            final short value = this.entries[entryIdx];
            final short type = this.entries[entryIdx + 1];
            if (type == 2) {
                if (value >= minValue) {
                    return value;
                }
            }
        }
        return -1;
    }

    /**
     * Restarts auto-scroll and manual scroll but leaves the marquee's pulseTime and startDelay as
     * they are.
     */
    public final void reset() {
        this.animTime = 0;
        this.scrollPos = 0;
    }

    /**
     * Also restarts the marquee and holds it still for 500 dt units, so newly shown text stays
     * readable before it starts moving.
     */
    public final void notifyChange() {
        this.scrollPos = 0;
        this.animTime = 0;
        this.pulseTime = 0;
        this.startDelay = 500;
    }

    /**
     * dt is shifted into 16.16 form and scaled; the factors 546, 1092 and 4368 are in the ratio
     * 1:2:8, so the marquee moves twice and manual scrolling eight times as fast as auto-scroll.
     */
    public final void update(final int dt) {
        if (this.startDelay > 0) {
            // Time that runs past zero on the frame the delay ends is not carried into pulseTime.
            this.startDelay -= dt;
        }
        else {
            this.pulseTime += FixedMath.mul(dt << 16, 1092);
        }
        this.animTime += FixedMath.mul(dt << 16, 546);
        // With both flags set the two steps cancel out and scrollPos stays put.
        if (this.scrollForward) {
            this.scrollPos += FixedMath.mul(dt << 16, 4368);
        }
        if (this.scrollReverse) {
            this.scrollPos -= FixedMath.mul(dt << 16, 4368);
        }
    }

    /**
     * Must run once per frame before that frame's render calls, because opcode 3 takes effect
     * slots from effectIndex upwards and only this method resets it.
     */
    public final void updateEffects(final int dt) {
        for (final Effect effect : this.effects) {
            effect.update(dt);
        }
        this.effectIndex = 0;
    }

    /**
     * Calls set(0, 16) on every pooled effect and clears bit value 2 in its flags; effectIndex is
     * left unchanged.
     */
    public final void clearEffects() {
        final Effect[] array = this.effects;
        for (int i = 0; i < array.length; i++) {
            final Effect effect = array[i];
            effect.set(0, 16);
            effect.flags &= ~2;
        }
    }

    /**
     * Only index 0 is handled; any bit of mask 0x2004 in flags[1] scrolls back and any bit of
     * 0x4100 forward, and both flags are recomputed on each call so releasing the keys stops
     * scrolling.
     */
    public final void handleInput(final int index, final int[] flags) {
        switch (index) {
            case 0: {
                this.scrollReverse = ((flags[1] & 0x2004) != 0x0);
                this.scrollForward = ((flags[1] & 0x4100) != 0x0);
                break;
            }
        }
    }

    /**
     * start is a pixel offset and end a share of t out of 255: start 10, end 128, t 200 give 10 +
     * 25600 / 255 = 110, with integer division truncating.
     */
    private static int interpolate(final int start, final int end, final int t) {
        return start + t * end / 255;
    }

    /**
     * Same formula on the vertical axis, where render passes the box height as t.
     */
    private static int interpolateY(final int start, final int end, final int t) {
        return start + t * end / 255;
    }

    /**
     * Fills only the first empty slot carrying this id, trying up to three times with a garbage
     * collection, a yield and a 50 ms sleep after each failed attempt. Slots already loaded are
     * passed over, and when all tries fail the search moves on to later slots with the same id.
     */
    public final void loadImage(final int imageId) {
        final Image[] imgs = this.images;
        final int[] ids = this.imageIds;
        for (int length = ids.length, i = 0; i < length; ++i) {
            if (ids[i] == imageId && imgs[i] == null) {
                for (int tries = 3; tries > 0; tries--) {
                    final Image img;
                    if ((img = ResourceCache.loadImage(ids[i])) != null) {
                        imgs[i] = img;
                        return;
                    }
                    System.gc();
                    Thread.yield();
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
    }

    /**
     * Clears every slot with this id, so opcodes 8, 9 and 10 skip it until it is loaded again.
     */
    public final void unloadImage(final int imageId) {
        for (int i = 0; i < this.imageIds.length; ++i) {
            if (this.imageIds[i] == imageId && this.images[i] != null) {
                this.images[i] = null;
            }
        }
    }

    public final void setEnabled(final boolean active) {
        this.interactive = active;
    }

    /**
     * Draws group entityIdx in the box given by offsetX, offsetY, width and height; visibleWidth
     * is compared with keyframe times as the timeline position, and selectedItem hides certain
     * child groups. Keyframes are applied before the commands so the commands read animated
     * coordinates.
     */
    public final void render(final Graphics g, final int entityIdx, final int offsetX, final int offsetY, final int width, final int height, final int visibleWidth, final boolean selectedItem) {
        final short valueBase = this.valueStarts[entityIdx];
        final int cmdCount = this.valueStarts[entityIdx + 1] - valueBase;
        // Copies the base values on every call so keyframe results never build up across frames;
        // only this group's range is touched.
        System.arraycopy(this.baseValues, valueBase, this.workingValues, valueBase, cmdCount);
        final short[] workingValues = this.workingValues;
        final short[] keyframes = this.keyframes;
        int i = this.keyframeStarts[entityIdx];
        final int end = this.keyframeStarts[entityIdx + 1];
        int prevTarget = -1;
        short prevX = 0;
        short prevY = -1;
        // Runs for one slot must be consecutive; prevX and prevY hold the previous keyframe's time
        // and value, starting at time 0 and the slot's current value.
        while (i < end) {
            final short packed = keyframes[i++];
            final int easeMode = packed >> 14 & 0x3;
            final int target = packed & 0x3FFF;
            final int frameTime = keyframes[i++];
            final int endValue = keyframes[i++];
            // When a slot's run ended before the current time, the slot keeps the run's last
            // value.
            if (target != prevTarget && prevX < visibleWidth && prevTarget != -1) {
                workingValues[valueBase + prevTarget] = prevY;
            }
            if (target != prevTarget) {
                prevX = 0;
                prevY = workingValues[valueBase + target];
            }
            // An exact time match takes the keyframe's value directly.
            if (frameTime == visibleWidth) {
                workingValues[valueBase + target] = (short)endValue;
            }
            else if (prevX < visibleWidth && frameTime > visibleWidth) {
                // Between the previous keyframe and this one, mode 0 holds the previous value, 1
                // blends linearly and 2 with smoothstep. Linear example: previous 0 → 10, keyframe
                // 100 → 50, time 25 gives (75 * 10 + 25 * 50) / 100 = 20.
                switch (easeMode) {
                    case 0: {
                        workingValues[valueBase + target] = prevY;
                        break;
                    }
                    case 1: {
                        workingValues[valueBase + target] = (short)(((frameTime - visibleWidth) * prevY + (visibleWidth - prevX) * endValue) / (frameTime - prevX));
                        break;
                    }
                    case 2: {
                        final int smoothStep = FixedMath.smoothstep(prevX << 16, frameTime << 16, visibleWidth << 16);
                        // The smoothstep result is used as a 16.16 weight against 0x10000 to blend
                        // the previous and target values.
                        workingValues[valueBase + target] = (short)(((0x10000 - smoothStep) * prevY + smoothStep * endValue) >> 16);
                        break;
                    }
                }
            }
            // Each keyframe becomes the previous one for the next, whether or not it matched the
            // current time.
            prevTarget = target;
            prevX = (short)frameTime;
            prevY = (short)endValue;
        }
        // Holds the final run's last value too, since inside the loop this only happens when the
        // slot changes.
        if (prevX < visibleWidth && prevTarget != -1) {
            workingValues[valueBase + prevTarget] = prevY;
        }
        final BaseScreen host = this.host;
        final short[] commands = this.commands;
        final short[] values = this.workingValues;
        int valueIdx = this.valueStarts[entityIdx];
        int commandIdx = this.commandStarts[entityIdx];
        final int cmdEnd = this.commandStarts[entityIdx + 1];
        final Effect[] effects = this.effects;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        // Values are consumed in command order: each command takes one quad for a point or two for
        // a rectangle, so the group's value data must be laid out to match its commands.
        while (commandIdx < cmdEnd) {
            final short opcode = commands[commandIdx++];
            // opcodes with a count of 1 use a single point, the others a rectangle
            if (argCounts[opcode] == 1) {
                // A point quad gives x = startX + width * endX / 255 + offsetX and the same for y
                // with height.
                final short startX = values[valueIdx++];
                final short startY = values[valueIdx++];
                final short endX = values[valueIdx++];
                final short endY = values[valueIdx++];
                x1 = interpolate(startX, endX, width) + offsetX;
                y1 = interpolateY(startY, endY, height) + offsetY;
            }
            else {
                final short startX2 = values[valueIdx++];
                final short startY2 = values[valueIdx++];
                final short endX2 = values[valueIdx++];
                final short endY2 = values[valueIdx++];
                x1 = interpolate(startX2, endX2, width) + offsetX;
                y1 = interpolateY(startY2, endY2, height) + offsetY;
                final short startX3 = values[valueIdx++];
                final short startY3 = values[valueIdx++];
                final short endX3 = values[valueIdx++];
                final short endY3 = values[valueIdx++];
                x2 = interpolate(startX3, endX3, width) + offsetX;
                y2 = interpolateY(startY3, endY3, height) + offsetY;
            }
            switch (opcode) {
                case 0: {
                    // The palette index selects three consecutive entries as red, green and blue.
                    final short paletteIdx = commands[commandIdx++];
                    g.setColor(palette[paletteIdx * 3], palette[paletteIdx * 3 + 1], palette[paletteIdx * 3 + 2]);
                    g.fillRect(x1, y1, x2 - x1, y2 - y1);
                    break;
                }
                case 1: {
                    final short type = commands[commandIdx++];
                    host.paintRegion(g, type, x1, y1, x2, y2);
                    break;
                }
                case 2: {
                    final short iconId = commands[commandIdx++];
                    host.paintItem(g, iconId, x1, y1);
                    break;
                }
                case 3: {
                    final short imageIdx = commands[commandIdx++];
                    // Each opcode 3 takes the next pooled effect, so a frame draws at most as many
                    // as the pool holds before updateEffects resets the index.
                    effects[this.effectIndex].set(imageIdx, 4);
                    effects[this.effectIndex++].draw(g, x1, y1);
                    break;
                }
                case 4: {
                    final short textId = commands[commandIdx++];
                    final short align = commands[commandIdx++];
                    final short fontSlot = commands[commandIdx++];
                    this.painter.drawText(textId, fontSlot, x1, y1, align);
                    break;
                }
                case 5: {
                    // In group 1, when not interactive, text starting left of a quarter of the
                    // width is skipped; its three operands are still stepped over to keep the
                    // command stream aligned.
                    if (entityIdx == 1 && !this.interactive && x1 < width >> 2) {
                        commandIdx += 3;
                        break;
                    }
                    final short listId = commands[commandIdx++];
                    final short align = commands[commandIdx++];
                    final short fontSlot = commands[commandIdx++];
                    this.painter.drawTextBuffer(host.getText(listId), fontSlot, x1, y1, align);
                    break;
                }
                case 6: {
                    final short listId = commands[commandIdx++];
                    final short align = commands[commandIdx++];
                    final short fontSlot = commands[commandIdx++];
                    final short mode = commands[commandIdx++];
                    final short scrollMode = commands[commandIdx++];
                    // Mode 2 draws wrapped scrolling text, mode 1 a single marquee line and any
                    // other mode aligned text from the host's active list.
                    if (mode == 2) {
                        this.drawScrollableList(g, host.getText(listId), align, fontSlot, x1, y1, x2, y2, scrollMode);
                        break;
                    }
                    if (mode == 1) {
                        // The key state is read before setMode switches the host to this list.
                        final boolean keyForState = this.host.isKeyForState(listId);
                        host.setMode(listId, x2 - x1);
                        this.drawAnimatedItems(g, BaseScreen.getActiveList(), scrollMode, fontSlot, x1, y1, x2, y2, keyForState);
                        break;
                    }
                    host.setMode(listId, x2 - x1);
                    this.drawAligned(BaseScreen.getActiveList(), BaseScreen.getScratch(), align, fontSlot, x1, y1, x2, y2);
                    break;
                }
                case 7: {
                    final short itemId = commands[commandIdx++];
                    final short itemAlign = commands[commandIdx++];
                    final short itemFont = commands[commandIdx++];
                    // The last two operands are stepped over so the next opcode is read at the
                    // right place.
                    commandIdx += 2;
                    this.drawItemEntry(itemId, itemAlign, itemFont, x1, y1, x2, y2);
                    break;
                }
                case 8: {
                    final short iconIdx = commands[commandIdx++];
                    final Image img = this.images[iconIdx];
                    if (img != null) {
                        // Anchor 20 is TOP | LEFT, so x1, y1 is the image's top-left corner.
                        g.drawImage(img, x1, y1, 20);
                    }
                    break;
                }
                case 9: {
                    final short texture = commands[commandIdx++];
                    final short texX = commands[commandIdx++];
                    final short texY = commands[commandIdx++];
                    final short texW = commands[commandIdx++];
                    final short texH = commands[commandIdx++];
                    final Image texImg = this.images[texture];
                    if (texImg != null) {
                        final int oldClipX = g.getClipX();
                        final int oldClipY = g.getClipY();
                        final int oldClipW = g.getClipWidth();
                        final int oldClipH = g.getClipHeight();
                        // texW and texH are read as the right and bottom edges in the source
                        // image, so a source span 8..24 gives 16-pixel tiles; tiles run from the
                        // top-left and the clip cuts the last row and column at x2, y2.
                        final int tileW = texW - texX;
                        final int tileH = texH - texY;
                        g.setClip(x1, y1, x2 - x1, y2 - y1);
                        int tileY = y1;
                        while (tileY < y2) {
                            for (int tileX = x1; tileX < x2; tileX += tileW) {
                                g.drawRegion(texImg, texX, texY, tileW, tileH, 0, tileX, tileY, 20);
                            }
                            tileY += tileH;
                        }
                        // Restores the caller's clip so later commands are not confined to this
                        // rectangle.
                        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    }
                    break;
                }
                case 10: {
                    // Same skip rule as opcode 5, stepping over five operands instead of three.
                    if (entityIdx == 1 && !this.interactive && x1 < width >> 2) {
                        commandIdx += 5;
                        break;
                    }
                    final short imageIdx = commands[commandIdx++];
                    final short imgX = commands[commandIdx++];
                    final short imgY = commands[commandIdx++];
                    final short imgW = commands[commandIdx++];
                    final short imgH = commands[commandIdx++];
                    final Image regImg = this.images[imageIdx];
                    if (regImg != null) {
                        if (imgX < 0 || imgW > regImg.getWidth() || imgY < 0 || imgH > regImg.getHeight()) {}
                        // As with opcode 9, the last two operands are right and bottom edges, so
                        // the copied size is imgW - imgX by imgH - imgY.
                        g.drawRegion(regImg, imgX, imgY, imgW - imgX, imgH - imgY, 0, x1, y1, 20);
                        break;
                    }
                    break;
                }
                case 11: {
                    // Draws another group inside this rectangle, using the host's state for
                    // timeKey as its timeline; -1 from the host means the child is not drawn.
                    final short childIdx = commands[commandIdx++];
                    final short timeKey = commands[commandIdx++];
                    final int childTime = host.getItemState(timeKey);
                    if (childTime != -1) {
                        // Groups 1, 4, 9, 10, 11, 40 and 52 are hidden while selectedItem is set
                        // or GameScreen reports a selected item; any other group is drawn whenever
                        // its state is not -1.
                        final boolean interactive = childIdx == 1 || childIdx == 4 || childIdx == 9 || childIdx == 10 || childIdx == 11 || childIdx == 40 || childIdx == 52;
                        if (!interactive || (!selectedItem && !GameScreen.isItemSelected())) {
                            // The child gets the rectangle as its box and selectedItem false; it
                            // rewrites its own range of workingValues and shares effectIndex with
                            // this call, so its effects take the next pool slots.
                            this.render(g, childIdx, x1, y1, x2 - x1, y2 - y1, childTime, false);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wraps the text to the box width minus 4, leaving a strip for the scrollbar; it draws the
     * text whole when it fits, otherwise scrolls it automatically (scrollMode 1) or by scrollPos
     * with a scrollbar and arrows.
     */
    private void drawScrollableList(final Graphics g, final TextBuffer list, final int align, final int fontSlot, final int x1, final int y1, final int x2, final int y2, final int scrollMode) {
        final TextLayer painter = this.painter;
        final int lineCount = painter.layoutText(list, fontSlot, x2 - x1 - 4);
        final int lineHeight = painter.getFontHeight(fontSlot);
        // Auto-scroll distance: the text enters at the bottom edge and restarts once fully past
        // the top, so box height plus text height; a box 60 high with 5 lines of 12 gives 120.
        final int contentHeight = y2 - y1 + lineCount * lineHeight;
        // These hold the caller's clip as x, y, width and height, restored at the end.
        final int pos = g.getClipX(), top = g.getClipY(), right = g.getClipWidth(), bottom = g.getClipHeight();
        final int barTop = y1 + 3;
        final int barBottom = y2 - 3 - 5;
        // When the text fits, it is drawn once from the top with no clip change or scrolling.
        if (lineCount * lineHeight <= y2 - y1) {
            painter.drawWrapped(fontSlot, x1, y1, align, 0, lineCount);
            return;
        }
        if (scrollMode == 1) {
            // automatic scrolling from the bottom edge, restarting once all text has passed
            int scroll = this.animTime >> 16;
            if (scroll > contentHeight) {
                this.animTime = 0;
                scroll = this.animTime >> 16;
            }
            g.setClip(x1, y1, x2 - x1, y2 - y1);
            painter.drawWrapped(fontSlot, x1, y2 - scroll, align, 0, lineCount);
        }
        else {
            g.setColor(16777215);
            g.drawLine(x2 - 2, y1 + 2, x2 - 2, y2 - 2);
            g.setColor(16737843);
            // The thumb is placed with the scrollOffset from the previous call, since the new one
            // is computed just below.
            g.fillRect(x2 - 4, barTop + this.scrollOffset, 5, 4);
            int scroll = this.scrollPos >> 16;
            // Maps scroll onto the track: a box 100 high gives a track of 89, text 300 high gives
            // a maximum scroll of 200, so scroll 100 puts the thumb at 100 * 89 / 200 = 44.
            this.scrollOffset = scroll * (barBottom - barTop) / (lineCount * lineHeight - (y2 - y1));
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset > barBottom - barTop) {
                this.scrollOffset = barBottom - barTop;
            }
            // scrollPos is clamped to 0 up to the maximum and written back in 16.16 form, so
            // holding a key past either end builds up no overshoot.
            if (scroll < 0) {
                this.scrollPos = 0;
                scroll = 0;
            }
            if (scroll > lineCount * lineHeight - (y2 - y1)) {
                scroll = lineCount * lineHeight - (y2 - y1);
                this.scrollPos = scroll << 16;
            }
            // The first arrow flag is false at the top and the second false at the bottom; both
            // are true in between.
            if (scroll <= 0) {
                BaseScreen.drawArrows(g, x2 - 2, y1 - 3, x2 - 2, y2 + 4, false, true);
            }
            else if (scroll >= lineCount * lineHeight - (y2 - y1)) {
                BaseScreen.drawArrows(g, x2 - 2, y1 - 3, x2 - 2, y2 + 4, true, false);
            }
            else {
                BaseScreen.drawArrows(g, x2 - 2, y1 - 3, x2 - 2, y2 + 4, true, true);
            }
            g.setClip(x1, y1, x2 - x1, y2 - y1);
            painter.drawWrapped(fontSlot, x1, y1 - scroll, align, 0, lineCount);
        }
        // The caller's clip is put back once the text is drawn.
        g.setClip(x1, y1, x2 - x1, y2 - y1);
        g.setClip(pos, top, right, bottom);
    }

    /**
     * Draws one line of text: centred when it fits, clipped and left-aligned when scrollMode is 2
     * and active is false, and otherwise as a looping marquee driven by pulseTime.
     */
    private void drawAnimatedItems(final Graphics g, final TextBuffer list, final int scrollMode, final int fontSlot, final int x1, final int y1, final int x2, final int y2, final boolean active) {
        if (list.length() == 0) {
            return;
        }
        final TextLayer painter = this.painter;
        final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        final int textWidth = painter.measureBuffer(list, fontSlot);
        if (textWidth < x2 - x1) {
            // Anchor 17 is HCENTER | TOP, placed at the box's horizontal midpoint.
            painter.drawTextBuffer(list, fontSlot, (x1 + x2) / 2, y1, 17);
        }
        else if (scrollMode == 2 && !active) {
            g.setClip(x1, y1, x2 - x1, y2 - y1);
            painter.drawTextBuffer(list, fontSlot, x1, y1, 20);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else {
            // marquee: the text is drawn twice so that it wraps around seamlessly
            final int totalWidth = textWidth + 30;
            final int offset = this.pulseTime >> 16;
            // The period is the text width plus a 30-pixel gap: text 200 wide and an offset of 250
            // give loopOffset 20, so the copies start at x1 - 20 and x1 + 210.
            final int loopOffset = offset % totalWidth;
            g.setClip(x1, y1, x2 - x1, y2 - y1);
            painter.drawTextBuffer(list, fontSlot, x1 - loopOffset, y1, 20);
            painter.drawTextBuffer(list, fontSlot, x1 - loopOffset + totalWidth, y1, 20);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Wraps a non-empty label to the box width with font slot 2 and draws the resulting layout at
     * x1, y1 with anchor 4.
     */
    public final void drawLabel(final TextBuffer label, final int valueOrIndex, final int listIndex, final int x1, final int y1, final int x2, final int y2) {
        if (label.length() == 0) {
            return;
        }
        final TextLayer painter;
        (painter = this.painter).layoutText(label, 2, x2 - x1);
        painter.drawLayout(2, x1, y1, 4);
    }

    /**
     * Formats and wraps the text for itemId once, then draws it aligned in the box; a new
     * AnimationPlayer resets currentId, so the next call rebuilds it. Only itemId is compared, so
     * the same item in a box of another width reuses the earlier layout.
     */
    private void drawItemEntry(final int itemId, final int align, final int fontSlot, final int x1, final int y1, final int x2, final int y2) {
        // the wrapped item text is cached until another item is shown
        if (currentId != itemId) {
            // Both buffers are emptied first so no text from the previous item remains; the layout
            // goes into the shared scratch array at the box width.
            formatBuffer.setLength(0);
            itemText.setLength(0);
            AppContext.layout(itemText = itemText.append(TextUtil.format(itemId, formatBuffer)), scratch, x2 - x1, (short) 124);
        }
        currentId = itemId;
        this.drawAligned(itemText, scratch, align, fontSlot, x1, y1, x2, y2);
    }

    /**
     * Places a laid-out block inside the box itself: bit 1 centres horizontally, bit 8
     * right-aligns at x2, bit 2 centres vertically and bit 32 puts the block's bottom at y2. With
     * none of these set the block starts at x1, y1.
     */
    private void drawAligned(final TextBuffer text, final short[] layout, final int anchor, final int fontSlot, int x1, int y1, final int x2, final int y2) {
        if (text.length() == 0) {
            return;
        }
        final TextLayer painter = this.painter;
        // the first element of the layout holds the number of lines
        final short lineCount = layout[0];
        if ((anchor & 0x1) != 0x0) {
            x1 += x2 - x1 >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x1 = x2;
        }
        if ((anchor & 0x2) != 0x0) {
            // The shift binds after the subtraction, so this adds half the spare height: a box 100
            // high with 3 lines of 12 gives y1 + 32.
            y1 += y2 - y1 - lineCount * painter.getFontHeight(fontSlot) >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y1 = y2 - lineCount * painter.getFontHeight(fontSlot);
        }
        // Clearing bits 2, 16 and 32 leaves only the horizontal anchor bits, since the vertical
        // position is already applied.
        painter.drawLayoutBuffer(text, layout, fontSlot, x1, y1, anchor & ~0x32);
    }

    static {
        (argCounts = new int[12])[2] = 1;
        // Opcodes 2, 3, 4, 5, 8 and 10 take one point; 0, 1, 6, 7, 9 and 11 take a rectangle, so
        // each opcode below 12 has a count.
        AnimationPlayer.argCounts[8] = 1;
        AnimationPlayer.argCounts[10] = 1;
        AnimationPlayer.argCounts[3] = 1;
        AnimationPlayer.argCounts[4] = 1;
        AnimationPlayer.argCounts[5] = 1;
        AnimationPlayer.argCounts[1] = 2;
        AnimationPlayer.argCounts[0] = 2;
        AnimationPlayer.argCounts[7] = 2;
        AnimationPlayer.argCounts[6] = 2;
        AnimationPlayer.argCounts[9] = 2;
        AnimationPlayer.argCounts[11] = 2;
        // No item text is held at class load, and scratch is only allocated by the constructor, so
        // opcode 7 needs a player to be built first.
        AnimationPlayer.currentId = -1;
        // Both buffers are created once and shared by all players, as are currentId and scratch.
        AnimationPlayer.formatBuffer = new TextBuffer(1000, 0);
        AnimationPlayer.itemText = new TextBuffer(1000, 0);
        AnimationPlayer.scratch = null;
    }
}
