package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.Language;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Text renderer of the session and lap tables. Booleans (the selection column) are drawn as a
 * check box. With isBordered the cell gets a border in the selection colour when selected.
 * The row of the default session or of the default lap gets a light-gray border, a lap that can
 * be shifted in time an orange one.
 */
class DefaultCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	boolean isBordered = true;
	private JCheckBox checkBox = new JCheckBox();

	public DefaultCellRenderer(boolean isBordered) {
		super();
		this.isBordered = isBordered;
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorderPainted(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		JComponent c;
		if (value instanceof Boolean) {
			checkBox.setSelected((Boolean) value);
			if (isSelected) {
				checkBox.setForeground(table.getSelectionForeground());
				checkBox.setBackground(table.getSelectionBackground());
			} else {
				checkBox.setForeground(table.getForeground());
				checkBox.setBackground(table.getBackground());
			}
			checkBox.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			c = checkBox;
		} else {
			c = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		if (isBordered) {
			if (isSelected) c.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground()));
			else c.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground()));
		}
		evidenziaDefault(c, table, row);
		return c;
	}

	/**
	 * Light-gray border on the row of the default session (column 2 "Session") or of the default
	 * lap (column 2 "Session-Lap"); orange border on a lap that can be shifted in time.
	 */
	static void evidenziaDefault(JComponent c, JTable table, int row) {
		DanasDataStructure ds = DanasDataStructure.getInstance();
		if (table.getColumnCount() < 3) return;
		if (table.getColumnName(2).equals(Language.string("Session"))) {
			int sid = (Integer) table.getValueAt(row, 2);
			if (ds.getSession(sid) != null && ds.getSession(sid).equals(ds.getDefaultSession()))
				c.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, Color.LIGHT_GRAY));
		}
		if (table.getColumnName(2).equals(Language.string("Session-Lap"))) {
			String val = (String) table.getValueAt(row, 2);
			int sid = Integer.parseInt(val.substring(0, val.lastIndexOf("-")));
			int lid = Integer.parseInt(val.substring(val.lastIndexOf("-") + 1));
			if (ds.getSession(sid) == null) return;
			DanasLap lap = ds.getSession(sid).getLap(lid);
			if (lap == null) return;
			if (lap.equals(ds.getDefaultLap()))
				c.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, Color.LIGHT_GRAY));
			else if (lap.getTraslabile())
				c.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, Color.ORANGE));
		}
	}
}
