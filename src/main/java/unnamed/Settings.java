package unnamed;

/**
 * Script object "temp". Holds the string saved before the enemy flag in the save records; it takes
 * no script command.
 */
public class Settings implements Drawable
{
	public static String value = "";

	public void handle(Panel p, String command)
	{
		System.out.println("temp: unknown command " + command);
	}
}
