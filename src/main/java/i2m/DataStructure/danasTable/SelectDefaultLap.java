/*
 * Popup action that makes the lap named by "sid-lid" the default lap and repaints the table.
 */
package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Action of the lap table's popup that makes one lap ("sid-lid") the default (reference) lap.
 */
class SelectDefaultLap extends AbstractAction {

	private static final long serialVersionUID = 1L;
	JTable comp;
	String info;

	public SelectDefaultLap(JTable table, String information) {
		super(Language.string("Seleziona ") + information + Language.string(" come giro di default"));
		comp = table;
		info = information;
	}

	public void actionPerformed(ActionEvent e) {
		// info must be two integers joined by "-", as "3-7", giving session 3 and lap 7.
		String stemp[] = info.split("-");
		int sid = Integer.parseInt(stemp[0]);
		int lid = Integer.parseInt(stemp[1]);
		DanasDataStructure.getInstance().setDefaultLap(DanasDataStructure.getInstance().getSession(sid).getLap(lid));
		// The repaint moves the light-gray border to the new default lap.
		comp.updateUI();
	}

	public boolean isEnabled() {
		return true;
	}
}
