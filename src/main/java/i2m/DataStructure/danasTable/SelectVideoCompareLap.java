/*
 * Popup action, labelled with a session-lap pair, that makes that lap the video compare lap in the
 * shared DanasDataStructure and then repaints the table it was built for.
 */
package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class SelectVideoCompareLap extends AbstractAction {

    private static final long serialVersionUID = 1L;
    JTable comp;
    String info;

    /**
     * azione che imposta il giro indicato come giro di confronto video
     *
     * @param table
     * @param information "sessione-giro"
     */
    public SelectVideoCompareLap(JTable table, String information) {
        super(Language.string("Seleziona ") + information + Language.string(" come giro di confronto video"));
        comp = table;
        info = information;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // info holds the session and lap ids joined by a dash, so 3-12 selects lap 12 of session
        // 3; a non-numeric part makes Integer.parseInt throw NumberFormatException.
        String stemp[] = info.split("-");
        int sid = Integer.parseInt(stemp[0]);
        int lid = Integer.parseInt(stemp[1]);

        DanasDataStructure.getInstance().setVideoCompareLap((DanasDataStructure.getInstance().getSession(sid).getLap(lid)));
        comp.updateUI();
    }

    @Override
    public boolean isEnabled() {
        // Reported as enabled whatever the table state.
        return true;
    }
}
