package unnamed;

/**
 * Gets each object of a map section as the camera reads it; false stops that section.
 */
public interface Updatable
{
	public boolean handleObject(int kind, int direction, int px, int py, String args, int extra);
}
