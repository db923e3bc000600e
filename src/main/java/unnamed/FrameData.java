package unnamed;

/**
 * One tile record of a tileset: walkability, depth offset, flags and an optional frame list that
 * update() steps through every delay calls.
 */
public class FrameData
{
	/** 0 = walkable, any other value blocks. */
	public int blocked;
	/** Depth offset in whole tile heights; upper layers queue the tile at y + rowOffset * tileHeight. */
	public int rowOffset;
	public int flags;
	public int reserved;
	/** Frames between animation steps; 0 = still. */
	public int delay;
	/** Tile numbers of the animation, or null. */
	public int[] frames;
	/** Index into frames of the current step. */
	public int frame;
	int ticks;

	public FrameData(int blocked, int rowOffset, int flags, int reserved, int delay, int[] frames)
	{
		this.blocked = blocked;
		this.rowOffset = rowOffset;
		this.flags = flags;
		this.reserved = reserved;
		this.delay = delay;
		this.frames = frames;
	}

	/**
	 * False blocks.
	 */
	public boolean isSolid()
	{
		return blocked == 0;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Called once per drawn cell per frame; advances the frame list every delay calls.
	 */
	public void update()
	{
		if (frames == null || delay <= 0)
		{
			return;
		}
		if (++ticks >= delay)
		{
			ticks = 0;
			frame = (frame + 1) % frames.length;
		}
	}
}
