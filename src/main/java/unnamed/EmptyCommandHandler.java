/*
 * Implements Drawable with a handle method that ignores every source and command.
 */
package unnamed;

public class EmptyCommandHandler implements Drawable
{
	public Panel primaryPage;
	public Panel secondaryPage;

	public EmptyCommandHandler()
	{
	}

	public void handle(Panel source, String command)
	{
	}
}
