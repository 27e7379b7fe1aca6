import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A slot of the map's effect pool: a sprite animation (hits, cursors, bubbles, portraits), or a floating number or
 * text. It shows after its delay and ends with its animation (looping ones stay until their owner clears them).
 */
public final class Effect {

	/** 0 free, 1 sprite, 2 number. */
	public int active;
	/** Sprite id, or the kind of number (0 damage, EffectKind.*). */
	public short type;
	public int x, y;
	private Popup sprites;
	private int spriteIndex, anim, frame, ticks;
	private int value;
	private String text;
	private Image font;

	public void startSprite(short type, int anim, int x, int y, Popup sprites, short delay) {
		active = 1;
		this.type = type;
		this.anim = anim;
		this.x = x;
		this.y = y;
		this.sprites = sprites;
		spriteIndex = sprites.indexOf(type);
		frame = 0;
		// A negative tick count is the delay. Nothing is drawn or animated until ticks reaches 0.
		ticks = -delay;
	}

	/** A number (or the text when there is one) in the glyphs of font, rising from (x, y). */
	public void start(int x, int y, int kind, int value, String text, short delay, Image font) {
		active = 2;
		type = (short) kind;
		this.x = x;
		this.y = y;
		this.value = value;
		this.text = text;
		this.font = font;
		ticks = -delay;
	}

	public void tick() {
		if (active == 0 || ++ticks < 0) {
			return;
		}
		if (active == 2) {
			// A number shows for 17 ticks once its delay has passed.
			if (ticks > 16) {
				active = 0;
			}
			return;
		}
		short[] animation = sprites.anim(spriteIndex, anim);
		// A sprite that lacks the animation, or a set that has been released, frees the slot.
		if (animation == null) {
			active = 0;
		} else if (ticks >= animation[0]) {
			ticks = 0;
			if (++frame >= animation.length - 2) {
				// animation[1] == 1 loops the animation. Otherwise the slot is freed after the
				// last frame.
				if (animation[1] == 1) {
					frame = 0;
				} else {
					active = 0;
				}
			}
		}
	}

	public void draw(Graphics g, int viewX, int viewY) {
		if (active == 0 || ticks < 0) {
			return;
		} else if (active == 1) {
			sprites.draw(g, spriteIndex, anim, frame, x - viewX, y - viewY);
			return;
		}
		// The number starts 24 pixels above the position and rises 2 pixels a tick for 8 ticks,
		// then holds 40 pixels above it.
		int top = y - viewY - 24 - Math.min(ticks, 8) * 2;
		if (text != null) {
			DrawUtil.drawText(g, text, x - viewX, top, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
		} else if (font != null) {
			// The font strip holds 10 digit cells of equal width.
			DrawUtil.drawNumber(g, font, value, x - viewX, top, font.getWidth() / 10, 0, Graphics.HCENTER);
		}
	}
}
