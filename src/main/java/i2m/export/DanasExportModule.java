package i2m.export;

import javax.swing.JPanel;

/**
 * Un formato di esportazione offerto da DanasExportDialog.
 */
public interface DanasExportModule {

    /** dataMode: DanasExportDialog.EXPORT_SESSIONS o EXPORT_LAPS; ritorna OK, ERROR o CANCEL. */
    int export(DanasExportDialog parent, int dataMode, boolean onlySelected);

    String getName();

    /** Descrizione in HTML, o null. */
    String getDescription();

    /** Pannello delle opzioni, o null. */
    JPanel getPanel();

    String getAuthor();

    String getVersion();
}
