/*
 * Checks ImageBank's sharing of loaded images and its handling of an image name it cannot load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImageBankTest {

	@Test
	public void twoOwnersShareAnImageUntilBothReleaseIt() {
		Emu.setUp();
		int first = ImageBank.loadImage("bigmap_3");
		int second = ImageBank.loadImage("bigmap_3");
		// The same name gives the same handle, and a release takes effect at flushReleases, so the
		// picture stays until both owners have released it.
		assertEquals(first, second);
		assertEquals(12, ImageBank.images[first].getWidth());
		ImageBank.releaseImage(first);
		ImageBank.flushReleases();
		assertNotNull(ImageBank.images[second]);
		ImageBank.releaseImage(second);
		ImageBank.flushReleases();
		assertNull(ImageBank.images[second]);
	}

	@Test
	public void missingImageGivesAHandleWithoutPicture() {
		Emu.setUp();
		// An image that cannot be loaded still yields a handle of 0 or more, with a null picture.
		int handle = ImageBank.loadImage("Logo13");
		new ImageBank().register(handle);
		assertTrue(handle >= 0);
		assertNull(ImageBank.images[handle]);
	}
}
