import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loaded map: tiles and collisions, entities, waypoints, the effect pool and the camera. A map is the text
 * resource "/mapN.txt" (N = map id), one record a line, words separated by spaces, '#' starts a comment line:
 * <pre>
 * map cols rows tileShift image      tiles are (1 &lt;&lt; tileShift) squares cut from "/image.png" (left to right, then down)
 * row letters                        one line per row, one letter per cell: a..z tile 0..25, A..Z the same tile blocked
 * p mode x y facing                  where the player starts for GameScreen.entryPoint = mode (else the first p)
 * e id kind sprite x y facing state speed range flags hideFlag type target value condition trigger
 *                                    an entity (kind 0 = the player) and its link; AchievementTable.flags[hideFlag]
 *                                    == 1 hides it (-1 = never); range = how far it wanders from home
 * w id x y next type target value condition     a waypoint (next = index of the following one, -1 = last)
 * s id type target value next else condition     a script node for ScriptScheduler (group 0 runs on entry)
 * </pre>
 * Tile 0 is not drawn on a map that is not opaque (the cloud map shows through it).
 */
public final class GameMap {

	public int playerIndex = -1;
	public int entityCount;
	public BattleUnit[] entities;
	public Effect[] effects;
	public ScriptNode[] waypoints;
	public int waypointCount;
	public byte[] tileMap;
	public Popup sprites = new Popup();
	public int tileW, tileH, tileShift, mapCols, mapRows;
	public int loadCount;
	public Camera camera = new Camera(this);
	private String tileName;
	private int tileImage = -1;
	private boolean opaque;
	private short[] spriteIds;
	private int spriteCount;
	private int chunkSize = 1;

