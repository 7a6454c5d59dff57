package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;

import java.awt.Color;

import javax.swing.JTable;

/**
 * Editor of the lap colour: as the session one, but the chosen colour is given to the lap of the
 * row ("sid-lid" in column 2).
 */
class ColorEditorLap extends ColorEditorSession {

	private static final long serialVersionUID = 1L;

	@Override
	protected void applicaColore(JTable table, int row, Color colore) {
		String s = (String) table.getValueAt(row, 2);
		int sid = Integer.parseInt(s.substring(0, s.lastIndexOf("-")));
		int lid = Integer.parseInt(s.substring(s.lastIndexOf("-") + 1));
		DanasDataStructure.getInstance().getSession(sid).getLap(lid).setColor(colore);
	}
}
