/**
 * The map's view: centred on the entity it follows (the player unless a script focused another), or on the
 * scripted point (x, y) while follow is set, and kept inside the map.
 */
public final class Camera {

	/** Top left corner of the screen in the map. */
	public int viewX, viewY;
	/** Scripted point and where its pan started (-1 = none). */
	public int x, y, fromX = -1, fromY = -1;
	/** Waypoint the scripted point pans to, -1 = none. */
	public short target = -1;
	public boolean follow, wasFollow;
	private final GameMap map;
	private int entity;

	public Camera(GameMap map) {
		this.map = map;
	}

	public void reset() {
		target = -1;
		follow = false;
		wasFollow = false;
		fromX = -1;
		fromY = -1;
		// Focusing the player also moves the view at once, since focus calls update.
		focus(map.playerIndex);
	}

	/** Follows an entity from now on and moves the view onto it. */
	public void focus(int entity) {
		this.entity = entity;
		update();
	}

	public void update() {
		int cx = follow ? x : map.entities[entity].x;
		int cy = follow ? y : map.entities[entity].y;
		// The screen is 240 x 320, so the centre sits at 120, 160 from the corner. max is applied
		// last, so a map smaller than the screen keeps the view at 0. A map 480 px wide lets viewX
		// reach 240.
		viewX = Math.max(0, Math.min(cx - 120, (map.mapCols << map.tileShift) - 240));
		viewY = Math.max(0, Math.min(cy - 160, (map.mapRows << map.tileShift) - 320));
	}
}
