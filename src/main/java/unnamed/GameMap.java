package unnamed;

/**
 * Base of every map entity: npcs and monsters (Npc), props and boxes (SpriteEntity), dropped items
 * (Actor), bullets, hazards and skill particles. x is the centre, y the feet; width and height are
 * the collision box. direction 0 up, 1 down, 2 left, 3 right, ^ 1 gives the opposite side.
 */
public class GameMap {
	public GameScene scene;
	public short x;
	public short y;
	public short width;
	public short height;
	public Sprite sprite;
	public short id;
	// 1 npc, 2 prop, 3 player, 5 enemy, 6 map object or projectile, 7 skill particle
	public byte kind;
	// bullet and hazard sub-type
	public short type;
	public byte direction;
	public byte mode;
	public short targetX;
	public short targetY;
	public byte stepX;
	public byte stepY;
	public byte velX;
	public byte velY;
	// whether the last move succeeded
	public boolean moved;
	// side-step direction when blocked, -1 none
	public byte lookDirection = -1;
	// test objects / tiles while moving
	public boolean collides = true;
	public boolean usesTerrain = true;
	public boolean active = true;
	public boolean visible = true;
	public boolean alive = true;
	public boolean solid;
	public byte solidMode;
	public short delay;
	public short lifetime;
	public short waitTicks;
	public short countdown;
	public short waitTimer;
	public short trapType;
	public boolean expired;
	public boolean awake;
	public byte sideIndex;
	public byte rebirthDelay;
	public short attack;
	public short hitBonus;
	public short critChance;
	public short bonusAttack;
	public boolean cycleEnded;
	public short layout;

	public GameMap(GameScene scene) {
		this.scene = scene;
	}

	public void update() {
	}

	public void draw(int sx, int sy) {
		sprite.update();
		sprite.draw(sx, sy, sy, null);
	}

	public void drawAt(int sx, int sy) {
		sprite.draw(sx, sy, sy, null);
	}

	public void advanceFrame() {
		sprite.update();
	}

	public void setAnimation(int seq) {
		sprite.setSequence(seq);
	}

	public int getAnimation() {
		return sprite.getSequence();
	}

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public void setMode(int mode) {
		this.mode = (byte) mode;
	}

	public int getMode() {
		return mode;
	}
}
