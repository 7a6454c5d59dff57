/*
 * Paints a table cell as a plain block of its Color value, optionally framed by a
 * selection-coloured or white matte border. Default rows and shiftable laps are then reframed by
 * DefaultCellRenderer.
 */
package i2m.DataStructure.danasTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the colour of a session or lap as the cell background.
 */
class ColorRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;
	Border unselectedBorder = null;
	Border selectedBorder = null;
	boolean isBordered = true;

	public ColorRenderer(boolean isBordered) {
		this.isBordered = isBordered;
		setOpaque(true); // senza opaco lo sfondo non si vede
	}

	public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Color newColor = (Color) color;
		setBackground(newColor);
		if (isBordered) {
			if (isSelected) {
				// Each border is built once and reused, so the first table's selection colour is
				// kept.
				if (selectedBorder == null) {
					selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
				}
				setBorder(selectedBorder);
			} else {
				if (unselectedBorder == null) {
					unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, Color.WHITE);
				}
				setBorder(unselectedBorder);
			}
		}
		// Runs last so its light-gray or orange border replaces the selection border.
		DefaultCellRenderer.evidenziaDefault(this, table, row);
		return this;
	}
}
