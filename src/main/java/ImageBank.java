import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The image store. An image is named by its resource ("/" + name + ".png") and addressed by the handle loadImage
 * returns: images[handle] is the picture, null when the resource is missing. A name loaded again shares its handle
 * and counts one more reference; releaseImage drops one, flushReleases frees the images nobody holds any more.
 * The instance (Canvas2.resourceLoader) makes sure the images in use are in memory.
 */
public final class ImageBank {

	public static Image[] images = new Image[32];
	private static String[] names = new String[32];
	private static int[] counts = new int[32];

	public static int loadImage(String name) {
		int free = -1;
		// A matching name returns at once and takes one more reference. Scanning downwards leaves
		// the lowest free handle in free.
		for (int h = names.length - 1; h >= 0; --h) {
			if (name.equals(names[h])) {
				++counts[h];
				return h;
			}
			if (names[h] == null) {
				free = h;
			}
		}

		if (free < 0) {
			// When no handle is free, the arrays double, and the new handle is the old length.
			free = names.length;
			Image[] newImages = new Image[free * 2];
			String[] newNames = new String[free * 2];
			int[] newCounts = new int[free * 2];
			System.arraycopy(images, 0, newImages, 0, free);
			System.arraycopy(names, 0, newNames, 0, free);
			System.arraycopy(counts, 0, newCounts, 0, free);
			images = newImages;
			names = newNames;
			counts = newCounts;
		}

		names[free] = name;
		counts[free] = 1;
		// images[free] stays null when the resource is missing or fails to decode.
		decode(free);
		return free;
	}

	private static void decode(int handle) {
		InputStream in = ImageBank.class.getResourceAsStream("/" + names[handle] + ".png");
		if (in != null) {
			try {
				images[handle] = Image.createImage(in);
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void releaseImage(int handle) {
		if (handle >= 0) {
			// -1 is ignored, so "no image" handles can be released freely. A count can drop below
			// zero; flushReleases treats zero or less as free.
			--counts[handle];
		}
	}

	/** Frees the images whose last reference was released. */
	public static void flushReleases() {
		for (int h = names.length - 1; h >= 0; --h) {
			// Only here are pictures actually dropped; releaseImage alone keeps them in memory.
			if (names[h] != null && counts[h] <= 0) {
				images[h] = null;
				names[h] = null;
				counts[h] = 0;
			}
		}
	}

	public static void clearImages() {
		// Everything is dropped whatever the counts, so every handle still held becomes stale.
		for (int h = names.length - 1; h >= 0; --h) {
			images[h] = null;
			names[h] = null;
			counts[h] = 0;
		}
	}

	/** Makes sure the image of a handle just loaded is in memory. */
	public void register(int handle) {
		if (images[handle] == null) {
			decode(handle);
		}
	}

	/** Makes sure every image in use (such as those a sprite set has just loaded) is in memory. */
	public void reload() {
		for (int h = names.length - 1; h >= 0; --h) {
			if (names[h] != null && images[h] == null) {
				decode(h);
			}
		}
	}
}
