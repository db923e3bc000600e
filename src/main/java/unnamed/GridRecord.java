/*
 * A plain holder of a label, a count and a byte grid.
 */
package unnamed;

public class GridRecord {
	String label;
	int count;
	byte[][] grid;
}
