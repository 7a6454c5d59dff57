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
 * Editor of the session colour: a click opens a colour chooser, and the chosen colour is given
 * to the session, whose SESSION_COLOR change rewrites column 1.
 */
class ColorEditorSession extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private static final long serialVersionUID = 1L;
	private JTable table;
	private int row;
	Color currentColor;
	JButton button;
	JColorChooser colorChooser;
	JDialog dialog;
	protected static final String EDIT = "edit";

	public ColorEditorSession() {
		button = new JButton();
		button.setActionCommand(EDIT);
		button.addActionListener(this);
		button.setBorderPainted(false);

		colorChooser = new JColorChooser();
		// il pulsante OK del dialogo chiama actionPerformed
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
			applicaColore(table, row, currentColor);
		}
	}

	/** Gives the colour to the session of the row (its "Session" column). */
	protected void applicaColore(JTable table, int row, Color colore) {
		int column1 = 2;
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumnName(i).equalsIgnoreCase(Language.string("Session"))) {
				column1 = i;
			}
		}
		int sid = (Integer) table.getValueAt(row, column1);
		DanasDataStructure.getInstance().getSession(sid).setColor(colore);
	}

	public Object getCellEditorValue() {
		return currentColor;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		this.table = table;
		this.row = row;
		currentColor = (Color) value;
		return button;
	}
}
