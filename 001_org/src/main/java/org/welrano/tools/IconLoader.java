/*
 * Loads an image resource relative to a class; when a positive width or height differs from the
 * image's own, it returns a smoothly scaled copy, while a non-positive size keeps that dimension,
 * so -1, -1 returns the image as loaded.
 */
package org.welrano.tools;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class IconLoader {
	
	public static ImageIcon createImageIcon(final Class<?> forClass, final String path, final int width, final int height) {
        URL imgURL = forClass.getResource(path);
        ImageIcon icon = new ImageIcon(imgURL);
        if ((width > 0 && icon.getIconWidth() != width) ||
            (height > 0 && icon.getIconHeight() != height)) {
            int newWidth = width > 0 ? width : icon.getIconWidth();
            int newHeight = height > 0 ? height : icon.getIconHeight(); 
        	Image img = icon.getImage() ;
        	Image newImg = img.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
        	icon = new ImageIcon(newImg);
        }
        return icon;
	}
	
}
