/*
 * Cell editor that turns a clicked icon cell into a button opening a video menu, or a settings
 * menu for column 13, for the session in that row. The table first calls
 * getTableCellEditorComponent, which stores the row's session id, the current icon and the
 * settings flag. The button click then runs actionPerformed on that stored state, changing the
 * session's video file, offset or settings file through the DanasDataStructure singleton. It ends
 * with fireEditingStopped, so the table reads the icon back through getCellEditorValue.
 * getOffsetGopro aligns video and data by running an external helper that reports the video's GPS
 * fix.
 */
package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants;
import i2m.DataStructure.danasDataStructure.DanasParser;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.Dialog.RitardoVideo;
import i2m.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;

public class VideoEditor extends AbstractCellEditor
        implements TableCellEditor, ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * Session id of the row being edited, set in getTableCellEditorComponent before the button can
     * be clicked and read by every action and by getOffsetGopro.
     */
    private int sid = 0;
    private int column1 = 0;
    /**
     * True when the editor was opened from column 13, the settings column; decides which menu
     * actionPerformed shows.
     */
    private boolean settaggio = false;
    JFileChooser fc = new JFileChooser();
    Color currentColor;
    JButton button;
    /**
     * Icon handed back to the table as the cell's new value; it starts as the cell's current icon
     * and is replaced only when a video is set or removed.
     */
    ImageIcon img;
    JDialog dialog;
    protected static final String EDIT = "edit";

    //Set up the editor (from the table's point of view),
    //and prepare for the dialog that will pop up when the user clicks the editor.
    public VideoEditor() {

        fc.setDialogTitle(Language.string("Select video"));

        // The chooser is shared by the video and settings paths, so each use resets its filters
        // and sets mp4 or dfs again before opening.
        fc.setFileFilter(new FileNameExtensionFilter("Video mp4", "mp4"));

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

            // Video column: with no video yet the chooser opens at once, otherwise a four-choice
            // menu is shown.
            if (!settaggio) { //nessun settaggio: è un video
                if (!DanasDataStructure.getInstance().getSession(sid).hasVideo()) {
                    //non ho niente e scelgo immediatamente il video
                    fc.setDialogTitle(Language.string("Select video"));
                    fc.resetChoosableFileFilters();

                    fc.setFileFilter(new FileNameExtensionFilter("Video mp4", "mp4"));

                    int returnVal = fc.showOpenDialog(button);

                    // On cancel the session and img stay unchanged, so the cell keeps its old
                    // icon.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        try {
                            file.setReadable(true);
                        } catch (Exception e1) {

                        }
                        // The path is stored on the session, and the icon switches to the video
                        // image so the cell shows a video is present.
                        DanasDataStructure.getInstance().getSession(sid).setVideoFilename(file.getPath());
                        img = new ImageIcon(getClass().getResource("/pix/video1.png"));

                        System.out.println(file.getPath());
                    }

                    // Only the default session's video file is reloaded here; the null check
                    // covers the case where no default session is chosen.
                    if (DanasDataStructure.getInstance().getDefaultSession() != null
                            && DanasDataStructure.getInstance().getDefaultSession().getSessionID() == sid) {
                        DanasDataStructure.getInstance().getMainFrame().aggiornaFileVideo();
                    }

                    fireEditingStopped();
                } else {
                    // ho già un video in cella, chiedo cosa fare
                    String nome = DanasDataStructure.getInstance().getSession(sid).getVideoFilename();
                    // The index returned by showOptionDialog picks the case below: 0 change, 1
                    // remove, 2 edit offset, 3 GoPro offset; closing the dialog returns -1 and
                    // falls to default.
                    Object[] options = {Language.string("Change video"), Language.string("Remove video"), Language.string("Cambia offset"), Language.string("Calcola offset GoPro")};

                    // options[1] is passed as the initial value, so Remove video is the
                    // preselected button.
                    int n = JOptionPane.showOptionDialog(button,
                            Language.string("Video Action:") + nome,
                            Language.string("Session's video"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[1]);

                    switch (n) {

                        case (0)://cambia video
                            fc.setDialogTitle(Language.string("Select video"));
                            fc.resetChoosableFileFilters();
                            fc.setFileFilter(new FileNameExtensionFilter("Video mp4", "mp4"));

                            int returnVal = fc.showOpenDialog(button);

                            if (returnVal == JFileChooser.APPROVE_OPTION) {
                                File file = fc.getSelectedFile();
                                try {
                                    file.setReadable(true);
                                } catch (Exception e1) {
                                }
                                DanasDataStructure.getInstance().getSession(sid).setVideoFilename(file.getPath());
                                img = new ImageIcon(getClass().getResource("/pix/video1.png"));
                                // A new file starts with a zero offset, since the previous offset
                                // belonged to the old video.
                                DanasDataStructure.getInstance().getSession(sid).setOffsetVideoSessione(0);//reset dell'offset

                                System.out.println(file.getPath());
                            }
                            break;

                        case (1): //case remove video
                            // Removing clears the file name and resets the offset, and the cell
                            // goes back to the no-video image.
                            DanasDataStructure.getInstance().getSession(sid).setVideoFilename(null);
                            img = new ImageIcon(getClass().getResource("/pix/no_video1.png"));
                            DanasDataStructure.getInstance().getSession(sid).setOffsetVideoSessione(0);//reset dell'offset
                            break;

                        case (2): //case modifica offset

                            // The offset is read right after setVisible returns, so this relies on
                            // the dialog blocking until it is closed; the current offset is
                            // preloaded, so closing without a change keeps it.
                            RitardoVideo d = new RitardoVideo(DanasDataStructure.getInstance().getMainFrame());
                            d.setRitardoSessione(DanasDataStructure.getInstance().getSession(sid).getOffsetVideoSessione());
                            d.setLocationRelativeTo(null);
                            d.setVisible(true);
                            DanasDataStructure.getInstance().getSession(sid).setOffsetVideoSessione(d.getValoreRitardo());
                            DanasDataStructure.getInstance().getMainFrame().aggiornaPosizioneVideo();
                            break;

                        case (3): //case calcola con GoPro
                            // The GoPro case leaves img unchanged; only the session offset may
                            // change.
                            getOffsetGopro(DanasDataStructure.getInstance().getSession(sid).getVideoFilename());
                            break;

                        default:
                            System.out.println("Video action error: " + n);
                            break;
                    }

                    //aggiorno il player video solo se è sessione default, lap default o lap compare
                    boolean aggiornaSessioneDefault = false;
                    // The players are reloaded only if this session feeds one of them: as the
                    // default session, as the default lap's session or as the video compare lap's
                    // session; each null check covers nothing being selected.
                    boolean aggiornaGiroDefault = false;
                    boolean aggiornaGiroCompare = false;

                    if (DanasDataStructure.getInstance().getDefaultSession() != null) {
                        if (DanasDataStructure.getInstance().getDefaultSession().getSessionID() == sid) {
                            aggiornaSessioneDefault = true;
                        }
                    }
                    if (DanasDataStructure.getInstance().getDefaultLap() != null) {
                        if (DanasDataStructure.getInstance().getDefaultLap().getSession().getSessionID() == sid) {
                            aggiornaGiroDefault = true;
                        }
                    }

                    if (DanasDataStructure.getInstance().getVideoCompareLap() != null) {

                        if (DanasDataStructure.getInstance().getVideoCompareLap().getSession().getSessionID() == sid) {
                            aggiornaGiroCompare = true;
                        }
                    }

                    if (aggiornaSessioneDefault || aggiornaGiroDefault || aggiornaGiroCompare) {
                        // Both the main and the compare video are reloaded, since the edited
                        // session may feed either one.
                        DanasDataStructure.getInstance().getMainFrame().aggiornaFileVideo();
                        DanasDataStructure.getInstance().getMainFrame().aggiornaFileVideoCompare();
                    }

                    //Make the renderer reappear.
                    fireEditingStopped();
                }
            } else {  //settaggio

                String nome = DanasDataStructure.getInstance().getSession(sid).getSessionSettings().getSettingsFileName();

                // A settings file name ending in tmp is shown as internal instead of as a path.
                if (nome.endsWith("tmp")) {
                    nome = Language.string("Interno");
                }

                Object[] options = {Language.string("Apri settaggio"), Language.string("Cambia settaggio"), Language.string("Annulla")};
                int n = JOptionPane.showOptionDialog(button,
                        Language.string("Settaggio:") + nome,
                        Language.string("Settings"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);

                switch (n) {
                    case (0)://apri settaggio

                        File f = new File(DanasDataStructure.getInstance().getSession(sid).getSessionSettings().getSettingsFileName());
                        System.out.println("apro modifica settaggio su:" + f.getName());
                        // Opens the settings editor on the session's current file; img is
                        // untouched, so the icon stays.
                        DanasDataStructure.getInstance().getMainFrame().apriModificaSettaggi(f, sid);
                        break;

                    case (1): //case seleziona settaggio
                        fc.setDialogTitle(Language.string("Select settings file"));
                        fc.resetChoosableFileFilters();

                        fc.setFileFilter(new FileNameExtensionFilter("Settaggi", "dfs"));

                        int returnVal1 = fc.showOpenDialog(button);

                        if (returnVal1 == JFileChooser.APPROVE_OPTION) {
                            File file = fc.getSelectedFile();
                            try {
                                file.setReadable(true);
                            } catch (Exception e1) {
                            }

                            // The file is parsed into session sid first, and only then is its path
                            // stored as the session's settings file name.
                            DanasParser.parseImposFile(file.getPath(), sid);
                            DanasDataStructure.getInstance().getSession(sid).getSessionSettings().setSettingsFileName(file.getPath());
                        }
                        break;

                    case (2): //case abort options
                        break;

                    default:
                        System.out.println("Setting action error: " + n);
                        break;
                }

                //Make the renderer reappear.
                fireEditingStopped();
            }
        }
    }

    /**
     * Each platform check lower-cases os.name and os.arch and looks for a substring; a missing
     * property falls back to none, which matches nothing, so the check returns false.
     */
    public static boolean isMacintoshArm() {
        return System.getProperty("os.name", "none").toLowerCase().indexOf("mac") != -1 && System.getProperty("os.arch", "none").toLowerCase().indexOf("aarch64") != -1;
    }

    public static boolean isMacintoshIntel() {
        return System.getProperty("os.name", "none").toLowerCase().indexOf("mac") != -1 && System.getProperty("os.arch", "none").toLowerCase().indexOf("x86_64") != -1;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "none").toLowerCase().indexOf("window") != -1;
    }

    public static boolean isLinux() {
        return System.getProperty("os.name", "none").toLowerCase().indexOf("linux") != -1;
    }

    /**
     * Sets the video offset of session sid by comparing the UTC time of the first video frame,
     * taken from the helper's GPS fix report, with the UTC time of the session's first GPS sample.
     */
    public void getOffsetGopro(String fileName) {

        //verifico se è presente segnale GPS
        if (DanasDataStructure.getInstance().getSession(sid).getFrequenzaCanale(DanasDataStructureConstants.ValueType.GPS_TIME) == 0) {
            // A GPS_TIME channel frequency of zero means there is no GPS time to align with, so
            // the user is warned and nothing changes.
            JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame().getTableWindow(), Language.string("Il file dei dati non contiene dati GPS. Impossibile proseguire."), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        File f = null; //gps_time

        // The helper executable is chosen by platform from GOPRO_EX, relative to the working
        // directory; Intel is tested before ARM, and both tests require mac in the OS name.
        if (isMacintoshIntel()) {//mac intel
            f = new File("./GOPRO_EX/gps_time.mac_intel");
        } else if (isMacintoshArm()) {//mac arm
            f = new File("./GOPRO_EX/gps_time.mac_arm");
        } else if (isWindows()) {//windows
            f = new File("./GOPRO_EX/gps_time.win.exe");
        } else if (isLinux()) {//linux
            f = new File("./GOPRO_EX/gps_time.linux");
        }

        String programPath = "";
        try {
            // The canonical path makes the command independent of the relative form; an
            // IOException aborts with a warning about the folder.
            programPath = f.getCanonicalPath();
            System.out.println("DEBUG: absolute path=" + programPath);
        } catch (IOException e1) {
            e1.printStackTrace();
            JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame().getTableWindow(), Language.string("ERRORE: controllare la presenza cartella GOPRO_EX nella cartella DanasPro"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
            return;
        }//try

        // The helper receives the video file name as its only argument.
        String[] command = {programPath, fileName};

        try {
            DanasDataStructure.getInstance().getMainFrame().chiudiVideo();//chiudo il video
            Process p = Runtime.getRuntime().exec(command);

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            try {

            // Output lines are read in turn: a line starting with Fix found after sets the offset,
            // and the first line that does not start that way shows a warning and returns.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("Fix found after")) {
                    // In the space-split line, token 3 holds the seconds from video start to the
                    // GPS fix and token 6 the fix's UTC time as a packed string.
                    double timeOfFix = Double.valueOf(line.split(" ")[3]);
                    String utcOfFix = line.split(" ")[6];

                    System.out.println("DEBUG: Found: " + utcOfFix + " after " + timeOfFix);

                    //creo l'istante UTC del primo frame del video
                    String year = "20" + utcOfFix.substring(0, 2);
                    // The packed UTC string is read as two-digit month, day, hour and minute at
                    // offsets 2 to 10, after a two-digit year that gets the prefix 20. Seconds
                    // with their fraction, such as 15.250, take the six characters at offsets 10
                    // to 16.
                    String month = utcOfFix.substring(2, 4);
                    String day = utcOfFix.substring(4, 6);
                    String hour = utcOfFix.substring(6, 8);
                    String min = utcOfFix.substring(8, 10);
                    String sec = utcOfFix.substring(10, 16);
                    // Subtracting the fix delay gives the first frame's UTC: a fix 2.5 s into the
                    // video moves the fix instant back by 2500 ms.
                    Instant utcOfFirstFrame = Instant.parse(year + "-" + month + "-" + day + "T" + hour + ":" + min + ":" + sec + "Z").minusMillis(Math.round(timeOfFix * 1000));
                    System.out.println("DEBUG: UTC of first Frame: " + utcOfFirstFrame);

                    //calcolo la data della sessione in UNIX time
                    DanasSession sess = DanasDataStructure.getInstance().getSession(sid);

                    Date d = sess.getDate();
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(d);
                    int yearGPS = calendar.get(Calendar.YEAR);
                    // Calendar months are zero-based, hence the +1 before building an ISO midnight
                    // instant for the session day.
                    int monthGPS = calendar.get(Calendar.MONTH) + 1;
                    int dayGPS = calendar.get(Calendar.DAY_OF_MONTH);
                    String dataFormattata = String.format("%d-%02d-%02dT00:00:00.000Z", yearGPS, monthGPS, dayGPS);

                    //calcola istante inizio dati gps nella sessione
                    long millisPrimaOraGps = sess.getSessionStartHour();

                    // The session start in millis is added to that midnight, then the session time
                    // zone in hours is removed to reach UTC, e.g. 2 hours subtracts 7200000 ms.
                    Instant utcOfSession = Instant.parse(dataFormattata).plusMillis(millisPrimaOraGps);
                    utcOfSession = utcOfSession.minusMillis(DanasDataStructure.getInstance().getSession(sid).getFusoSessione() * 3600000);
                    System.out.println("DEBUG: UTC of first gps  : " + utcOfSession);

                    //correggo per primo punto della sessione in cui inizia la registrazione GPS
                    double tempoPrimoGps = sess.getTempoIniziale(DanasDataStructureConstants.ValueType.GPS_TIME) - sess.getTempoPrimoDato();
                    // The gap between the first GPS sample and the first data sample is multiplied
                    // by 10 to get milliseconds, so session times are hundredths of a second; a
                    // gap of 150 moves the instant back 1500 ms.
                    utcOfSession = utcOfSession.minusMillis((long) (tempoPrimoGps * 10.0));
                    System.out.println("UTC of session: " + utcOfSession + " offset primo segnale GPS [ms]=" + tempoPrimoGps * 10.0);

                    // A positive offset means the video's first frame is later than the session's
                    // first GPS sample.
                    long offset = utcOfFirstFrame.toEpochMilli() - utcOfSession.toEpochMilli();
                    System.out.println("DEBUG: offset video=" + offset);
                    // Offsets of one hour or more either way are rejected; an accepted offset is
                    // negated and divided by 10 into session hundredths, so 2500 ms is stored as
                    // -250, and the player position is refreshed.
                    if (offset < 3600000 && offset > -3600000) {//meno di 1 ora
                        DanasDataStructure.getInstance().getSession(sid).setOffsetVideoSessione(-(int) offset / 10);
                        DanasDataStructure.getInstance().getMainFrame().aggiornaPosizioneVideo();
                        JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame().getTableWindow(), Language.string("Offset video impostato per questa sessione"), Language.string("Info"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame().getTableWindow(), Language.string("L'offeset tra video e dati è maggiore di 1 ora ed è stato scartato"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    System.out.println("DEBUG: offset GoPro Not found");
                    JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame().getTableWindow(), Language.string("L'informazione relativa al GPS non è presente nel file video"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
                    System.out.println("DEBUG: GPS_TIME:" + line);
                    return;
                }
            }//while readline
            } finally {
                // The helper process is destroyed and its three streams closed whether the loop
                // ends, returns early or throws.
                p.destroy();
                in.close();
                p.getErrorStream().close();
                p.getOutputStream().close();
            }

        } catch (IOException e) {
            // An IOException from launching or reading the helper gets the same missing-folder
            // warning.
            e.printStackTrace();
            JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame().getTableWindow(), Language.string("ERRORE: controllare la presenza cartella GOPRO_EX nella cartella DanasPro"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
        }//try
    }

    //Implement the one CellEditor method that AbstractCellEditor doesn't.
    @Override
    public Object getCellEditorValue() {
        // Read by the table after fireEditingStopped; it becomes the cell's stored value.
        return img;
    }

    //Implement the one method defined by TableCellEditor.
    @Override
    public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {

        // Column 13 is the settings column; VideoRenderer uses the same fixed index.
        if (column == 13) {
            settaggio = true;
        } else {
            settaggio = false;
        }

        //riconta riga e sessione che è stata premuta
        for (int i = 0; i < table.getColumnCount(); i++) {
            // The Session column is found by its translated header, and the last matching column
            // wins; if none matches, column1 keeps its previous value, which starts at 0.
            if (table.getColumnName(i).equalsIgnoreCase(Language.string("Session"))) {
                column1 = i;
            }
        }
        // The cast assumes that column holds Integer ids; the id stays in sid for the button's
        // later click.
        sid = (Integer) table.getValueAt(row, column1);
        System.out.println("riga: " + row + " sessione: " + sid);
        img = (ImageIcon) value;

        return button;
    }
}
