package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all game state screens.
 * Provides static shared drawing lists and helper methods used by all screens.
 */
public abstract class BaseScreen implements Resettable,ColorPalette ,KeyMap,GeometryTables,InputCodes,AssetRegistry{

    protected final GameScreen engine;
    protected final TextLayer strings;
    protected final Renderer state;
    protected final AnimationPlayer player;

    protected int selectedIndex;

    /** Identifies the currently active display mode. */
    public static int currentMode = -1;

    /** Buffer handed to replaceList when the display mode changes. */
    private static TextBuffer pendingList = new TextBuffer(1000,0);

    /** Currently active draw list. */
    private static TextBuffer activeList = new TextBuffer(1000,0);

    /** Scratch buffer passed to AppContext when the display mode changes. */
    private static short [] scratch = null;

    /**
     * Returns false only when neither (colors & mask) nor (keyCode & mask0) has a bit set. On a
     * match the key is consumed: the key state is reset and the mask0 flags are cleared, so the
     * same press does not match a second check.
     */
    public final boolean matchKeyMask(int keyCode, int colors,int mask0, int mask) {
        if ((colors&mask)==0 && (keyCode&mask0)==0) {
            return false;
        }
        engine.resetKeyState();
        engine.clearKeyFlags(mask0);
        return true;
    }

    protected BaseScreen(GameScreen engine,TextLayer textLayer,Renderer state,AnimationPlayer player) {
        this.engine = engine;this.strings = textLayer;this.state = state;this.player = player;
        // scratch is static and is replaced by every screen constructed, so all screens share the
        // buffer of the last one built. It holds 255 entries.
        scratch = new short[255];
        scratch[0]=0;
    }

    public abstract void resetLoading();
    public abstract void pauseAudio();
    public abstract void resumeAudio();
    public abstract void unload();

    //screen
    public abstract void update(int elapsed);
    public abstract void paint(Graphics g);

    //input
    public abstract void enterState(int id);

    public abstract void onSequenceEnd(int id);

    //transitions
    public abstract void onTransitionDone();
    public abstract boolean isModal();
    public abstract boolean isOverlay();
    public abstract int getSoftKey(int key);
    public abstract int getKeyAction(int key);

    //pause
    public abstract boolean isTransitionPending();
    public abstract void startTransition();

    public abstract void handleInput(int source,int[] keys);
    public abstract TextBuffer getText(int id);
    public abstract TextBuffer getText(int id,TextBuffer buffer);
    public abstract int mapItem(int item);
    public abstract int mapValue(int value);
    public abstract int getItemState(int item);

    public abstract void paintRegion(Graphics g,int id,int left,int top,int right,int bottom);

    public abstract void paintItem(Graphics g,int id,int x, int y);

    public abstract boolean isItemEnabled(int item);

    public abstract void onCommand(int command,short value);

    /**
     * Switches the display mode, rebuilding the active draw list when the mode changes.
     */
    public final void setMode(int mode,int width) {
        // The draw list is rebuilt only when the mode actually changes. Calling again with the
        // same mode keeps the current list and layout.
        if(currentMode!=mode) {
            pendingList.setLength(0);
            activeList.setLength(0);

            // getText fills pendingList, and the result is appended to the emptied active list.
            // The field is reassigned to what append returns, so callers should re-fetch it
            // through getActiveList after a mode change.
            activeList = activeList.append(getText(mode, pendingList));
            // scratch is zeroed before layout so that entries from the previous mode do not carry
            // into the new layout.
            GameScreen.fillShorts(scratch,0);
            AppContext.layout(activeList,scratch, width, (short) 124);
        }
        // currentMode is updated only after the rebuild, so getText above still sees the previous
        // mode in the field.
        currentMode = mode;

        // This check runs on every call, including calls where the mode did not change, so
        // resetStatics repeats each time one of these modes is set.
        if(mode==17 || mode==37 || mode==38 || mode==46
                || mode==34 || mode==3 || mode==13)
        {
            engine.resetStatics();
        }
    }

    public final boolean isKeyForState(int key) {
        // Only state 3 accepts keys here. Its substates 21, 22 and 23 each accept exactly one key
        // (37, 38 or 17). Every other combination returns false.
        switch(state.getState())
        {
            case 3:
                switch(state.getSubState(state.getState()))
                {
                    case 21:
                        if (key == 37) {
                            return true;
                        }
                        return false;
                    case 22:
                        if (key == 38) {
                            return true;
                        }
                        return false;
                    case 23:
                        if (key == 17) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
        }
        return false;
    }

    /**
     * Draws frame 0 and/or frame 1 of sequence 59 at the given positions.
     * @param g graphics context
     * @param upX x of frame 0
     * @param upY y of frame 0
     * @param downX x of frame 1
     * @param downY y of frame 1
     * @param showUp whether to draw frame 0
     * @param showDown whether to draw frame 1
     */
    public static void drawArrows(Graphics g,int upX,int upY,int downX,int downY,boolean showUp,boolean showDown) {
        //draw arrows

        if(showUp) {
            // Both frames come from sequence 59 without the 0x4000 bit, so they are drawn
            // unmirrored.
            FrameRenderer.drawFrame(g, 59, 0, upX, upY);
        }
        if(showDown) {
            FrameRenderer.drawFrame(g, 59, 1, downX, downY);
        }
    }

    public static TextBuffer getActiveList() {
        return activeList;
    }

    public static short[] getScratch() {
        return scratch;
    }
}
