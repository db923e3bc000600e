package unnamed;

/**
 * Receives the events a layer reports to its owner.
 */
public interface EventListener
{
	public void handleEvent(int eventId, int result, int value, String arg);
}
