import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set: the animations of the sprite ids it has loaded, read from /sprites.txt, and their images in ImageBank.
 * In /sprites.txt a line "s image frameW frameH anchorX anchorY boxW boxH id id ..." starts a definition that the
 * listed ids share: frames are frameW x frameH cells of "/image.png" (left to right, then down), drawn with the
 * anchor point on the sprite's position; the box (boxW x boxH, centred on the position, above it) is what collides.
 * Each following line "a anim ticks loop frame frame ..." is one animation: each frame lasts ticks, loop 1 starts
 * again, 0 holds the last frame. Anim 0 and anims a sprite lacks draw nothing.
 */
public final class Popup {

	private short[] ids = new short[0];
	private int[] images = new int[0];
	/** Per loaded id: frameW, frameH, anchorX, anchorY, boxW, boxH. */
	private short[][] sizes = new short[0][];
	/** Per loaded id and anim: ticks, loop, frames... (null = none). */
	private short[][][] anims = new short[0][][];

	/** Loads the animations and images of those of the first n ids of list that are not loaded yet. */
	public void load(int n, short[] list) {
		String[] lines = null;
		for (int k = 0; k < n; k++) {
			// Ids already in the set are skipped, so calling again with a longer list only adds
			// the new ids.
			if (indexOf(list[k]) >= 0) {
				continue;
			}
			// The file is read only when some id needs it, and at most once per call.
			if (lines == null) {
				lines = GameMap.lines("/sprites.txt");
			}
			for (int line = 0; line < lines.length; line++) {
				String[] words = GameMap.words(lines[line]);
				// A definition needs at least nine words: s, the image, six sizes and one id.
				if (words.length < 9 || !words[0].equals("s") || !listed(words, list[k])) {
					continue;
				}
				String image = words[1];
				short[] size = new short[6];
				for (int i = 0; i < 6; i++) {
					size[i] = Short.parseShort(words[2 + i]);
				}
				// 43 slots, so anim numbers run 0..42; a higher one throws
				// ArrayIndexOutOfBoundsException.
				short[][] table = new short[43][];
				// Reading starts on the line after the s line and stops at the first line that is
				// not an a line with at least four words.
				while (++line < lines.length && (words = GameMap.words(lines[line])).length > 3 && words[0].equals("a")) {
					short[] anim = table[Integer.parseInt(words[1])] = new short[words.length - 2];
					for (int i = 2; i < words.length; i++) {
						anim[i - 2] = Short.parseShort(words[i]);
					}
				}
				// Every id takes its own reference on the image, even when ids share a definition;
				// release drops one per id.
				add(list[k], ImageBank.loadImage(image), size, table);
				// The first definition that lists the id wins.
				break;
			}
		}
	}

	private static boolean listed(String[] words, short id) {
		// The ids start at word 8, after s, the image and the six sizes.
		for (int i = 8; i < words.length; i++) {
			if (Integer.parseInt(words[i]) == id) {
				return true;
			}
		}
		return false;
	}

	private void add(short id, int image, short[] size, short[][] table) {
		int n = ids.length;
		short[] newIds = new short[n + 1];
		int[] newImages = new int[n + 1];
		short[][] newSizes = new short[n + 1][];
		short[][][] newAnims = new short[n + 1][][];
		System.arraycopy(ids, 0, newIds, 0, n);
		System.arraycopy(images, 0, newImages, 0, n);
		System.arraycopy(sizes, 0, newSizes, 0, n);
		System.arraycopy(anims, 0, newAnims, 0, n);
		newIds[n] = id;
		newImages[n] = image;
		newSizes[n] = size;
		newAnims[n] = table;
		ids = newIds;
		images = newImages;
		sizes = newSizes;
		anims = newAnims;
	}

	/** Index of a loaded sprite id, -1 when it is not loaded. */
	public int indexOf(short id) {
		for (int i = ids.length - 1; i >= 0; i--) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Releases the images and forgets every sprite. */
	public void release() {
		for (int i = images.length - 1; i >= 0; i--) {
			// One release per loaded id, matching the one loadImage call per id in load.
			ImageBank.releaseImage(images[i]);
		}
		ids = new short[0];
		images = new int[0];
		sizes = new short[0][];
		anims = new short[0][][];
	}

	/** One of frameW, frameH, anchorX, anchorY, boxW, boxH of a loaded sprite (index), or fallback when there is none. */
	int size(int index, int what, int fallback) {
		return index < 0 ? fallback : sizes[index][what];
	}

	/** The ticks, loop flag and frames of an animation, null when the sprite lacks it (or the set is released). */
	short[] anim(int index, int anim) {
		// The bounds check also returns null after release, when anims is empty.
		return index < 0 || index >= anims.length || anim < 0 || anim >= anims[index].length ? null : anims[index][anim];
	}

	/** Draws a frame of an animation with the sprite's anchor at (x, y), clipped to its cell; the caller's clip is kept. */
	void draw(Graphics g, int index, int anim, int frame, int x, int y) {
		short[] frames = anim(index, anim);
		Image image = frames == null ? null : ImageBank.images[images[index]];
		if (image == null) {
			return;
		}
		short[] size = sizes[index];
		// Frames begin at index 2, so frame must be below length - 2.
		int cell = frames[2 + frame];
		// At least one column, so an image narrower than a frame does not divide by zero.
		int cols = Math.max(1, image.getWidth() / size[0]);
		x -= size[2];
		y -= size[3];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, size[0], size[1]);
		g.drawImage(image, x - cell % cols * size[0], y - cell / cols * size[1], Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
