package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the lap colour: a click opens a colour chooser, and the chosen colour is given to
 * the lap of the row ("sid-lid" in column 2).
 */
class ColorEditorLap extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private static final long serialVersionUID = 1L;
	private int sid = 0;
	private int lid = 0;
	Color currentColor;
	JButton button;
	JColorChooser colorChooser;
	JDialog dialog;
	protected static final String EDIT = "edit";

	public ColorEditorLap() {
		button = new JButton();
		button.setActionCommand(EDIT);
		button.addActionListener(this);
		button.setBorderPainted(false);

		colorChooser = new JColorChooser();
		dialog = JColorChooser.createDialog(button, Language.string("Pick a Color"), true,
				colorChooser, this, null);
	}

	public void actionPerformed(ActionEvent e) {
		if (EDIT.equals(e.getActionCommand())) {
			button.setBackground(currentColor);
			colorChooser.setColor(currentColor);
			dialog.setVisible(true);
			fireEditingStopped();
		} else {
			// premuto OK
			currentColor = colorChooser.getColor();
			DanasDataStructure.getInstance().getSession(sid).getLap(lid).setColor(currentColor);
		}
	}

	public Object getCellEditorValue() {
		return currentColor;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		String s = (String) table.getValueAt(row, 2);
		sid = Integer.parseInt(s.substring(0, s.lastIndexOf("-")));
		lid = Integer.parseInt(s.substring(s.lastIndexOf("-") + 1));
		currentColor = (Color) value;
		return button;
	}
}
