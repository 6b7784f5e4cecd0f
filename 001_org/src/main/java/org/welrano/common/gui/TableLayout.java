package org.welrano.common.gui;

import java.awt.GridLayout;

/**
 * A layout of the given number of columns of equal cells, with as many rows as needed.
 */
public class TableLayout extends GridLayout {
	private static final long serialVersionUID = 1L;

	public TableLayout(int columns) {
		// Zero rows lets GridLayout add rows as components are added.
		super(0, columns);
	}
}
