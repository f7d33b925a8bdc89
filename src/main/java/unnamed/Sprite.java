/*
 * Simulates one object along a track. Each instance owns a slot in the rig's TileMap for its
 * position along the track, plus a lateral offset and a height, and plays the numbered role that
 * setStateTo gives it, from the player to traffic, pickups and a companion gunner. Each update
 * measures the gap to target, plays action sequences, advances, runs the per-state or scripted
 * logic that sets targetSpeed and targetLateral, then applies speed, gears, steering, reactions
 * and despawn tests. All stages share the flags64 bit word. Callers set the state, then nodes and
 * gear tables, and applyTransform writes the resulting pose into M3G nodes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class Sprite implements Resettable, ColorPalette, KeyMap, GeometryTables, AssetRegistry {
    /**
     * Scratch vectors shared by every Sprite. updateBounds writes the normalised ground tangent
     * into tmpVecA and its perpendicular into tmpVecB, so their contents only mean something
     * inside that call.
     */
    private static final int[] tmpVecA = new int[4];
    private static final int[] tmpVecB = new int[4];
    /**
     * Bit 1 is the motion hold. While it is set, update skips advance, updateSpeed and
     * updateLateralLimit, so the sprite only moves through action-sequence events. holdMotion sets
     * it, releaseMotion clears it, and startScriptMode zeroes the whole field.
     */
    private int motionHold = 0;
    /**
     * Stage of the current script. startScriptMode sets 1, and script modes 2, 3 and 4 act once
     * and move it to 2. Mode 11 never advances it, so it zeroes speed and renews the hold every
     * frame.
     */
    private int scriptStage = 0;
    /**
     * When non-zero, update runs the matching scripted branch instead of the per-state logic. Only
     * startScriptMode writes it and setStateTo leaves it unchanged, so a new state keeps the old
     * script until startScriptMode is called with mode 0.
     */
    private int scriptMode;
    private int targetId;
    /**
     * Sprite fetched by startScriptMode when the id is not negative. Script mode 8 paces against
     * it and can lower its speed to chaseSpeed.
     */
    private Sprite targetSprite;
    private int heldItem;
    private short shortA;
    private short shortB;
    private CharacterRig rig;
    /**
     * Reference for gaps, follow goals and pace plans. setStateTo points it at the rig's player,
     * or at this sprite in state 0, where update also forces gapFromTarget to zero and
     * target.getRemaining reads its own health.
     */
    private Sprite target;
    public int state;
    /**
     * Bit word read and written by every stage. setStateTo resets it to 34359738368 and adds
     * per-state bits; stop and sub-states 10 and 17 zero it. Bit 1 (or 8589934592) enables
     * updateSpeed and wheel spin, 2 enables distance despawn and blocks gear shifts, 4 doubles
     * gear tables, 1024 is a brake request, 262144 marks a running reaction and 524288 the
     * recovery after it.
     */
    private long flags64;
    /**
     * Style bits for the state-3 plan. Bit 1 or 2 selects the chase-speed plan, and 2 without 1
     * also follows the target's lateral. Bit 4 alone selects the gain plan, and no bit leaves
     * targetSpeed and targetLateral as they were. setDriveStyle only adds bits and setStateTo does
     * not clear them.
     */
    private byte driveStyle;
    /**
     * hitCount is supplied from outside. setSubState(12) raises the chance of sub-states 14 and 15
     * with it, and the state-3 follow plan raises lateralRate by it when a drive target other than
     * target is assigned. A comboLimit of 2 rules out sub-state 15.
     */
    private int hitCount;
    private int comboLimit;
    public boolean active;
    /**
     * Companion spawned as state 33 by updateShadow. stop stops it as well, and sub-states 15 and
     * 17 park it in gunner sub-state 0.
     */
    private Sprite childSprite;
    /**
     * Sprite this gunner trails. Gunner sub-state 19 copies its lane and lateral, and sub-states
     * 20 and 22 read its state and bits, so it must be set before the gunner runs.
     */
    private Sprite ownerSprite;
    /**
     * Time in the current gunner sub-state, reset by every setGunnerSubState call. Gunner
     * sub-states 21, 22 and 23 end after 2200, 2000 and 500 of it.
     */
    private int timeInGunnerState;
    /**
     * Shots fired in the current sub-state 22. A new shot is allowed whenever shotsFired*200 is
     * below timeInGunnerState, so at most one per frame and about one per 200 time units.
     */
    private int shotsFired;
    public short subState;
    /**
     * timeInSubState and timeInState grow by dt each update. setStateTo clears both, and
     * setSubState clears the first; setGunnerSubState uses its own timer instead.
     */
    private int timeInSubState;
    private int timeInState;
    /**
     * Optional player set with setAnimation and advanced by update. States 20 and 21 need it and
     * stop the sprite once it stops playing, and setSubState(3) restarts its sequence 0 and shows
     * its node.
     */
    private SequencePlayer sequence;
    /**
     * Scene nodes addressed by fixed slots. Slots 1 to 3 take the transforms, 13 shows the flash
     * and 14 and 15 animate during it, 19 and 20 follow braking or event visibility, 21 and 22
     * show above speed 40960 in states 7 and 8, and 29 is the action player's node.
     */
    private Node[] nodes;
    /**
     * Angle advanced by spinWheels from speed, and in state 5 by a fixed rate for
     * GameScreen.spinRotor. Each step is wrapped with FixedMath.wrapAngle.
     */
    private int rotation;
    private int modelId;
    /**
     * Footprint of the current model, read by readModelSize. Kinds other than 0 and 1 get length
     * and width swapped, and both values feed the span, size and pass-clearance calculations.
     */
    private int modelWidth;
    private int modelLength;
    /**
     * While positive, update toggles visibility with a period of 180 for the player and 90
     * otherwise, counts it down by dt, and leaves the sprite shown when it ends. Reactions set
     * 2160 or 1080, and setStateTo does not reset it.
     */
    private int blinkTime;
    /**
     * Slot this sprite owns in the rig's TileMap, allocated once by the constructor. Position
     * along the track, gaps, curve and segment all come from it.
     */
    private TileMap tileMap;
    private int tileIndex;
    /**
     * World position rebuilt by updateBounds from the track point plus the perpendicular scaled by
     * lateral, with height added to Y. direction is a copy of the track tangent at that point.
     */
    private int[] position;
    private int[] direction;
    public int phase;
    private int speed;
    private int mass;
    /**
     * Speed that the non-player branch of updateSpeed moves toward. The per-state plans rewrite it
     * each frame, and updateSpeed floors it at zero.
     */
    public int targetSpeed;
    /**
     * Gear-dependent acceleration from accelTable, set by setSegment (doubled with bit 4 or in
     * state 32). The non-player branch always slows toward targetSpeed with this unboosted value.
     */
    private int accel;
    /**
     * Starting deceleration of a brake. When bit 1024 appears, savedAccel starts from it and then
     * grows by accelRate each frame; the player's uphillDecel also starts from it on slopes.
     */
    private int accelAmount;
    private int accelRate;
    /**
     * -1 means no brake is in progress. While bit 1024 is set it holds the current, growing
     * deceleration, and updateSpeed puts it back to -1 as soon as the bit clears.
     */
    private int savedAccel;
    /**
     * Counterpart of savedAccel for the player on rig.uphill. It is -1 off the slope; otherwise it
     * is seeded from accelAmount and grown by a slope term scaled by maxDelta.
     */
    private int uphillDecel;
    private int maxDelta;
    /**
     * Braking start and growth values that sub-state 7 copies into accelAmount and accelRate.
     * Leaving sub-state 7 through setSubState restores 425984 and 65536.
     */
    private int lowRate;
    private int highRate;
    /**
     * Multi-use countdown. It times the player's focus lead-in and wind-down (13107, decremented
     * by dt<<6) and the state-3 flash (4000, decremented by plain dt), and holds 196608 after
     * setStateTo or a finished lead-in.
     */
    private int animTimer;
    /**
     * Set by setSpeedTable as FixedMath.div of 65536 by the top-gear speed. getWeightedForce
     * multiplies speed by it, and it is 0 until a speed table is given.
     */
    private int turnFactor;
    /**
     * Heading kind. Kinds 0 and 1 keep the model footprint and the others swap it; 1 reverses
     * track motion, spin drift and reaction drift; 3 makes state 11 slide toward positive lateral.
     * getHeadingAngle turns the kind into a yaw offset, and headingsDiffer compares kinds.
     */
    private int kind;
    /**
     * prevLane is the track position at the start of advance. lastLane is refreshed by
     * setPosition, by setLane and at the end of update.
     */
    private int prevLane;
    private int lastLane;
    /**
     * lateral is the signed offset along the track perpendicular and targetLateral its goal.
     * lateralSpeed is the steering speed rebuilt each frame from lateralRate and the remaining
     * gap, and lateralVel is a separate push that decays to zero on its own.
     */
    private int lateral;
    private int targetLateral;
    private int lateralSpeed;
    private int lateralRate;
    private int lateralVel;
    /**
     * Vertical offset added to the track point's Y in updateBounds. updateLateralSway eases it
     * toward swayTarget.
     */
    private int height;
    /**
     * Height easing used in states 5, 30 and 31. Like lateralSpeed, swayVel is rebuilt each frame
     * from swayRate and the remaining gap.
     */
    private int swayVel;
    private int swayTarget;
    private int swayRate;
    /**
     * Limits for non-player sprites. When lateral crosses one, updateLateralLimit clamps it and
     * resetLateralLimits restores the wide defaults, so values set with setLateralMin and
     * setLateralMax act once. Half of each is the clamp used when the target has bit 2048.
     */
    private int lateralMin;
    private int lateralMax;
    private int lastLateral;
    /**
     * Player-only odometer filled by updateDistance. distanceOffroad is the share driven with
     * negative lateral, and setStateTo resets neither.
     */
    private int distance;
    private int distanceOffroad;
    /**
     * Set by setMarker. State 32 uses 0, 1 and 2 to pick gap biases and sub-state changes, and
     * turns 1 into 2 once health falls below half.
     */
    private int specialMode;
    /**
     * Lane gap below which updateShadow keeps the companion active; states 5 and 32 set it.
     */
    private int threshold;
    /**
     * Current gear and number of gears. setStateTo resets to gear 0 of 1, and setSegmentCount must
     * run before setSpeedTable because the top gear index is segmentCount - 1.
     */
    private int segmentIndex;
    private int segmentCount;
    /**
     * Per-gear tables indexed by segmentIndex. setSegment copies the current entries into accel,
     * brakeRate and speedLimit.
     */
    private int[] accelTable;
    private int[] brakeTable;
    private int[] speedTable;
    /**
     * Down-shift speed of the current gear; updateSpeed shifts down when speed falls below it.
     */
    private int brakeRate;
    /**
     * Top speed of the current gear. Reaching it starts the shift hold in updateSpeed, and the
     * player's acceleration stops at it.
     */
    private int speedLimit;
    /**
     * Time spent held at speedLimit before an up-shift, in dt<<6 units.
     */
    private int shiftTimer;
    private int raceTime;
    private int lapTime;
    private int lapCount;
    /**
     * Position class set from outside with setBeat. The state-3 chase plan compares it with the
     * target's beat to add or remove speed.
     */
    private int beat;
    /**
     * Recomputed at the top of update as target.distanceTo(this). Most logic uses its negation,
     * getGapToTarget.
     */
    private int gapFromTarget;
    /**
     * Track offset from the rig's camera tile; 0 for the camera sprite itself.
     */
    private int cameraOffset;
    /**
     * General AI countdown. It is the lane-change period in states 7 and 8, the follow delay in
     * sub-state 7 and the chase length in sub-state 8.
     */
    private int aiTimer;
    /**
     * Sub-state countdown. update decrements it only while bit 128 is set, canSteer holds and it
     * is not yet negative, so it rests at its first negative value. Sub-state code reads any
     * negative value as expired, and setStateTo sets -1.
     */
    private int subStateTimer;
    /**
     * Clamped weight given to setBase. State 3 enables its flash only when this reaches 26214 or
     * the screen is in hard mode.
     */
    private int baseValue;
    /**
     * Side getBoostTarget chose for the current pick: 0 none, 1 the lower-lateral side, 2 the
     * higher one. It is kept while the pick stays the same, so the sprite does not swap sides
     * every frame.
     */
    private int boostSide;
    /**
     * Hit flash. A hit sets flashTimer 300 and flashCount 0, and update re-arms the timer after
     * each expiry until the count reaches 4, giving four periods of 300.
     */
    private int flashCount;
    private int flashTimer;
    /**
     * Up to two nearby sprites assigned before update by setDriveTarget and setDriveFallback,
     * which also set bit 32768. update clears all three at its end, so they only affect the update
     * that follows their assignment.
     */
    private Sprite driveTarget;
    private Sprite driveFallback;
    /**
     * Pick from the previous getBoostTarget call, used to notice a change and reset boostSide.
     */
    private Sprite lastPick;
    /**
     * Sprite a state-7 sprite is steering around. It is released when distanceTo it becomes
     * negative or when it drives faster.
     */
    private Sprite blocker;
    /**
     * progressStart is damage taken and progressEnd the total. addProgress keeps start at or below
     * end, getRemaining is their difference, and checkBonusSpawn starts a destruction once start
     * reaches a non-zero end.
     */
    private int progressStart;
    private int progressEnd;
    /**
     * takeHit ignores damage while this is positive. Every takeHit call sets it to 800, and
     * updateTimer counts it down to 0.
     */
    private int hitCooldown;
    /**
     * Index into REACTION_TRACKS of the running reaction, or -1. Calling startReaction with the
     * running index only restarts it for modes 0 and 1.
     */
    private int reaction;
    /**
     * Pose produced by reactions. spinAngle adds to yaw, tiltX is pitch, tiltZ adds to roll and
     * lift raises the body; applyTransform reads all four.
     */
    private int spinAngle;
    private int tiltX;
    private int tiltZ;
    private int lift;
    /**
     * Grows by dt<<6 on every updateTimer call and is zeroed when a reaction or recovery starts.
     * Keyframe durations and dragStart/dragEnd are in the same units.
     */
    private int reactionTime;
    /**
     * Extra deceleration while bit 262144 is set, chosen by startReaction. It pulls speed toward
     * zero from either sign.
     */
    private int reactionDrag;
    /**
     * Window in reactionTime during which updateTimer scales speed down so it reaches zero at
     * dragEnd. A dragEnd of -1 disables it.
     */
    private int dragStart;
    private int dragEnd;
    /**
     * Side 0 mirrors the spin, tiltZ and drift of the keyframes; any other value uses them as
     * listed.
     */
    private int reactionSide;
    /**
     * Wobble applies with bit 8388608. setWobble gives an amount that updateWobble moves into
     * wobbleAngle, and getSpinAngle adds wobbleAngle to spinAngle.
     */
    private int wobbleAngle;
    private int wobble;
    /**
     * Set to 1500 when the player touches this sprite and counted down in updateTimer; hasDelay
     * reports whether it is still running.
     */
    private int contactTimer;
    /**
     * Steering roll built by updateHeading. steerBase and steerCurve scale the curve term,
     * steerInput is the key-driven part, and steer is the eased result that applyTransform adds to
     * roll.
     */
    private int steerBase;
    private int steerCurve;
    private int steerInput;
    private int steer;
    /**
     * Sway yaw. updateSway moves swayAngle toward swayGoal at a fixed rate, and applyTransform
     * adds swayAngle to yaw.
     */
    private int swayGoal;
    private int swayAngle;
    /**
     * Offset added to the negated gap before the pace plans compare it, so a pacer settles at a
     * distance from the target instead of on it. Most branches lerp it from the target's speed.
     */
    private int gapBias;
    private short shortC;
    /**
     * Kind 4 uses it as heading offset, and the non-vehicle path of applyTransform subtracts it
     * from yaw after the conversion to degrees.
     */
    private int pendingScale;
    /**
     * Map marker positioned and coloured by updateColor.
     */
    private PolyNode poly = new PolyNode();
    /**
     * Speed derived by setBase. The state-3 chase plan uses it when the target brakes, and script
     * mode 8 caps its leader at it.
     */
    private int chaseSpeed;
    /**
     * Set to 1500 by pickGear when bit 2048 is set above speed 204800. While it is positive,
     * pickGear selects the lowest gear before applying the curve gears.
     */
    private int gearHold;
    /**
     * Wait after a state-3 flash ends (10000), and the retry interval (3000) after a failed random
     * flash roll.
     */
    private int flashCooldown;
    private int flashRetry;
    /**
     * Countdown that planHeliPace refills to 5000 once it has run out; update counts it down.
     */
    private int swerveTimer;
    /**
     * Created by setNodes only for some sprites. playAction, startScriptMode(0), sequence
     * reactions and checkBonusSpawn dereference it, and stop drops it.
     */
    private SequencePlayer actionPlayer;
    /**
     * Makes the flash in updateActionSequence fire once per playback; it is cleared whenever no
     * sequence is playing.
     */
    private boolean flashShown = false;
    /**
     * Models randomModel draws from. With one entry, the index range passed to random is 0 to 0.
     */
    private static final int[] MODEL_IDS = { 9 };
    /**
     * Countdowns decremented in state 4. moveDelay gates the sub-state 6 rolls, and planCopPace
     * sets timerC to 300.
     */
    private int timerA;
    private int moveDelay;
    private int timerC;
    /**
     * Indexed in advance by the absolute curve value of the current segment; entry 0 means no
     * speed change.
     */
    private static final int[] CURVE_FACTORS = { 0, 5170, 14915, 30539 };
    // Each reaction is a list of 6-int keyframes: duration, tiltX, spin, tiltZ, drift, lift.
    // A single-entry list names an animation sequence instead.
    private static final int[][] REACTION_TRACKS = {
            new int[] { 9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0,
                    9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0 },
            new int[] { 9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0,
                    0, 9000, 0, 0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0 },
            new int[] { 10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0,
                    13768, 0, 40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0,
                    0, -10000, 0, 0, 10000, 0, 0, 0, 0, 0 },
            new int[] { 25 }, new int[] { 24 },
            new int[] { 4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0,
                    50000, 0, -100000, 0, -20000, 0 },
            new int[] { 5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0 },
            new int[] { 4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0,
                    20000, 0, 0, 0, 0, 0 },
            new int[] { 42 },
            new int[] { 4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0,
                    100000, 0, 0, 0, 0, 0 },
            new int[] { 20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0, -20000, 0 },
            new int[] { 20 }, new int[] { 22 }, new int[] { 22 }, new int[] { 22 }, new int[] { 39 }, new int[] { 24 },
            new int[] { 40 }, new int[] { 41 } };
    /**
     * Cycled by state 4 outside sub-states 1 and 2: it counts down by dt and restarts at 300 when
     * negative. updateColor picks the first marker colour while it is below 150, so the marker
     * alternates.
     */
    private int blinkTimer;

    private boolean isMotionHeld(int unused) {
        return (motionHold & 1) != 0;
    }

    private void holdMotion(int unused) {
        motionHold |= 1;
    }

    public final void releaseMotion(int unused) {
        motionHold &= ~1;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Mask tests. hasFlag64 is true if any bit of the mask is set and lacksFlag64 only if none is,
     * so multi-bit masks such as 6144 or 786432 match on either bit.
     */
    public final boolean hasFlag64(long mask) {
        return (flags64 & mask) != 0L;
    }

    public final boolean lacksFlag64(long mask) {
        return (flags64 & mask) == 0L;
    }

    public final void setFlag64(long mask) {
        flags64 |= mask;
    }

    public final void clearFlag64(long mask) {
        flags64 &= ~mask;
    }

    public final boolean hasDriveStyle(int mask) {
        return (driveStyle & mask) != 0;
    }

    public final void setDriveStyle(int mask) {
        driveStyle |= mask;
    }

    public final int getHitCount() {
        return hitCount;
    }

    public final void setHitCount(int value) {
        this.hitCount = value;
    }

    public final int getComboLimit() {
        return comboLimit;
    }

    public final void setComboLimit(int value) {
        this.comboLimit = value;
    }

    /** Assigns the SequencePlayer to this sprite. */
    public final void setAnimation(SequencePlayer player) {
        this.sequence = player;
    }

    /** Returns the SequencePlayer assigned to this sprite (nullable). */
    public final SequencePlayer getAnimation() {
        return sequence;
    }

    /**
     * Call after setStateTo, which clears nodes and seeds the flags checked here. Racers, the
     * player, bit-4 sprites without bit 8589934592, and bit-2 sprites get a new action player from
     * the shared sequence bank, bound to node 29 and rewound to frame 0, so their node array needs
     * at least 30 entries. Other sprites keep their previous actionPlayer.
     */
    public final void setNodes(Node[] newNodes) {
        this.nodes = newNodes;
        if (isRacer() || isPlayer() || hasFlag64(4L) && !hasFlag64(8589934592L) || hasFlag64(2L)) {
            this.actionPlayer = GameScreen.getInstance().getSequenceBank().createPlayer();
            this.actionPlayer.node = this.nodes[29];
            this.actionPlayer.setFrame(0);
        }
    }

    /** Returns the current scene-node array (nullable). */
    public final Node[] getNodes() {
        return this.nodes;
    }

    public final void setShown(boolean flag) {
        if (flag) {
            setFlag64(64L);
            return;
        }
        clearFlag64(64L);
    }

    public final boolean isBlinking() {
        return blinkTime > 0;
    }

    public final boolean isShown() {
        return hasFlag64(64L);
    }

    /** Returns the world X position from the position array. */
    public final int getX() {
        return position[0];
    }

    /** Returns the world Y position from the position array. */
    public final int getY() {
        return position[1];
    }

    /** Returns the world Z position from the position array. */
    public final int getZ() {
        return position[2];
    }

    /** Returns the X component of the direction array. */
    public final int getDirX() {
        return direction[0];
    }

    /** Returns the Z component of the direction array. */
    public final int getDirZ() {
        return direction[2];
    }

    /** Returns the track position before the last move. */
    public final int getPrevLane() {
        return prevLane;
    }

    /** Returns the track position after the last update. */
    public final int getLastLane() {
        return lastLane;
    }

    /** Returns the lateral offset before the last move. */
    public final int getLastLateral() {
        return lastLateral;
    }

    /**
     * Bit 512 lets the player accelerate in updateSpeed. State-4 sub-state 2 sets it below speed
     * 323584 when no drive target is assigned.
     */
    public final void setBounce(boolean flag) {
        if (flag) {
            setFlag64(512L);
            return;
        }
        clearFlag64(512L);
    }

    public final boolean hasBounced() {
        return hasFlag64(512L);
    }

    /**
     * Bit 1024 is the brake request. While it is set, updateSpeed decelerates with the growing
     * savedAccel, and nodes 19 and 20 are shown when no action sequence plays.
     */
    public final void setSliding(boolean flag) {
        if (flag) {
            setFlag64(1024L);
            return;
        }
        clearFlag64(1024L);
    }

    /** Sets the vertical offset height (world Y delta). */
    public final void setHeight(int value) {
        this.height = value;
    }

    /** Returns the vertical offset height value. */
    private int getHeight() {
        return height;
    }

    public final boolean isSliding() {
        return hasFlag64(1024L);
    }

    public final void setLateralSpeed(int value) {
        this.lateralSpeed = value;
    }

    public final int getLateralSpeed() {
        return lateralSpeed;
    }

    public final void setLateral(int value) {
        this.lateral = value;
    }

    public final int getLateral() {
        return lateral;
    }

    /** Returns the minimum allowed lateral offset. */
    private int getLateralMinValue() {
        return lateralMin;
    }

    /** Returns the maximum allowed lateral offset. */
    private int getLateralMaxValue() {
        return lateralMax;
    }

    public final int getLateralVel() {
        return lateralVel;
    }

    public final void setLateralVel(int value) {
        this.lateralVel = value;
    }

    /** Resets the race time. */
    public final void resetRaceTime(int unused) {
        raceTime = 0;
    }

    /** Returns the race time so far. */
    public final int getRaceTime() {
        return raceTime;
    }

    public final void setLapTimer(int value) {
        this.lapTime = value;
    }

    public final int getLapTimer() {
        return lapTime;
    }

    /** Increments the lap counter. */
    public final void incrementLapCount() {
        lapCount++;
    }

    /** Returns the current lap counter. */
    public final int getLapCount() {
        return lapCount;
    }

    /**
     * Bit 0x8000000. setStateTo sets it on sprites created as state 6 and turned into state 4.
     */
    public final void markDirty() {
        flags64 |= 0x8000000L;
    }

    public final boolean isDirty() {
        return (flags64 & 0x8000000L) != 0L;
    }

    public final boolean hasBurst() {
        return hasFlag64(268435456L);
    }

    /**
     * Writes bit 0x10000000, the bit hasBurst reads.
     */
    public final void setStartStop(boolean flag) {
        if (flag) {
            flags64 |= 0x10000000L;
            return;
        }
        flags64 &= ~0x10000000L;
    }

    /**
     * The finished bit stops raceTime in state 0. setFocused(false) also ends an active focus (bit
     * 8192) with its wind-down.
     */
    public final void markFinished(boolean unused) {
        setFlag64(16384L);
        setFocused(false);
    }

    public final boolean hasFinished() {
        return hasFlag64(16384L);
    }

    /** Returns the track gap from the target to this sprite. */
    public final int getGapFromTarget() {
        return gapFromTarget;
    }

    /** Returns the track offset from the camera position. */
    public final int getCameraOffset() {
        return cameraOffset;
    }

    /** Returns the negated track gap. */
    public final int getGapToTarget() {
        return -gapFromTarget;
    }

    /** Returns the lateral offset of the target relative to this sprite. */
    public final int getTarget() {
        return lateralOffsetTo(target);
    }

    /** Returns the lateral offset of the other sprite relative to this sprite. */
    public final int lateralOffsetTo(Sprite other) {
        return other.lateral - this.lateral;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getMass() {
        return mass;
    }

    /** Returns the speed converted for display. */
    public final int getSpeedStep() {
        return GameScreen.toKmh(speed);
    }

    public final boolean isGrounded() {
        return hasFlag64(131072L);
    }

    public final boolean isFlying() {
        return hasFlag64(8192L);
    }

    /**
     * Mask 1649267441664 is bits 549755813888 and 1099511627776 together, the lead-in and
     * wind-down phases started by setFocused, so this is true during either phase.
     */
    public final boolean isLocked() {
        return hasFlag64(1649267441664L);
    }

    public final boolean isHidden() {
        return hasFlag64(1073741824L);
    }

    /**
     * Turning on starts a lead-in, unless bit 131072, bit 8192 or the lead-in bit is already set:
     * it plays sound 8, sets animTimer 13107 and sets bit 549755813888. State-0 update swaps that
     * bit for 8192 when the timer runs out. Turning off only acts while 8192 is set: it plays
     * sound 9 and starts the 1099511627776 wind-down with the same timer.
     */
    public final void setFocused(boolean flag) {
        if (flag) {
            if (!hasFlag64(131072L) && !hasFlag64(8192L) && !hasFlag64(549755813888L)) {
                rig.soundPlayer.play(8, true, false);
                animTimer = 13107;
                setFlag64(549755813888L);
            }
            return;
        }
        if (hasFlag64(8192L)) {
            rig.soundPlayer.play(9, true, false);
            animTimer = 13107;
            clearFlag64(8192L);
            setFlag64(1099511627776L);
        }
    }

    public final void setMenuHidden(boolean flag) {
        if (flag) {
            setFlag64(65536L);
            return;
        }
        clearFlag64(65536L);
    }

    /** Returns progressEnd - progressStart. */
    public final int getRemaining() {
        return progressEnd - progressStart;
    }

    /** Returns the total value. */
    public final int getTotal() {
        return progressEnd;
    }

    public final boolean hasDelay() {
        return contactTimer > 0;
    }

    public final void setTotal(int value) {
        this.progressEnd = value;
    }

    /**
     * Damage only accumulates while CharacterRig.damageEnabled is true. Example: end 100, start 90
     * and amount 35 give start 100 and getRemaining 0, and checkBonusSpawn then starts a
     * destruction.
     */
    public final void addProgress(int amount) {
        if (CharacterRig.damageEnabled) {
            progressStart += amount;
            if (progressStart > progressEnd) {
                progressStart = progressEnd;
            }
        }
    }

    /** Returns the current steering value. */
    public final int getSteer() {
        return steer;
    }

    /** Resets the steering value to zero. */
    public final void resetSteer() {
        steer = 0;
    }

    /** Sets the base value, clamped to non-negative, and derives the chase speed from it. */
    public final void setBase(int value) {
        this.baseValue = value;
        this.baseValue = Math.max(0, this.baseValue);
        chaseSpeed = FixedMath.lerp(368640 + target.speedTable[0], 163840 + target.getSpeedTop(), this.baseValue);
    }

    /**
     * readModelSize swaps the footprint according to kind, so set the kind before the model.
     */
    public final void setModel(int value) {
        modelId = value;
        readModelSize();
    }

    public final void setCount(int value) {
        heldItem = value;
    }

    public final int getCount() {
        return heldItem;
    }

    public final void setShortA(short value) {
        this.shortA = value;
    }

    public final int getShortA() {
        return shortA;
    }

    public final void setShortB(short value) {
        this.shortB = value;
    }

    public final int getShortB() {
        return shortB;
    }

    public final void setShortC(short value) {
        this.shortC = value;
    }

    public final short getShortC() {
        return shortC;
    }

    public final void setPendingScale(int value) {
        this.pendingScale = value;
    }

    public final int getPendingScale() {
        return pendingScale;
    }

    public final PolyNode getPoly() {
        return poly;
    }

    public final int getSubState() {
        return subState;
    }

    public final int getModelId() {
        return modelId;
    }

    public final void setWobble(int value) {
        this.wobble = value;
    }

    public final int getState() {
        return state;
    }

    public final boolean isPlayer() {
        return state == 0;
    }

    public final boolean isRacer() {
        return isPlayer() || hasFlag64(8L);
    }

    public final boolean isRival() {
        return hasFlag64(8L);
    }

    public final boolean isBraking() {
        return state == 4 || hasFlag64(4L);
    }

    public final boolean isSpecialState() {
        return state == 7 || state == 11 || state == 8;
    }

    public final void setSpeed(int value) {
        this.speed = value;
    }

    public final void setMass(int value) {
        this.mass = value;
    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(int value) {
        this.kind = value;
    }

    /** Returns the speed normalized against the top speed. */
    public final int getWeightedForce() {
        return FixedMath.mul(speed, turnFactor);
    }

    public final void setSteerBase(int value) {
        this.steerBase = value;
    }

    public final void setSteerCurve(int value) {
        this.steerCurve = value;
    }

    public final void setSteerInput(int value) {
        this.steerInput = value;
    }

    /** Returns the current gear index. */
    private int getSegmentIndex() {
        return segmentIndex;
    }

    public final int getBeat() {
        return beat;
    }

    public final void setBeat(int value) {
        this.beat = value;
    }

    public final boolean isTurning() {
        return hasFlag64(262144L);
    }

    /**
     * Allocates this sprite's own TileMap slot once; the slot stays with the sprite across
     * setStateTo and stop. The sprite starts in state -1, so isAlive is false until setStateTo
     * succeeds.
     */
    public Sprite(CharacterRig rig) {
        heldItem = -1;
        shortA = -1;
        shortB = -1;
        this.rig = rig;
        state = -1;
        subState = 0;
        timeInSubState = 0;
        timeInState = 0;
        sequence = null;
        nodes = null;
        tileMap = rig.getTileMap();
        tileIndex = tileMap.allocate();
        position = new int[3];
        direction = new int[3];
        active = false;
    }

    /**
     * Resets the sprite and applies the setup for the given state.
     */
    public final boolean setStateTo(int newState) {
        if (CharacterRig.getMode() != 1 && (newState == 17 || newState == 29)) {
            return false;
        }
        GameScreen screen = GameScreen.getInstance();
        state = newState;
        subState = 0;
        timeInSubState = 0;
        timeInState = 0;
        nodes = null;
        modelId = -1;
        modelWidth = 0;
        modelLength = 0;
        phase = 0;
        speed = 0;
        heldItem = -1;
        mass = 0;
        targetSpeed = 0;
        accel = 0;
        accelAmount = 65536;
        savedAccel = -1;
        accelRate = 65536;
        animTimer = 196608;
        turnFactor = 0;
        kind = 0;
        prevLane = 0;
        height = 0;
        swayVel = 0;
        lateral = 0;
        targetLateral = 0;
        lateralSpeed = 0;
        lateralRate = 65536;
        lateralVel = 0;
        lateralMin = 0;
        lateralMax = 0;
        lastLateral = 0;
        segmentIndex = 0;
        segmentCount = 1;
        accelTable = null;
        brakeTable = null;
        speedTable = null;
        brakeRate = 0;
        speedLimit = 0;
        shiftTimer = 0;
        raceTime = 0;
        lapTime = 0;
        lapCount = 0;
        beat = 0;
        gapFromTarget = 0;
        cameraOffset = 0;
        flags64 = 34359738368L;
        aiTimer = 0;
        subStateTimer = -1;
        baseValue = 0;
        boostSide = 0;
        driveTarget = null;
        blocker = null;
        progressStart = 0;
        progressEnd = 0;
        contactTimer = 0;
        gearHold = 0;
        swerveTimer = 0;
        hitCooldown = 0;
        reaction = -1;
        spinAngle = 0;
        tiltX = 0;
        tiltZ = 0;
        lift = 0;
        reactionTime = 0;
        dragStart = 0;
        dragEnd = 0;
        reactionSide = 0;
        wobbleAngle = 0;
        wobble = 0;
        steer = 0;
        steerBase = 0;
        steerCurve = 0;
        steerInput = 0;
        swayGoal = 0;
        swayAngle = 0;
        gapBias = 0;
        shortC = -1;
        pendingScale = 0;
        resetLateralLimits();
        target = rig.getPlayer();
        switch (newState) {
            // The player's total health comes from the screen. target points at itself, so
            // target.getRemaining reads its own health.
            case 0:
                progressEnd = screen.getPlayerHealth();
                setFlag64(65L);
                modelId = screen.getPlayerModel();
                target = this;
                break;
            // State 3 gets bits 1, 8, 128 and 256. It starts on the negative side, and its brake
            // start value is doubled from 65536 to 131072.
            case 3:
                screen.random(1000, 6000);
                setFlag64(393L);
                lateral = -CharacterRig.startLateral;
                lateralRate = 72089;
                accelAmount = accelAmount << 1;
                break;
            // State 6 is stored as state 4 with the dirty bit and falls through into case 4
            // without a break, which repeats the model choice.
            case 6:
                if (screen.getStageVariant() > 0) {
                    modelId = 8;
                } else {
                    modelId = 7;
                }
                state = 4;
                markDirty();
            // Bits 1, 4, 64 and 128 with health 100. Sub-state 2's entry action sets cruise speed
            // 323584 and the start lateral.
            case 4:
                if (screen.getStageVariant() > 0) {
                    modelId = 8;
                    shortA = 2;
                } else {
                    shortA = 2;
                    modelId = 7;
                }
                setFlag64(197L);
                lateral = CharacterRig.startLateral;
                targetLateral = CharacterRig.startLateral;
                lateralRate = 19660;
                progressEnd = 100;
                accelAmount = 425984;
                lowRate = FixedMath.lerp(52428, 393216, 6553);
                highRate = FixedMath.lerp(19660, 52428, 6553);
                setSubState((short) 2);
                break;
            // Bits 64, 128, 8589934592 and 17179869184, with the default bit cleared. 8589934592
            // lets updateSpeed run without bit 1, 17179869184 lets updateShadow spawn the
            // companion, and threshold sets its lane range.
            case 5:
                modelId = 7;
                setFlag64(25769803968L);
                clearFlag64(34359738368L);
                height = 0;
                swayTarget = 0;
                swayRate = 19660;
                lateral = CharacterRig.startLateral;
                targetLateral = CharacterRig.startLateral;
                lateralRate = 13107;
                accelAmount = 819200;
                threshold = 229376;
                break;
            // Traffic gets bits 1, 2, 128 and 8388608 (wobble) and starts at cruise speed 323584
            // on the positive side.
            case 7:
                modelId = randomModel();
                setFlag64(8388739L);
                targetSpeed = 323584;
                speed = 323584;
                speedLimit = 323584;
                accel = 40960;
                lateral = CharacterRig.startLateral;
                targetLateral = lateral;
                lateralRate = 13107;
                aiTimer = 3000;
                accelAmount = 327680;
                accelRate = 524288;
                break;
            // Same bits without wobble, but kind 1 so it travels against the track, at 20480 on
            // the negative side.
            case 8:
                modelId = randomModel();
                setFlag64(131L);
                targetSpeed = 20480;
                speed = 20480;
                speedLimit = 323584;
                accel = 40960;
                kind = 1;
                lateral = -CharacterRig.startLateral;
                targetLateral = lateral;
                lateralSpeed = 13107;
                aiTimer = 3000;
                break;
            // Parked variant with zero speeds and limits and bits 1, 2 and 8388608; case 10 is the
            // same with kind 1.
            case 9:
                modelId = randomModel();
                setFlag64(8388611L);
                targetSpeed = 0;
                speed = 0;
                speedLimit = 0;
                accel = 0;
                accelAmount = 327680;
                accelRate = 524288;
                break;
            case 10:
                modelId = randomModel();
                setFlag64(8388611L);
                targetSpeed = 0;
                speed = 0;
                speedLimit = 0;
                accel = 0;
                kind = 1;
                accelAmount = 327680;
                accelRate = 524288;
                break;
            // Bits 1, 2, 128 and 8388608, kind 3 and a random sideways speed. advance never moves
            // state 11 along the track.
            case 11:
                modelId = randomModel();
                setFlag64(8388739L);
                lateralSpeed = rig.screen.random(131072, 196608);
                kind = 3;
                break;
            // Bit 16 makes these stop at the end of a reaction and penalise the player on contact.
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 22:
                speed = 0;
                setFlag64(16L);
                break;
            case 17:
            case 18:
                setFlag64(16L);
                clearFlag64(34359738368L);
                break;
            // Adds bit 2199023255552 to the default bit; startReaction ignores state 19.
            case 19:
                setFlag64(2233382993920L);
                break;
            case 20:
                setFlag64(4194304L);
                break;
            case 21:
                setFlag64(4194304L);
                break;
            case 29:
                setFlag64(16L);
                clearFlag64(34359738368L);
                break;
            // Height eases to 0 at swayRate 98304. rig.addPickup here is undone by
            // rig.removePickup in stop.
            case 30:
            case 31:
                swayTarget = 0;
                swayRate = 98304;
                speed = 0;
                setFlag64(2147483664L);
                rig.addPickup();
                break;
            // Health 400, bits 1, 4, 64 and 128, specialMode 0 and sub-state 1. setSegment doubles
            // its gear values, and threshold 491520 governs the companion.
            case 32:
                progressEnd = 400;
                setFlag64(197L);
                setMarker(0);
                lateral = CharacterRig.startLateral;
                targetLateral = CharacterRig.startLateral;
                lateralRate = 19660;
                accelAmount = 425984;
                lowRate = FixedMath.lerp(52428, 393216, 6553);
                highRate = FixedMath.lerp(19660, 52428, 6553);
                setSubState((short) 1);
                threshold = 491520;
                break;
            // Gunner: bit 68719476736 only, with the default bit cleared. Without bit 1 it skips
            // updateSpeed, and advance moves it by the speed its sub-states set directly.
            case 33:
            case 34:
                setFlag64(68719476736L);
                clearFlag64(34359738368L);
                break;
            // Unknown states release the sprite and report failure.
            default:
                stop();
                return false;
        }
        // readModelSize runs after the switch so the state's model and kind are used. stop undoes
        // the registration below with the same tests, so state and bit 8 must still match when
        // stop runs.
        readModelSize();
        if (state != 7 && state != 8) {
            if (state == 11) {
                rig.addOncoming();
            } else if (isRacer()) {
                rig.addRacer();
            }
        } else {
            rig.addTraffic();
        }
        return true;
    }

    /**
     * Reads the model dimensions for the current model, swapped for crossing headings.
     */
    private final void readModelSize() {
        GameScreen screen = rig.screen;
        if (modelId != -1) {
            if (kind == 1 || kind == 0) {
                modelLength = screen.getModelLength(modelId);
                modelWidth = screen.getModelWidth(modelId);
                return;
            }
            modelLength = screen.getModelWidth(modelId);
            modelWidth = screen.getModelLength(modelId);
        }
    }

    /**
     * Plays the given action sequence at the given rate.
     */
    public final void playAction(int sequenceId, int rate) {
        clearFlag64(67446272L);
        actionPlayer.rate = rate;
        actionPlayer.play(sequenceId, true, false);
    }

    /**
     * Advances the action sequence and applies the speed and light events it carries.
     */
    public final void updateActionSequence(int dt) {
        SequencePlayer player;
        if ((player = actionPlayer) != null && player.isPlaying()) {
            player.update(dt);
            int seqId = player.getSequence();
            if (!player.isPlaying()) {
                if (seqId != 28 && seqId != 26 && seqId != 34 && seqId != 36) {
                    player.setFrame(0);
                }
                if ((hasFlag64(4L) || hasFlag64(4294967296L))
                        && (seqId == 20 || seqId == 22 || seqId == 42 || hasFlag64(536870912L))) {
                    stop();
                    return;
                }
            } else {
                boolean visible = false;
                int event;
                if ((event = player.getEvent()) != -1) {
                    AnimationData bank;
                    int eventFlags;
                    if (((eventFlags = (bank = GameScreen.getInstance().getSequenceBank()).getRangeFlags(seqId, event)) & 0x60) != 0) {
                        int from = (eventFlags & 0x10) != 0 ? 163840 : 327680;
                        int to;
                        int range = (to = (eventFlags & 0x20) != 0 ? 0 : 614400) - from;
                        int frame = player.getFrame();
                        int start = bank.getRangeStart(seqId, event);
                        speed = Math.max(0, from + (frame - start) * range / (bank.getRangeEnd(seqId, event) - start));
                        if (to == 614400 && !flashShown) {
                            showFlash();
                            flashShown = true;
                        }
                    } else if ((eventFlags & 0x10) != 0) {
                        speed = 163840;
                    }
                    if ((eventFlags & 0x70) != 0) {
                        advance(dt);
                        spinWheels(dt);
                    }
                    visible = (player.getFlags() & 0x80) != 0;
                }
                Node[] nodeArr;
                if ((nodeArr = nodes) != null && nodeArr.length > 20 && nodeArr[19] != null) {
                    nodeArr[19].setRenderingEnable(visible);
                    nodeArr[20].setRenderingEnable(visible);
                }
            }
            return;
        }
        boolean braking = hasFlag64(1024L);
        Node[] nodeArr;
        if ((nodeArr = nodes) != null && nodeArr.length > 20 && nodeArr[19] != null) {
            nodeArr[19].setRenderingEnable(braking);
            nodeArr[20].setRenderingEnable(braking);
        }
        flashShown = false;
    }

    /** Turns the pending wobble into wobble angle, easing the pending amount to zero. */
    private final void updateWobble(int dt) {
        int delta = FixedMath.mul(FixedMath.mul(823550, FixedMath.div(wobble, 411775)), dt << 6);
        wobbleAngle += delta;
        if (wobble > 0) {
            wobble -= delta;
            if (wobble < 0) {
                wobble = 0;
                return;
            }
        } else {
            wobble -= delta;
            if (wobble > 0) {
                wobble = 0;
            }
        }
    }

    public static final int randomModel() {
        return MODEL_IDS[GameScreen.getInstance().random(0, MODEL_IDS.length - 1)];
    }

    /**
     * Eases the body sway angle toward the value given by the lateral movement.
     */
    private final void updateSway(int dt) {
        int dtFixed = dt << 6;
        swayGoal = -FixedMath.mul(12868, FixedMath.div(lateralSpeed + lateralVel, lateralRate));
        int step = FixedMath.mul(32768, dtFixed);
        if (swayGoal < swayAngle) {
            swayAngle -= step;
            if (swayAngle < swayGoal) {
                swayAngle = swayGoal;
                return;
            }
        } else {
            swayAngle += step;
            if (swayAngle > swayGoal) {
                swayAngle = swayGoal;
            }
        }
    }

    /** Moves the height toward the sway target. */
    private final void updateLateralSway(int dt) {
        int dtFixed = dt << 6;
        int gap = Math.abs(swayTarget - height);
        if (height < swayTarget) {
            if (swayVel < 0) {
                swayVel = 0;
            } else {
                int scaled;
                int factor = (scaled = FixedMath.mul(gap, 187250)) > 65536 ? 65536 : scaled;
                swayVel = FixedMath.mul(swayRate, factor);
            }
            if (lacksFlag64(65536L)) {
                height += FixedMath.mul(swayVel, dtFixed);
                if (height > swayTarget) {
                    height = swayTarget;
                    return;
                }
            }
        } else if (height > swayTarget) {
            if (swayVel > 0) {
                swayVel = 0;
            } else {
                int scaled;
                int factor = (scaled = FixedMath.mul(gap, 187250)) > 65536 ? 65536 : scaled;
                swayVel = -FixedMath.mul(swayRate, factor);
            }
            if (lacksFlag64(65536L)) {
                height += FixedMath.mul(swayVel, dtFixed);
                if (height < swayTarget) {
                    height = swayTarget;
                }
            }
        }
    }

    /** Returns the heading offset for the current heading kind. */
    public final int getHeadingAngle() {
        switch (kind) {
            case 0:
                return 0;
            case 1:
                return 205887;
            case 2:
                return 102944;
            case 3:
                return 308831;
            case 4:
                return pendingScale;
            default:
                return 0;
        }
    }

    public final void setPosition(int lane, int lateralPos) {
        tileMap.setPosition(tileIndex, lane);
        this.lateral = lateralPos;
        targetLateral = lateralPos;
        lastLane = getLane();
    }

    /** Returns the model dimension lying across the road for the current spin. */
    private int getSizeAcross() {
        int absSpin;
        if ((absSpin = Math.abs(spinAngle)) > 51472 && absSpin < 102944 || absSpin > 257359 && absSpin < 308831) {
            return modelLength;
        }
        return modelWidth;
    }

    public final int getSpanAcross() {
        int halfWidth = modelWidth >> 1;
        int halfLength = modelLength >> 1;
        int angle = getSpinAngle();
        if (isPlayer()) {
            angle += rig.getYawOffset();
        }
        int absAngle = Math.abs(angle);
        int scale = 65536;
        if (absAngle > 6553) {
            scale = 55705;
        }
        int cos = FixedMath.cos(absAngle);
        int sin = FixedMath.sin(absAngle);
        return Math.abs(FixedMath.mul(FixedMath.mul(halfWidth, cos) + FixedMath.mul(halfLength, sin), scale)) << 1;
    }

    public final int getSizeAlong() {
        int absSpin;
        if ((absSpin = Math.abs(spinAngle)) > 51472 && absSpin < 102944 || absSpin > 257359 && absSpin < 308831) {
            return modelWidth;
        }
        return modelLength;
    }

    public final int getSpanAlong() {
        int halfWidth = modelWidth >> 1;
        int halfLength = modelLength >> 1;
        int angle = getSpinAngle();
        if (isPlayer()) {
            angle += rig.getYawOffset();
        }
        int absAngle;
        int sin = FixedMath.sin(absAngle = Math.abs(angle));
        int cos = FixedMath.cos(absAngle);
        return Math.abs(-FixedMath.mul(halfWidth, sin) + FixedMath.mul(halfLength, cos)) << 1;
    }

    private boolean canSwitchLane() {
        if (hasFlag64(1L) && state != 0) {
            if (speed > 245760 && kind == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the sprite and clears all internal references.
     */
    public final void stop() {
        if (sequence != null) {
            sequence.stop(false);
        }
        if (actionPlayer != null) {
            actionPlayer = null;
        }
        if (ownerSprite != null) {
            ownerSprite = null;
        }
        if (childSprite != null) {
            childSprite.stop();
            childSprite = null;
        }
        if (state != 7 && state != 8) {
            if (state == 11) {
                rig.removeOncoming();
            } else if (isRacer()) {
                rig.removeRacer();
            } else if (state == 30 || state == 31) {
                rig.removePickup();
            }
        } else {
            rig.removeTraffic();
        }
        state = -1;
        subState = 0;
        clearFlag64(64L);
        updateColor();
        rig.release(this);
        nodes = null;
        flags64 = 0L;
    }

    /** Returns whether the sprite state is not -1. */
    public final boolean isAlive() {
        return state != -1;
    }

    /** Ends blinking and makes the sprite visible. */
    public final void stopBlinking() {
        blinkTime = 0;
        setShown(true);
    }

    /** Main per-frame update. */
    public final void update(int dt) {
        try {
            if (state == 0) {
                gapFromTarget = 0;
            } else {
                gapFromTarget = target.distanceTo(this);
            }
            if (this == rig.getCameraSprite()) {
                cameraOffset = 0;
            } else {
                cameraOffset = tileMap.offsetBetween(rig.getCameraTile(), getLane());
            }
            updateActionSequence(dt);
            if (!isMotionHeld(1)) {
                advance(dt);
            }
            timeInState += dt;
            timeInSubState += dt;
            if (blinkTime > 0) {
                int period = isPlayer() ? 180 : 90;
                setShown(blinkTime % (period << 1) > period);
                blinkTime -= dt;
                if (blinkTime <= 0) {
                    blinkTime = 0;
                    setShown(true);
                }
            }
            if (sequence != null) {
                sequence.update(dt);
            }
            GameScreen screen = GameScreen.getInstance();
            if (scriptMode == 0) {
                switch (state) {
                    case 0: {
                        CharacterRig localRig = rig;
                        if (lacksFlag64(16384L) && rig.session.getPhase() == 32) {
                            raceTime += dt;
                        }
                        if (target.getRemaining() <= 0) {
                            active = true;
                            rig.onPlayerDestroyed();
                        }
                        int dtFixed = dt << 6;
                        if (hasFlag64(549755813888L)) {
                            animTimer -= dtFixed;
                            if (animTimer <= 0) {
                                animTimer = 196608;
                                setFlag64(8192L);
                                clearFlag64(549755813888L);
                            }
                        }
                        if (hasFlag64(1099511627776L)) {
                            animTimer -= dtFixed;
                            if (animTimer <= 0) {
                                clearFlag64(1099511627776L);
                            }
                        }
                        if (lateral >= -CharacterRig.roadHalfWidth && lateral <= CharacterRig.roadHalfWidth
                                || !localRig.isTurbo() && !localRig.isNitro()) {
                            break;
                        }
                        localRig.cancelBoost();
                        break;
                    }
                    case 3: {
                        if (subState == 11) {
                            setSliding(true);
                            break;
                        }
                        if (!hasDriveStyle(2) && !hasDriveStyle(1)) {
                            if (hasDriveStyle(4)) {
                                Sprite player = target;
                                clearFlag64(16777216L);
                                targetLateral = player.getLateral();
                                if (player.hasFlag64(2048L) && getGapToTarget() > 6553) {
                                    int lo = getLateralMinValue() >> 1;
                                    int hi = getLateralMaxValue() >> 1;
                                    targetLateral = Math.min(Math.max(targetLateral, lo), hi);
                                }
                                lateralRate = 222822;
                                setFlag64(16777216L);
                                if (hasFlag64(32768L)) {
                                    int goal = getBoostTarget();
                                    if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                        if (getTargetSprite() == target && getGapToTarget() <= 0) {
                                            targetLateral = player.getLateral();
                                        } else {
                                            targetLateral = goal;
                                            clearFlag64(16777216L);
                                        }
                                    }
                                }
                                gapBias = FixedMath.lerp(6553, 26214, Math.min(FixedMath.div(player.getSpeed(), 491520), 65536));
                                int gain = 39321;
                                int gap = getGapToTarget();
                                int playerSpeed = player.getSpeed();
                                int speedGap = playerSpeed - speed;
                                int reach = gap + gapBias;
                                int closing = speedGap > 0 ? FixedMath.div(reach, speedGap) : Integer.MAX_VALUE;
                                int steerGoal = targetLateral;
                                clearFlag64(1024L);
                                int goalSpeed;
                                if (player.hasFlag64(1024L) && gap < 0) {
                                    goalSpeed = 0;
                                    setFlag64(1024L);
                                } else {
                                    if (Math.abs(reach) < 117964) {
                                        goalSpeed = playerSpeed;
                                    } else if (reach > 0) {
                                        if (rig.screen.random(0, 10) <= 9) {
                                            goalSpeed = playerSpeed + FixedMath.div(reach, gain);
                                        } else {
                                            goalSpeed = playerSpeed >> 1;
                                        }
                                    } else {
                                        goalSpeed = FixedMath.div(reach, gain) + playerSpeed;
                                        if (closing > 98304) {
                                            setFlag64(1024L);
                                        }
                                    }
                                    if (subState != 7) {
                                        if (gap < 0 && -gap < 163840 && speedGap > 40960) {
                                            if (player.getLateral() > 0) {
                                                if (lateral > 0) {
                                                    steerGoal = CharacterRig.roadHalfWidth;
                                                } else {
                                                    steerGoal = -CharacterRig.roadHalfWidth;
                                                }
                                            } else {
                                                steerGoal = lateral;
                                            }
                                        }
                                        if (player.isFlying()) {
                                            goalSpeed -= 40960;
                                        }
                                    }
                                }
                                targetSpeed = Math.max(Math.min(goalSpeed, getSpeedMax(segmentCount - 1)), 0);
                                targetLateral = steerGoal;
                            }
                        } else {
                            Sprite player = target;
                            if (!hasDriveStyle(1)) {
                                clearFlag64(16777216L);
                                lateralRate = 26214;
                                targetLateral = player.getLateral();
                                if (player.hasFlag64(2048L) && getGapToTarget() > 19660) {
                                    int lo = getLateralMinValue() >> 1;
                                    int hi = getLateralMaxValue() >> 1;
                                    targetLateral = Math.min(Math.max(targetLateral, lo), hi);
                                }
                                float cooldownFactor = 0.0F;
                                if (driveTarget != null && driveTarget != target) {
                                    cooldownFactor = getHitCount() * 0.01F;
                                }
                                lateralRate = (int) (65536.0F * (cooldownFactor + 0.05F)) << 1;
                                setFlag64(16777216L);
                                if (hasFlag64(32768L)) {
                                    int goal = getBoostTarget();
                                    if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                        if (getTargetSprite() == target && getGapToTarget() <= 0) {
                                            targetLateral = player.getLateral();
                                        } else {
                                            targetLateral = goal;
                                            clearFlag64(16777216L);
                                        }
                                    }
                                }
                            }
                            gapBias = FixedMath.lerp(19660, 58982, Math.min(FixedMath.div(player.getSpeed(), 409600), 65536));
                            int gap = getGapToTarget();
                            int playerSpeed = player.getSpeed();
                            int speedGap = playerSpeed - speed;
                            int reach = gap + gapBias;
                            int steerGoal = targetLateral;
                            clearFlag64(1024L);
                            int goalSpeed;
                            if (player.hasFlag64(1024L) && gap < 0) {
                                if (Math.abs(reach) < 983040) {
                                    goalSpeed = chaseSpeed;
                                } else {
                                    goalSpeed = (chaseSpeed >> 1) + (chaseSpeed >> 2);
                                    pickGear(dt);
                                }
                            } else if (Math.abs(reach) < 983040) {
                                if (reach > 0) {
                                    goalSpeed = playerSpeed + 450560 >> 1;
                                } else {
                                    goalSpeed = 450560;
                                }
                                pickGear(dt);
                            } else if (reach > 0) {
                                goalSpeed = playerSpeed + 450560 >> 1;
                            } else {
                                goalSpeed = 450560;
                                if (gap < 0 && -gap < 98304 && speedGap > 81920) {
                                    if (player.getLateral() > 0) {
                                        if (lateral > 0) {
                                            steerGoal = CharacterRig.roadHalfWidth;
                                        } else {
                                            steerGoal = -CharacterRig.roadHalfWidth;
                                        }
                                    } else {
                                        steerGoal = lateral;
                                    }
                                }
                                pickGear(dt);
                            }
                            if (hasFlag64(137438953472L) || hasFlag64(274877906944L)) {
                                setSegment(1);
                                if (rig.boostFuel <= 0) {
                                    clearFlag64(137438953472L);
                                    clearFlag64(274877906944L);
                                }
                            }
                            if (rig.screen.random(0, 10) < 10) {
                                if (getBeat() == 3) {
                                    if (target.getBeat() == 0) {
                                        goalSpeed -= 81920;
                                    } else {
                                        goalSpeed -= 30720;
                                    }
                                } else if (getBeat() == 2) {
                                    if (target.getBeat() == 1) {
                                        goalSpeed += 81920;
                                    } else {
                                        goalSpeed += 20480;
                                    }
                                } else if (getBeat() == 1) {
                                    if (target.getBeat() == 0) {
                                        goalSpeed += 81920;
                                    } else if (target.getBeat() == 2) {
                                        goalSpeed -= 81920;
                                    } else {
                                        goalSpeed += 20480;
                                    }
                                } else if (getBeat() == 0) {
                                    if (target.getBeat() == 2) {
                                        goalSpeed += 92160;
                                    } else {
                                        goalSpeed += 20480;
                                    }
                                }
                            }
                            int capped;
                            if ((capped = Math.max(Math.min(goalSpeed, getSpeedMax(segmentCount - 1)), 0)) > 0) {
                                capped = (int) (capped + target.getSpeedTop() * (screen.getCatchUp() / 100.0F));
                            }
                            rig.screen.random(0, 2);
                            if (!target.isFlying() && getSegmentIndex() > 0 && getSegmentIndex() >= target.getSegmentIndex()) {
                                setFlag64(8192L);
                            }
                            targetSpeed = capped;
                            targetLateral = steerGoal;
                        }
                        updateSway(dt);
                        if (baseValue < 26214 && !screen.isHardMode()) {
                            break;
                        }
                        if (hasFlag64(8192L)) {
                            int time = rig.getTime();
                            nodes[14].animate(time);
                            nodes[15].animate(time);
                            animTimer -= dt;
                            if (animTimer <= 0) {
                                nodes[13].setRenderingEnable(false);
                                clearFlag64(8192L);
                                flashCooldown = 10000;
                            }
                            break;
                        }
                        if (flashCooldown <= 0) {
                            int ahead;
                            if ((ahead = -gapFromTarget) < 0 && ahead > -262144 || ahead > 0) {
                                if (flashRetry <= 0) {
                                    if (GameScreen.getInstance().random(0, 99) < 10) {
                                        showFlash();
                                        break;
                                    }
                                    flashRetry = 3000;
                                    break;
                                }
                                flashRetry -= dt;
                            }
                            break;
                        }
                        flashCooldown -= dt;
                        break;
                    }
                    case 4:
                        if (reaction != 11 && reaction != 12 && reaction != 8) {
                            Sprite player = target;
                            clearFlag64(16777216L);
                            lateralRate = 19660;
                            if (timerA > 0) {
                                timerA -= dt;
                            }
                            if (moveDelay > 0) {
                                moveDelay -= dt;
                            }
                            if (timerC > 0) {
                                timerC -= dt;
                            }
                            blinkUpdate: {
                                switch (subState) {
                                    case 1: {
                                        speed = 0;
                                        accel = 0;
                                        if (isInRange()) {
                                            setSubState((short) 3);
                                            break;
                                        }
                                        int gap;
                                        if (!rig.isBusy() && !rig.isEngaged(this) && rig.getAttackerCount() <= 0
                                                && (gap = getGapToTarget()) < -131072 && gap > -557056) {
                                            rig.report(this, 2);
                                        }
                                        break;
                                    }
                                    case 2:
                                        if (speed <= 323584 && !hasFlag64(32768L)) {
                                            if (speed < 323584 && lacksFlag64(32768L)) {
                                                setFlag64(512L);
                                                clearFlag64(1024L);
                                            }
                                        } else {
                                            clearFlag64(512L);
                                            setFlag64(1024L);
                                        }
                                        if (isInRange()) {
                                            setSubState((short) 3);
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                        gapBias = FixedMath.lerp(0, 117964, Math.min(FixedMath.div(player.getSpeed(), 491520), 65536));
                                        planCopPace(13107);
                                        if (hasFlag64(32768L)) {
                                            int goal = getBoostTarget();
                                            if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                                targetLateral = goal;
                                            }
                                        }
                                        if (getGapToTarget() < 0) {
                                            if (speed > player.getSpeed() + 204800) {
                                                speed = player.getSpeed() + 204800;
                                            }
                                            if (rig.isNitro()) {
                                                setSubState((short) 7);
                                            }
                                            if (subStateTimer < 0) {
                                                setSubState((short) 4);
                                            }
                                            break;
                                        }
                                        subStateTimer = 1600;
                                        if (player.hasFlag64(2048L)) {
                                            int lo = getLateralMinValue() >> 1;
                                            int hi = getLateralMaxValue() >> 1;
                                            targetLateral = Math.min(Math.max(targetLateral, lo), hi);
                                        }
                                        break;
                                    case 5:
                                        targetLateral = player.getLateral();
                                        if (player.hasFlag64(2048L) && getGapToTarget() > -3276) {
                                            int lo = getLateralMinValue() >> 1;
                                            int hi = getLateralMaxValue() >> 1;
                                            targetLateral = Math.min(Math.max(targetLateral, lo), hi);
                                        }
                                        lateralRate = 65536;
                                        setFlag64(16777216L);
                                        if (hasFlag64(32768L)) {
                                            int goal = getBoostTarget();
                                            if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                                if (getTargetSprite() == target && getGapToTarget() <= 0) {
                                                    targetLateral = player.getLateral();
                                                } else {
                                                    targetLateral = goal;
                                                    clearFlag64(16777216L);
                                                }
                                            }
                                        }
                                        if (subStateTimer < 0) {
                                            setSubState((short) 4);
                                        }
                                        gapBias = FixedMath.lerp(-3276, 3276, Math.min(FixedMath.div(player.getSpeed(), 491520), 65536));
                                        planCopPace(32768);
                                        break;
                                    case 6:
                                        if (moveDelay <= 0 && Math.abs(getGapToTarget()) < 13107) {
                                            int roll;
                                            if ((roll = rig.screen.random(0, 1000)) < 100) {
                                                setSubState((short) 4);
                                            } else if (roll < 800) {
                                                setSubState((short) 5);
                                            }
                                        }
                                        gapBias = FixedMath.lerp(-6553, 3276, Math.min(FixedMath.div(player.getSpeed(), 491520), 65536));
                                        planCopPace(32768);
                                        break;
                                    case 7:
                                        if (gapFromTarget > 0) {
                                            accelAmount = lowRate;
                                            accelRate = highRate;
                                            setFlag64(1024L);
                                        }
                                        if (hasFlag64(32768L)) {
                                            int goal = getBoostTarget();
                                            if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                                targetLateral = goal;
                                            }
                                        }
                                        aiTimer -= dt;
                                        if (aiTimer < 0) {
                                            setFlag64(16777216L);
                                            targetLateral = player.getLateral();
                                            lateralRate = 32768;
                                        }
                                        if (subStateTimer < 0) {
                                            setSubState((short) 3);
                                        }
                                        break;
                                    case 8: {
                                        targetLateral = player.getLateral();
                                        int offset = lateralOffsetTo(target);
                                        Sprite[] rivals = rig.getRivals();
                                        for (int i = 0; i < rivals.length; i++) {
                                            Sprite rival;
                                            if ((rival = rivals[i]) != null && rival != this && rival.getGapToTarget() < 0) {
                                                Math.abs(lateralOffsetTo(rival));
                                            }
                                        }
                                        targetLateral = lateral + offset;
                                        gapBias = FixedMath.lerp(117964, 0, Math.min(FixedMath.div(timeInSubState, 1500), 65536));
                                        planCopPace(13107);
                                        if (hasFlag64(32768L)) {
                                            int goal = getBoostTarget();
                                            if ((boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal)
                                                    && getTargetSprite() != target) {
                                                targetLateral = goal;
                                            }
                                        }
                                        if (aiTimer < 0 && player.hasFlag64(2048L) && getGapToTarget() < 0) {
                                            aiTimer = 2000;
                                            break;
                                        }
                                        aiTimer -= dt;
                                        if (aiTimer >= 0 && getGapToTarget() <= 0) {
                                            break;
                                        }
                                        setSubState((short) 3);
                                        rig.onChaseEnd();
                                        break;
                                    }
                                    case 9:
                                        targetSpeed = 0;
                                        if (hasFlag64(262144L) && gapFromTarget < -4) {
                                            setSubState((short) 10);
                                        }
                                        break;
                                    case 10:
                                        if (timeInSubState >= 1200) {
                                            stop();
                                        }
                                        break;
                                    default:
                                        break blinkUpdate;
                                }
                                if (subState != 1 && subState != 2) {
                                    blinkTimer -= dt;
                                    if (blinkTimer < 0) {
                                        blinkTimer = 300;
                                    }
                                }
                            }
                            updateSway(dt);
                        }
                        break;
                    case 5: {
                        Sprite player = target;
                        clearFlag64(16777216L);
                        lateralRate = 13107;
                        rotation = FixedMath.wrapAngle(rotation + FixedMath.mul(FixedMath.mul(16384000, 32768), dt << 16));
                        GameScreen.spinRotor(rotation, nodes);
                        shadowUpdate: {
                            switch (subState) {
                                case 9:
                                    targetSpeed = 0;
                                    if (hasFlag64(262144L) && gapFromTarget < -4) {
                                        setSubState((short) 10);
                                    }
                                    break;
                                case 10:
                                    if (timeInSubState >= 1200) {
                                        stop();
                                    }
                                    break;
                                case 11: {
                                    speed = 0;
                                    accel = 0;
                                    int gap;
                                    if ((gap = getGapToTarget()) > -425984 && gap < 425984) {
                                        setSegment(0);
                                        setSubState((short) 12);
                                        swayTarget = 58982;
                                        rig.report(this, 0);
                                    }
                                    break;
                                }
                                case 12:
                                case 13:
                                    chooseSwayTarget();
                                    updateSwayRate();
                                    gapBias = FixedMath.lerp(98304, 314572, Math.min(FixedMath.div(player.getSpeed(), 614400), 65536));
                                    planHeliPace(144179);
                                    if (getGapToTarget() < 0) {
                                        if (speed > player.getSpeed() + 102400) {
                                            speed = player.getSpeed() + 102400;
                                        }
                                        if (subStateTimer < 0) {
                                            setSubState((short) 12);
                                        }
                                        break;
                                    }
                                    subStateTimer = 500;
                                    break;
                                case 14:
                                    chooseSwayTarget();
                                    updateSwayRate();
                                    gapBias = FixedMath.lerp(98304, 314572, Math.min(FixedMath.div(player.getSpeed(), 614400), 65536));
                                    planHeliPace(144179);
                                    if (subStateTimer < 0) {
                                        setSubState((short) 12);
                                    }
                                    break;
                                case 15:
                                    updateSwayRate();
                                    gapBias = FixedMath.lerp(557056, 557056, Math.min(FixedMath.div(player.getSpeed(), 2457600), 65536));
                                    planHeliPace(144179);
                                    if (getGapToTarget() < -557056) {
                                        rig.dropObstacle(getLane(), getLateral(), getHeight());
                                        setSubState((short) 12);
                                    }
                                    break;
                                case 17:
                                    if (player.getLane() - getLane() > 425984) {
                                        stop();
                                    }
                                    break;
                                default:
                                    break shadowUpdate;
                            }
                            if (subState != 17) {
                                updateShadow();
                            }
                        }
                        updateSway(dt);
                        updateLateralSway(dt);
                        break;
                    }
                    case 7:
                    case 8: {
                        if (subState == 9) {
                            setFlag64(1024L);
                            break;
                        }
                        targetSpeed = state == 7 ? 323584 : 20480;
                        if (target.getSpeed() < 737280) {
                            targetSpeed = 323584;
                        }
                        clearFlag64(1024L);
                        if ((tileMap.getSegmentFlags(getTrackSegment()) & 2) != 0) {
                            if (state == 7) {
                                accelAmount = 327680;
                                accelRate = 524288;
                            } else if (targetSpeed == 323584) {
                                accelAmount = 196608;
                                accelRate = 131072;
                            } else {
                                accelAmount = 0;
                                accelRate = 131;
                            }
                            setFlag64(1024L);
                            break;
                        }
                        accelAmount = 327680;
                        accelRate = 524288;
                        aiTimer -= dt;
                        if (state == 7 && hasFlag64(32768L)) {
                            Sprite pick;
                            if ((pick = getTargetSprite()).getState() == 0 && (pick.getSpeed() < speed || pick.getSpeed() == 0)) {
                                int pickLateral;
                                int left = (pickLateral = pick.getLateral()) - (pick.getSpanAcross() >> 1);
                                int right = pickLateral + (pick.getSpanAcross() >> 1);
                                if (state == 7 && pick.getKind() == 0) {
                                    int inner = CharacterRig.roadHalfWidth - CharacterRig.laneJitter;
                                    int outer = CharacterRig.roadHalfWidth;
                                    if (left - inner > getSizeAcross()) {
                                        targetLateral = inner;
                                        blocker = pick;
                                        lateralRate = 98304;
                                    } else if (outer - right > getSizeAcross()) {
                                        targetLateral = outer;
                                        blocker = pick;
                                        lateralRate = 98304;
                                    } else {
                                        setFlag64(1024L);
                                    }
                                }
                            } else if (pick.getLateral() > 0) {
                                setFlag64(1024L);
                            }
                            if (hasFlag64(1024L)) {
                                if (pick.getSpeed() < speed >> 2) {
                                    accelRate = 4194304;
                                } else {
                                    accelRate = 524288;
                                }
                            }
                        }
                        if (aiTimer <= 0 && blocker == null) {
                            int goal = CharacterRig.roadHalfWidth;
                            int jitter = GameScreen.getInstance().random(0, CharacterRig.laneJitter);
                            if (state == 7) {
                                goal = CharacterRig.roadHalfWidth - jitter;
                            } else if (state == 8) {
                                goal = -CharacterRig.roadHalfWidth + jitter;
                            }
                            targetLateral = goal;
                            aiTimer = 3000;
                        }
                        if (blocker != null && (distanceTo(blocker) < 0 || blocker.getSpeed() > speed)) {
                            blocker = null;
                            lateralRate = 13107;
                        }
                        Node node = nodes[21];
                        Node node1 = nodes[22];
                        if (getSpeed() < 40960) {
                            if (node != null) {
                                node.setRenderingEnable(false);
                            }
                            if (node1 != null) {
                                node1.setRenderingEnable(false);
                            }
                            break;
                        }
                        if (node != null) {
                            node.setRenderingEnable(true);
                        }
                        if (node1 != null) {
                            node1.setRenderingEnable(true);
                        }
                        break;
                    }
                    case 11: {
                        int dtFixed = dt << 6;
                        if (kind == 3) {
                            lateral += FixedMath.mul(lateralSpeed, dtFixed);
                        } else {
                            lateral -= FixedMath.mul(lateralSpeed, dtFixed);
                        }
                        if (timeInState > 2500) {
                            stop();
                        }
                        break;
                    }
                    case 20:
                        if (!sequence.isPlaying()) {
                            sequence = null;
                            nodes = null;
                            stop();
                        }
                        lift = 6553;
                        break;
                    case 21:
                        if (!sequence.isPlaying()) {
                            sequence = null;
                            nodes = null;
                            stop();
                        }
                        break;
                    case 30:
                    case 31:
                        updateLateralSway(dt);
                        break;
                    case 32: {
                        Sprite player = target;
                        clearFlag64(16777216L);
                        lateralRate = 19660;
                        if (!rig.isFinished() && CharacterRig.mission == 6 && subState != 10 && subState != 9) {
                            CharacterRig.missionTimer -= dt;
                            if (getGapToTarget() < -1638400 && CharacterRig.missionTimer < 0) {
                                rig.startWarning();
                            }
                            if (getGapToTarget() < -4587520) {
                                rig.endMission(false);
                            }
                        }
                        if (specialMode == 1 && getRemaining() < getTotal() >> 1) {
                            setMarker(2);
                        }
                        switch (subState) {
                            case 1:
                                speed = 0;
                                accel = 0;
                                if (Math.abs(getGapFromTarget()) < 819200) {
                                    setSubState((short) 24);
                                    setSegment(0);
                                    if (Math.abs(getGapFromTarget()) < 19660) {
                                        rig.report(this, 3);
                                        break;
                                    }
                                    rig.report(this, 0);
                                }
                                break;
                            case 5:
                                targetLateral = player.getLateral();
                                if (getGapToTarget() > -3276) {
                                    int lo = getLateralMinValue() >> 1;
                                    int hi = getLateralMaxValue() >> 1;
                                    targetLateral = Math.min(Math.max(targetLateral, lo), hi);
                                }
                                lateralRate = 131072;
                                setFlag64(16777216L);
                                if (hasFlag64(32768L)) {
                                    int goal = getBoostTarget();
                                    if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                        if (getTargetSprite() == target && getGapToTarget() <= 0) {
                                            targetLateral = player.getLateral();
                                        } else {
                                            targetLateral = goal;
                                            clearFlag64(16777216L);
                                        }
                                    }
                                }
                                gapBias = FixedMath.lerp(-3276, 3276, Math.min(FixedMath.div(player.getSpeed(), 983040), 65536));
                                planBossPace(19660);
                                updateShadow();
                                if (subStateTimer < 0) {
                                    if (specialMode == 2) {
                                        setSubState((short) 24);
                                        break;
                                    }
                                    int chance = FixedMath.lerp(13107, 58982, screen.getAggression());
                                    if (screen.random(0, 65536) < chance) {
                                        setSubState((short) 18);
                                        break;
                                    }
                                    setSubState((short) 24);
                                }
                                break;
                            case 9:
                                targetSpeed = 0;
                                setSubState((short) 10);
                                break;
                            case 10:
                                if (timeInSubState >= 1200) {
                                    stop();
                                    if (CharacterRig.mission == 6) {
                                        rig.endMission(true);
                                    }
                                }
                                break;
                            case 18:
                                gapBias = FixedMath.lerp(-3276, 3276, Math.min(FixedMath.div(player.getSpeed(), 983040), 65536));
                                planBossPace(19660);
                                if (hasFlag64(32768L)) {
                                    int goal = getBoostTarget();
                                    if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                        targetLateral = goal;
                                    }
                                }
                                if (specialMode != 0) {
                                    if (getGapToTarget() < 0 && speed > player.getSpeed() + 81920) {
                                        speed = player.getSpeed() + 81920;
                                    }
                                    if (subStateTimer < 0) {
                                        int chance = FixedMath.lerp(13107, 58982, screen.getAggression());
                                        if (screen.random(0, 65536) < chance) {
                                            setSubState((short) 5);
                                        }
                                        subStateTimer = 2000;
                                    }
                                }
                                updateShadow();
                                break;
                            case 24: {
                                int ratio = Math.min(FixedMath.div(player.getSpeed(), 983040), 65536);
                                if (specialMode == 0) {
                                    gapBias = FixedMath.lerp(249036, 399769, ratio);
                                } else {
                                    gapBias = FixedMath.lerp(6553, 72089, ratio);
                                }
                                planBossPace(19660);
                                if (hasFlag64(32768L)) {
                                    int goal = getBoostTarget();
                                    if (boostSide == 1 && targetLateral > goal || boostSide == 2 && targetLateral < goal) {
                                        targetLateral = goal;
                                    }
                                }
                                if (specialMode == 0) {
                                    if (getGapToTarget() < 0 && speed > player.getSpeed() + 81920) {
                                        speed = player.getSpeed() + 81920;
                                    }
                                } else if (subStateTimer < 0) {
                                    setSubState((short) 18);
                                }
                                updateShadow();
                                break;
                            }
                            default:
                                System.out.println("Unknown state");
                                break;
                        }
                        updateSway(dt);
                        break;
                    }
                    case 33:
                    case 34: {
                        Sprite player = target;
                        timeInGunnerState += dt;
                        switch (subState) {
                            case 19:
                                setGunnerSubState((short) 20);
                                GameScreen.resetFlash(nodes);
                                CharacterRig.hideMuzzle(nodes);
                                break;
                            case 20: {
                                int diff;
                                if (Math.abs(diff = player.getLateral() - getLateral()) > 1969) {
                                    if (player.getLateral() > getLateral()) {
                                        setLateral(getLateral() + 1969);
                                    } else {
                                        setLateral(getLateral() - 1969);
                                    }
                                }
                                if (player.getLane() - getLane() > 6563) {
                                    if (ownerSprite.state == 32) {
                                        speed = player.getSpeed();
                                        setLane(getLane() * 7 + player.getLane() >> 3);
                                        break;
                                    }
                                    speed = player.getSpeed() + 122880;
                                    break;
                                }
                                if (getLane() - player.getLane() > 6563) {
                                    if (ownerSprite.state == 32) {
                                        speed = player.getSpeed();
                                        setLane(getLane() * 7 + player.getLane() >> 3);
                                        break;
                                    }
                                    speed = player.getSpeed() - 122880;
                                    break;
                                }
                                if (Math.abs(diff) < 1969) {
                                    speed = player.getSpeed();
                                    setGunnerSubState((short) 21);
                                }
                                break;
                            }
                            case 21: {
                                int diff;
                                if (Math.abs(diff = player.getLateral() - getLateral()) > 328) {
                                    if (player.getLateral() > getLateral()) {
                                        setLateral(getLateral() + 328);
                                    } else {
                                        setLateral(getLateral() - 328);
                                    }
                                }
                                if (player.getLane() - getLane() > 6563) {
                                    speed = player.getSpeed() + 20480;
                                } else if (getLane() - player.getLane() > 6563) {
                                    speed = player.getSpeed() - 20480;
                                }
                                if (timeInGunnerState >= 2200) {
                                    setGunnerSubState((short) 22);
                                    break;
                                }
                                GameScreen.setFlashScale(1310 - 720 * timeInGunnerState / 2200, nodes);
                                break;
                            }
                            case 22:
                                if (timeInGunnerState >= 2000) {
                                    setGunnerSubState((short) 23);
                                }
                                if (shotsFired * 200 < timeInGunnerState) {
                                    int shotLane = getLane() + GameScreen.getInstance().random(-13127, 13127);
                                    int shotLateral = getLateral() + GameScreen.getInstance().random(-13127, 13127);
                                    if (ownerSprite.hasFlag64(8589934592L)) {
                                        int dx = ownerSprite.getX() - getX();
                                        int dy = ownerSprite.getY() - getY();
                                        int dz = ownerSprite.getZ() - getZ();
                                        int yaw = FixedMath.toDegrees(FixedMath.wrapAngle(FixedMath.atan2(dx, dz)));
                                        int pitch = FixedMath.toDegrees(FixedMath.wrapAngle(FixedMath.elevation(dx, dy, dz)));
                                        if (Math.abs(target.getLane() - shotLane) < 26254 && Math.abs(target.getLateral() - shotLateral) < 13127) {
                                            target.addProgress(15);
                                            flashTimer = 300;
                                            flashCount = 0;
                                            rig.fireAimedShot(getSpeed() >> 1, getLane(), getLateral(), 6553, pitch, yaw);
                                        } else {
                                            rig.fireAimedShot(getSpeed() >> 1, shotLane, shotLateral, 0, pitch, yaw);
                                        }
                                    } else if (Math.abs(target.getLane() - shotLane) < 26254 && Math.abs(target.getLateral() - shotLateral) < 13127) {
                                        target.addProgress(15);
                                        flashTimer = 300;
                                        flashCount = 0;
                                        rig.fireShot(getSpeed() >> 1, getLane(), getLateral(), 6553);
                                    } else {
                                        rig.fireShot(getSpeed() >> 1, shotLane, shotLateral, 0);
                                    }
                                    shotsFired++;
                                }
                                break;
                            case 23:
                                if (timeInGunnerState >= 500) {
                                    setGunnerSubState((short) 20);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (scriptMode) {
                    case 2:
                        if (scriptStage == 1) {
                            playAction(20, 77);
                            setSegment(0);
                            holdMotion(1);
                            scriptStage = 2;
                        }
                        break;
                    case 3:
                        if (scriptStage == 1) {
                            playAction(24, 77);
                            setSegment(0);
                            holdMotion(1);
                            scriptStage = 2;
                        }
                        break;
                    case 4:
                        if (scriptStage == 1) {
                            playAction(28, 77);
                            setSegment(0);
                            holdMotion(1);
                            scriptStage = 2;
                        }
                        break;
                    case 8: {
                        int cap = 409600;
                        targetLateral = targetSprite.getLateral();
                        gapBias = FixedMath.lerp(6553, 26214, Math.min(FixedMath.div(targetSprite.getSpeed(), cap), 65536));
                        Sprite leader = targetSprite;
                        int gain = 39321;
                        int gap = getGapToTarget();
                        int leaderSpeed = leader.getSpeed();
                        int reach = gap + gapBias;
                        if (leaderSpeed >= chaseSpeed) {
                            leader.setSpeed(chaseSpeed);
                        }
                        clearFlag64(1024L);
                        int goalSpeed;
                        if (leader.hasFlag64(1024L) && gap < 0) {
                            goalSpeed = 0;
                            setFlag64(1024L);
                        } else if (Math.abs(reach) < 78643) {
                            if (reach > 0) {
                                goalSpeed = leader.getMass() + 122880;
                            } else {
                                goalSpeed = leaderSpeed - 122880;
                            }
                        } else if (reach > 0) {
                            if (rig.screen.random(0, 10) <= 9) {
                                goalSpeed = leaderSpeed + FixedMath.div(reach, gain);
                            } else {
                                goalSpeed = leaderSpeed >> 1;
                            }
                        } else {
                            goalSpeed = FixedMath.div(reach, gain) + leaderSpeed;
                        }
                        int goalLateral;
                        if (leader.getLateral() > 0) {
                            goalLateral = 19660;
                        } else {
                            goalLateral = 45875;
                        }
                        targetSpeed = Math.max(Math.min(goalSpeed, getSpeedMax(segmentCount - 1)), 0);
                        targetLateral = goalLateral;
                        break;
                    }
                    case 9: {
                        Math.min(FixedMath.div(targetSprite.getSpeed(), 409600), 65536);
                        Sprite leader = target;
                        int reach = getGapToTarget() + gapBias;
                        clearFlag64(1024L);
                        setSpeed(target.getSpeed());
                        setKind(target.getKind());
                        segmentIndex = target.getSegmentIndex();
                        accel = target.accel;
                        savedAccel = target.savedAccel;
                        uphillDecel = target.uphillDecel;
                        mass = target.mass;
                        lateral = target.lateral;
                        if (leader.getLateral() > 0) {
                            targetLateral = leader.getLateral() + 32768;
                        } else {
                            targetLateral = leader.getLateral() - 32768;
                        }
                        if (reach > 183500) {
                            setSpeed(target.getSpeed() + 81920);
                            break;
                        }
                        setSpeed(target.getSpeed() - 40960);
                        break;
                    }
                    case 11:
                        if (scriptStage == 1) {
                            setSpeed(0);
                            holdMotion(1);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (!isAlive()) {
                return;
            }
            if (hasFlag64(128L) && canSteer() && subStateTimer >= 0) {
                subStateTimer -= dt;
            }
            if (swerveTimer > 0) {
                swerveTimer -= dt;
            }
            if ((hasFlag64(1L) || hasFlag64(8589934592L)) && state != 11 && !isMotionHeld(1)) {
                updateSpeed(dt);
                updateLateralLimit(dt);
            }
            updateDistance(dt);
            updateTimer(dt);
            if (CharacterRig.damageEnabled) {
                checkBonusSpawn();
            }
            if (flashTimer > 0) {
                flashTimer -= dt;
                if (flashTimer <= 0) {
                    flashCount++;
                    if (flashCount < 4) {
                        flashTimer += 300;
                    }
                }
            }
            if (!isPlayer()) {
                if (hasFlag64(8388608L) && wobble != 0) {
                    updateWobble(dt);
                }
                updateHeading(dt);
            }
            if (!rig.isTurbo() && !target.hasFlag64(262144L) && canSwitchLane()) {
                int ahead = gapFromTarget;
                int offset = Math.abs(getTarget());
                if (ahead > 0 && ahead < 393216 && offset < 26214) {
                    rig.requestOvertake(this);
                }
            }
            if (hasFlag64(2L)) {
                int ahead = gapFromTarget;
                int limit = state == 7 ? -65536 : -262144;
                if (state != 9 && state != 10) {
                    if (ahead > 1245184 || ahead < limit) {
                        stop();
                        return;
                    }
                } else if (ahead < limit) {
                    stop();
                    return;
                }
            }
            if (hasFlag64(1L)) {
                spinWheels(dt);
            }
            clearFlag64(32768L);
            driveTarget = null;
            driveFallback = null;
            lastLane = getLane();
            return;
        } catch (RuntimeException e) {
            return;
        }
    }

    /** Turns the wheels according to the current speed. */
    private void spinWheels(int dt) {
        rotation = FixedMath.wrapAngle(rotation + FixedMath.mul(FixedMath.mul(speed, 13107), dt << 16));
        GameScreen.spinWheels(rotation, nodes);
    }

    /** Eases the steering value toward the curve of the road and the steering input. */
    private final void updateHeading(int dt) {
        int dtScaled = dt << 6;
        int engageRate = 104857;
        int settleRate = 72089;
        int input = steerInput;
        int curve = getCurve();
        boolean leftHeld = rig.isKeyDown(1);
        boolean rightHeld = rig.isKeyDown(2);
        int goal = 0;
        int current = steer;
        if (speed > 0) {
            if (curve != 0) {
                goal = FixedMath.mul(-(FixedMath.mul(Math.abs(curve) << 16, steerCurve) + steerBase), getWeightedForce());
                if (curve > 0) {
                    goal = -goal;
                }
            }
            if (leftHeld) {
                goal += input;
            } else if (rightHeld) {
                goal -= input;
            }
        }
        int rate;
        if (goal > 0 && current > goal || goal < 0 && current < goal) {
            rate = settleRate;
        } else if (goal != 0) {
            rate = engageRate;
        } else {
            rate = settleRate;
        }
        int step = FixedMath.mul(rate, dtScaled);
        if (goal > current) {
            current += step;
        } else if (goal < current) {
            current -= step;
        }
        if (rate != settleRate && (goal > 0 && current > goal || goal < 0 && current < goal)) {
            current = goal;
        } else if (rate == settleRate && goal == 0 && (current > 0 && steer < 0 || current < 0 && steer > 0)) {
            current = 0;
        }
        steer = current;
    }

    private final void showFlash() {
        nodes[13].setRenderingEnable(true);
        setFlag64(8192L);
        animTimer = 4000;
    }

    private void applySpecialDown() {
        if (subState != 9 && subState != 10) {
            setSubState((short) 9);
        }
    }

    /** Starts a destruction reaction once all health is used up. */
    private final void checkBonusSpawn() {
        if (progressEnd != 0 && progressStart >= progressEnd && subState != 9 && subState != 10 && !actionPlayer.isPlaying()) {
            int roll;
            if ((roll = rig.screen.randomPercent()) < 20) {
                startReaction(11, 1);
                rig.report(this, 3);
                return;
            }
            if (roll > 20 && roll < 40) {
                startReaction(12, 1);
                rig.report(this, 3);
                return;
            }
            startReaction(8, 1);
            rig.reportDestroyed(this, 3);
        }
    }

    /** Spawns or dismisses the companion sprite depending on the distance to the target. */
    private final void updateShadow() {
        Sprite player;
        if (hasFlag64(17179869184L) && (player = target) != null) {
            if (Math.abs(player.getLane() - getLane()) < threshold) {
                if (childSprite == null) {
                    childSprite = rig.spawn(this, 33);
                    childSprite.setGunnerSubState((short) 19);
                }
                if (childSprite.subState == 0) {
                    childSprite.setGunnerSubState((short) 19);
                    return;
                }
            } else if (childSprite != null) {
                childSprite.setGunnerSubState((short) 0);
            }
        }
    }

    public final void setOwner(Sprite owner) {
        this.ownerSprite = owner;
    }

    private final void setGunnerSubState(short newSub) {
        Sprite player = target;
        switch (newSub) {
            case 0:
                clearFlag64(64L);
                break;
            case 19:
                setFlag64(64L);
                setLane(ownerSprite.getLane());
                lateral = ownerSprite.lateral;
                break;
            case 20:
                speed = player.speed;
                break;
            case 21:
                speed = player.speed;
                CharacterRig.showMuzzle(nodes);
                break;
            case 22:
                shotsFired = 0;
                CharacterRig.showMuzzle(nodes);
                break;
            case 23:
                GameScreen.resetFlash(nodes);
                CharacterRig.hideMuzzle(nodes);
                break;
            default:
                break;
        }
        subState = newSub;
        timeInGunnerState = 0;
    }

    public final void paint(Graphics graphics, int x, int y) {
        ((Effect) null).draw(graphics, x, y);
    }

    private final boolean canSteer() {
        if (lacksFlag64(786432L) && rig.session.getPhase() != 30) {
            return true;
        }
        return false;
    }

    /** Accelerates or brakes toward the current goal speed and shifts gears. */
    private void updateSpeed(int dt) {
        int dtFixed = dt << 6;
        if (isPlayer()) {
            int accelNow = accel;
            int limit = speedLimit;
            if (hasFlag64(8192L)) {
                accelNow = FixedMath.mul(accel, 196608);
                limit = FixedMath.mul(limit, 73400);
            } else if (rig.isNitro()) {
                accelNow = FixedMath.mul(accel, 196608);
                limit = FixedMath.mul(limit, 78643);
            }
            if (hasFlag64(1024L)) {
                if (savedAccel == -1) {
                    savedAccel = accelAmount;
                }
                savedAccel += FixedMath.mul(accelRate, dtFixed);
                speed -= FixedMath.mul(savedAccel, dtFixed);
                if (speed < 0) {
                    speed = 0;
                }
            } else if (hasFlag64(512L) && !hasFlag64(131072L) && speed < limit) {
                speed += FixedMath.mul(accelNow, dtFixed);
                if (speed > limit) {
                    speed = limit;
                }
            }
            if (rig.isFinished() && speed < limit) {
                speed += FixedMath.mul(accelNow, dtFixed);
                if (speed > limit) {
                    speed = limit;
                }
            }
            if (rig.uphill) {
                if (uphillDecel == -1) {
                    uphillDecel = accelAmount;
                }
                int slope = FixedMath.mul(Math.abs(rig.pitch) - Math.abs(rig.grade) >> 4, maxDelta);
                uphillDecel += FixedMath.mul(slope, dtFixed);
                speed -= FixedMath.mul(uphillDecel, dtFixed);
                if (speed < 0) {
                    speed = 0;
                }
            } else {
                uphillDecel = -1;
            }
            if (!hasFlag64(1024L)) {
                savedAccel = -1;
            }
            if (hasFlag64(2048L)) {
                if (speed > 204800) {
                    speed -= FixedMath.mul(124518, dtFixed);
                    if (speed < 204800) {
                        speed = 204800;
                    }
                }
            }
            if (hasFlag64(262144L)) {
                speed -= FixedMath.mul(reactionDrag, dtFixed);
                if (speed < 0) {
                    speed = 0;
                }
            }
            if (speed > limit) {
                speed -= FixedMath.mul(65536, dtFixed);
            }
        } else {
            if (targetSpeed < 0) {
                targetSpeed = 0;
            }
            int accelNow = accel;
            int goal = targetSpeed;
            if (hasFlag64(8192L)) {
                goal = FixedMath.mul(targetSpeed, 72089);
                accelNow = FixedMath.mul(accel, 131072);
            }
            if (hasFlag64(1024L)) {
                if (savedAccel == -1) {
                    savedAccel = accelAmount;
                }
                savedAccel += FixedMath.mul(accelRate, dtFixed);
                if (speed > 0) {
                    speed -= FixedMath.mul(savedAccel, dtFixed);
                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed += FixedMath.mul(savedAccel, dtFixed);
                    if (speed > 0) {
                        speed = 0;
                    }
                }
            } else if (speed > goal) {
                speed -= FixedMath.mul(accel, dtFixed);
                if (speed < goal) {
                    speed = goal;
                }
            } else {
                speed += FixedMath.mul(accelNow, dtFixed);
                if (speed > goal) {
                    speed = goal;
                }
            }
            if (!hasFlag64(1024L)) {
                savedAccel = -1;
            }
            if (hasFlag64(6144L) && speed > 245760) {
                int drag = hasFlag64(4096L) ? 196608 : 124518;
                speed -= FixedMath.mul(drag, dtFixed);
                if (speed < 245760) {
                    speed = 245760;
                }
            }
            if (hasFlag64(262144L)) {
                if (speed > 0) {
                    speed -= FixedMath.mul(reactionDrag, dtFixed);
                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed += FixedMath.mul(reactionDrag, dtFixed);
                    if (speed > 0) {
                        speed = 0;
                    }
                }
            }
        }
        if (subState != 9 && !hasFlag64(2L)) {
            if (speed >= speedLimit && segmentIndex < segmentCount - 1) {
                int hold = hasFlag64(8192L) ? 3276 : 16384;
                if (shiftTimer < hold) {
                    speed = speedLimit;
                    shiftTimer += dtFixed;
                    return;
                }
                segmentUp();
                shiftTimer = 0;
            } else if (speed < brakeRate && segmentIndex > 0) {
                segmentDown();
            }
        }
    }

    /** Adds the distance driven this frame, and the part driven off the road. */
    private void updateDistance(int dt) {
        if (isPlayer()) {
            int delta = FixedMath.mul((speed << 4) / 3600, (dt << 16) / 1000);
            distance += delta;
            if (lateral < 0) {
                distanceOffroad += delta;
            }
        }
    }

    private void updateLateralLimit(int dt) {
        int dtFixed = dt << 6;
        if (!isPlayer()) {
            if (lateral < lateralMin) {
                lateral = lateralMin;
                resetLateralLimits();
            } else if (lateral > lateralMax) {
                lateral = lateralMax;
                resetLateralLimits();
            }
        }
        if (hasFlag64(128L) && canSteer() && lateralVel == 0) {
            int gap = Math.abs(targetLateral - lateral);
            if (speed >= 16384) {
                if (lateral < targetLateral) {
                    if (lateralSpeed < 0) {
                        lateralSpeed = 0;
                    } else {
                        int scaled;
                        int factor = (scaled = FixedMath.mul(gap, 187250)) > 65536 ? 65536 : scaled;
                        lateralSpeed = FixedMath.mul(lateralRate, factor);
                        if (hasFlag64(131072L)) {
                            lateralSpeed -= FixedMath.mul(1966, dtFixed);
                        }
                    }
                    if (lacksFlag64(65536L)) {
                        lateral += FixedMath.mul(lateralSpeed, dtFixed);
                        if (lateral > targetLateral) {
                            lateral = targetLateral;
                        }
                    }
                } else if (lateral > targetLateral) {
                    if (lateralSpeed > 0) {
                        lateralSpeed = 0;
                    } else {
                        int scaled;
                        int factor = (scaled = FixedMath.mul(gap, 187250)) > 65536 ? 65536 : scaled;
                        lateralSpeed = -FixedMath.mul(lateralRate, factor);
                        if (hasFlag64(131072L)) {
                            lateralSpeed += FixedMath.mul(1966, dtFixed);
                        }
                    }
                    if (lacksFlag64(65536L)) {
                        lateral += FixedMath.mul(lateralSpeed, dtFixed);
                        if (lateral < targetLateral) {
                            lateral = targetLateral;
                        }
                    }
                }
                if (lateral >= -CharacterRig.roadHalfWidth && lateral <= CharacterRig.roadHalfWidth) {
                    clearFlag64(6144L);
                } else if (lateral >= -CharacterRig.shoulderWidth && lateral <= CharacterRig.shoulderWidth) {
                    setFlag64(2048L);
                } else {
                    setFlag64(4096L);
                }
            }
        }
        lateral += FixedMath.mul(lateralVel, dtFixed);
        if (lateralVel != 0) {
            if (lateralVel > 0) {
                lateralVel -= FixedMath.mul(524288, dtFixed);
                if (lateralVel < 0) {
                    lateralVel = 0;
                }
            } else {
                lateralVel += FixedMath.mul(524288, dtFixed);
                if (lateralVel > 0) {
                    lateralVel = 0;
                }
            }
        }
        if (lacksFlag64(131072L)) {
            int limit = isPlayer() ? CharacterRig.shoulderWidth : CharacterRig.maxLateral;
            if (lateral < -limit) {
                lateral = -limit;
                return;
            }
            if (lateral > limit) {
                lateral = limit;
            }
        }
    }

    /**
     * Starts a scripted mode, optionally tied to another sprite.
     */
    public final void startScriptMode(int mode, int id, int unused) {
        scriptStage = 1;
        scriptMode = mode;
        targetId = id;
        if (targetId >= 0) {
            targetSprite = rig.getSprite(targetId);
        }
        motionHold = 0;
        if (mode == 0) {
            clearFlag64(262144L);
            clearFlag64(67108864L);
            actionPlayer.setFrame(0);
        }
    }

    public final void startChase() {
        setSubState((short) 8);
    }

    /**
     * Returns true if the target is close enough along the track to engage.
     */
    private final boolean isInRange() {
        int hardMode = CharacterRig.getMode() == 3 ? 1 : 0;
        int ahead = -gapFromTarget;
        if (hasFlag64(33554432L)) {
            if (target.speed <= 323584 && hardMode == 0 || ahead <= 0 || ahead >= 92842) {
                return false;
            }
            return true;
        }
        if (Math.abs(ahead) <= 92842) {
            return true;
        }
        return false;
    }

    /** Plans the goal speed for keeping pace with the target. */
    private final void planCopPace(int gain) {
        Sprite player = target;
        int ahead = -gapFromTarget;
        int playerSpeed = player.speed;
        int speedGap = playerSpeed - speed;
        int reach = ahead + gapBias;
        int closing = speedGap > 0 ? FixedMath.div(reach, speedGap) : Integer.MAX_VALUE;
        clearFlag64(1024L);
        int goalSpeed;
        if (!player.hasFlag64(1024L) || ahead >= 0) {
            if (!player.hasFlag64(8192L) || ahead >= 0) {
                if (Math.abs(reach) < 3276) {
                    goalSpeed = playerSpeed;
                } else if (reach > 0) {
                    if (closing > gain) {
                        goalSpeed = playerSpeed + FixedMath.div(reach, gain);
                    } else {
                        goalSpeed = playerSpeed + FixedMath.div(reach, closing);
                    }
                } else {
                    goalSpeed = FixedMath.div(reach, gain) + playerSpeed;
                    if (closing > 98304) {
                        setFlag64(1024L);
                    }
                }
                if (subState != 5) {
                    if (target.lateral >> 16 > -50 && target.lateral >> 16 < 0) {
                        timerC = 300;
                        targetLateral = target.lateral + 39256;
                    } else {
                        timerC = 300;
                        targetLateral = target.lateral - 39256;
                    }
                }
            } else {
                goalSpeed = 0;
                setFlag64(1024L);
            }
        } else {
            goalSpeed = 0;
            setFlag64(1024L);
        }
        targetSpeed = Math.max(Math.min(goalSpeed, getSpeedMax(segmentCount - 1)), 0);
    }

    private final void planHeliPace(int gain) {
        Sprite player = target;
        int ahead = -gapFromTarget;
        int playerSpeed = player.speed;
        int speedGap = playerSpeed - speed;
        int reach = ahead + gapBias;
        int closing = speedGap > 0 ? FixedMath.div(reach, speedGap) : Integer.MAX_VALUE;
        int steerGoal = targetLateral;
        clearFlag64(1024L);
        if (swerveTimer <= 0) {
            swerveTimer = 5000;
        }
        int goalSpeed;
        if (player.hasFlag64(1024L) && ahead < 0) {
            goalSpeed = 0;
            setFlag64(1024L);
        } else if (Math.abs(reach) < 26214) {
            if (reach > 0) {
                goalSpeed = playerSpeed + 40960;
            } else {
                goalSpeed = playerSpeed - 40960;
            }
        } else if (reach > 0) {
            goalSpeed = playerSpeed + FixedMath.div(reach, gain);
        } else {
            goalSpeed = FixedMath.div(reach, gain) + playerSpeed;
            if (rig.screen.random(0, 10) < 5) {
                speed = 184320;
            }
            if (closing > 98304) {
                setFlag64(1024L);
            }
        }
        targetSpeed = Math.max(goalSpeed, 0);
        targetLateral = steerGoal;
    }

    private final void planBossPace(int gain) {
        Sprite player = target;
        int ahead = -gapFromTarget;
        int playerSpeed = player.speed;
        int speedGap = playerSpeed - speed;
        int reach = ahead + gapBias;
        int closing = speedGap > 0 ? FixedMath.div(reach, speedGap) : Integer.MAX_VALUE;
        int steerGoal = targetLateral;
        clearFlag64(1024L);
        int goalSpeed;
        if (Math.abs(reach) < 3276) {
            goalSpeed = playerSpeed;
        } else if (reach > 0) {
            if (closing > 19660) {
                goalSpeed = playerSpeed + FixedMath.div(reach, 19660);
            } else {
                goalSpeed = playerSpeed + FixedMath.div(reach, closing);
            }
        } else {
            goalSpeed = FixedMath.div(reach, 19660) + playerSpeed;
        }
        if (goalSpeed < 368640) {
            goalSpeed = 368640;
        }
        if (subState != 7 && subState != 5) {
            if (ahead < 0 && -ahead < 557056 && speedGap > 81920) {
                if (player.lateral > 0) {
                    if (lateral > player.lateral) {
                        steerGoal = CharacterRig.roadHalfWidth;
                    } else {
                        steerGoal = -(CharacterRig.roadHalfWidth >> 1);
                    }
                } else {
                    steerGoal = lateral;
                }
            } else if (subStateTimer < 0) {
                steerGoal = GameScreen.getInstance().random(0, CharacterRig.roadHalfWidth << 1) - CharacterRig.roadHalfWidth;
            }
        }
        targetSpeed = goalSpeed;
        targetLateral = steerGoal;
    }

    /** Picks the gear for the current road curve. */
    private final void pickGear(int dt) {
        if (gearHold > 0) {
            gearHold -= dt;
        }
        if (hasFlag64(2048L)) {
            if (speed > 204800) {
                gearHold = 1500;
                setLaneRaw(0);
            }
        }
        if (gearHold > 0 && gearHold <= 1500) {
            setLaneRaw(0);
        }
        int curve;
        if ((curve = Math.abs(getCurve())) == 3) {
            segmentSet(2);
            return;
        }
        if (curve == 2) {
            segmentSet(3);
            return;
        }
        if (curve == 1) {
            segmentSet(4);
        }
    }

    private void segmentSet(int goal) {
        if (goal < segmentIndex) {
            for (int i = 0, n = segmentIndex - goal; i < n; i++) {
                segmentDown();
            }
            return;
        }
        if (goal > segmentIndex) {
            for (int i = 0, n = goal - segmentIndex; i < n; i++) {
                segmentUp();
            }
        }
    }

    /** Returns the ground-plane distance between this sprite and the other. */
    private int getRelative(Sprite other) {
        int absX = Math.abs(position[0] - other.position[0]);
        int absZ = Math.abs(position[2] - other.position[2]);
        return FixedMath.sqrt(FixedMath.mul(absX, absX) + FixedMath.mul(absZ, absZ));
    }

    private final Sprite getTargetSprite() {
        Sprite pick;
        if (driveTarget != null && driveFallback != null) {
            if (getRelative(driveTarget) > getRelative(driveFallback)) {
                pick = driveFallback;
            } else {
                pick = driveTarget;
            }
        } else if (driveTarget != null) {
            pick = driveTarget;
        } else {
            pick = driveFallback;
        }
        return pick;
    }

    /** Chooses the side to pass the nearest sprite on and returns the lateral goal for it. */
    private final int getBoostTarget() {
        Sprite pick;
        Sprite other = (pick = getTargetSprite()) == driveTarget ? driveFallback : driveTarget;
        if (pick != lastPick) {
            boostSide = 0;
        }
        lastPick = pick;
        int gap = distanceTo(pick);
        int offset;
        int absOffset = Math.abs(offset = lateralOffsetTo(pick));
        int otherOffset = other != null ? lateralOffsetTo(other) : 0;
        int pickSpeed = pick.speed;
        int speedGap = pickSpeed - speed;
        int clearance = modelWidth + pick.getSizeAcross() >> 1;
        int side = boostSide;
        int flipped = 0;
        int passing = pick.kind == 0 && speedGap >= 0 && gap > 196608 ? 1 : 0;
        if (side == 0 && passing == 0) {
            if (pick.state == 11) {
                if (pick.kind == 2) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (absOffset < 19660) {
                if (GameScreen.getInstance().randomPercent() >= 50) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (offset < 0) {
                side = 2;
            } else {
                side = 1;
            }
            if (other != null && (otherOffset < 0 && side == 1 || otherOffset > 0 && side == 2)) {
                side = flipBoost(side);
                flipped = 1;
            }
        }
        int edge;
        if (pick.state != 11 && ((edge = boostOffset(pick, side)) < -52428 || edge > 52428)) {
            if (flipped != 0) {
                targetSpeed = pick.speed;
                setFlag64(1024L);
            } else if (gap > 131072) {
                int alt = flipBoost(side);
                int altEdge;
                if ((altEdge = boostOffset(pick, alt)) > -52428 && altEdge < 52428) {
                    side = alt;
                }
            } else {
                targetSpeed = FixedMath.mul(pick.speed, 45875);
            }
        }
        int mySpeed;
        if ((mySpeed = speed) > 204800 && Math.abs(offset) < clearance) {
            int pickVel;
            if (headingsDiffer(this, pick)) {
                pickVel = -pick.speed;
            } else {
                pickVel = pick.speed;
            }
            int relSpeed;
            if ((relSpeed = mySpeed - pickVel) > 0 && FixedMath.div(gap, relSpeed) < 32768) {
                setFlag64(1024L);
            }
        }
        int result = boostOffset(pick, side);
        boostSide = side;
        return result;
    }

    private static int flipBoost(int mode) {
        if (mode == 2) {
            return 1;
        }
        return 2;
    }

    private final int boostOffset(Sprite other, int mode) {
        int base = other.lateral;
        int width = other.getSizeAcross();
        int result;
        switch (mode) {
            case 1:
                result = base - width - 26214;
                break;
            case 2:
                result = base + width + 26214;
                break;
            default:
                result = this.lateral;
                break;
        }
        return result;
    }

    private final void chooseSwayTarget() {
        if (subStateTimer < 0) {
            switch (GameScreen.getInstance().random(0, 3)) {
                case 0:
                    swayTarget = 58982;
                    return;
                case 1:
                    swayTarget = 176947;
                    return;
                case 2:
                    swayTarget = 32768;
                    return;
                default:
                    swayTarget = 58982;
                    break;
            }
        }
    }

    private final void updateSwayRate() {
        int offset = lateralOffsetTo(target);
        Sprite[] sprites = rig.getSprites();
        for (int i = 0; i < sprites.length; i++) {
            Sprite other;
            if ((other = sprites[i]) != null && other.hasFlag64(8589934592L) && other != this) {
                if (-other.gapFromTarget < 0) {
                    Math.abs(lateralOffsetTo(other));
                }
            }
        }
        targetLateral = lateral + offset;
    }

    public final void setDriveTarget(Sprite driver) {
        setFlag64(32768L);
        this.driveTarget = driver;
    }

    public final void setDriveFallback(Sprite driver) {
        setFlag64(32768L);
        this.driveFallback = driver;
    }

    public final Sprite getDriveTarget() {
        return driveTarget;
    }

    public final Sprite getDriveFallback() {
        return driveFallback;
    }

    public final int getSpeedMax(int index) {
        if (hasFlag64(4L)) {
            return speedTable[index] << 1;
        }
        return speedTable[index];
    }

    public final int getSpeedTop() {
        return speedTable[segmentCount - 1];
    }

    public final void setSegmentCount(byte count) {
        this.segmentCount = count;
    }

    public final void setAccelRate(int value) {
        this.accelRate = value;
    }

    public final int getAccelRate() {
        return accelRate;
    }

    public final void setMaxDelta(int value) {
        this.maxDelta = value;
    }

    public final void setAccelTable(int[] table) {
        this.accelTable = table;
        accel = table[segmentIndex];
    }

    public final void setBrakeTable(int[] table) {
        this.brakeTable = table;
        brakeRate = table[segmentIndex];
    }

    public final void setSpeedTable(int[] table) {
        this.speedTable = table;
        speedLimit = table[segmentIndex];
        turnFactor = FixedMath.div(65536, getSpeedTop());
    }

    private void segmentUp() {
        if (segmentIndex < segmentCount - 1) {
            setSegment(segmentIndex + 1);
        }
        if (isPlayer() && !rig.soundPlayer.isPlaying()) {
            rig.soundPlayer.play(10, true, false);
        }
    }

    private void segmentDown() {
        if (segmentIndex > 0) {
            setSegment(segmentIndex - 1);
        }
    }

    /** Selects the lowest gear whose top speed reaches the given speed. */
    public final void setLaneRaw(int value) {
        int i;
        for (i = 0; i < segmentCount - 1 && speedTable[i] < value; i++) {
        }
        setSegment(i);
    }

    private void setSegment(int index) {
        if (!hasFlag64(4L) && state != 32) {
            brakeRate = brakeTable[index];
            speedLimit = speedTable[index];
            accel = accelTable[index];
        } else {
            brakeRate = brakeTable[index] << 1;
            speedLimit = speedTable[index] << 1;
            accel = accelTable[index] << 1;
        }
        this.segmentIndex = index;
    }

    public final int getSpeedLimit() {
        return speedLimit;
    }

    public final void setSubState(short newSub) {
        select: while (true) {
            timeInSubState = 0;
            switch (subState) {
                case 7:
                    accelAmount = 425984;
                    accelRate = 65536;
                    break;
                default:
                    break;
            }
            switch (newSub) {
                case 1:
                    blinkTimer = 0;
                    break select;
                case 2:
                    targetSpeed = 323584;
                    targetLateral = CharacterRig.startLateral;
                    blinkTimer = 0;
                    break select;
                case 3:
                    if (lacksFlag64(2097152L)) {
                        if (subState == 1) {
                            setSegment(0);
                        }
                        rig.addTarget(this);
                        kind = 0;
                        if (sequence != null) {
                            SequencePlayer player;
                            (player = sequence).play(0, true, true);
                            player.node.setRenderingEnable(true);
                        }
                    }
                    setFlag64(2097152L);
                    newSub = 4;
                    continue;
                case 4: {
                    GameScreen screen = GameScreen.getInstance();
                    int chance = FixedMath.lerp(91750, 255590, screen.getAggression());
                    int roll = screen.random(0, 65536);
                    moveDelay = 2000;
                    if (roll < chance) {
                        Sprite[] rivals = rig.getRivals();
                        int found = 0;
                        for (int i = 0; i < rig.carCount; i++) {
                            if (rivals[i] != null && (rivals[i].subState == 6 || rivals[i].subState == 5)) {
                                subStateTimer = 3200;
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            newSub = 6;
                            continue;
                        }
                        break select;
                    }
                    subStateTimer = 3200;
                    break select;
                }
                case 5:
                    subStateTimer = 3200;
                    break select;
                case 6:
                    moveDelay = FixedMath.lerp(2000, 5000, 65636 - GameScreen.getInstance().getAggression());
                    break;
                case 7:
                    aiTimer = 500;
                    subStateTimer = 3000;
                    break select;
                case 10:
                    speed = 0;
                    flags64 = 0L;
                    targetLateral = lateral;
                    break select;
                case 12: {
                    GameScreen screen = GameScreen.getInstance();
                    int chance = FixedMath.lerp(26214, 58982, (hitCount << 16) / 10);
                    int roll;
                    if ((roll = screen.random(0, 65536)) < chance) {
                        if (roll < chance >> 3 && comboLimit != 2) {
                            setSubState((short) 15);
                            return;
                        }
                        setSubState((short) 14);
                        return;
                    }
                    newSub = 13;
                    continue;
                }
                case 13:
                    subStateTimer = 3200;
                    break select;
                case 14:
                    break;
                case 15:
                    swayTarget = 32768;
                    childSprite.setGunnerSubState((short) 0);
                    break;
                case 17:
                    speed = 0;
                    flags64 = 0L;
                    if (childSprite != null) {
                        childSprite.setGunnerSubState((short) 0);
                    }
                    break select;
                case 18:
                    subStateTimer = 3200;
                    break select;
                case 24:
                    subStateTimer = 3200;
                    break select;
                default:
                    break select;
            }
            subStateTimer = 1600;
            break;
        }
        subState = newSub;
    }

    public final void setMarker(int value) {
        switch (value) {
            case 2:
                setFlag64(17179869184L);
                break;
            default:
                break;
        }
        this.specialMode = value;
    }

    private final void clearHold() {
        if (hasFlag64(536870912L)) {
            return;
        }
        if (hasFlag64(2097152L)) {
            rig.removeTarget(this);
        }
        clearFlag64(2097152L);
        setFlag64(536870912L);
        rig.onDefeated();
    }

    public final void setLateralMin(int value) {
        this.lateralMin = value;
    }

    public final void setLateralMax(int value) {
        this.lateralMax = value;
    }

    public final void resetLateralLimits() {
        lateralMin = -CharacterRig.maxLateral;
        lateralMax = CharacterRig.maxLateral;
    }

    public final int getSpinAngle() {
        if (hasFlag64(8388608L)) {
            return spinAngle + wobbleAngle;
        }
        return spinAngle;
    }

    public final int getTiltX() {
        return tiltX;
    }

    public final int getTiltZ() {
        return tiltZ;
    }

    public final int getLift() {
        return lift;
    }

    /** Applies damage for the given hit kind, doubled if requested. */
    public final void takeHit(int mode, boolean doubled) {
        int heavy = !hasFlag64(4L) && !hasFlag64(4294967296L) ? 0 : 1;
        int eligible;
        if ((eligible = !isPlayer() && heavy == 0 ? 0 : 1) != 0 && hitCooldown <= 0) {
            int damage = 0;
            switch (mode) {
                case 0:
                    damage = 8;
                    break;
                case 1:
                    damage = 60;
                    break;
                case 2:
                    damage = 35;
                    break;
                case 3:
                case 4:
                    damage = 35;
                    break;
                case 6:
                    damage = 35;
                    break;
                case 7:
                    damage = 0;
                    break;
                default:
                    break;
            }
            if (doubled) {
                addProgress(damage << 1);
            } else {
                addProgress(damage);
            }
            flashTimer = 300;
            flashCount = 0;
        }
        hitCooldown = 800;
    }

    /** Starts a spin or crash reaction of the given kind toward the given side. */
    public final void startReaction(int mode, int side) {
        if (state == 19) {
            return;
        }
        int dragStartNow = 0;
        int dragEndNow = -1;
        reactionDrag = 0;
        if (reaction == mode) {
            switch (mode) {
                case 0:
                case 1:
                    break;
                default:
                    return;
            }
        }
        switch (mode) {
            case 1:
                reactionDrag = 32768;
                break;
            case 2:
                reactionDrag = 98304;
                break;
            case 3:
            case 4:
                reactionDrag = 98304;
                dragStartNow = 0;
                dragEndNow = 98304;
                speed = FixedMath.mul(speed, 85196);
                break;
            case 8:
            case 11:
            case 12:
                setFocused(false);
                dragStartNow = 131072;
                dragEndNow = 1800;
                if (hasFlag64(4L)) {
                    clearHold();
                } else if (!hasFlag64(4294967296L) && hasFlag64(2L)) {
                    setFlag64(536870912L);
                }
                if (!isPlayer()) {
                    applySpecialDown();
                }
                break;
            case 13:
            case 14:
                setFocused(false);
                if (mode == 13) {
                    mode = 3;
                } else if (mode == 14) {
                    mode = 4;
                }
                blinkTime = 2160;
                dragStartNow = 0;
                dragEndNow = 49152;
                speed = FixedMath.mul(speed, 85196);
                if (hasFlag64(4L)) {
                    clearHold();
                } else if (hasFlag64(4294967296L)) {
                    if (!hasFlag64(536870912L)) {
                        setFlag64(536870912L);
                        rig.onPickupDefeated();
                    }
                }
                if (!isPlayer()) {
                    applySpecialDown();
                }
                break;
            default:
                break;
        }
        clearFlag64(67633152L);
        setFlag64(262144L);
        reactionTime = 0;
        reaction = mode;
        reactionSide = side;
        dragStart = dragStartNow;
        dragEnd = dragEndNow;
        if (REACTION_TRACKS[mode].length == 1) {
            setFlag64(67108864L);
            actionPlayer.rate = 128;
            actionPlayer.play(REACTION_TRACKS[mode][0], true, false);
        }
    }

    private final void beginRecovery() {
        setFlag64(524288L);
        reactionTime = 0;
    }

    public final boolean isInteractive() {
        if (!hasFlag64(4325376L) && state != -1 && state != 17 && state != 29 && state != 22 && subState != 10
                && (!hasFlag64(16L) || !hasFlag64(262144L))) {
            return true;
        }
        return false;
    }

    public final void onCollision(Sprite other) {
        if (other.state == 0) {
            contactTimer = 1500;
        }
        switch (state) {
            case 0:
                if (rig.isNitro()) {
                    rig.cancelBoost();
                }
                if (other.state == 30) {
                    other.setFlag64(536870912L);
                    rig.awardBonus(3);
                    return;
                }
                if (other.state == 31) {
                    other.setFlag64(536870912L);
                    addProgress(target.progressEnd >> 2);
                    return;
                }
                if (other.hasFlag64(16L)) {
                    other.setFlag64(536870912L);
                    rig.applyPenalty(2);
                    return;
                }
                break;
            case 4:
                if (hasFlag64(16777216L)) {
                    clearFlag64(16777216L);
                    aiTimer = 500;
                }
                if (other.isPlayer() && lacksFlag64(536870912L)) {
                    setSubState((short) 4);
                    return;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                targetSpeed = 0;
                accelAmount = 655360;
                accelRate = 524288;
                setFlag64(1024L);
                setSubState((short) 9);
                break;
            case 32:
                if (hasFlag64(16777216L)) {
                    clearFlag64(16777216L);
                    aiTimer = 500;
                    return;
                }
                if (other.isPlayer() && lacksFlag64(536870912L)) {
                    setSubState((short) 24);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void setHitTick(int dt) {
        startReaction(10, 1);
    }

    /** Advances timers and the running spin or crash reaction. */
    private final void updateTimer(int dt) {
        int dtFixed = dt << 6;
        hitCooldown -= dt;
        if (hitCooldown < 0) {
            hitCooldown = 0;
        }
        if (contactTimer > 0) {
            contactTimer -= dt;
        }
        reactionTime += dtFixed;
        boolean driving;
        if ((driving = hasFlag64(1L)) && hasFlag64(262144L)) {
            if (speed < 0 && dragEnd == -1) {
                clearFlag64(262144L);
                setFlag64(524288L);
            }
        }
        if (lacksFlag64(262144L) && driving) {
            if (tiltZ != 0) {
                if (tiltZ < 0) {
                    tiltZ += FixedMath.mul(65536, dtFixed);
                    if (tiltZ > 0) {
                        tiltZ = 0;
                    }
                } else if (tiltZ > 0) {
                    tiltZ -= FixedMath.mul(65536, dtFixed);
                    if (tiltZ < 0) {
                        tiltZ = 0;
                    }
                }
            }
        }
        if (hasFlag64(524288L)) {
            int done = 0;
            if (!hasFlag64(131072L)) {
                if (spinAngle != 0) {
                    spinAngle %= 411775;
                    if (spinAngle < 0) {
                        spinAngle = 411775 + spinAngle;
                    }
                    int end;
                    int dir;
                    if (spinAngle > 205887) {
                        end = 411775;
                        dir = 1;
                    } else {
                        end = 0;
                        dir = -1;
                    }
                    int step = FixedMath.mul(FixedMath.mul(411775, FixedMath.mul(speed, 8192)), dtFixed) * dir;
                    spinAngle += step;
                    if (dir == -1 && Math.abs(spinAngle - 102944) < 102944 || dir == 1 && Math.abs(spinAngle - 308831) < 102944) {
                        int drift = FixedMath.mul(FixedMath.mul(196608, FixedMath.mul(speed, 8192)), dtFixed) * dir;
                        if (kind == 1) {
                            drift = -drift;
                        }
                        lateral += drift;
                    }
                    if (dir == 1 && spinAngle >= end || dir == -1 && spinAngle <= end) {
                        done = 1;
                    }
                } else {
                    done = 1;
                }
                if (done != 0) {
                    spinAngle = 0;
                    clearFlag64(786432L);
                }
                return;
            }
            blinkTime = 1080;
            clearFlag64(131072L);
        } else if (hasFlag64(262144L)) {
            int step = dtFixed;
            int segStart = 0;
            int segEnd = 0;
            int fromSpin = 0;
            int fromTiltX = 0;
            int fromTiltZ = 0;
            int fromLift = 0;
            if (!hasFlag64(67108864L)) {
                int[] track = REACTION_TRACKS[reaction];
                int i = 0;
                while (i < track.length) {
                    if ((segEnd += track[i]) <= reactionTime) {
                        segStart = segEnd;
                        fromSpin = track[i + 2];
                        fromTiltX = track[i + 1];
                        fromTiltZ = track[i + 3];
                        fromLift = track[i + 5];
                        i += 6;
                        continue;
                    }
                    int toSpin = track[i + 2];
                    int toTiltX = track[i + 1];
                    int toTiltZ = track[i + 3];
                    int drift = track[i + 4];
                    int toLift = track[i + 5];
                    if (reactionSide == 0) {
                        toSpin = -toSpin;
                        toTiltZ = -toTiltZ;
                        drift = -drift;
                        fromSpin = -fromSpin;
                        fromTiltZ = -fromTiltZ;
                    }
                    int t = FixedMath.div(reactionTime - segStart, track[i]);
                    spinAngle = FixedMath.lerp(fromSpin, toSpin, t);
                    tiltX = FixedMath.lerp(fromTiltX, toTiltX, t);
                    tiltZ = FixedMath.lerp(fromTiltZ, toTiltZ, t);
                    lift = FixedMath.lerp(fromLift, toLift, t);
                    int move = FixedMath.mul(drift, step);
                    if (kind == 1) {
                        move = -move;
                    }
                    lateral += move;
                    break;
                }
                if (i == track.length) {
                    if (hasFlag64(16L)) {
                        stop();
                    } else {
                        int last = track.length - 6;
                        spinAngle = track[last + 2];
                        tiltX = track[last + 1];
                        tiltZ = track[last + 3];
                        lift = track[last + 5];
                        if (reactionSide == 0) {
                            spinAngle = -spinAngle;
                            tiltZ = -tiltZ;
                        }
                        clearFlag64(262144L);
                        beginRecovery();
                    }
                    reaction = -1;
                    return;
                }
            } else if (!actionPlayer.isPlaying()) {
                clearFlag64(262144L);
                beginRecovery();
                if (isPlayer() && (reaction == 3 || reaction == 4)) {
                    blinkTime = 1080;
                }
                if ((reaction == 11 || reaction == 12 || reaction == 8) && hasFlag64(4L)) {
                    setSubState((short) 9);
                }
                reaction = -1;
                clearFlag64(67108864L);
                return;
            }
            if (reactionTime > dragStart && dragEnd != -1 && speed > 0) {
                int remaining;
                if ((remaining = dragEnd - reactionTime) > 0) {
                    speed -= FixedMath.mul(speed, FixedMath.div(step, remaining));
                    if (speed >= 0) {
                        return;
                    }
                }
                speed = 0;
            }
        }
    }

    public final TileMap getTileMap() {
        return tileMap;
    }

    /**
     * Moves the sprite along the track for the frame, slowed or sped up by curves and slopes.
     */
    private final void advance(int dt) {
        int dtFixed = dt << 6;
        int index = tileIndex;
        TileMap map;
        int length = (map = tileMap).getLength();
        prevLane = getLane();
        lastLateral = lateral;
        int speedNow;
        int curve;
        if ((speedNow = speed) != 0 && (curve = getCurve()) != 0) {
            int lat;
            int offroad = FixedMath.mul(Math.abs(lat = lateral), CharacterRig.curveScale);
            int drag = FixedMath.mul(speedNow, FixedMath.mul(CURVE_FACTORS[Math.abs(curve)], offroad));
            if (curve > 0 && lat > 0 || curve < 0 && lat < 0) {
                speedNow -= drag;
            } else {
                speedNow += drag;
            }
        }
        int move = FixedMath.mul(dtFixed, FixedMath.mul(speedNow, 58982));
        if (isPlayer() && rig.grade != 0) {
            move = FixedMath.mul(FixedMath.div(rig.gradeRange - (rig.grade >> 4), rig.gradeRange), move);
        }
        if (kind == 1) {
            move = -move;
        }
        if (state == 11) {
            move = 0;
        }
        if ((rig.getRules() & 2) != 0) {
            if (prevLane + move > length) {
                move = length - prevLane;
            } else if (prevLane + move < 0) {
                move = -prevLane;
            }
        }
        map.move(index, move);
        updateBounds();
    }

    /** Recomputes the world position and direction from the track point and lateral offset. */
    public final void updateBounds() {
        TileMap map = tileMap;
        int index = tileIndex;
        int[] point = map.getPoint(index);
        int[] tangent = map.getTangent(index);
        int[] dir;
        (dir = tmpVecA)[0] = tangent[0];
        dir[1] = tangent[2];
        FixedMath.normalize(dir);
        int[] normal = tmpVecB;
        FixedMath.perpendicular(dir, normal);
        int py = point[1];
        int px;
        int pz;
        if (lateral != 0) {
            px = point[0] + FixedMath.mul(normal[0], lateral);
            pz = point[2] + FixedMath.mul(normal[1], lateral);
        } else {
            px = point[0];
            pz = point[2];
        }
        position[0] = px;
        position[1] = py + height;
        position[2] = pz;
        direction[0] = tangent[0];
        direction[1] = tangent[1];
        direction[2] = tangent[2];
    }

    /**
     * Commits the final transform to the scene nodes.
     */
    public final void applyTransform() {
        Node[] nodeArr;
        if ((nodeArr = nodes) == null) {
            return;
        }
        int heading = FixedMath.atan2(direction[0], direction[2]);
        int steerNow = steer;
        int yaw = heading + getHeadingAngle() + getSpinAngle();
        int pitch = tiltX;
        int roll = steerNow + tiltZ;
        int yawTotal = yaw + swayAngle;
        int yawOffset = pendingScale;
        Transform xform;
        (xform = CharacterRig.transform).setIdentity();
        if (state == 5) {
            Group group;
            GameScreen.rotateGroup(group = (Group) nodeArr[1], FixedMath.toDegrees(yawTotal), 0, 65536, 0);
            GameScreen.translateNode(group, position[0], position[1], position[2]);
            Transformable body = (Group) nodeArr[2];
            GameScreen.translateTransform(xform, 0, position[1] + lift, 0);
            GameScreen.rotateTransform(xform, FixedMath.toDegrees(pitch), 65536, 0, 0);
            GameScreen.rotateTransform(xform, FixedMath.toDegrees(roll), 0, 0, 65536);
            body.setTransform(xform);
            return;
        }
        if (hasFlag64(1L)) {
            Group group;
            GameScreen.rotateGroup(group = (Group) nodeArr[1], FixedMath.toDegrees(yawTotal), 0, 65536, 0);
            GameScreen.translateNode(group, position[0], position[1], position[2]);
            Transformable body = (Group) nodeArr[3];
            GameScreen.translateTransform(xform, 0, position[1] + lift, 0);
            GameScreen.rotateTransform(xform, FixedMath.toDegrees(pitch), 65536, 0, 0);
            GameScreen.rotateTransform(xform, FixedMath.toDegrees(roll), 0, 0, 65536);
            body.setTransform(xform);
            return;
        }
        Transformable body = (Group) nodeArr[1];
        GameScreen.translateTransform(xform, position[0], position[1] + lift, position[2]);
        GameScreen.rotateTransform(xform, FixedMath.toDegrees(yawTotal) - yawOffset, 0, 65536, 0);
        GameScreen.rotateTransform(xform, FixedMath.toDegrees(pitch), 65536, 0, 0);
        GameScreen.rotateTransform(xform, FixedMath.toDegrees(roll), 0, 0, 65536);
        body.setTransform(xform);
    }

    /** Updates the map marker for this sprite. */
    public final void updateColor() {
        int[] point = tileMap.getPoint(tileIndex);
        int blinkColor = blinkTimer < 150 ? 437970 : 16711680;
        PolyNode marker = poly;
        if (state != 4 && state != 3) {
            if (state == 0) {
                marker.setVisible(false);
                marker.setPosition(point[0], point[2]);
                return;
            }
            if (state != 17 && state != 18) {
                if (state == 5) {
                    marker.setVisible(true);
                    marker.setColor(255);
                    marker.setPosition(point[0], point[2]);
                    return;
                }
                if (state == 32) {
                    marker.setVisible(true);
                    marker.setColor(65280);
                    marker.setPosition(point[0], point[2]);
                    return;
                }
                marker.setVisible(false);
                return;
            }
            marker.setPosition(point[0], point[2]);
            marker.setVisible(true);
            marker.setColor(1046788);
            return;
        }
        marker.setVisible(true);
        marker.setColor(state == 4 ? blinkColor : 16711680);
        marker.setPosition(point[0], point[2]);
    }

    public final int distanceTo(Sprite other) {
        return tileMap.getGap(tileIndex, other.tileIndex);
    }

    private int getTrackSegment() {
        return tileMap.getSegment(tileIndex);
    }

    public final int getSpriteWidth() {
        return tileMap.getSegmentWidth(getTrackSegment());
    }

    public final int getCurve() {
        return tileMap.getCurve(tileMap.getSegment(tileIndex));
    }

    public final int getLane() {
        return tileMap.getPosition(tileIndex);
    }

    public final void setLane(int value) {
        tileMap.setPosition(tileIndex, value);
        lastLane = getLane();
    }

    public static boolean headingsDiffer(Sprite first, Sprite second) {
        if (first.kind != second.kind) {
            return true;
        }
        return false;
    }

    public final void paintHealth(Graphics graphics, int x, int y) {
        if (progressEnd != 0) {
            int width;
            if ((width = (progressEnd - progressStart) * 24 / progressEnd) <= 0) {
                width = 1;
            }
            FrameRenderer.applyPaletteColor(graphics, 29);
            graphics.fillRect(x - 13, y, 26, 4);
            FrameRenderer.applyPaletteColor(graphics, 0);
            graphics.fillRect(x + 1 - 13, y + 1, 24, 2);
            if (isPlayer()) {
                FrameRenderer.applyPaletteColor(graphics, 38);
            } else {
                FrameRenderer.applyPaletteColor(graphics, 6);
            }
            graphics.fillRect(x + 1 - 13, y + 1, width, 2);
        }
    }
}
