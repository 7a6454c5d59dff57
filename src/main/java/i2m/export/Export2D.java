package i2m.export;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.ArrayDouble;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Language;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

//classe che implementa un esportatore di dati danasData verso i file .MES di 2D.
public class Export2D implements DanasExportModule {
    /**
     * Static, so one panel is built lazily and shared by every Export2D instance.
     */
    private static JPanel panel;

    //una referenza alla finestra di dialog che ha fatto partire il processo.
    private DanasExportDialog parent;

    //una variabile per conservare in memoria la percentuale attuale, in modo da
    //evitare di riscrivere su quella su cui ero.
    private int percentualeAttuale = 0;
    private int numeroPunti = 1;
    private int puntiScrittiTotali = 0;
    private boolean erroreScrittura = false;

    //il metodo che implementa lo conversione dei dati dal formato DANAS al formato 2D.
    @Override
    public int export(DanasExportDialog parent, int data_mode, boolean only_selected_stuff) {
        //salvo in memoria il riferimento al dialog che ha fatto partire l'esporta in modo da poterlo riutilizzare per altri tasks.
        this.parent = parent;

        //export non attivo se non ci sono sessioni caricate.
        if (DanasDataStructure.getInstance().getNSessions() == 0) {
            JOptionPane.showMessageDialog(parent.getDialog(), Language.string("No sessions loaded!"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
            // -1 means nothing was exported (no sessions or a cancelled dialog); 0 means the loop
            // ran.
            return DanasExportDialog.CANCEL;
        }

        //resetto lo stato della percentuale attuale di esportazione a 0.
        percentualeAttuale = 0;
        puntiScrittiTotali = 0;
        erroreScrittura = false;

        //dichiaro una nuova variabile, da utilizzare nel loop per la generazione dei files.
        File f = null;

        //creo un filechooser per scegliere la directory di destinazione.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        String s = DanasPreferences.getPrefDirectory("saveEsporta");
        if (s != null) {
            fileChooser.setCurrentDirectory(new File(s));
        }
        int res = fileChooser.showSaveDialog(parent.getDialog());
        // The directory is stored even when the dialog is cancelled.
        DanasPreferences.setPrefDirectory("saveEsporta", fileChooser.getCurrentDirectory().toString());
        if (res == JFileChooser.APPROVE_OPTION) {
            //aggiungo alla stringa il directory separatore
            String path = fileChooser.getSelectedFile().toString() + "/";

            //calcolo il numero di punti totali che dovro' esportare e lo utilizzo per la progressBar (0%-100%).
            parent.initProgress(100);
            // Stored in the field so that creaFile2D can scale progress against it.
            numeroPunti = calcolaNumeroPunti();

            //si inizia il ciclo che gestisce la creazione dei files rapporto.

            for (int en = 1; en <= DanasDataStructure.getInstance().getNSessions(); en++) {
                //proseguo il ciclo solo se la sessione e' selezionata.
                DanasSession session = DanasDataStructure.getInstance().getSession(en);
                if (session.isSelected()) {

                    String nome = session.getFilename();
                    if (nome.endsWith(".dat") || nome.endsWith(".txt")) {
                        // Strips the four characters of a ".dat" or ".txt" extension. Other names
                        // are kept whole.
                        nome = nome.substring(0, nome.length() - 4);
                    }
                    // The session ID is appended so that sessions loaded from the same file get
                    // separate directories.
                    f = new File(path + nome + "-" + session.getSessionID() + ".MES");
                    // This creates the ".MES" directory itself. It must exist before creaDdd and
                    // creaFile2D write their files into it.
                    f.mkdirs();

                    // The DDD description is written first, then one data file per channel with a
                    // non-zero frequency.
                    creaDdd(path + nome + "-" + session.getSessionID(), nome + "-" + session.getSessionID(), session);
                    creaFile2D(path + nome + "-" + session.getSessionID(), nome + "-" + session.getSessionID(), session);
                }
            }
            parent.closeProgress();
            return erroreScrittura ? DanasExportDialog.ERROR : DanasExportDialog.OK;
        } else {
            return DanasExportDialog.CANCEL;
        }
    }

    //metodo che calcola il numero di punti totali di misura da esportare, in modo da impostare la progress bar correttamente.
    public int calcolaNumeroPunti() {
        int numeroPunti = 0;

        //per ogni sessione sommo la dimensione dei canali presenti (frequenza diversa da 0).
        for (int en = 1; en <= DanasDataStructure.getInstance().getNSessions(); en++) {
            DanasSession sess = DanasDataStructure.getInstance().getSession(en);
            if (!sess.isSelected())
                continue;
            for (int j = 0; j < ValueType.values().length; j++) {
                ValueType vt = ValueType.values()[j];
                if (sess.getFrequenzaCanale(vt) != 0.0) {
                    numeroPunti += sess.getDimensioneCanale(vt);
                }
            }
        }
        return numeroPunti;
    }

    //una funzione helper che crea i files di 2D.
    public void creaFile2D(String percorso, String nome, DanasSession s) {
        //la variabile puntiScritti, che conta i punti scritti finora in tutte le sessioni.
        int puntiScritti = puntiScrittiTotali;

        //acquisisco i tempi iniziai di RPM e GPS, in modo da calcolare la differenza di tempo che non ho ricevuto segnale GPS.
        double inizioRpm = s.getTempoIniziale(ValueType.RPM);
        double inizioGps = s.getTempoIniziale(ValueType.VEL_GPS);

        //salvo la frequenza del GPS in modo da capire se ho dati GPS o no.
        boolean gpsAssente = false;
        if (s.getFrequenzaCanale(ValueType.VEL_GPS) == 0.0) {
            gpsAssente = true;
        }

        int campioniGPSAssenti = 0;
        int campioniEliminare = 0;
        // The cast truncates toward zero. A negative difference or a missing GPS channel then
        // forces the delay to 0.
        int ritardoGPS = (int) (inizioGps - inizioRpm);
        //se la differenza tra inizio GPS e RPM e' negativa, oppure manca il canale GPS, allora metto la variabile ritardoGPS a 0.
        if (ritardoGPS < 0 || gpsAssente) {
            ritardoGPS = 0;
        }
        //resto e quoziente della divisione per 8: campioni da eliminare e campioni GPS mancanti.
        campioniEliminare = ritardoGPS % 8;
        campioniGPSAssenti = ritardoGPS / 8;
        System.out.println("Export:Campioni da eliminare=" + campioniEliminare + " campioni GPS assenti=" + campioniGPSAssenti);

        double velMax = 0.0;

        //il loop che per ogni ValueType del danas, crea un file binario con i dati in formato 2D.
        for (int i = 0; i < ValueType.values().length; i++) {
            ValueType vt = ValueType.values()[i];
            double frequenza = s.getFrequenzaCanale(vt);

            //apro il BufferedOuputStream verso il file binario solo se frequenza canale e' diversa da 0 per quel dato tipo.
            if (frequenza != 0.0) {
                // The extension is 0x0A01 plus the ValueType ordinal in upper-case hex, e.g.
                // ordinal 0 gives "A01" and ordinal 15 gives "A10". Reordering the enum therefore
                // renames the files, and line 331 must build the same name.
                File f = new File(percorso + ".MES/" + nome + "." + Integer.toHexString(0x0A01 + i).toUpperCase());
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(f));
                    //ora per ogni valueType mi scrivo i dati dentro il file.
                    //ricavo l'arraydouble della VALUE, che comprende i dati per quello ValueType specifico.

                    //per latitudine/longitudine uso i valori delle coordinate.
                    ArrayDouble valori;
                    if (vt == ValueType.LAT || vt == ValueType.LONG) {
                        valori = s.getValueCoordinate(vt);
                    } else {
                        valori = s.getAllValueData(vt, true);
                    }

                    //per ogni dato contenuto dentro l'array
                    for (int j = 0; j < valori.size(); j++) {
                        // Dropped and repeated samples are counted too, so the progress can drift
                        // from the real count in numeroPunti.
                        puntiScritti++;

                        //se la frequenza e' >= 100 allora devo eliminare un sottocampione per fare il bilanciamento con i valori dell'RPM.
                        if ((frequenza >= 100) && (campioniEliminare > 0)) {
                            campioniEliminare--;
                        } else {
                            //LAT/LONG vengono divise per 600000 prima di essere scritte.
                            switch (vt) {
                                case VEL_GPS:
                                    Double vel = valori.get(j);
                                    out.write(MeasuresUtil.float2Bytes(vel.floatValue()));
                                    break;

                                case LAT:
                                case LONG:
                                    // Coordinates are scaled by 600000 in double before narrowing
                                    // to float, which keeps more precision than dividing after the
                                    // cast.
                                    Double valore = valori.get(j) / 600000.0;
                                    out.write(MeasuresUtil.float2Bytes(valore.floatValue()));
                                    break;
                                default:
                                    // The double is narrowed to a 32-bit float before float2Bytes
                                    // turns it into bytes.
                                    out.write(MeasuresUtil.float2Bytes((float) valori.get(j)));
                                    break;

                            }

                            if (vt == ValueType.SPEED1) {
                                if (valori.get(j) > velMax) {
                                    velMax = valori.get(j);
                                }
                            }
                            //per i canali GPS ripeto il campione finche' restano campioni GPS mancanti.
                            if (vt == ValueType.VEL_GPS || vt == ValueType.LAT || vt == ValueType.LONG || vt == ValueType.ALTITUDE || vt == ValueType.ACC_LAT || vt == ValueType.ANGLE_GPS || vt == ValueType.DELAY || vt == ValueType.dVEL_GPS || vt == ValueType.DDS) {
                                if (campioniGPSAssenti > 0) {
                                    campioniGPSAssenti--;
                                    // Stepping j back writes the same GPS sample again, once per
                                    // missing GPS sample. The counter belongs to the session, not
                                    // the channel, so it is used up by whichever GPS channels come
                                    // first in ValueType order.
                                    j--;

                                }
                            }


                            int percentuale = (int) (((float) puntiScritti / (float) numeroPunti) * 100);
                            // setProgress is only called when the integer percentage changes, so
                            // the dialog gets at most one update per percent.
                            if (percentuale != percentualeAttuale) {
                                parent.setProgress(percentuale);
                            }
                            percentualeAttuale = percentuale;

                        }
                    }
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    erroreScrittura = true;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        //fine del ciclo che crea i files binari per ogni tipo di dato.
        puntiScrittiTotali = puntiScritti;

    }

    //una funzione che crea i files ddd.
    public void creaDdd(String percorso, String nome, DanasSession s) {

        File f_ddd = new File(percorso + ".MES/" + nome + ".DDD");


        //apro il PrintWriter per il ddd solo ora pronto ad essere scritto.
        PrintWriter out;
        try {
            // Each println writes the text's own "\r" and then the platform line separator.
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f_ddd)));

            for (int i = 0; i < ValueType.values().length; i++) {
                ValueType vt = ValueType.values()[i];
                //uso la frequenza campionamento per capire se il tipo ValueType esiste dentro questa sessione o no.
                if (((int) s.getFrequenzaCanale(vt)) != 0) {
                    // Section header is 0x0300 plus the ordinal, e.g. ordinal 2 gives "[302]".
                    out.println("[" + Integer.toHexString(0x0300 + i).toUpperCase() + "]\r");

                    //il primo campo del ddd lo scrivo solo se non sono in un caso di LAT/LONG. Perche' ha dei valori unici che scrivo su sotto, fuori.
                    if ((vt != ValueType.LAT && vt != ValueType.LONG)) {
                        // Only the listed integer frequencies write a line 1. Any other rate, e.g.
                        // 25 Hz, leaves its section without field 1.
                        switch ((int) s.getFrequenzaCanale(vt)) {
                            case 0:
                                out.println("1=2,6,80,0,28,20,190,0,0,0,\r");
                                break;
                            case 1:
                                out.println("1=2,6,80,0,190,20,190,0,0,0,\r");
                                break;
                            case 5:
                                out.println("1=2,6,80,0,50,20,190,0,0,0,\r");
                                break;
                            case 10:
                                out.println("1=2,6,80,0,28,20,190,0,0,0,\r");
                                break;
                            case 20:
                                out.println("1=2,6,80,0,14,20,190,0,0,0,\r");
                                break;
                            case 50:
                                out.println("1=2,6,80,0,8,20,190,0,0,0,\r");
                                break;
                            case 100:
                                out.println("1=2,6,80,0,4,20,190,0,0,0,\r");
                                break;
                            case 400:
                                out.println("1=2,6,80,0,1,20,190,0,0,0,\r");
                                break;

                        }
                    } else {
                        //qui scrivo solo LAT/LONG (che hanno quel valore speciale).
                        out.println("1=2,6,80,0,20,20,190,0,0,0,\r");
                    }


                    //creo il secondo campo (con i valori in Hex).
                    //E' stato creato solo un caso specifico per LAT/LONG.
                    if ((vt != ValueType.LAT && vt != ValueType.LONG)) {
                        //caso generico, valido per tutti i ValueType diversi da LAT/LONG (che hanno il loro caso).
                        out.println("2=0,0,0,80000001,7FFFFFFF,0,0,\r");
                    } else {
                        //caso specifico esclusivamente per le coordinate Latitudine/Longitudine.
                        out.println("2=0,0,0,0,0,0,0,\r");
                    }


                    //il terzo campo del ddd con una configurazione fissa.
                    out.println("3=1,1,0,3F800000,0,0,3F800000,0,0,\r");

                    //campo quattro, valutiamo caso per caso.
                    if ((vt == ValueType.VEL_GPS) || (vt == ValueType.SPEED1) || (vt == ValueType.SPEED2)) {
                        //caso velocita' GPS/1/2.
                        out.println("4=" + DanasDataStructure.getInstance().getNomeTipo(vt) + ",km/h,,0,\"\",0,,\r");

                    } else if (vt == ValueType.RPM) {
                        //caso RPM.
                        out.println("4=RPM,RPM,,0,\"\",0,,\r");
                    } else if (vt == ValueType.LAT) {
                        //caso specifico per Latitudine.
                        out.println("4=LAT,,,0,\"\",0,,\r");
                    } else if (vt == ValueType.LONG) {
                        //caso specifico per Longitudine.
                        out.println("4=LONG,,,0,\"\",0,,\r");
                    } else {
                        //tutti gli altri tipi di dato.
                        out.println("4=" + DanasDataStructure.getInstance().getNomeTipo(vt) + ",,,0,\"\",0,,\r");
                    }


                    //il quinto campo del ddd, basato sul tipo ValueType.
                    if ((vt != ValueType.LAT && vt != ValueType.LONG)) {
                        //se il tipo e' RPM il valore e' '50', negli altri casi e' '51'.
                        if (vt == ValueType.RPM) {
                            // RPM gets 50 here and every other channel except LAT/LONG gets 51.
                            out.println("5=0,50,0,0,0,0,\r");
                        } else {
                            out.println("5=0,51,0,0,0,0,\r");
                        }
                    } else {
                        //se LAT/LONG e' 'B7'.
                        out.println("5=0,B7,0,0,0,0,\r");
                    }



                    //il sesto campo numerato, ricordiamoci che inizia sempre con il parametro 4.
                    out.println("6=4,U,2D," + Integer.toHexString(0x0A01 + i).toUpperCase() + ",," + Integer.toHexString(0 + i).toUpperCase() + ",\r");

                    //il settimo campo.
                    out.println("7=0,0,0,0,0,\r");
                }//fine del blocco if del test sulla frequenza canale in quella sessione.

            }//fine del for.
            out.close();
            erroreScrittura |= out.checkError();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            erroreScrittura = true;
        }
    }

    @Override
    public String getAuthor() {
        return "vendor.example";
    }

    @Override
    public String getName() {
        return "2D Datalogger files";
    }

    @Override
    public String getDescription() {
        return Language.string("Write selected session in files to be parsed by 2D analysis software." +
                "The data acquisition frequency has to be set to 100Hz to use this function.");
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel(new GridBagLayout());
            panel.setBackground(Color.WHITE);
            //creo la label col logo di 2D
            JLabel label = new JLabel();
            label.setHorizontalAlignment(JLabel.CENTER);
            ImageIcon logo = new ImageIcon(getClass().getResource("/pix/2D_icon.gif"));
            label.setIcon(logo);

            //dò le GC al pannello.

            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.insets = new Insets(5, 5, 5, 5);
            panel.add(label, gc);

        }
        return panel;
    }
}
