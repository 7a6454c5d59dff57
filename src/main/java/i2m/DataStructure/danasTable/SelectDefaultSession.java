package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Action of the session table's popup that makes one session the default session.
 */
class SelectDefaultSession extends AbstractAction {

	private static final long serialVersionUID = 1L;
	JTable comp;
	int sid;

	public SelectDefaultSession(JTable table, int sid) {
		super(Language.string("Seleziona sessione ") + sid + Language.string(" come default"));
		comp = table;
		this.sid = sid;
	}

	public void actionPerformed(ActionEvent e) {
		DanasDataStructure.getInstance().setDefaultSession(DanasDataStructure.getInstance().getSession(sid));
		// ridisegna per il bordo della sessione di default
		comp.updateUI();
	}

	public boolean isEnabled() {
		return true;
	}
}
