/*
 * Checks three behaviours of IconLoader using DRCMeter's icon resource: it scales icons, caches
 * them, and returns null for a missing resource. Also checks that CachedImage paints its
 * off-screen image only on first use or after a size change, while handing the image to the
 * on-screen painter on every call.
 */
package org.welrano.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;
import org.welrano.tools.DRCMeter;

public class ImagesTest {

	@Test
	public void iconsAreScaledAndCachedAndMissingOnesAreNull() {
		// A missing resource yields null rather than an exception.
		assertNull(IconLoader.getImageIcon(DRCMeter.class, "missing.png", 16, 16));
		// DRC-Meter's icon is 32 x 32; a non-positive height keeps it
		ImageIcon icon = IconLoader.getImageIcon(DRCMeter.class, "icon.png", 16, 0);
		assertEquals(16, icon.getIconWidth());
		assertEquals(32, icon.getIconHeight());
		// The same arguments return the identical cached ImageIcon.
		assertSame(icon, IconLoader.getImageIcon(DRCMeter.class, "icon.png", 16, 0));
		// getIcon takes a single size, and the result here is 24 high.
		assertEquals(24, IconLoader.getIcon(DRCMeter.class, "icon.png", 24).getIconHeight());
	}

	@Test
	public void cachedImageIsPaintedOffScreenOnlyWhenNewOrResized() {
		BufferedImage screen = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		// One-element arrays let the anonymous painters update counters, since captured locals
		// must be final.
		final int[] offScreenPaints = { 0 };
		final int[] onScreenWidth = { 0 };
		CachedImage.OffScreenPainter offScreen = new CachedImage.OffScreenPainter() {
			public void paintOffScreen(Graphics2D g) {
				offScreenPaints[0]++;
				g.setColor(Color.RED);
				g.fillRect(0, 0, 20, 10);
			}
		};
		CachedImage.OnScreenPainter onScreen = new CachedImage.OnScreenPainter() {
			public void paintOnScreen(Graphics2D g, Image image) {
				onScreenWidth[0] = image.getWidth(null);
				g.drawImage(image, 0, 0, null);
			}
		};
		CachedImage cached = new CachedImage(Transparency.OPAQUE);
		cached.paintUsing(g, 20, 10, offScreen, onScreen);
		// A red bottom-right pixel shows the off-screen image covered all 20×10 and was drawn at
		// the origin.
		assertEquals(Color.RED.getRGB(), screen.getRGB(19, 9));
		int painted = offScreenPaints[0];
		cached.paintUsing(g, 20, 10, offScreen, onScreen);
		assertEquals(painted, offScreenPaints[0]);
		// A width of 8 forces a new off-screen image 8 wide and another off-screen paint.
		cached.paintUsing(g, 8, 10, offScreen, onScreen);
		assertEquals(8, onScreenWidth[0]);
		assertTrue(offScreenPaints[0] > painted);
		g.dispose();
	}
}
