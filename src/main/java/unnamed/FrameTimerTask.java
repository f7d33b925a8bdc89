package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

final class FrameTimerTask extends TimerTask
{
	private long lastTimeMillis;

	private final GameScreen owner;


	FrameTimerTask (GameScreen instance)
	{
		owner = instance;
		lastTimeMillis = System.currentTimeMillis();
	}


	public final void run ()
	{
		if (!owner.isReady())
		{
			owner.getApp().destroyApp(true);
			return;
		}

		// detect orientation change
		owner.landscape = ((Displayable)owner).getWidth() > ((Displayable)owner).getHeight();

		if (!owner.isSuspended() && !GameScreen.isUpdating())
		{
			GameScreen.setTicking(true);
			long elapsed = System.currentTimeMillis();
			owner.tick((int)(elapsed - lastTimeMillis));
			lastTimeMillis = elapsed;
			((Canvas)owner).repaint();
		}
	}
}
