package unnamed;

/**
 * One learned skill of the in-game menu (MenuScreen2.skills), saved with the slot record.
 */
public class Skill {
	public byte skillId;
	public byte skillLevel;
	public String skillName;
	public String skillDesc;
	public byte cost;
	public byte range;
	public byte multiplier;
}
