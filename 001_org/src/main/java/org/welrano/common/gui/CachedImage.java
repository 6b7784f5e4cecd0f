package org.welrano.common.gui;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.lang.ref.SoftReference;

import org.welrano.common.log.Debug;

/**
 * Handles image buffering in Swing components. The off-screen content is painted by an
 * OffScreenPainter into a cached image (a VolatileImage, or a BufferedImage as fallback), which
 * is then painted on screen by an OnScreenPainter. The image is recreated when its size changes.
 */
public class CachedImage {
	private final int transparency;
	/**
	 * Soft reference: under memory pressure the image can be dropped, and the next paint then
	 * creates a new VolatileImage.
	 */
	private SoftReference<Image> imageRef;

	public CachedImage(int transparency) {
		this.transparency = transparency;
	}

	/**
	 * Renders the off-screen content into the given image
	 * 
	 * @param image
	 */
	private void renderOffScreen(OffScreenPainter offScreenPainter, Image image) {
		Graphics2D g = (Graphics2D) image.getGraphics();
		offScreenPainter.paintOffScreen(g);
		g.dispose();
	}

	/**
	 * Paints using the cached image, recreating it if needed
	 */
	public void paintUsing(Graphics2D g, int width, int height, OffScreenPainter offScreenPainter, OnScreenPainter onScreenPainter) {
		GraphicsConfiguration gc = g.getDeviceConfiguration();

		// A null image takes the volatile branch, so the first paint creates a VolatileImage.
		Image image = imageRef == null ? null : imageRef.get();
		if (image instanceof BufferedImage) {
			// Buffered image => paint offscreen
			BufferedImage bImage = (BufferedImage) image;
			if (bImage.getWidth() != width || bImage.getHeight() != height) {
				// Recreate image
				bImage = gc.createCompatibleImage(width, height, transparency);
				imageRef = new SoftReference<Image>(bImage);
			}
			// The buffered path calls the off-screen painter on every paint; the volatile path
			// only after creation, restore or recreation.
			renderOffScreen(offScreenPainter, bImage);
			// Paint the image on screen
			onScreenPainter.paintOnScreen(g, bImage);
		} else {
			VolatileImage vImage = (VolatileImage) image;
			if (vImage == null || vImage.getWidth() != width || vImage.getHeight() != height) {
				// Recreate image
				vImage = gc.createCompatibleVolatileImage(width, height, transparency);
				imageRef = new SoftReference<Image>(vImage);
				// A newly created image may also report IMAGE_RESTORED below, and is then rendered
				// a second time.
				renderOffScreen(offScreenPainter, vImage);
			}

			// Repaint when the image was restored, recreate it when it became incompatible
			int returnCode = vImage.validate(gc);
			if (returnCode == VolatileImage.IMAGE_RESTORED) {
				renderOffScreen(offScreenPainter, vImage);
			} else if (returnCode == VolatileImage.IMAGE_INCOMPATIBLE) {
				// Recreate image
				vImage = gc.createCompatibleVolatileImage(width, height, transparency);
				imageRef = new SoftReference<Image>(vImage);
				renderOffScreen(offScreenPainter, vImage);
			}

			// Paint the image on screen
			onScreenPainter.paintOnScreen(g, vImage);

			// Once the buffered fallback is stored, later paints stay on the buffered path until
			// the image size changes or the reference is cleared.
			if (vImage.contentsLost()) {
				Debug.info("VolatileImage lost, using BufferedImage");
				// Dispose of volatile image
				vImage.flush();
				// Use a buffered image; performance is much lower but is better than nothing
				BufferedImage bImage = gc.createCompatibleImage(width, height, transparency);
				imageRef = new SoftReference<Image>(bImage);
				renderOffScreen(offScreenPainter, bImage);
				onScreenPainter.paintOnScreen(g, bImage);
			}
		}
	}

	/**
	 * Implementation should paint the content into the off-screen image
	 */
	public interface OffScreenPainter {
		public void paintOffScreen(Graphics2D g);
	}

	/**
	 * Implementation should paint the cached image on screen
	 */
	public interface OnScreenPainter {
		public void paintOnScreen(Graphics2D g, Image bImage);
	}
}
