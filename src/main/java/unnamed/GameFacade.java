/*
 * Wraps a SizedItem view, a ScreenBridge built from this facade and the given height and width,
 * and forwards each public and protected call to it unchanged, so the view decides all behaviour.
 * logMessage is the only call sent elsewhere, to AppContext.log. The remaining fields only hold
 * their starting values in the code shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Facade that forwards its public API to a {@link SizedItem} view.
 */
public class GameFacade {

    private SizedItem view;
    private static final byte headerSize = (byte)6;
    private static final byte footerSize = (byte)8;
    /**
     * Header plus footer: 6 + 8 = 14.
     */
    private static final byte recordSize = (byte)(0+ footerSize + headerSize);
    private static final byte[]byteBuffer = new byte[5];

    /**
     * Field initializers run before this body, so ScreenBridge receives a facade whose fields
     * already hold their starting values.
     */
    public GameFacade(int height, int width) {
        view = new ScreenBridge(this,height,width);
    }

    public final void setBounds(int height, int width) {
        view.setBounds(height, width);
    }

    public final void setTitle(String t) {
        view.setTitle(t);
    }

    public final void refresh() {
        view.refresh();
    }

    public final boolean isReady() {
        return view.isReady();
    }

    public final void render(Graphics g) {
        view.render(g);
    }

    public final void setArguments(Object[] t) {
        view.setArguments(t);
    }

    public final byte readByte(int index){
        return view.readByte(index);
    }

    public final void writeBytes(byte[] data) {
        view.writeBytes(data);
    }

    public final boolean isDone(){
        return view.isDone();
    }

    private static boolean initialized;
    protected void paintContent(Graphics g) {
        view.paintContent(g);
    }

    protected static void logMessage(String s) {
        AppContext.log(s);
    }

    protected final void attach(TextBuffer list) {
        view.attach(list);
    }

    protected final void detach(TextBuffer list) {
        view.detach(list);
    }

    private short keyCode = 0;
    private int tickCount = 0,lastIndex=-1,flags=0;
    private boolean visible=true;
    private TextBuffer listA=null,listB=null;
    private MIDlet midlet=null;
    private Object[]args=null;
    private boolean dirty=false;
    private Image image=null;
    private int offsetX=0,offsetY=0;
    private String label=null;
    private int counter=0;
    private boolean enabled =true;
    private boolean ready =true;
    private String []names=null;
    private short[]shortsA=null,shortsB=null,shortsC=null;
    private int[]intsA=null;
    private String []namesA=null,namesB=null;
    private int countA=0,countB=0;
    private boolean paused=false;
    private short[]shortsD=null,shortsE=null,shortsF=null;
    private TextBuffer listC=null,listD=null,listE=null;
    private int indexA =0,indexB=0;

    /**
     * Starts at the header size, 6.
     */
    private int startValue =headerSize;

    private int levelA =0,levelB=0;
    private int stateA=0,stateB=0,stateC=0,stateD=0;

    /**
     * Eleven weights sit beside eleven text buffers, one for each slot.
     */
    private short[] weights = new short[11];
    private TextBuffer[] entries = new TextBuffer[11];

    private int currentIndex =-1;
    private int previousIndex=-1;
    private int mode =0;
}
