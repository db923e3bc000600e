/*
 * A mutable record of event and item progress arrays, trigger and NPC ids, and descriptive
 * strings. The arrays start null, and the counts are separate fields.
 */
package unnamed;

public class GameSaveData {
	public byte eventCount;
	public byte itemCount;
	public byte[] eventProgress;
	public byte[] eventTargets;
	public byte[][] eventCodes;
	public byte[] itemProgress;
	public byte[] itemTargets;
	public byte[] itemIds;
	public byte triggerLevel;
	public byte npcId;
	public String playerName;
	
	public byte id;
	public String title ;
	public String hint ;
	public String url ;
	public String finishScript ;
	public boolean finished;
	
	/**
	 * Every string field starts as "", never null; the arrays are left for the caller to allocate.
	 */
	public GameSaveData() {
		this.playerName = "";
		this.title = "";
		this.hint = "";
		this.url = "";
		this.finishScript = "";
	}
}
