/*
 * Adapts a GameFacade to SizedItem by forwarding painting and line attach and detach calls to the
 * wrapped view, and messages to GameFacade.logMessage.
 */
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
    protected final void attachLine(TextBuffer line){view.attach(line);}
    protected final void detachLine(TextBuffer line){view.detach(line);}
    protected final void showMessage(String m) {GameFacade.logMessage(m);}
}
