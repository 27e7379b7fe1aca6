import javax.microedition.lcdui.Graphics;

/**
 * The animated actor: a map entity (GameMap.entities), a fighter in BattleScene and the portrait of the menus.
 * Anims: 0 none, 1 single pose, 2 + facing walk, 6 + facing stand, 10 attack, 12 hit, 13 knocked out, 33/34 cast,
 * 36-42 poses.
 */
public final class BattleUnit {

	/** Map: entity id (scripts' targets); battle: 200-203 party, 220-278 monsters. */
	public short id;
	public short spriteId;
	/** Position of the feet. */
	public int x, y;
	/** 0 up, 1 right, 2 down, 3 left. */
	public byte facing;
	/** Map: 0 gone, 2 standing, 3 walking, 11-16 poses; battle: 0 gone, 1 idle, 4 KO, 5 attack, 6 cast, 9 hit, 10 dodge. */
	public byte state;
	public int animState;
	/** Frame of the animation and ticks spent on it. */
	public short animFrame, animTicks;
	private Popup sprites;
	private int spriteIndex = -1;

	// map entity
	/** 0 player, 1 roaming enemy, 3 NPC, 10 object. */
	public byte kind;
	public byte speed;
	/** Bit 0 and 1: the entity stops others sideways, bit 1 from below (GameScreen.resolveEntityPair). */
	public byte flags;
	/** Quest marker: 0 turn in, 1 offered, -1 none. */
	public byte alert = -1;
	public boolean hidden;
	/** Collision box x, y, w, h. */
	public int[] box = new int[4];
	/** Position before this tick's moves. */
	public int lastX, lastY;
	public int homeX, homeY, tolerance;
	public boolean pausing, arrived;
	public int waitTicks;
	public short waypoint = -1;
	public int depth, lift, offsetY, cooldown;
	public ScriptNode link = new ScriptNode();

	// fighter
	public int hp, maxHp, mp, maxMp, attack, defense, agility, luck, skillPower, skillId;
	public boolean hasActed, specialSkill;

	public BattleUnit(short spriteId) {
		// id starts equal to the sprite id until the map or the battle sets it.
		id = spriteId;
		this.spriteId = spriteId;
	}

	/** Takes the sprite's animations from a sprite set. */
	public void load(Popup sprites) {
		this.sprites = sprites;
		spriteIndex = sprites.indexOf(spriteId);
		lift = sprites.size(spriteIndex, 3, 16) + 16;
	}

	/** Starts the animation of the current state (a fighter with no state yet becomes idle). */
	public void start() {
		// A state of 0 counts as idle, so every unit gets an animation. Facing picks the anim:
		// standing (2) facing right gives 6 + 1 = 7.
		if (state == 0) {
			state = 1;
		}
		setAnim(state == 2 ? 6 + facing : state == 3 ? 2 + facing : 1);
	}

	public void setAnim(int anim) {
		animState = anim;
		animFrame = 0;
		animTicks = 0;
	}

	/** One tick: remembers the position before moving and advances the animation. */
	public void update() {
		lastX = x;
		lastY = y;
		// Without sprites the animation never advances, but lastX and lastY are still saved.
		short[] animation = sprites == null ? null : sprites.anim(spriteIndex, animState);
		// animation[0] is the ticks per frame and animation[1] == 1 means loop. The frames follow
		// the two header entries.
		if (animation != null && ++animTicks >= animation[0]) {
			animTicks = 0;
			if (++animFrame >= animation.length - 2) {
				// At the end a looping animation restarts at frame 0, and any other holds its last
				// frame. With length 6 there are 4 frames and it holds at frame 3.
				animFrame = (short) (animation[1] == 1 ? 0 : animation.length - 3);
			}
		}
	}

	public void paint(Graphics g, int viewX, int viewY) {
		if (!hidden && sprites != null) {
			sprites.draw(g, spriteIndex, animState, animFrame, x - viewX, y - viewY);
		}
	}

	/** The collision box at the current position (part: which box; every sprite has one), null when hidden. */
	public int[] getBox(int part) {
		if (hidden) {
			return null;
		}
		// A unit without sprites gets a 16 x 16 box. The same array is returned on every call, so
		// a caller that keeps a box must copy it first.
		box[2] = sprites == null ? 16 : sprites.size(spriteIndex, 4, 16);
		box[3] = sprites == null ? 16 : sprites.size(spriteIndex, 5, 16);
		// The box is centred on the feet and ends at them. Width 16 at x 100 spans 92 to 108.
		box[0] = x - (box[2] >> 1);
		box[1] = y - box[3];
		return box;
	}

	public int getHeight() {
		return sprites == null ? 0 : sprites.size(spriteIndex, 1, 0);
	}
}
