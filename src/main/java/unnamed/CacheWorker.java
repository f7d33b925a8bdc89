package unnamed;

import java.util.Vector;

/**
 * One queue of {kind, value} entries is drained by this thread. Kind 0 selects and loads an index,
 * kind 1 passes the value to stopCurrent.
 */
public class CacheWorker extends Thread
{
	/**
	 * maxValue must stay declared above INSTANCE. Static fields initialize in textual order, and
	 * the constructor reads maxValue.
	 */
	private static int maxValue = 100;

	private static final CacheWorker INSTANCE = new SoundPlayer();

	private Vector queue = new Vector();

	private int progress;

	protected boolean active;

	protected int currentIndex;

	protected int loopCount;

	private int mode;

	private boolean enabled;

	private ResourceLoader loader;

	protected Object current;

	private Vector dataCache;

	private Vector indexCache;


	public static final CacheWorker getInstance ()
	{
		return INSTANCE;
	}


	public final void setMode (int type)
	{
		mode = type;
	}


	public final void setLoopCount (int count)
	{
		loopCount = count;
	}


	public final int getPercent ()
	{
		// progress starts at maxValue, so this reads 100; with progress 50 of 100 it gives 50.
		return progress * 100 / maxValue;
	}


	public void selectIndex (int index)
	{
		// -1 means nothing is selected, so any real index is loaded.
		if (currentIndex == index) return;

		// take cached data or load and cache it
		byte[] data;
		// dataCache and indexCache are parallel: element i of one belongs to element i of the
		// other. Entries are only ever added.
		if (indexCache.contains(new Integer(index)))
			data = (byte[])dataCache.elementAt(indexCache.indexOf(new Integer(index)));
		else
		{
			data = loader.load(index);
			dataCache.addElement(data);
			indexCache.addElement(new Integer(index));
		}

		current = decode(data);
	}


	public final void requestSelect (int index)
	{
		synchronized (queue)
		{
			// In mode 1 a select is dropped while busy or while any entry is still queued.
			if (mode == 1 && (isBusy() || !queue.isEmpty())) return;
			queue.addElement(new int[] { 0, index });
			queue.notify();
		}
	}


	public final void requestAction (int action)
	{
		synchronized (queue)
		{
			queue.addElement(new int[] { 1, action });
			queue.notify();
		}
	}


	/**
	 * Queue the current index as an action, if one is selected.
	 */
	public final void requestStop ()
	{
		if (currentIndex == -1) return;
		requestAction(currentIndex);
	}


	public void vibrate (int duration)
	{
	}


	public final void setEnabled (boolean state)
	{
		enabled = state;

		// kill current action
		if (!state) requestStop();
	}


	public final void setLoader (ResourceLoader loader)
	{
		this.loader = loader;
	}


	protected CacheWorker ()
	{
		progress = maxValue;
		active = false;
		currentIndex = -1;
		loopCount = 1;
		mode = 0;
		enabled = true;

		// caching objects
		new Vector();
		dataCache = new Vector();
		indexCache = new Vector();

		// The thread starts last so run() sees the caches and flags set. Subclass constructors
		// have not run yet when it starts.
		start();
	}


	/**
	 * Decode playable resource.
	 * @param data Data to be decoded.
	 * @return Decoded resource.
	 */
	protected Object decode (byte[] data)
	{
		return null;
	}


	public void run ()
	{
		while (true)
		{
			int[] entry;

			// the queue stays locked only while an entry is taken, not while it is loaded
			synchronized (queue)
			{
				while (queue.isEmpty())
				{
					try
					{
						queue.wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
				entry = (int[])queue.elementAt(0);
			}

			// select sound
			if (entry[0] == 0)
			{
				int index = entry[1];

				// A disabled worker drops selects but still performs actions.
				if (enabled && (!isBusy() || mode != 1))
				{
					// stop current sound (if any)
					stopCurrent(currentIndex);

					selectIndex(index);

					onLoaded(index);
				}
			}

			// action with playing sound
			else
				stopCurrent(entry[1]);
			// The entry stays at the head while handled, so mode 1 requests see a non-empty queue
			// until now.
			queue.removeElementAt(0);
		}
	}


	/**
	 * Tells whether the worker is busy.
	 * @return True if busy.
	 */
	protected boolean isBusy ()
	{
		return false;
	}


	protected void stopCurrent (int action)
	{		
	}


	/**
	 * Perform actions when sound is successfully loaded.
	 * @param index Index of sound that was loaded.
	 */
	protected void onLoaded (int index)
	{
	}


	protected final Object getCurrent ()
	{
		return current;
	}
}
