package unnamed;

import javax.microedition.lcdui.Graphics;

final class ScreenBridge extends SizedItem
{
    private final GameFacade view;
    public ScreenBridge(GameFacade v,int w,int h)
    {
        super(w,h);
        view = v;
    }
    
    protected final void paintView(Graphics g)   {view.paintContent(g);}
    protected final void dispatchEvent(TextBuffer e){view.attach(e);}
    protected final void dispatchInput(TextBuffer e){view.detach(e);}
    protected final void showMessage(String m) {GameFacade.logMessage(m);}
}
