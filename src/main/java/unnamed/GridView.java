/*
 * Tiles the screen with FrameRenderer frame (72, 0), stepping by that frame's size. The inclusive
 * bounds add one extra tile per row and column, partly off the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridView extends GameFacade
{
public GridView(int w,int h)
{
super(w,h);
}

public final void paintContent(Graphics g)
{
GameScreen gs=GameScreen.getInstance();
int fw=FrameRenderer.getFrameWidth(72,0);
int fh=FrameRenderer.getFrameHeight(72,0);
for(int x=0;x<=gs.getScreenWidth();x+=fw)
{
for(int y=0;y<=gs.getScreenHeight();y+=fh)
FrameRenderer.drawFrame(g,72,0,x,y);

}

}

}
