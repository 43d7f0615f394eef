/*
 * Draws Boolean cells as one centered check box, shared by every cell, with the same background as
 * DATable: selected rows keep the default renderer's color and other rows take the zebra stripes.
 */
package util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class JCheckBoxRenderer extends DefaultTableCellRenderer {
	
	/**
	 * Each call overwrites this box's background and checked state, so the returned component is
	 * good only until the next cell is rendered.
	 */
	private final JCheckBox checkBox = new JCheckBox();

	JCheckBox getCheckBox() {
		return checkBox;
	}


	public JCheckBoxRenderer() {
		super();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		if (isSelected) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			checkBox.setBackground(c.getBackground());
		} else {	// 0 == even in this case
			if (row % 2 == 1) {
				checkBox.setBackground(DACommons.SHADED_CELL_COLOR);
			} else {
				checkBox.setBackground(Color.white);
			}
		}

		// Null shows as unchecked; any value that is not a Boolean throws ClassCastException.
		if (value == null) {
			checkBox.setSelected(false);
		} else {
			Boolean b = (Boolean)value;
			checkBox.setSelected(b.booleanValue());
		}

		return checkBox;
	}
}
