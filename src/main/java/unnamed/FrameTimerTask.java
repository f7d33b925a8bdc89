/*
 * Frame driver for a GameScreen: closes the app once the screen is not ready, otherwise refreshes
 * the landscape flag and, unless suspended or updating, ticks with elapsed milliseconds and
 * repaints.
 */
package unnamed;

import java.util.TimerTask;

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
		owner.landscape = owner.getWidth() > owner.getHeight();

		if (!owner.isSuspended() && !GameScreen.isUpdating())
		{
			GameScreen.setTicking(true);
			long now = System.currentTimeMillis();
			// Elapsed time runs from the previous tick, or from construction on the first tick.
			owner.tick((int)(now - lastTimeMillis));
			lastTimeMillis = now;
			owner.repaint();
		}
	}
}
