/*
 * A scene entity of kind 2 built on GameMap, with state, visibility, blink, layer and route
 * fields. draw passes through to GameMap's draw, except on blink frames it skips.
 */
package unnamed;

public class SpriteEntity extends GameMap {
	public static byte STATE_IDLE;
	public static byte STATE_MOVE;
	public static byte STATE_ATTACK;
	public static byte STATE_HURT;
	public static byte STATE_DEAD;
	public static byte STATE_JUMP;
	public static byte STATE_FALL;
	public byte[] frames;
	public byte state;
	public String name;
	public boolean visible;
	public byte blinkFrames;
	public byte priority;
	public byte layer;
	public byte level;
	public short routeIndex;
	public boolean removed;
	public boolean hasRoute;
	
	/**
	 * Kind is always 2. The id is cut to a short.
	 */
	public SpriteEntity(final GameScene gameScene, final int id) {
		super(gameScene);
		this.name = "";
		this.id = (short)id;
		this.kind = 2;
	}
	
	public void draw(final int sx, final int sy) {
		// while blinking, skip every other frame
		if (this.blinkFrames > 0 && --this.blinkFrames % 2 == 0) {
			// For example, blinkFrames = 4 gives draw, skip, draw, skip over four calls, then
			// steady drawing once it reaches 0.
			return;
		}
		super.draw(sx, sy);
	}
	
	static {
		// These state codes run from 0 to 6 and are set when the class loads; the fields are not
		// final.
		SpriteEntity.STATE_IDLE = 0;
		SpriteEntity.STATE_MOVE = 1;
		SpriteEntity.STATE_ATTACK = 2;
		SpriteEntity.STATE_HURT = 3;
		SpriteEntity.STATE_DEAD = 4;
		SpriteEntity.STATE_JUMP = 5;
		SpriteEntity.STATE_FALL = 6;
	}
}
