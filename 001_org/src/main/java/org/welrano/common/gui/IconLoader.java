/*
 * Loads images from the class path relative to a given class, scales them to a requested size and
 * caches them under the class, path, width and height. getIcon and getImage both go through the
 * synchronized getImageIcon.
 */
package org.welrano.common.gui;

import java.awt.Image;
import java.net.URL;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.welrano.common.struct.CacheMap;
import org.welrano.common.utils.MultiKey;

public class IconLoader {

	private static Map<MultiKey, ImageIcon> iconCache = new CacheMap<MultiKey, ImageIcon>();

	public static synchronized ImageIcon getImageIcon(Class<?> forClass, String path, int width, int height) {
		MultiKey key = new MultiKey(forClass, path, width, height);
		ImageIcon icon = iconCache.get(key);
		if (icon == null) {
			URL imgURL = forClass.getResource(path);
			if (imgURL == null) {
				// A missing resource is not cached, so later calls look it up again.
				return null;
			}
			icon = new ImageIcon(imgURL);
			// Scale as necessary
			if (((width > 0) && (icon.getIconWidth() != width)) || ((height > 0) && (icon.getIconHeight() != height))) {
				// A width or height of zero or less keeps the image's own value for that side, so
				// a 32x24 image asked for at 16x0 becomes 16x24 and its aspect ratio is not kept.
				if (width <= 0) {
					width = icon.getIconWidth();
				}
				if (height <= 0) {
					height = icon.getIconHeight();
				}
				Image img = icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
				icon = new ImageIcon(img);
			}
			// The key was built from the arguments before they were replaced, so a later call with
			// 0 finds this entry.
			iconCache.put(key, icon);
		}
		return icon;
	}

	public static Icon getIcon(Class<?> forClass, String path, int size) {
		return getImageIcon(forClass, path, size, size);
	}

	public static Image getImage(Class<?> forClass, String path, int size) {
		ImageIcon icon = (ImageIcon) getIcon(forClass, path, size);
		return (icon == null) ? null : icon.getImage();
	}
}