	/** Reads map id: tiles, entities, waypoints, and hands its script nodes to ScriptScheduler. */
	public void loadMap(String id) {
		// The old map's references are dropped before the flush, so its images are freed before
		// the new ones load.
		release();
		ImageBank.flushReleases();
		String[] lines = lines("/map" + id + ".txt");
		int entityLines = 0;
		int waypointLines = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("e ")) {
				entityLines++;
			} else if (lines[i].startsWith("w ")) {
				waypointLines++;
			}
		}
		// Ten spare slots beyond the file's entities, filled below with placeholders.
		entities = new BattleUnit[entityLines + 10];
		waypoints = new ScriptNode[waypointLines];
		// These ids are loaded on every map, in addition to the entities' sprites.
		spriteIds = new short[] { 161, 162, 163, 190, 191 };
		spriteCount = 5;
		entityCount = 0;
		waypointCount = 0;
		int[] start = null;
		StringBuffer cells = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			String[] w = words(lines[i]);
			// Only "map" and "row" carry words. Every word of any other record is parsed as an
			// int, so a word that is not a number throws NumberFormatException.
			if (w[0].equals("map")) {
				mapCols = Integer.parseInt(w[1]);
				mapRows = Integer.parseInt(w[2]);
				tileShift = Integer.parseInt(w[3]);
				tileW = 1 << tileShift;
				tileH = tileW;
				tileName = w[4];
				continue;
			} else if (w[0].equals("row")) {
				cells.append(w[1]);
				continue;
			}
			int[] values = new int[w.length - 1];
			for (int k = 1; k < w.length; k++) {
				values[k - 1] = Integer.parseInt(w[k]);
			}
			if (w[0].equals("p")) {
				// The first p is the default. A later p whose mode matches entryPoint replaces it,
				// and the last match wins.
				if (start == null || values[0] == GameScreen.entryPoint) {
					start = values;
				}
			} else if (w[0].equals("e")) {
				BattleUnit entity = entities[entityCount++] = new BattleUnit((short) values[2]);
				entity.id = (short) values[0];
				entity.kind = (byte) values[1];
				entity.x = entity.homeX = values[3];
				entity.y = entity.homeY = values[4];
				entity.facing = (byte) values[5];
				entity.state = (byte) values[6];
				entity.speed = (byte) values[7];
				entity.tolerance = values[8];
				entity.flags = (byte) values[9];
				entity.hidden = values[10] >= 0 && AchievementTable.flags[values[10]] == 1;
				// The link node gets id 0 and has no next or else node.
				node(entity.link, 0, values[11], values[12], values[13], -1, -1, values[14]).trigger = (byte) values[15];
				if (entity.kind == 0) {
					// If several entities have kind 0, the last one is the player.
					playerIndex = entityCount - 1;
				}
				addSprite(entity.spriteId);
			} else if (w[0].equals("w")) {
				ScriptNode waypoint = waypoints[waypointCount++] = node(new ScriptNode(), values[0], values[4], values[5], values[6], values[3], -1, values[7]);
				waypoint.x = values[1];
				waypoint.y = values[2];
			} else if (w[0].equals("s")) {
				ScriptScheduler.addScript(node(new ScriptNode(), values[0], values[1], values[2], values[3], values[4], values[5], values[6]));
			}
		}
		// Rows are joined row-major, one byte per ASCII letter, so each row line must hold exactly
		// mapCols letters.
		tileMap = cells.toString().getBytes();
		for (int i = entityCount; i < entities.length; i++) {
			// Placeholders have sprite -1 and sit at -10000, far off any map.
			entities[i] = new BattleUnit((short) -1);
			entities[i].x = -10000;
			entities[i].y = -10000;
		}
		// A p line needs a kind-0 entity in the same map, because playerIndex is used here.
		if (start != null) {
			entities[playerIndex].x = start[1];
			entities[playerIndex].y = start[2];
			entities[playerIndex].facing = (byte) start[3];
		}
		// The pool is created once and reused across maps.
		if (effects == null) {
			effects = new Effect[10];
			for (int i = 0; i < 10; i++) {
				effects[i] = new Effect();
			}
		}
		loadCount = 0;
	}

	private static ScriptNode node(ScriptNode node, int id, int type, int target, int value, int nextId, int elseId, int condition) {
		node.id = (short) id;
		node.type = (byte) type;
		node.target = (short) target;
		node.value = value;
		node.nextId = (short) nextId;
		node.elseId = (short) elseId;
		node.condition = condition;
		return node;
	}

	private void addSprite(short id) {
		for (int i = 0; i < spriteCount; i++) {
			if (spriteIds[i] == id) {
				return;
			}
		}
		// When full, the capacity doubles.
		if (spriteCount == spriteIds.length) {
			short[] ids = new short[spriteCount * 2];
			System.arraycopy(spriteIds, 0, ids, 0, spriteCount);
			spriteIds = ids;
		}
		spriteIds[spriteCount++] = id;
	}

	/** Loads the tile image; tile 0 is drawn only when opaque. */
	public void loadLayer(int layer, boolean opaque) {
		tileImage = ImageBank.loadImage(tileName);
		this.opaque = opaque;
	}

	/** Splits the loading of the map's sprites into chunks of n sprite ids. */
	public void preload(int n) {
		chunkSize = n;
		// Division rounded up: 7 ids with n 3 give loadCount 3. loadChunk is then called for
		// 0..loadCount, and the last call also sets up the entities. n must be positive.
		loadCount = (spriteCount + n - 1) / n;
	}

	/** Chunk i (0..loadCount): the sprites of chunk i; the last one gives every entity its sprite. */
	public void loadChunk(int i) {
		// Popup.load skips ids that are already loaded, so each chunk adds only its new ids.
		sprites.load(Math.min((i + 1) * chunkSize, spriteCount), spriteIds);
		if (i < loadCount) {
			return;
		}
		for (int k = entities.length - 1; k >= 0; k--) {
			BattleUnit e = entities[k];
			byte state = e.state;
			e.load(sprites);
			e.start();
			// The file's state survives load and start. Spare slots and hidden entities get 0
			// instead, and every entity left at 0, except kind 10, is set to anim 0.
			if ((e.state = k >= entityCount || e.hidden ? 0 : state) == 0 && e.kind != 10) {
				e.setAnim(0);
			}
		}
	}

	/** Draws nothing while the map's art is freed (in battle). */
	public void drawTiles(Graphics g, int layer, int viewX, int viewY) {
		if (tileImage < 0) {
			return;
		}
		Image image = ImageBank.images[tileImage];
		int cols = image.getWidth() >> tileShift;
		// Only the rows and columns that fall on the 240x320 screen are visited.
		for (int r = Math.max(0, viewY >> tileShift); r < mapRows && r << tileShift < viewY + 320; r++) {
			for (int c = Math.max(0, viewX >> tileShift); c < mapCols && c << tileShift < viewX + 240; c++) {
				// OR-ing 0x20 lower-cases the letter, so a blocked cell draws the same tile: 'C'
				// and 'c' are both tile 2.
				int tile = (tileMap[r * mapCols + c] | 0x20) - 'a';
				if (tile == 0 && !opaque) {
					continue;
				}
				int x = (c << tileShift) - viewX;
				int y = (r << tileShift) - viewY;
				g.setClip(x, y, tileW, tileH);
				// The tile index becomes a cell of the image, tile % cols across and tile / cols
				// down.
				g.drawImage(image, x - (tile % cols << tileShift), y - (tile / cols << tileShift), Graphics.TOP | Graphics.LEFT);
			}
		}
		// This resets the clip to the full screen, not to the caller's clip.
		g.setClip(0, 0, 240, 320);
	}

	/** 1 where the map is blocked (outside it too), 0 where one can walk. */
	public int tileAt(int x, int y) {
		// Negative coordinates are checked first, since shifting them would give negative indices.
		if (x < 0 || y < 0 || x >> tileShift >= mapCols || y >> tileShift >= mapRows) {
			return 1;
		}
		// Upper-case letters sort below 'a' in ASCII, so they are the blocked cells.
		return tileMap[(y >> tileShift) * mapCols + (x >> tileShift)] < 'a' ? 1 : 0;
	}

	/** How far (0..dist) the box can move towards dir (0 up, 1 right, 2 down, 3 left); the box moves that far. */
	public int moveStep(int[] box, int dir, int dist) {
		// box is {x, y, w, h}. Moving up or down scans the box's side along x; moving left or
		// right scans it along y.
		boolean across = (dir & 1) == 0;
		int from = across ? box[0] : box[1];
		int to = from + (across ? box[2] : box[3]) - 1;
		int moved = 0;
		for (; moved < dist; moved++) {
			// The line of pixels just outside the box once it has moved by moved.
			int edge = dir == 0 ? box[1] - moved - 1 : dir == 1 ? box[0] + box[2] + moved : dir == 2 ? box[1] + box[3] + moved : box[0] - moved - 1;
			boolean blocked = false;
			// The side is checked one tile width at a time, and its last pixel is always checked,
			// so no tile it touches is missed. With tileW 16 and a side from 10 to 40, it checks
			// 10, 26 and 40.
			for (int p = from; !blocked; p += tileW) {
				int q = Math.min(p, to);
				blocked = (across ? tileAt(q, edge) : tileAt(edge, q)) == 1;
				if (q == to) {
					break;
				}
			}
			if (blocked) {
				break;
			}
		}
		// Up and left move the box towards smaller coordinates.
		box[across ? 1 : 0] += dir == 0 || dir == 3 ? -moved : moved;
		return moved;
	}

	/** Frees the map's art for the battle and empties the effect pool. */
	public void enterBattle() {
		clearEffects();
		release();
	}

	/** Takes the map's art back after a battle and empties the effect pool of the battle's effects. */
	public void leaveBattle() {
		clearEffects();
		loadLayer(0, opaque);
		// After a battle all sprites load at once, not in chunks.
		sprites.load(spriteCount, spriteIds);
		for (int k = entities.length - 1; k >= 0; k--) {
			entities[k].load(sprites);
		}
	}

	private void clearEffects() {
		for (int i = 0; i < 10; i++) {
			effects[i].active = 0;
			// type -1 makes sure no sprite id matches a freed slot.
			effects[i].type = -1;
		}
	}

	public void release() {
		ImageBank.releaseImage(tileImage);
		tileImage = -1;
		sprites.release();
	}

	/** The lines of a text resource that hold something (no blank or '#' lines), trimmed. */
	static String[] lines(String name) {
		try {
			InputStream in = GameMap.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			Vector v = new Vector();
			for (int i = 0; i < text.length();) {
				// Lines are split on '\n' only; trim removes the '\r' of CRLF files.
				int end = text.indexOf('\n', i);
				end = end < 0 ? text.length() : end;
				String line = text.substring(i, end).trim();
				if (line.length() > 0 && line.charAt(0) != '#') {
					v.addElement(line);
				}
				i = end + 1;
			}
			String[] lines = new String[v.size()];
			v.copyInto(lines);
			return lines;
		} catch (IOException e) {
			// The IOException is rethrown unchecked, carrying the resource name.
			throw new RuntimeException(name);
		}
	}

	/** The words of a line. */
	static String[] words(String line) {
		Vector v = new Vector();
		for (int i = 0; i < line.length();) {
			int end = line.indexOf(' ', i);
			end = end < 0 ? line.length() : end;
			// Runs of spaces yield no empty words. Tabs are not separators.
			if (end > i) {
				v.addElement(line.substring(i, end));
			}
			i = end + 1;
		}
		String[] words = new String[v.size()];
		v.copyInto(words);
		return words;
	}
}
