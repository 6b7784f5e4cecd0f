package org.welrano.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

import org.welrano.common.log.Debug;
import org.welrano.common.utils.Platform;

/**
 * Utilities methods to ease handling Swing/AWT classes such as coordinates.
 */
public class AwtTools {
	// Margins to account for the borders of a button
	private static Dimension buttonDimension = null;

	// Keeps track of current laf
	private static String lafName = null;

	/**
	 * Weak keys: registering a component here does not keep it alive; it leaves the map once
	 * nothing else references it.
	 */
	private static Map<Component, Boolean> detachedComponents = new WeakHashMap<Component, Boolean>();

	/**
	 * Private non-instanciable constructor
	 */
	private AwtTools() {
		// private constructor
	}

	/**
	 * Sets the macOS screen menu bar property; call before any frame with a menu bar is created.
	 */
	public static void init() {
		if (Platform.isMacOsX()) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		}
	}

	public static void setupHighQuality(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	public static void setupHighSpeed(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
	}

	/**
	 * Example: screen center (960, 540) and a 400x300 window give location (760, 390).
	 */
	public static void centerWindowOnScreen(Window window) {
		// Find screen center
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point center = gEnv.getCenterPoint();
		// Move window to center
		Dimension wDim = window.getSize();
		int x = center.x - wDim.width / 2;
		int y = center.y - wDim.height / 2;
		window.setLocation(x, y);
	}

	public static void centerWindowOn(Window window, Component parent) {
		window.setLocationRelativeTo(parent);
	}

	/**
	 * Coordinates of a component within its window
	 * 
	 * @param cmp
	 * @return
	 */
	public static Point getLocationInWindow(Component cmp) {
		Point location = cmp.getLocation();
		return getLocationInWindow(cmp, location);
	}

	/**
	 * Coordinates of a component within its window
	 * 
	 * @param cmp
	 * @return
	 */
	public static Point getLocationInWindow(Component cmp, Point location) {
		// Starts at the parent and adds each ancestor's offset until a Window is reached, so cmp
		// must sit inside a Window. The given point is modified and returned.
		Component parent = cmp.getParent();
		while (!(parent instanceof Window)) {
			Point parLocation = parent.getLocation();
			location.setLocation(location.x + parLocation.x, location.y + parLocation.y);
			parent = parent.getParent();
		}
		return location;
	}

	/**
	 * Coordinates of a component within another component. The former should, obviously, be a
	 * descendant of the latter.
	 * 
	 * @param cmp
	 * @return
	 */
	public static Point getLocationIn(Component cmp, Component parent) {
		Point location = cmp.getLocation();
		return getLocationIn(cmp, location, parent);
	}

	/**
	 * Coordinates of a component within another component. The former should, obviously, be a
	 * descendant of the latter.
	 * 
	 * @param cmp
	 * @return
	 */
	public static Point getLocationIn(Component cmp, Point location, Component parent) {
		// parent must be an ancestor of cmp; the passed point is modified in place and returned.
		Component ancestor = cmp.getParent();
		while (ancestor != parent) {
			Point parLocation = ancestor.getLocation();
			location.setLocation(location.x + parLocation.x, location.y + parLocation.y);
			ancestor = ancestor.getParent();
		}
		return location;
	}

	public static int getScreenX(MouseEvent e) {
		// The event's component must be showing, or getLocationOnScreen throws.
		return e.getComponent().getLocationOnScreen().x + e.getX();
	}

	public static int getScreenY(MouseEvent e) {
		return e.getComponent().getLocationOnScreen().y + e.getY();
	}

	/**
	 * Utility that provides access to the parent window
	 * 
	 * @param cmp
	 * @return
	 */
	public static Window getWindow(Component cmp) {
		// Starts at the parent, so cmp itself is never returned; null when no Window ancestor
		// exists.
		Component parent = cmp.getParent();
		while (parent != null && !(parent instanceof Window)) {
			parent = parent.getParent();
		}
		return (Window) parent;
	}

	/**
	 * Utility that provides access to the parent frame
	 * 
	 * @param cmp
	 * @return
	 */
	public static Frame getFrame(Component cmp) {
		// Same walk as getWindow but stops at a Frame; null when none is found.
		Component parent = cmp.getParent();
		while (parent != null && !(parent instanceof Frame)) {
			parent = parent.getParent();
		}
		return (Frame) parent;
	}

	/**
	 * Changes the look and feel of the application according to the underlying AWT peers.
	 */
	public static void switchToNativeLookAndFeel() {
		// On failure the warning is logged and the current look and feel stays in place.
		try {
			String name = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(name);
		} catch (Throwable ex) {
			Debug.warn(ex);
		}
	}

	/**
	 * Changes the look and feel of the application to the cross-platform look and feel (Metal)
	 */
	public static void switchToMetalLookAndFeel() {
		try {
			String name = UIManager.getCrossPlatformLookAndFeelClassName();
			UIManager.setLookAndFeel(name);
		} catch (Exception ex) {
			Debug.warn(ex);
		}
	}

	/**
	 * Changes the look and feel of the application to Nimbus, if it is available.
	 * 
	 * @return true if it was available
	 */
	public static boolean switchToNimbusLookAndFeel() {
		boolean found = false;
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					found = true;
					break;
				}
			}
		} catch (Exception ex) {
			Debug.warn(ex);
		}
		return found;
	}

	/**
	 * Components outside any frame's window tree are registered here so that swithToLookAndFeel
	 * can refresh them too.
	 */
	public static void addDetachedComponent(Component cmp) {
		synchronized (detachedComponents) {
			detachedComponents.put(cmp, true);
		}
	}

	/**
	 * Convenience method to iterate through all component trees of all frames and dialogs that are
	 * currently opened.
	 * 
	 * @param lafClassName
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws UnsupportedLookAndFeelException
	 */
	public static void swithToLookAndFeel(String lafClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
		UIManager.setLookAndFeel(lafClassName);
		// Owned windows (dialogs) are not children in the component tree, so each one is refreshed
		// separately.
		for (Frame frame : Frame.getFrames()) {
			SwingUtilities.updateComponentTreeUI(frame);
			frame.validate();
			for (Window window : frame.getOwnedWindows()) {
				SwingUtilities.updateComponentTreeUI(window);
				window.validate();
			}
		}
		synchronized (detachedComponents) {
			// Update detached components, retrying if the map changed during iteration
			boolean success = false;
			// The lock is reentrant, so a call made from within the loop on the same thread still
			// changes the map. The whole pass then restarts, and components already updated are
			// updated again.
			while (!success) {
				try {
					for (Component cmp : detachedComponents.keySet()) {
						SwingUtilities.updateComponentTreeUI(cmp);
						cmp.validate();
					}
					success = true;
				} catch (ConcurrentModificationException ex) {
					success = false;
				}
			}
		}
	}

	/**
	 * Blocks until the runnable has run on the event thread. Its exceptions and interruption are
	 * logged, not rethrown.
	 */
	public static void invokeAndWait(Runnable runnable) {
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception ex) {
			Debug.warn(ex);
		}
	}

	public static void invokeInSwing(Runnable runnable) {
		// Runs synchronously on the event thread, otherwise only queues it; callers off the event
		// thread cannot rely on completion.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Rounds half up: a 12.5 x 11.4 bound gives 13 x 11.
	 */
	public static Dimension getDimension(Graphics2D g, String text) {
		TextLayout tl = new TextLayout(text, g.getFont(), g.getFontRenderContext());
		Rectangle2D rect = tl.getBounds();
		// Rounded dimension
		return new Dimension((int) (rect.getWidth() + 0.5), (int) (rect.getHeight() + 0.5));
	}

	/**
	 * Computes the dimension of the margins around a button based on the current look and feel
	 * 
	 * @return the dimension
	 */
	public static synchronized Dimension getButtonDimension() {
		// Reset the cached value when the laf changed
		if ((lafName == null) || (!lafName.equals(UIManager.getLookAndFeel().getName()))) {
			buttonDimension = null;
			lafName = UIManager.getLookAndFeel().getName();
		}
		if (buttonDimension == null) {
			String TXT = "X";
			JFrame dummyFrame = new JFrame();
			dummyFrame.getContentPane().setLayout(new BorderLayout());
			JPanel panel = new JPanel();
			dummyFrame.getContentPane().add(panel);
			panel.setLayout(new TableLayout(2));
			for (int i = 0; i < 4; i++) {
				JButton button = new JButton(TXT);
				panel.add(button);
			}
			// pack() makes the frame displayable, which getGraphics needs; the frame is never
			// shown.
			dummyFrame.pack();
			Dimension buttonsDimension = panel.getSize();
			Dimension txtDimension = getDimension((Graphics2D) dummyFrame.getGraphics(), TXT);
			dummyFrame.dispose();
			// Width and height are both halved, so the four buttons are taken as two per row and
			// two per column. Example: panel 120x60, "X" text 10x12 gives margins 50x18.
			buttonDimension = new Dimension(buttonsDimension.width / 2 - txtDimension.width, buttonsDimension.height / 2 - txtDimension.height);
		}
		return buttonDimension;
	}

	/**
	 * Computes the dimension of a button based on the current look and feel
	 * 
	 * @return the dimension
	 */
	public static Dimension getButtonDimension(Graphics2D g, String buttonText) {
		Dimension buttonDimension = getButtonDimension();
		Dimension textDimension = AwtTools.getDimension(g, buttonText);
		return new Dimension(buttonDimension.width + textDimension.width, buttonDimension.height + textDimension.height);
	}

	public static Dimension getTypicalDimension(Graphics2D g, int nbTextCols, int nbTextLines, int nbButtonsHorz, int nbButtonsVert) {
		String referenceText = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		Dimension refDimension = AwtTools.getDimension(g, referenceText);
		// Average character width times columns. Example: the 52-letter reference at 520 px wide,
		// 10 columns gives 100 px.
		Dimension result = new Dimension(refDimension.width * nbTextCols / referenceText.length(), refDimension.height * nbTextLines);
		if ((nbButtonsHorz > 0) || (nbButtonsVert > 0)) {
			// Some buttons must be counted in this stuff
			Dimension buttonDimension = getButtonDimension();
			result = new Dimension(result.width + buttonDimension.width * nbButtonsHorz, result.height + buttonDimension.height * nbButtonsVert);
		}
		return result;
	}

	public static boolean isContiguousMultiSelect(InputEvent e) {
		int keyMask = InputEvent.SHIFT_DOWN_MASK;
		if ((e.getModifiersEx() & keyMask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isDiscontiguousMultiSelect(InputEvent e) {
		int keyMask;
		// Command on macOS, Ctrl elsewhere.
		if (Platform.isMacOsX()) {
			keyMask = InputEvent.META_DOWN_MASK;
		} else {
			keyMask = InputEvent.CTRL_DOWN_MASK;
		}
		if ((e.getModifiersEx() & keyMask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isMultiSelect(InputEvent e) {
		if (!isContiguousMultiSelect(e) && !isDiscontiguousMultiSelect(e)) {
			return false;
		}
		return true;
	}

	private static Action wrapShortcutKeyAction(final Action target) {
		return new AbstractAction() {
			// Bindings made with WHEN_IN_FOCUSED_WINDOW fire even while a text field has focus;
			// skipping them there keeps the keystroke for typing.
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source instanceof Component) {
					Component cmp = (Component) source;
					Window window = AwtTools.getWindow(cmp);
					Component focused = window.getFocusOwner();
					if (focused instanceof JTextComponent || focused instanceof TextComponent) {
						// Focus is in a text component; do not evaluate, let text do its stuff
						return;
					}
				}
				// Delegate
				target.actionPerformed(e);
			}
		};
	}

	/**
	 * Allows a keyboard shortcut to be triggered when the button's window has the focus
	 * 
	 * @param button
	 * @param keyStroke
	 */
	public static void addKeyboardShortcut(AbstractButton button, KeyStroke keyStroke) {
		// The button's own action is wrapped, so it must be set before this call.
		if (button.getAction() == null) {
			throw new IllegalArgumentException("The button must have an action");
		}
		// A fresh key object per call cannot clash with existing action map entries. Binding the
		// same keystroke again replaces the input map entry.
		Object actionKey = new Object();
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
		button.getActionMap().put(actionKey, wrapShortcutKeyAction(button.getAction()));
	}

	/**
	 * Allows a keyboard shortcut to be triggered when the button's window has the focus
	 * 
	 * @param button
	 * @param keyCode
	 */
	public static void addKeyboardShortcut(AbstractButton button, int keyCode) {
		addKeyboardShortcut(button, KeyStroke.getKeyStroke(keyCode, 0));
	}

	/**
	 * Allows a keyboard shortcut to be triggered when the component's window has the focus
	 * 
	 * @param button
	 * @param keyStroke
	 */
	public static void addKeyboardShortcut(JComponent button, KeyStroke keyStroke, Action action) {
		Object actionKey = new Object();
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
		button.getActionMap().put(actionKey, wrapShortcutKeyAction(action));
	}

	/**
	 * Allows a keyboard shortcut set on a component
	 * 
	 * @param button
	 * @param keyStroke
	 */
	public static void addKeyboardShortcut(JComponent button, int when, KeyStroke keyStroke, Action action) {
		// Unlike the other overloads, the action is not wrapped and fires even when a text
		// component has focus.
		Object actionKey = new Object();
		button.getInputMap(when).put(keyStroke, actionKey);
		button.getActionMap().put(actionKey, action);
	}

	/**
	 * The default implementation of a dialog lacks the possibility to customize the action labels
	 * 
	 * @param parent
	 * @param message
	 * @param title
	 * @param yesAction
	 * @param noAction
	 * @return
	 */
	public static int showYesNoCancelDialog(JFrame parent, String message, String title, String yesAction, String noAction) {
		if (Platform.isMacOsX() || Platform.isUnixLikePlatform()) {
			// Build the dialog with custom action labels
			JButton noOption = new JButton(noAction);
			JPanel gap = new JPanel();
			gap.setPreferredSize(new Dimension(48, 8));
			JButton yesOption = new JButton(yesAction);
			JButton cancelOption = new JButton("Cancel");
			// Order yes, cancel, spacer, no; the 48 px empty panel sets No apart from the other
			// two.
			Object[] options = new Object[] { yesOption, cancelOption, gap, noOption };
			final JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null, options, yesOption);
			pane.setMessage(message);
			final JDialog dialog = pane.createDialog(parent, title);
			// Stays CANCEL_OPTION when the dialog is closed without pressing a button.
			final AtomicInteger result = new AtomicInteger(JOptionPane.CANCEL_OPTION);
			noOption.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					result.set(JOptionPane.NO_OPTION);
					dialog.dispose();
				}
			});
			cancelOption.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					result.set(JOptionPane.CANCEL_OPTION);
					dialog.dispose();
				}
			});
			yesOption.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					result.set(JOptionPane.YES_OPTION);
					dialog.dispose();
				}
			});
			// The dialog from createDialog is modal, so this blocks until a button disposes it.
			dialog.setVisible(true);
			return result.get();
		} else {
			// Other OSs delegate to the default implementation
			return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		}
	}
}
