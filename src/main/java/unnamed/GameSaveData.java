package unnamed;

public class GameSaveData {
	public byte mode;
	public byte lives;
	public byte[] heights;
	public byte[] widths;
	public byte[][] frames;
	public byte[] bodyData;
	public byte[] pixelData;
	public byte[] extraData;
	public byte speed;
	public byte score;
	public String playerName;
	
	public byte direction;
	public String title ;
	public String hint ;
	public String url ;
	public String version ;
	public boolean enabled;
	
	/**
	 * Strings start empty rather than null, so they can be read or concatenated before anything
	 * fills them in.
	 */
	public GameSaveData() {
		this.playerName = "";
		this.title = "";
		this.hint = "";
		this.url = "";
		this.version = "";
	}
}
