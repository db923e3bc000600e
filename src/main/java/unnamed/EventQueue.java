package unnamed;

/**
 * Script object "event". Keeps the box states (ids and flags, saved per slot) and the global
 * counters; it takes no script command.
 */
public class EventQueue implements Drawable
{
	public static short[] eventIds = new short[0];
	/** 0 closed, 1 opened, 2 gone; one per entry of eventIds. */
	public static byte[] eventFlags = new byte[0];
	/** Saved with no length in the global record: a new length makes old records unreadable. */
	public static short[] eventCounts = new short[32];

	/**
	 * State of a box: 0 closed, 1 opened, 2 gone, -1 unknown.
	 */
	public static int getKind(int id)
	{
		for (int i = 0; i < eventIds.length; i++)
		{
			if (eventIds[i] == (short) id)
			{
				return eventFlags[i];
			}
		}
		return -1;
	}

	/**
	 * Sets the state of a box, appending an entry for a new id.
	 */
	public static void markOpened(int id, int kind)
	{
		int n = eventIds.length;
		for (int i = 0; i < n; i++)
		{
			if (eventIds[i] == (short) id)
			{
				eventFlags[i] = (byte) kind;
				return;
			}
		}
		short[] ids = new short[n + 1];
		byte[] flags = new byte[n + 1];
		System.arraycopy(eventIds, 0, ids, 0, n);
		System.arraycopy(eventFlags, 0, flags, 0, n);
		ids[n] = (short) id;
		flags[n] = (byte) kind;
		eventIds = ids;
		eventFlags = flags;
	}

	/**
	 * Forgets all box states; the counters stay.
	 */
	public static void clear()
	{
		eventIds = new short[0];
		eventFlags = new byte[0];
	}

	public void handle(Panel p, String command)
	{
		System.out.println("event: unknown command " + command);
	}
}
