/*
 * Renderer that draws a video or settings icon in a table cell and chooses its tooltip and border
 * from the row. The icon is the cell value. The tooltip depends on whether the cell is in column
 * 13, whether the icon's description ends in no_video1.png, and otherwise shows the session's
 * video file. A row whose column 2 names the default session or the default lap gets a light gray
 * border, replacing the selection border.
 */
package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class VideoRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;
    private int sid = 0;
    private int column1 = 0;
    Border unselectedBorder = null;
    Border selectedBorder = null;
    boolean isBordered = true;

    public VideoRenderer(boolean isBordered) {
        this.isBordered = isBordered;
        setOpaque(true); //MUST do this for background to show up.
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object img, boolean isSelected, boolean hasFocus, int row, int column) {
        // The cell value must be an ImageIcon; its description is used below to tell the no-video
        // image apart.
        ImageIcon img1 = (ImageIcon) img;

        setIcon(img1);

        //Set the cell border depending on selection
        if (isBordered) {
            if (isSelected) {
                // Each border is built on first use and reused for later cells.
                if (selectedBorder == null) {
                    selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
                }
                setBorder(selectedBorder);
            } else {
                if (unselectedBorder == null) {
                    unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, Color.WHITE);
                }
                setBorder(unselectedBorder);
            }

        }//end if bordered

        String des = img1.getDescription();

        if (column == 13) {
            setToolTipText(Language.string("premi per configurare i settaggi"));
        } else if (des.substring(des.length() - 13, des.length()).equals("no_video1.png")) {
            setToolTipText(Language.string("Video not present, click to add"));
        } else {

            //tooltip della sessione
            for (int i = 0; i < table.getColumnCount(); i++) {
                // The last column whose header matches Session gives the id used to look up the
                // video file name.
                if (table.getColumnName(i).equalsIgnoreCase(Language.string("Session"))) {
                    column1 = i;
                }
            }
            sid = (Integer) table.getValueAt(row, column1);
            String videoFile = DanasDataStructure.getInstance().getSession(sid).getVideoFilename();
            setToolTipText(videoFile);

        }

        //evidenzio con bordo se sessione o giro di default
        int sid2 = 0;

        // The default-row highlight reads column 2 directly and uses its header to tell session
        // rows from session-lap rows.
        if (table.getColumnName(2).equals(Language.string("Session"))) {
            sid2 = (int) table.getValueAt(row, 2);
            if (DanasDataStructure.getInstance().getSession(sid2).equals(DanasDataStructure.getInstance().getDefaultSession())) {
                setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, (Color.LIGHT_GRAY)));
            }
        }

        int sid1 = 0;
        int lid1 = 0;

        if (table.getColumnName(2).equals(Language.string("Session-Lap"))) {

            String val1 = ((String) table.getValueAt(row, 2));
            // The value is split at its last dash, so 3-12 gives session 3 and lap 12.
            sid1 = Integer.parseInt((String) val1.subSequence(0, val1.lastIndexOf("-")));
            lid1 = Integer.parseInt((String) val1.subSequence(val1.lastIndexOf("-") + 1, val1.length()));

            // The null check covers the case where no default lap is set.
            if (DanasDataStructure.getInstance().getDefaultLap() != null
                    && DanasDataStructure.getInstance().getDefaultLap()
                    .equals(DanasDataStructure.getInstance().getSession(sid1).getLap(lid1))) {
                setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, (Color.LIGHT_GRAY)));
            }
        }

        return this;
    }
}
