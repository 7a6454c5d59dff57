package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor that shows a button. On click it lets the user change or remove the video file of
 * the session in the clicked row. The returned icon becomes the new cell value.
 */
public class SettingsEditor extends AbstractCellEditor
        implements TableCellEditor, ActionListener {

    private static final long serialVersionUID = 1L;
    private int sid = 0;
    private int column1 = 0;
    JFileChooser fc = new JFileChooser();
    Color currentColor;
    JButton button;
    ImageIcon img;
    JDialog dialog;
    protected static final String EDIT = "edit";

    //Set up the editor (from the table's point of view),
    //and prepare for the dialog that will pop up when the user clicks the editor.
    public SettingsEditor() {

        fc.setDialogTitle(Language.string("Seleziona settaggio"));
        fc.setAcceptAllFileFilterUsed(false);

        button = new JButton();
        button.setActionCommand(EDIT);
        button.addActionListener(this);
        button.setBorderPainted(false);
    }

    /**
     * Handles events from the editor button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (EDIT.equals(e.getActionCommand())) {
            //The user has clicked the cell, so
            //bring up the dialog.
            button.setBackground(currentColor);

            Object[] options = {Language.string("Change video"), Language.string("Remove video")};

            int n = JOptionPane.showOptionDialog(button,
                    Language.string("Video Action:"),
                    Language.string("Session's video"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]);

            // n is the index into options. Closing the dialog returns -1 (CLOSED_OPTION), which
            // reaches default and leaves the session untouched.
            switch (n) {
                case (0)://case change video

                    int returnVal = fc.showOpenDialog(button);

                    // On cancel, img keeps the icon the cell already held, so committing leaves
                    // the cell as it was.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        try {
                            file.setReadable(true);
                        } catch (Exception e1) {

                        }
                        DanasDataStructure.getInstance().getSession(sid).setVideoFilename(file.getPath());
                        img = new ImageIcon(getClass().getResource("/pix/video1.png"));

                        System.out.println(file.getPath());
                    }
                    break;

                case (1): //case remove video
                    DanasDataStructure.getInstance().getSession(sid).setVideoFilename(null);
                    img = new ImageIcon(getClass().getResource("/pix/no_video1.png"));
                    break;

                default:
                    System.out.println("Video action error: " + n);
                    break;
            }

            // Commits img back to the table in every branch, including the error one.
            fireEditingStopped(); //Make the renderer reappear.
        }
    }

    //Implement the one CellEditor method that AbstractCellEditor doesn't.
    @Override
    public Object getCellEditorValue() {
        return img;
    }

    //Implement the one method defined by TableCellEditor.
    @Override
    public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {

        //riconta riga e sessione che è stata premuta
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnName(i).equalsIgnoreCase(Language.string("Session"))) {
                column1 = i;
            }
        }
        // The session id comes from the last column whose header matches the localized "Session",
        // ignoring case. If none matches, the column found on an earlier call (initially 0) is
        // used. That cell must hold an Integer.
        sid = (Integer) table.getValueAt(row, column1);
        System.out.println("riga: " + row + " sessione: " + sid);
        // Starting img from the current value keeps the cell unchanged when no option sets a new
        // icon.
        img = (ImageIcon) value;

        return button;
    }
}
