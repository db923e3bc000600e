package unnamed;

public class LayoutParams {
	public int x;
	public int y;
	public int width;
	public String caption;
	public int height;
	public int column;
	public int row;
	public int color;
	public int fontSize;
	public int alignment;
	public int padding;
	public String text;
	public String iconPath;
	public String label;
	public int spacing;
	public String hint;
	public int flags;
	private final Panel owner;
	
	/**
	 * Each instance is bound to the Panel passed here, and that final reference is never
	 * reassigned.
	 */
	public LayoutParams(final Panel owner) {
		this.owner = owner;
	}
}
