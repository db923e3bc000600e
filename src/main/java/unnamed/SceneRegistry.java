package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script objects by name and the running scripts. reload() is the per-frame pump: a script
 * started or resumed during a frame runs from the next reload() on, never inside the call that
 * started or resumed it.
 */
public final class SceneRegistry
{
	private static final SceneRegistry instance = new SceneRegistry();

	private final Hashtable handlers = new Hashtable();
	/** Scheduled Panels, oldest first. */
	private final Vector panels = new Vector();
	/** Number of the current (or last) reload() pass. */
	volatile int pass;

	private SceneRegistry()
	{
	}

	public static SceneRegistry get()
	{
		return instance;
	}

	/**
	 * A later registration replaces the name.
	 */
	public void register(Drawable handler, String name)
	{
		handlers.put(name, handler);
	}

	public Drawable lookup(String name)
	{
		return (Drawable) handlers.get(name);
	}

	/**
	 * Steps every scheduled script that may run, oldest first; drops finished and stopped ones.
	 */
	public void reload()
	{
		pass++;
		Panel[] all = snapshot();
		for (int i = 0; i < all.length; i++)
		{
			Panel p = all[i];
			if (!p.isRunning())
			{
				panels.removeElement(p);
			}
			else if (p.go && p.wake != pass && !p.step())
			{
				panels.removeElement(p);
			}
		}
	}

	/**
	 * Stops every running script except keep (which may be null).
	 */
	public void stopAll(Panel keep)
	{
		Panel[] all = snapshot();
		for (int i = 0; i < all.length; i++)
		{
			if (all[i] != keep)
			{
				all[i].stop();
			}
		}
	}

	void schedule(Panel p)
	{
		if (!panels.contains(p))
		{
			panels.addElement(p);
		}
	}

	private Panel[] snapshot()
	{
		synchronized (panels)
		{
			Panel[] all = new Panel[panels.size()];
			panels.copyInto(all);
			return all;
		}
	}
}
