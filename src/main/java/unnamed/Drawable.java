/*
 * Script command handler: takes the running script and the command name.
 */
package unnamed;

public interface Drawable
{
    public void handle(Panel p, String command);
}
