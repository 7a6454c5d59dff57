package i2m.DataStructure.danasTable;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Plain text editor of the session table's text cells that have no column editor of their own.
 */
class ImposEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	public ImposEditor() {
		super(new JTextField());
	}
}
