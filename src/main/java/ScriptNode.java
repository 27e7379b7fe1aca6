/**
 * One node of the script language run by ScriptScheduler and GameScreen.executeEvent: a map script,
 * an entity's link (the event run when the player touches or talks to it) or a waypoint (with x, y).
 */
public final class ScriptNode {

	/** Group: every node with this id starts together. */
	public short id;
	/** Command: -43..-1 (GameScreen.executeEvent), 1..49 sets that story flag; -1 = none. */
	public byte type = -1;
	/** Entity id the command acts on (-1 = the entity that triggered it). */
	public short target = -1;
	public int value;
	/** Group started when this node ends (for waypoints: index of the next waypoint); -1 = none. */
	public short nextId = -1;
	/** Command -6: group started when the story flag is set (nextId when it is not). */
	public short elseId = -1;
	/** Bits 0-1 mode (1 = may run), bit 2 needs the action key, bits 3+ story flag that must be done. */
	public int condition;
	/** Links: 1 armed, 2 disarmed until the player steps off, 4/5 touching / just left. */
	public byte trigger;
	public int x, y;
}
