package i2m.DataStructure.sessionViewer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the session viewer's cells: the lowest value of a channel column on a light blue
 * background, the highest on a light red one. With isBordered the cell gets a border in the
 * selection colour when selected.
 */
public class MyDefaultCellRendererSess extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	static final Color COLORE_MINIMO = new Color(190, 215, 255);
	static final Color COLORE_MASSIMO = new Color(255, 190, 190);

	boolean isBordered = true;

	public MyDefaultCellRendererSess(boolean isBordered) {
		super();
		this.isBordered = isBordered;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		JComponent c = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		MyTableModelSess modello = (MyTableModelSess) table.getModel();
		if (!isSelected) {
			if (modello.isMinimo(row, column)) c.setBackground(COLORE_MINIMO);
			else if (modello.isMassimo(row, column)) c.setBackground(COLORE_MASSIMO);
			else c.setBackground(table.getBackground());
		}
		if (isBordered && isSelected) {
			c.setBorder(BorderFactory.createMatteBorder(1, 2, 1, 2, table.getSelectionBackground()));
		}
		return c;
	}
}
