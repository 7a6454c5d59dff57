/*
 * Builds the main window around the DanasDataStructure singleton and one
 * SincronizzatoreMappaGraficoVideo shared by the chart, the 2D map, several dialogs and the video
 * window, so a cursor moved in one of them moves the others. File and device work goes through
 * attendi, which starts a worker thread under a modal progress dialog and reports whether the user
 * cancelled; device jobs wrap it in lavoraDispositivo, which also catches the worker's exception.
 * Opening sessions keeps a fixed order: parse, convert old data, recompute channels and distances,
 * find finish lines, pick the reference lap, then notify listeners. Preferences are copied into
 * the data structure at start-up and again after any import or reset.
 */
package i2m;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasParserTask;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasDataStructure.GPSPoint;
import i2m.DataStructure.danasTable.TableWindow;
import i2m.DataStructure.danasUtils.Internet;
import i2m.DataStructure.sessionViewer.SessionViewer;
import i2m.DataStructure.sessionViewer.SessionViewerGiri;
import i2m.Dialog.HelpDialog;
import i2m.Dialog.InserisciNomeDanas;
import i2m.export.DanasExportDialog;
import i2m.Dialog.CurvaCurvaDialog;
import i2m.Dialog.DanasCalibration;
import i2m.Dialog.FilterDialog;
import i2m.Dialog.GoogleMapsDemo;
import i2m.Dialog.OffsetDialog;
import i2m.Dialog.TraguardiManualiDialog;
import i2m.grafico.ContenitoreGrafico;
import i2m.mappa.Mappa2D;
import i2m.Dialog.QsDialog;
import i2m.onLine.CircuitDialog;
import i2m.onLine.CircuitDialogDasyX;
import i2m.onLine.DeviceConnection;
import i2m.onLine.FirmwareUpLoader2;
import i2m.onLine.FirmwareUpLoaderTpmsCan;
import i2m.onLine.SerialConnection;
import i2m.onLine.UnknownPortException;
import i2m.traguardi.Circuit;
import i2m.traguardi.SceltaCircuitoDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.IntSupplier;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Finestra principale: tabelle a sinistra, grafico e mappa a destra, menu delle funzioni.
 */
public class MainFrame extends JFrame {

	private static final String TITOLO = "DanasPro";
	private static final int VERSIONE_SOFTWARE = 100;

	private final DanasDataStructure ds;
	/**
	 * Created at field initialisation, so it exists before creaGrafico, creaMappa and creaVideo
	 * hand it on in the constructor.
	 */
	private final SincronizzatoreMappaGraficoVideo sincro = new SincronizzatoreMappaGraficoVideo();
	private ContenitoreGrafico grafico;
	private Mappa2D mappa;
	private TableWindow tableWindow;
	private SessionViewer sessionViewer;
	private SessionViewerGiri sessionViewerGiri;
	private JSplitPane divisoreSxDx;
	private JSplitPane divisoreSuGiu;
	/**
	 * Used only while grafico is still null; copiaPreferenze runs before creaGrafico in the
	 * constructor, so at start-up the filters are loaded for mode 1.
	 */
	private int modoAttuale = 1;

	/**
	 * Preferences and translations are set up before any Swing component is built, since every
	 * menu label goes through Language.string; a path given as first argument is opened as a
	 * session file replacing nothing.
	 */
	public static void main(final String[] args) {
		// Constructed before Language.init, which reads the preferred language from
		// DanasPreferences.
		new DanasPreferences();
		Language.init(DanasPreferences.getPrefLanguage());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame frame = new MainFrame();
				frame.setVisible(true);
				if (args.length > 0)
					frame.apriSessioni(new File(args[0]), false);
			}
		});
	}

	/**
	 * Order matters: the frame is registered with the singleton and preferences are copied first,
	 * the chart, map and video are built before the split panes that hold them, and the menus come
	 * last.
	 */
	public MainFrame() {
		super(TITOLO);
		ds = DanasDataStructure.getInstance();
		ds.setMainFrame(this);
		copiaPreferenze();

		creaGrafico();
		creaMappa();
		creaVideo();

		TableWindow.setDataStructure(ds);
		tableWindow = new TableWindow();
		sessionViewer = new SessionViewer();
		sessionViewer.setDataStructure(ds);
		sessionViewerGiri = new SessionViewerGiri();
		sessionViewerGiri.setDataStructure(ds);

		final JTabbedPane tabelle = new JTabbedPane();
		tabelle.addTab(Language.string("Tabella"), tableWindow);
		tabelle.addTab(Language.string("Sessioni"), sessionViewer);
		tabelle.addTab(Language.string("Giri"), sessionViewerGiri);
		// The session and lap viewers are refreshed only when their tab becomes the selected one.
		tabelle.addChangeListener(e -> {
			if (tabelle.getSelectedComponent() == sessionViewer)
				ds.forzaAggiornamentoSessionViewer();
			else if (tabelle.getSelectedComponent() == sessionViewerGiri)
				ds.forzaAggiornamentoLapViewer();
		});

		divisoreSuGiu = new JSplitPane(JSplitPane.VERTICAL_SPLIT, grafico, mappa);
		divisoreSuGiu.setDividerLocation(DanasPreferences.getPrefSuGiuSize());
		divisoreSxDx = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabelle, divisoreSuGiu);
		// The left pane is at most half the saved window width: a saved divider of 900 with a
		// width of 1400 gives 700.
		divisoreSxDx.setDividerLocation(Math.min(DanasPreferences.getPrefSxDxSize(), DanasPreferences.getPrefWidth() / 2));
		getContentPane().add(divisoreSxDx, BorderLayout.CENTER);

		JMenuBar barra = new JMenuBar();
		// Menus appear left to right in call order; creaMenuAggiornamenti comes after
		// creaMenuAiuto so it finds the Aiuto menu and appends to it.
		creaMenuFile(barra);
		creaMenuGiri(barra);
		creaMenuStrumenti(barra);
		creaMenuDispositivo(barra);
		creaMenuAiuto(barra);
		creaMenuAggiornamenti(barra);
		setJMenuBar(barra);

		setSize(DanasPreferences.getPrefWidth(), DanasPreferences.getPrefHeight());
		// The close button does nothing by itself; the listener below routes it through esci,
		// which stores sizes before exiting.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				esci();
			}
		});
	}

	public String getTitolo() {
		return TITOLO;
	}

	public int getVersioneSofware() {
		return VERSIONE_SOFTWARE;
	}

	// ---------------------------------------------------------------- File

	private void creaMenuFile(JMenuBar barra) {
		JMenu menu = new JMenu(Language.string("File"));
		JMenuItem apri = new JMenuItem(Language.string("Apri..."));
		// Apri replaces the open sessions, while Aggiungi below keeps them and appends the new
		// ones.
		apri.addActionListener(e -> {
			File f = scegliSessione();
			if (f != null)
				apriSessioni(f, false);
		});
		menu.add(apri);
		JMenuItem aggiungi = new JMenuItem(Language.string("Aggiungi sessioni..."));
		aggiungi.addActionListener(e -> {
			File f = scegliSessione();
			if (f != null)
				apriSessioni(f, true);
		});
		menu.add(aggiungi);
		menu.addSeparator();
		JMenuItem salva = new JMenuItem(Language.string("Salva..."));
		salva.addActionListener(e -> salvaSessioni(false));
		menu.add(salva);
		JMenuItem salvaSelezionate = new JMenuItem(Language.string("Salva selezionate..."));
		salvaSelezionate.addActionListener(e -> salvaSessioni(true));
		menu.add(salvaSelezionate);
		final JMenuItem salvaRiferimento = new JMenuItem(Language.string("Salva giro di riferimento..."));
		salvaRiferimento.addActionListener(e -> {
			// The reference lap goes to a .dat file through the same chooser and remembered
			// directory as sessions; Annulla calls interrompiSalvataggio.
			File f = scegliFileDaSalvare(DanasPreferences.OPEN_SESSIONI, "Sessioni", "dat");
			if (f != null)
				attendi(Language.string("Salvataggio file"), new Thread(() -> ds.saveDataDefaultLap(f)),
						ds::getPercentualeSalvataggio, ds::interrompiSalvataggio);
		});
		menu.add(salvaRiferimento);
		// The checkbox starts from the static flag of the data structure and writes each toggle
		// straight back.
		final JCheckBoxMenuItem giriAutomatici = new JCheckBoxMenuItem(Language.string("Salva giri automatici"),
				DanasDataStructure.getSalvaGiriAutomatici());
		giriAutomatici.addActionListener(e -> DanasDataStructure.setSalvaGiriAutomatici(giriAutomatici.isSelected()));
		menu.add(giriAutomatici);
		JMenuItem chiudi = new JMenuItem(Language.string("Chiudi sessioni"));
		chiudi.addActionListener(e -> {
			// Clearing is followed by REFRESH_ALL so every view redraws empty.
			ds.clearDataStructure();
			ds.setChange(ChangeType.REFRESH_ALL);
		});
		menu.add(chiudi);
		menu.addSeparator();
		JMenuItem esporta = new JMenuItem(Language.string("Esporta..."));
		esporta.addActionListener(e -> mostra(new DanasExportDialog(this)));
		menu.add(esporta);
		JMenu impostazioni = new JMenu(Language.string("Impostazioni"));
		JMenuItem esportaImpostazioni = new JMenuItem(Language.string("Esporta impostazioni..."));
		esportaImpostazioni.addActionListener(e -> {
			File f = scegliFileDaSalvare(DanasPreferences.SETTINGS_DIRECTORY, "Impostazioni", "xml");
			if (f != null)
				DanasPreferences.esporta(f);
		});
		impostazioni.add(esportaImpostazioni);
		JMenuItem importaImpostazioni = new JMenuItem(Language.string("Importa impostazioni..."));
		importaImpostazioni.addActionListener(e -> {
			File f = scegliImpostazioni();
			if (f != null) {
				DanasPreferences.importa(f);
				// Imported values reach the data structure and the chart only through
				// preferenzeCambiate.
				preferenzeCambiate();
			}
		});
		impostazioni.add(importaImpostazioni);
		JMenuItem esportaModo = new JMenuItem(Language.string("Esporta modo..."));
		esportaModo.addActionListener(e -> {
			File f = scegliFileDaSalvare(DanasPreferences.SETTINGS_DIRECTORY, "Impostazioni", "xml");
			// Only the mode currently shown in the chart is exported or imported.
			if (f != null)
				DanasPreferences.esportaModo(getModoAttuale(), f);
		});
		impostazioni.add(esportaModo);
		JMenuItem importaModo = new JMenuItem(Language.string("Importa modo..."));
		importaModo.addActionListener(e -> {
			File f = scegliImpostazioni();
			if (f != null) {
				DanasPreferences.importaModo(getModoAttuale(), f);
				preferenzeCambiate();
			}
		});
		impostazioni.add(importaModo);
		impostazioni.addSeparator();
		JMenuItem reset = new JMenuItem(Language.string("Reset impostazioni"));
		reset.addActionListener(e -> {
			DanasPreferences.resetAll();
			preferenzeCambiate();
		});
		impostazioni.add(reset);
		menu.add(impostazioni);
		JMenuItem nome = new JMenuItem(Language.string("Inserisci nome..."));
		nome.addActionListener(e -> mostra(new InserisciNomeDanas(this)));
		menu.add(nome);
		menu.addSeparator();
		JMenuItem esci = new JMenuItem(Language.string("Esci"));
		esci.addActionListener(e -> esci());
		menu.add(esci);
		// il giro di riferimento si salva solo se c'e'
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				salvaRiferimento.setEnabled(ds.getDefaultLap() != null);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		barra.add(menu);
	}

	/** Salva tutte le sessioni, o solo le selezionate, in un file .dat. */
	private void salvaSessioni(boolean soloSelezionate) {
		File f = scegliFileDaSalvare(DanasPreferences.OPEN_SESSIONI, "Sessioni", "dat");
		if (f == null)
			return;
		// Saving runs on a worker thread; the progress bar reads getPercentualeSalvataggio and
		// Annulla calls interrompiSalvataggio.
		attendi(Language.string("Salvataggio file"), new Thread(() -> ds.saveDataStructure(f, soloSelezionate)),
				ds::getPercentualeSalvataggio, ds::interrompiSalvataggio);
	}

	/**
	 * Chiede il file da scrivere e aggiunge l'estensione se manca. Sovrascrivere chiede conferma; un
	 * nome o una cartella non scrivibili sono rifiutati. Ritorna null se non c'e' file.
	 */
	private File scegliFileDaSalvare(String chiave, String descrizione, String estensione) {
		// The chooser opens in the directory last remembered under chiave.
		JFileChooser fc = new JFileChooser(DanasPreferences.getPrefDirectory(chiave));
		fc.setFileFilter(new FileNameExtensionFilter(descrizione, estensione));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		// The check is case-sensitive: "giro" with extension dat becomes "giro.dat".
		if (!f.getName().endsWith("." + estensione))
			f = new File(f.getPath() + "." + estensione);
		// Made absolute so getParentFile below is not null when only a bare file name was typed.
		if (!f.isAbsolute())
			f = new File(f.getAbsolutePath());
		// An existing writable file needs an explicit Yes; any other answer returns null.
		if (f.exists() && f.canWrite()) {
			int sovrascrivo = JOptionPane.showConfirmDialog(this, Language.string("Sovrascrivere il file esistente?"),
					Language.string("ATTENZIONE"), JOptionPane.YES_NO_OPTION);
			if (sovrascrivo != JOptionPane.YES_OPTION)
				return null;
		} else if (f.exists() || !f.getParentFile().exists() || !f.getParentFile().isDirectory()
				|| !f.getParentFile().canWrite()) {
			// Reached when the file exists but is not writable, or when its folder is missing, not
			// a folder, or not writable.
			JOptionPane.showMessageDialog(this, Language.string("Nome del file o percorso non valido"),
					Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// The directory is remembered only for an accepted file.
		DanasPreferences.setPrefDirectory(chiave, f.getParent());
		return f;
	}

	private File scegliImpostazioni() {
		JFileChooser fc = new JFileChooser(DanasPreferences.getPrefDirectory(DanasPreferences.SETTINGS_DIRECTORY));
		fc.setFileFilter(new FileNameExtensionFilter("Impostazioni", "xml"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		// The folder of the chosen file becomes the new starting folder for settings files.
		DanasPreferences.setPrefDirectory(DanasPreferences.SETTINGS_DIRECTORY, fc.getSelectedFile().getParent());
		return fc.getSelectedFile();
	}

	/**
	 * Dopo un import o un reset delle impostazioni: ricarica i filtri del modo attuale, copia di
	 * nuovo le preferenze nella struttura dati, rilegge le impostazioni del modo nel grafico e
	 * aggiorna tutto.
	 */
	private void preferenzeCambiate() {
		// Preferences are copied first so filters and data structure hold the new values before
		// the chart reloads its mode.
		copiaPreferenze();
		grafico.setModoAttuale(getModoAttuale());
	}

	/** Copia le preferenze nella struttura dati e carica i filtri del modo attuale. */
	private void copiaPreferenze() {
		DanasDataStructure.setOffsetGps(DanasPreferences.getPrefOffsetGPS());
		DanasDataStructure.setCalcolaSplitAuto(DanasPreferences.getPrefDisabilitaSplitAuto());
		DanasDataStructure.setModInterpolazione(DanasPreferences.getPrefInterpolazione());
		ds.setMostraSerpentello(DanasPreferences.getPrefSerpentello());
		ds.setMostraAllarmi(DanasPreferences.getPrefMostraAllarme());
		ds.setTemperaturaCelsius(DanasPreferences.getTemperaturaCelsius());
		ds.setVelocitakmh(DanasPreferences.getVelocitakmh());
		ds.setPressioneBar(DanasPreferences.getPressioneBar());
		ds.setApriPrimaSessione(DanasPreferences.getOpzioneApriPrima());
		ds.setApriUltimaSessione(DanasPreferences.getOpzioneApriUltima());
		ds.setApriBest(DanasPreferences.getOpzioneApriBest());
		ds.setAggiornaViewerSempre(DanasPreferences.getOpzioneAggiornaViewer());
		// Filters are loaded for getModoAttuale, which during construction is the field value
		// because the chart does not exist yet.
		DanasPreferences.aggiornaFiltri(getModoAttuale());
		ds.setNomiMulti();
	}

	private File scegliSessione() {
		JFileChooser fc = new JFileChooser(DanasPreferences.getPrefDirectory(DanasPreferences.OPEN_SESSIONI));
		fc.setFileFilter(new FileNameExtensionFilter("Sessioni", "dat"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		// The folder of the chosen file is remembered for the next open.
		DanasPreferences.setPrefDirectory(DanasPreferences.OPEN_SESSIONI, fc.getSelectedFile().getParent());
		return fc.getSelectedFile();
	}

	/**
	 * Carica il file di sessioni; con aggiungi le sessioni gia' aperte restano. Poi trova i giri,
	 * il giro di riferimento e avvisa tabelle, grafico e mappa.
	 */
	public void apriSessioni(File f, boolean aggiungi) {
		// Replacing also forgets the imported circuit, so finish lines of earlier files are not
		// applied to the new ones.
		if (!aggiungi) {
			ds.clearDataStructure();
			ds.setCircuitoImportato(null);
		}
		// Sessions are numbered from 1 to getNSessions and new ones take the ids after this count:
		// with 3 open and a file holding 2, they become 4 and 5.
		int sessioniPrima = ds.getNSessions();
		ds.setPercentualeApertura(0);
		// The static stop flag is reset before the parser starts; Annulla sets it to end the
		// parser.
		DanasParserTask.terminate = false;
		Thread lettura = new Thread(new DanasParserTask(f, "Fill", ds));
		// An exception in the parser only ends that thread and is printed with the file path;
		// attendi then closes normally and the count check below reports when nothing was loaded.
		lettura.setUncaughtExceptionHandler((t, e) -> System.err.println("ERROR in file: " + f.getAbsolutePath() + " " + e));
		if (!attendi(Language.string("Apertura file"), lettura, ds::getPercentualeApertura,
				() -> DanasParserTask.terminate = true)) {
			// After a cancel the sessions added by this load are removed from the highest id
			// downward, leaving ids 1 to sessioniPrima as before.
			for (int sid = ds.getNSessions(); sid > sessioniPrima; sid--)
				ds.removeSession(sid);
			ds.setChange(ChangeType.REFRESH_ALL);
			return;
		}
		ds.enableNotifier();
		// A file that adds no session stops here with a message and no further processing.
		if (ds.getNSessions() == sessioniPrima) {
			JOptionPane.showMessageDialog(this, Language.string("No sessions loaded!"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only the sessions just loaded are checked for the old data format.
		for (int sid = sessioniPrima + 1; sid <= ds.getNSessions(); sid++)
			if (ds.getSession(sid).isDatiFormatoVecchio())
				ds.getSession(sid).trasformaDatiVecchi();
		ds.setNomiMulti();
		ds.ricalcolaCanaliPresenti();
		ds.calcolaSpaziPercorsiSessioni(0);
		Circuit c = ds.getCircuitoImportato();
		GPSPoint p = ds.getPrimoPuntoGPS();
		// A circuit is searched only when none was imported, the data holds a GPS point and the
		// preference is on.
		if (c == null && p != null && DanasPreferences.getPrefTrovaTraguardi()) {
			// Exactly one nearby circuit is picked without asking; more than one opens the choice
			// dialog with the map; none leaves c null.
			int vicini = SceltaCircuitoDialog.numeroCircuitiVicini(p.getLat(), p.getLon());
			if (vicini == 1)
				c = SceltaCircuitoDialog.trovaCircuito(p.getLat(), p.getLon());
			else if (vicini > 1)
				mostra(new SceltaCircuitoDialog(this, mappa));
		}
		// c is non-null here for an imported circuit or a single nearby match.
		if (c != null)
			mappa.importaTraguardi(c);
		// The reference lap is chosen only after finish lines are set, and lap distances follow
		// it.
		ds.aggiornaDefaultLap();
		ds.calcolaSpaziPercorsiLap();
		ds.setChange(ChangeType.NEW_DATA);
		ds.setChange(ChangeType.REFRESH_ALL);
		// The video follows the reference session of the new data.
		aggiornaFileVideo();
	}

	/**
	 * Avvia il lavoro e mostra l'avanzamento finche' il thread non finisce. Annulla chiama
	 * interrompi. Ritorna false se e' stato annullato.
	 */
	public boolean attendi(String titolo, Thread lavoro, IntSupplier percentuale, Runnable interrompi) {
		// Modal: setVisible(true) below blocks until the timer disposes it, while the event thread
		// keeps running the timer and the Annulla button.
		final JDialog dialogo = new JDialog(this, titolo, true);
		final JProgressBar barra = new JProgressBar(0, 100);
		barra.setStringPainted(true);
		// A one-element array so the button's lambda can set the result that is returned.
		final boolean[] annullato = {false};
		JButton annulla = new JButton(Language.string("Annulla"));
		annulla.addActionListener(e -> {
			annullato[0] = true;
			// The button is disabled after the first press so interrompi runs once; the dialog
			// still stays open until the thread ends.
			annulla.setEnabled(false);
			interrompi.run();
		});
		dialogo.add(barra, BorderLayout.CENTER);
		dialogo.add(annulla, BorderLayout.SOUTH);
		dialogo.setSize(320, 100);
		dialogo.setLocationRelativeTo(this);
		// The window button cannot close it; it ends only when the thread is no longer alive.
		dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Every 100 ms the bar shows the current percentage and the dialog closes once the thread
		// has ended.
		Timer controllo = new Timer(100, e -> {
			barra.setValue(percentuale.getAsInt());
			if (!lavoro.isAlive())
				dialogo.dispose();
		});
		// il lavoro parte dopo gli eventi gia' in coda (il ricaricamento del grafico), non durante
		SwingUtilities.invokeLater(lavoro::start);
		// start is queued before the timer's first tick 100 ms later, so isAlive is never read
		// before the thread has started.
		controllo.start();
		dialogo.setVisible(true);
		controllo.stop();
		// True when Annulla was not pressed, even if the work itself failed.
		return !annullato[0];
	}

	/** Mostra un dialogo al centro della finestra. */
	public void mostra(java.awt.Window dialogo) {
		// Centred on the main window; a modal dialog blocks here until closed.
		dialogo.setLocationRelativeTo(this);
		dialogo.setVisible(true);
	}

	private void esci() {
		// Window size and both divider positions are stored so the next start restores them.
		DanasPreferences.setPrefWidth(getWidth());
		DanasPreferences.setPrefHeight(getHeight());
		DanasPreferences.setPrefSxDxSize(divisoreSxDx.getDividerLocation());
		DanasPreferences.setPrefSuGiuSize(divisoreSuGiu.getDividerLocation());
		System.exit(0);
	}

	// ---------------------------------------------------------------- Giri / Circuito

	private void creaMenuGiri(JMenuBar barra) {
		JMenu menu = new JMenu(Language.string("Giri"));
		JMenuItem scelta = new JMenuItem(Language.string("Scelta circuito"));
		// Reference lap and views are refreshed after mostra returns.
		scelta.addActionListener(e -> {
			mostra(new SceltaCircuitoDialog(this, getMappa()));
			ds.aggiornaDefaultLap();
			ds.setChange(ChangeType.REFRESH_ALL);
		});
		menu.add(scelta);
		JMenuItem manuali = new JMenuItem(Language.string("Inserisci giri manualmente"));
		manuali.addActionListener(e -> {
			TraguardiManualiDialog d = new TraguardiManualiDialog(this);
			// The dialog follows the shared cursor; rimuoviAllaChiusura detaches it when it
			// closes.
			d.setMultisincro(sincro);
			rimuoviAllaChiusura(d);
			mostra(d);
		});
		menu.add(manuali);
		JMenuItem offset = new JMenuItem(Language.string("Offset GPS"));
		offset.addActionListener(e -> mostra(new OffsetDialog(this)));
		menu.add(offset);
		JMenuItem curvaCurva = new JMenuItem(Language.string("Modifica dinamica dei parametri"));
		curvaCurva.addActionListener(e -> {
			CurvaCurvaDialog d = new CurvaCurvaDialog(this);
			rimuoviAllaChiusura(d);
			d.setMultisincro(sincro);
			// A dialog that is not displayable after construction is not shown and is detached at
			// once, since no windowClosed event will come for it.
			if (d.isDisplayable())
				mostra(d);
			else
				sincro.removeChangeListener(d);
		});
		menu.add(curvaCurva);
		menu.addSeparator();
		JMenuItem rimuovi = new JMenuItem(Language.string("Rimuovi giri"));
		rimuovi.addActionListener(e -> ds.removeAllLaps());
		menu.add(rimuovi);
		barra.add(menu);
	}

	/** I dialoghi collegati al sincronizzatore non si staccano da soli: lo si fa alla chiusura. */
	private void rimuoviAllaChiusura(final JDialog dialogo) {
		dialogo.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The cast needs the dialog to implement ChangeListener; windowClosed arrives
				// after the dialog is disposed.
				sincro.removeChangeListener((ChangeListener) dialogo);
			}
		});
	}

	/**
	 * Ricalcola i giri delle sessioni dopo startingSession con il circuito importato per ultimo.
	 */
	public void calcolaNuoviGiri(int startingSession) {
		// Delegates to the map, which holds the finish lines of the last imported circuit.
		mappa.calcolaGiri(startingSession);
	}

	/** Aggiorna tabella, grafico e mappa dopo l'inserimento manuale dei tempi. */
	public void aggiornaTabellaTempi() {
		// Reference lap first, then the tables, then REFRESH_ALL for the other views.
		mappa.aggiornaGiroRiferimento();
		TableWindow.refreshAll();
		ds.setChange(ChangeType.REFRESH_ALL);
	}

	// ---------------------------------------------------------------- Strumenti

	private void creaMenuStrumenti(JMenuBar barra) {
		JMenu menu = new JMenu(Language.string("Strumenti"));
		JMenuItem filtri = new JMenuItem(Language.string("Configurazione filtri"));
		filtri.addActionListener(e -> mostra(new FilterDialog(this)));
		menu.add(filtri);
		JMenuItem calibrazione = new JMenuItem(Language.string("Calibrazione velocità Dasy4"));
		calibrazione.addActionListener(e -> new DanasCalibration(this).showDialog());
		menu.add(calibrazione);
		// The demo item exists only when the debug preference is on while the menu is built.
		if (DanasPreferences.getPrefDebug()) {
			JMenuItem mappaSatellite = new JMenuItem("GoogleMapsDemo");
			mappaSatellite.addActionListener(e -> {
				try {
					GoogleMapsDemo.main(new String[0]);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			});
			menu.add(mappaSatellite);
		}
		barra.add(menu);
	}

	// ---------------------------------------------------------------- Dispositivo

	private void creaMenuDispositivo(JMenuBar barra) {
		final JMenu menu = new JMenu(Language.string("Dispositivo"));
		final JMenu porte = new JMenu(Language.string("Porta"));
		final JMenu tipi = new JMenu(Language.string("Tipo dispositivo"));
		ButtonGroup gruppoTipi = new ButtonGroup();
		// The item index is the type code saved by setUltimoDevice, so NOMI_DISPOSITIVI must stay
		// in DeviceConnection's type order.
		for (int tipo = 0; tipo < NOMI_DISPOSITIVI.length; tipo++) {
			final int t = tipo;
			JRadioButtonMenuItem voce = new JRadioButtonMenuItem(NOMI_DISPOSITIVI[tipo]);
			voce.setSelected(tipo == DanasPreferences.getUltimoDevice());
			voce.addActionListener(e -> DanasPreferences.setUltimoDevice(t));
			gruppoTipi.add(voce);
			tipi.add(voce);
		}
		final JMenuItem scaricaTutto = new JMenuItem(Language.string("Scarica tutti i dati..."));
		scaricaTutto.addActionListener(e -> scaricaDatiDispositivo());
		final JMenuItem scaricaSessioni = new JMenuItem(Language.string("Scarica sessioni scelte..."));
		scaricaSessioni.addActionListener(e -> scaricaSessioniDispositivo());
		final JMenuItem formatta = new JMenuItem(Language.string("Formatta memoria"));
		formatta.addActionListener(e -> formattaDispositivo());
		final JMenuItem impulsi = new JMenuItem(Language.string("Impulsi sensori..."));
		impulsi.addActionListener(e -> impulsiDispositivo());
		final JMenuItem versione = new JMenuItem(Language.string("Versione firmware"));
		versione.addActionListener(e -> mostraDaDispositivo(Language.string("Versione firmware"), DeviceConnection::leggiVersione));
		final JMenuItem interne = new JMenuItem(Language.string("Impostazioni interne..."));
		interne.addActionListener(e -> impostazioniInterneDispositivo());
		final JMenuItem giroProva = new JMenuItem(Language.string("Giro di prova"));
		// Sends the test lap and returns a fixed text to show.
		giroProva.addActionListener(e -> mostraDaDispositivo(Language.string("Giro di prova"), d -> {
			d.scriviTestLap();
			return Language.string("Giro di prova inviato");
		}));
		JMenuItem datiInLinea = new JMenuItem(Language.string("Dati in linea"));
		datiInLinea.addActionListener(e -> mostraDaDispositivo(Language.string("Dati in linea"), DeviceConnection::readOnLineData));
		final JMenuItem inviaTc = new JMenuItem(Language.string("Invia circuito TC..."));
		inviaTc.addActionListener(e -> inviaCircuitoTc());
		final JMenuItem leggiTc = new JMenuItem(Language.string("Leggi circuito TC"));
		leggiTc.addActionListener(e -> mostraDaDispositivo(Language.string("Leggi circuito TC"), d -> {
			Circuit c = d.LeggiCircuito();
			// The split count is the number of crossings minus one: 4 crossings are shown as 3.
			return Language.string("Circuito") + ": " + c.getNome() + "\n"
					+ Language.string("Split") + ": " + (c.numeroAttraversamenti() - 1) + "\n"
					+ Language.string(d.isRegistrazioneAttiva() ? "Registrazione attiva" : "Registrazione disattivata") + "\n"
					+ Language.string("DOP minima") + ": " + d.getDopMinima();
		}));
		JMenuItem miniLap = new JMenuItem(Language.string("Configurazione MiniLAP"));
		miniLap.addActionListener(e -> {
			try {
				// Opened on the saved serial port; an unknown port is shown as an error instead of
				// opening the dialog.
				mostra(new CircuitDialog(this, DanasPreferences.getPrefCom()));
			} catch (UnknownPortException ex) {
				erroreDispositivo(ex);
			}
		});
		JMenuItem dasyX = new JMenuItem(Language.string("Configurazione circuiti DasyX"));
		dasyX.addActionListener(e -> {
			try {
				mostra(new CircuitDialogDasyX(this, DanasPreferences.getPrefCom()));
			} catch (UnknownPortException ex) {
				erroreDispositivo(ex);
			}
		});
		JMenuItem qs = new JMenuItem(Language.string("Quick Shifter"));
		// The quick shifter dialog receives the serial ports available at the moment of the click.
		qs.addActionListener(e -> mostra(new QsDialog(this, SerialConnection.getAvailablePorts().toArray(new String[0]))));
		JMenuItem firmwareDasyX = new JMenuItem(Language.string("Firmware Dasy-X..."));
		firmwareDasyX.addActionListener(e -> {
			FirmwareUpLoader2 f = new FirmwareUpLoader2(this);
			// The uploader is shown only when it reported no file error.
			if (!f.getErroreFile())
				mostra(f);
		});
		JMenuItem firmwareTpms = new JMenuItem(Language.string("Firmware TPMS/Can..."));
		firmwareTpms.addActionListener(e -> mostra(new FirmwareUpLoaderTpmsCan(this)));

		// Le porte si rileggono a ogni apertura del menu; le voci seguono il tipo scelto.
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// Port items are rebuilt on every opening, so ports plugged in later appear.
				porte.removeAll();
				ButtonGroup gruppoPorte = new ButtonGroup();
				for (final String porta : SerialConnection.getAvailablePorts()) {
					JRadioButtonMenuItem voce = new JRadioButtonMenuItem(porta);
					// The saved port, if still present, is shown as selected.
					voce.setSelected(porta.equals(DanasPreferences.getPrefCom()));
					voce.addActionListener(a -> DanasPreferences.setPrefCom(porta));
					gruppoPorte.add(voce);
					porte.add(voce);
				}
				if (porte.getItemCount() == 0)
					porte.add(new JMenuItem(Language.string("Nessuna porta seriale"))).setEnabled(false);
				int tipo = DanasPreferences.getUltimoDevice();
				// Items follow the saved type: with TC only the two TC items are enabled among
				// these, while download all, format and on-line data stay enabled for every type.
				scaricaSessioni.setEnabled(tipo == DeviceConnection.DASY6 || tipo == DeviceConnection.MINILAP);
				impulsi.setEnabled(tipo == DeviceConnection.DASY4 || tipo == DeviceConnection.DASY6
						|| tipo == DeviceConnection.DAE);
				versione.setEnabled(tipo == DeviceConnection.DASY6);
				interne.setEnabled(tipo == DeviceConnection.DASY6);
				giroProva.setEnabled(tipo == DeviceConnection.DASY6);
				inviaTc.setEnabled(tipo == DeviceConnection.TC);
				leggiTc.setEnabled(tipo == DeviceConnection.TC);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		menu.add(porte);
		menu.add(tipi);
		menu.addSeparator();
		menu.add(scaricaTutto);
		menu.add(scaricaSessioni);
		menu.add(formatta);
		menu.add(impulsi);
		menu.add(versione);
		menu.add(interne);
		menu.add(giroProva);
		menu.add(datiInLinea);
		menu.addSeparator();
		menu.add(miniLap);
		menu.add(dasyX);
		menu.add(inviaTc);
		menu.add(leggiTc);
		menu.add(qs);
		menu.addSeparator();
		menu.add(firmwareDasyX);
		menu.add(firmwareTpms);
		barra.add(menu);
	}

	/** Nomi dei tipi nell'ordine di DeviceConnection (DASY4, MINILAP, DASY6, DAE, TC). */
	private static final String[] NOMI_DISPOSITIVI = {"Dasy4", "MiniLAP", "Dasy6 / Dasy-X / Chrome", "DAE", "TC"};

	/** Annulla del lavoro in corso sul dispositivo. */
	private volatile boolean annullaDispositivo;

	/** Un passo del lavoro sul dispositivo, eseguito fuori dall'EDT. */
	private interface LavoroDispositivo {
		void esegui(DeviceConnection dc) throws Exception;
	}

	/**
	 * Esegue il lavoro su un thread con la finestra di avanzamento (percentuale di download di dc).
	 * Annulla ferma il download. In caso di errore il messaggio e' mostrato e torna false.
	 */
	private boolean lavoraDispositivo(String titolo, final DeviceConnection dc, final LavoroDispositivo lavoro) {
		// Reset for each job so a cancel of a previous job does not stop this one.
		annullaDispositivo = false;
		// attendi returns only after the thread has ended, so this slot is read once the worker
		// has finished.
		final Exception[] errore = {null};
		Thread t = new Thread(() -> {
			try {
				lavoro.esegui(dc);
			} catch (Exception e) {
				e.printStackTrace();
				errore[0] = e;
			}
		});
		// stopDownloading aspetta la fine del thread di download, quindi non sull'EDT
		boolean finito = attendi(titolo, t, dc::getDownloadProgress, () -> {
			// The flag is set first so the worker's waiting loops stop even while stopDownloading
			// is still running.
			annullaDispositivo = true;
			new Thread(dc::stopDownloading).start();
		});
		// A failure wins over a cancel: its message is shown and false is returned.
		if (errore[0] != null) {
			erroreDispositivo(errore[0]);
			return false;
		}
		return finito;
	}

	/** Un comando al dispositivo che torna il testo da mostrare. */
	private interface LetturaDispositivo {
		String leggi(DeviceConnection dc) throws Exception;
	}

	/** Si collega, esegue il comando e mostra il testo che torna. */
	private void mostraDaDispositivo(String titolo, final LetturaDispositivo lettura) {
		// The device type is read on the event thread before the worker starts.
		final int tipo = DanasPreferences.getUltimoDevice();
		DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		final String[] testo = {null};
		boolean ok = lavoraDispositivo(titolo, dc, d -> {
			d.connect(tipo);
			testo[0] = lettura.leggi(d);
		});
		// The connection is closed on success, failure and cancel alike.
		disconnettiDispositivo(dc);
		if (ok)
			JOptionPane.showMessageDialog(this, testo[0], titolo, JOptionPane.INFORMATION_MESSAGE);
	}

	private void erroreDispositivo(Exception e) {
		// Falls back to toString when the exception has no message, so the box is never empty.
		JOptionPane.showMessageDialog(this, e.getMessage() != null ? e.getMessage() : e.toString(),
				Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
	}

	private void disconnettiDispositivo(DeviceConnection dc) {
		try {
			// TC devices are closed with their own call, chosen from the saved type.
			if (DanasPreferences.getUltimoDevice() == DeviceConnection.TC)
				dc.disconnectTc();
			else
				dc.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Chiede il file .dat in cui scaricare, nella cartella dei download. */
	private File scegliFileScarico() {
		JFileChooser fc = new JFileChooser(DanasPreferences.getPrefDirectory(DanasPreferences.DOWNLOAD_DIRECTORY));
		fc.setFileFilter(new FileNameExtensionFilter("Sessioni", "dat"));
		// The suggested name is Download_ followed by the current date and time as
		// yyyyMMdd_HHmmss.
		fc.setSelectedFile(new File(fc.getCurrentDirectory(),
				new SimpleDateFormat("'Download_'yyyyMMdd_HHmmss'.dat'").format(new Date())));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		if (!f.getName().endsWith(".dat"))
			f = new File(f.getPath() + ".dat");
		// Taken from the absolute file so a bare typed name still has a parent folder to remember.
		DanasPreferences.setPrefDirectory(DanasPreferences.DOWNLOAD_DIRECTORY, f.getAbsoluteFile().getParent());
		return f;
	}

	/** Scarica tutti i dati memorizzati, li converte e li apre come sessioni. */
	private void scaricaDatiDispositivo() {
		final File f = scegliFileScarico();
		if (f == null)
			return;
		final int tipo = DanasPreferences.getUltimoDevice();
		DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		// Connects, starts the download into the chosen file and polls every 100 ms until progress
		// reaches 100 or Annulla is pressed.
		boolean ok = lavoraDispositivo(Language.string("Scarico dati"), dc, d -> {
			d.connect(tipo);
			d.startDownloadingStoredData(f.getPath());
			while (!annullaDispositivo && d.getDownloadProgress() != 100)
				Thread.sleep(100);
			// 100 arriva dopo la conversione; si aspetta che il download legga il READY finale
			d.stopDownloading();
		});
		disconnettiDispositivo(dc);
		// The downloaded file replaces the open sessions.
		if (ok)
			apriSessioni(f, false);
	}

	/**
	 * Righe del riassunto: SESS,numero,ddmmyy,hhmmss inizio,hhmmss fine,inizio memoria,fine memoria.
	 */
	private DefaultListModel<RiassuntoSessione> leggiRiassunto(File f, boolean miniLap2) throws IOException {
		DefaultListModel<RiassuntoSessione> lista = new DefaultListModel<>();
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			for (String riga; (riga = in.readLine()) != null;) {
				String[] campi = riga.split(",");
				// Lines with fewer than seven fields or another first field are skipped.
				if (campi.length < 7 || !campi[0].equals("SESS"))
					continue;
				// The same session number serves as id and as MiniLAP session number.
				RiassuntoSessione s = new RiassuntoSessione(Integer.parseInt(campi[1]));
				s.setNumeroSessioneMini(Integer.parseInt(campi[1]));
				s.setData(campi[2]);
				s.setInizio(campi[3]);
				s.setFine(campi[4]);
				s.setInizioMemoriaDasy(Integer.parseInt(campi[5]));
				s.setFineMemoriaDasy(Integer.parseInt(campi[6]));
				// Exactly one preview flag is set, chosen by the MiniLAP 2 flag of the connection.
				s.setPreviewDasy(!miniLap2);
				s.setPreviewMini(miniLap2);
				lista.addElement(s);
			}
		}
		return lista;
	}

	/** Legge l'elenco delle sessioni, scarica quelle scelte e le apre. */
	private void scaricaSessioniDispositivo() {
		final int tipo = DanasPreferences.getUltimoDevice();
		final DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		final File[] riassunto = {null};
		// First job: connect and fetch the summary file; every early return below also
		// disconnects.
		if (!lavoraDispositivo(Language.string("Lettura sessioni"), dc, d -> {
			d.connect(tipo);
			riassunto[0] = d.downloadRiassunto();
		})) {
			disconnettiDispositivo(dc);
			return;
		}
		final DefaultListModel<RiassuntoSessione> lista;
		try {
			// isMinilap2 is read after the connection made by the first job.
			lista = leggiRiassunto(riassunto[0], dc.isMinilap2());
		} catch (IOException e) {
			disconnettiDispositivo(dc);
			erroreDispositivo(e);
			return;
		}
		if (lista.isEmpty()) {
			disconnettiDispositivo(dc);
			JOptionPane.showMessageDialog(this, Language.string("Nessuna sessione nel dispositivo"));
			return;
		}
		JList<RiassuntoSessione> elenco = new JList<>(lista);
		// All sessions start selected.
		elenco.setSelectionInterval(0, lista.size() - 1);
		JScrollPane scorri = new JScrollPane(elenco);
		scorri.setPreferredSize(new Dimension(360, 200));
		// Cancel or an empty selection ends here after disconnecting.
		if (JOptionPane.showConfirmDialog(this, scorri, Language.string("Sessioni da scaricare"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
				|| elenco.isSelectionEmpty()) {
			disconnettiDispositivo(dc);
			return;
		}
		// Indices into lista, passed with lista so the download finds each session's memory range.
		final int[] scelte = elenco.getSelectedIndices();
		final File f = scegliFileScarico();
		if (f == null) {
			disconnettiDispositivo(dc);
			return;
		}
		// The second job reuses the connection of the first and does not connect again.
		boolean ok = lavoraDispositivo(Language.string("Scarico sessioni"), dc, d -> {
			d.startDownloadSessioni(f.getPath(), scelte, lista, false);
			// alla fine converte e disconnette
			while (!annullaDispositivo && d.isConnected())
				Thread.sleep(100);
		});
		disconnettiDispositivo(dc);
		if (ok)
			apriSessioni(f, false);
	}

	private void formattaDispositivo() {
		// Formatting needs an explicit Yes.
		if (JOptionPane.showConfirmDialog(this, Language.string("Tutti i dati del dispositivo verranno cancellati. Proseguire?"),
				Language.string("ATTENZIONE"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		final int tipo = DanasPreferences.getUltimoDevice();
		DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		boolean ok = lavoraDispositivo(Language.string("Formattazione"), dc, d -> {
			d.connect(tipo);
			d.format(tipo);
		});
		disconnettiDispositivo(dc);
		if (ok)
			JOptionPane.showMessageDialog(this, Language.string("Memoria formattata"));
	}

	/**
	 * Legge gli impulsi per giro dei sensori di velocita' e dei giri motore e li riscrive. Per il DAE
	 * anche la frequenza; il numero dei canali resta quello letto.
	 */
	private void impulsiDispositivo() {
		final int tipo = DanasPreferences.getUltimoDevice();
		DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		// Slots 0 to 2 hold the editable pulse counts; slots 3 to 5 hold DAE values that are read
		// and written back unchanged.
		final int[] valori = new int[6];
		final boolean[] frequenza10Hz = {false};
		if (lavoraDispositivo(Language.string("Lettura impostazioni"), dc, d -> {
			d.connect(tipo);
			if (tipo == DeviceConnection.DAE) {
				valori[0] = d.getDaeImpulsiVel1();
				valori[1] = d.getDaeImpulsiVel2();
				valori[2] = d.getDaeImpulsiRpm();
				valori[3] = d.getDaeRpm();
				valori[4] = d.getDaeVel();
				valori[5] = d.getDaeAnalog();
				// The checkbox state is the opposite of the 5 Hz flag read from the device.
				frequenza10Hz[0] = !d.isDaeFrequency5Hz();
			} else {
				valori[0] = d.getImpulseSpeed1();
				valori[1] = d.getImpulseSpeed2();
				valori[2] = d.getImpulseRpm();
			}
		})) {
			// Each spinner accepts 0 to 65535, the unsigned 16-bit range.
			JSpinner velocita1 = new JSpinner(new SpinnerNumberModel(valori[0], 0, 65535, 1));
			JSpinner velocita2 = new JSpinner(new SpinnerNumberModel(valori[1], 0, 65535, 1));
			JSpinner giri = new JSpinner(new SpinnerNumberModel(valori[2], 0, 65535, 1));
			JCheckBox dieciHz = new JCheckBox(Language.string("Frequenza 10 Hz"), frequenza10Hz[0]);
			JPanel pannello = new JPanel(new GridLayout(0, 2, 5, 5));
			pannello.add(new JLabel(Language.string("Impulsi velocita' 1")));
			pannello.add(velocita1);
			pannello.add(new JLabel(Language.string("Impulsi velocita' 2")));
			pannello.add(velocita2);
			pannello.add(new JLabel(Language.string("Impulsi giri motore")));
			pannello.add(giri);
			if (tipo == DeviceConnection.DAE)
				pannello.add(dieciHz);
			if (JOptionPane.showConfirmDialog(this, pannello, Language.string("Impulsi sensori"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
				lavoraDispositivo(Language.string("Scrittura impostazioni"), dc, d -> {
					int v1 = (Integer) velocita1.getValue();
					int v2 = (Integer) velocita2.getValue();
					int rpm = (Integer) giri.getValue();
					if (tipo == DeviceConnection.DAE) {
						// The three unchanged DAE values go first, then the edited rpm and speed
						// pulses.
						d.setDaeSettings(valori[3], valori[4], valori[5], rpm, v1, v2);
						d.setDaeFrequency10Hz(dieciHz.isSelected());
					} else
						d.setSettings(v1, v2, rpm);
				});
		}
		// Disconnects whether or not anything was written.
		disconnettiDispositivo(dc);
	}

	/** Legge le impostazioni interne (Dasy6) e, con OK, riscrive il testo modificato. */
	private void impostazioniInterneDispositivo() {
		final int tipo = DanasPreferences.getUltimoDevice();
		DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		final String[] impostazioni = {null};
		if (lavoraDispositivo(Language.string("Lettura impostazioni"), dc, d -> {
			d.connect(tipo);
			impostazioni[0] = d.leggiInternalSettings();
		})) {
			// Pre-filled with the text read; Cancel gives null and nothing is written.
			final String nuove = JOptionPane.showInputDialog(this, Language.string("Impostazioni interne"), impostazioni[0]);
			if (nuove != null)
				lavoraDispositivo(Language.string("Scrittura impostazioni"), dc, d -> d.scriviInternalSettings(nuove));
		}
		disconnettiDispositivo(dc);
	}

	/** Invia al TC il circuito di un file .cir, con la registrazione attiva o no e la DOP minima. */
	private void inviaCircuitoTc() {
		// The chooser starts in the working directory, not in a remembered one.
		JFileChooser fc = new JFileChooser(".");
		fc.setFileFilter(new FileNameExtensionFilter("Circuiti", "cir"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		final int tipo = DanasPreferences.getUltimoDevice();
		DeviceConnection dc = new DeviceConnection(DanasPreferences.getPrefCom());
		// The circuit is loaded before connecting; the checkbox and spinner start from dc's values
		// after loading.
		final Circuit circuito = dc.caricaDaFile(fc.getSelectedFile());
		JCheckBox attiva = new JCheckBox(Language.string("Registrazione attiva"), dc.isRegistrazioneAttiva());
		JSpinner dop = new JSpinner(new SpinnerNumberModel(dc.getDopMinima(), 0, 999, 1));
		JPanel pannello = new JPanel(new GridLayout(0, 1, 5, 5));
		pannello.add(attiva);
		pannello.add(new JLabel(Language.string("DOP minima")));
		pannello.add(dop);
		// The confirmation dialog is titled with the circuit name.
		if (JOptionPane.showConfirmDialog(this, pannello, circuito.getNome(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		boolean ok = lavoraDispositivo(Language.string("Invio circuito"), dc, d -> {
			d.connect(tipo);
			// la barra e' quella di lavoraDispositivo, che segue l'avanzamento di dc
			d.inviaCircuito(circuito, attiva.isSelected(), (Integer) dop.getValue(), null);
		});
		disconnettiDispositivo(dc);
		if (ok)
			JOptionPane.showMessageDialog(this, Language.string("Circuito inviato"));
	}

	// ---------------------------------------------------------------- Aiuto

	private void creaMenuAiuto(JMenuBar barra) {
		JMenu menu = new JMenu(Language.string("Aiuto"));
		JMenuItem opzioniMappa = new JMenuItem(Language.string("Opzioni mappa"));
		opzioniMappa.addActionListener(e -> {
			HelpDialog aiuto = new HelpDialog(this);
			// The help dialog is sized explicitly before it is centred and shown.
			aiuto.setSize(600, 500);
			mostra(aiuto);
		});
		menu.add(opzioniMappa);
		barra.add(menu);
	}

	/**
	 * Aiuto > Verifica aggiornamenti, e la verifica silenziosa all'avvio.
	 */
	private void creaMenuAggiornamenti(JMenuBar barra) {
		JMenu menu = null;
		// Matches on the translated text, which Language.string returns unchanged for the same
		// key, so it finds the menu made by creaMenuAiuto; the last match wins.
		for (int i = 0; i < barra.getMenuCount(); i++)
			if (barra.getMenu(i).getText().equals(Language.string("Aiuto")))
				menu = barra.getMenu(i);
		// Without an Aiuto menu a new one is added at the end of the bar.
		if (menu == null) {
			menu = new JMenu(Language.string("Aiuto"));
			barra.add(menu);
		}
		JMenuItem verifica = new JMenuItem(Language.string("Verifica aggiornamenti"));
		verifica.addActionListener(e -> Internet.gestisciAggiornamentoSoftware(false, true));
		menu.add(verifica);
		// Runs while the frame is being built, before it is shown.
		Internet.gestisciAggiornamentoSoftware(true, true);
	}

	// ---------------------------------------------------------------- grafico (chart)

	private void creaGrafico() {
		grafico = new ContenitoreGrafico(sincro);
	}

	public ContenitoreGrafico getContenitoreGrafico() {
		return grafico;
	}

	public int getModoAttuale() {
		// Delegates to the chart once it exists.
		return grafico == null ? modoAttuale : grafico.getModoAttuale();
	}

	public boolean getModoSpazio() {
		return grafico.getModoSpazio();
	}

	public boolean getFftMode() {
		return grafico.getFftMode();
	}

	public boolean getFftSelezione() {
		return grafico.getFftSelezione();
	}

	public double getFftStart() {
		return grafico.getFftStart();
	}

	public double getFftStop() {
		return grafico.getFftStop();
	}

	public void traslaCurve() {
		grafico.traslaCurve();
	}

	public boolean getVisualizzazioneGrafico() {
		return grafico.getVisualizzazioneGrafico();
	}

	// ---------------------------------------------------------------- mappa (map)

	private void creaMappa() {
		mappa = new Mappa2D(sincro);
	}

	public Mappa2D getMappa() {
		return mappa;
	}

	// ---------------------------------------------------------------- tabelle (tables)

	public TableWindow getTableWindow() {
		return tableWindow;
	}

	public void apriModificaSettaggi(File f, int sid) {
		// The settings dialog is modal, so this call returns only after it closes.
		i2m.Dialog.ModificaSettaggiDialog d = new i2m.Dialog.ModificaSettaggiDialog(this, f, sid);
		d.setLocationRelativeTo(this);
		d.setVisible(true);
	}

	// ---------------------------------------------------------------- video

	private JDialog finestraVideo;
	private JPanel pannelloVideo;
	private JPanel riquadriVideo;
	private PannelloVideo video;
	/**
	 * Part of the window only while the Confronto button is selected.
	 */
	private PannelloVideo videoConfronto;
	private JButton riproduciVideo;
	private JToggleButton confrontoVideo;
	private JLabel tempoVideo;

	/**
	 * Finestra video della finestra principale: il video della sessione di riferimento al tempo
	 * del cursore condiviso e, con il confronto attivo, accanto quello della sessione del giro di
	 * confronto. Riprodotto, il video sposta il cursore di grafico e mappa.
	 */
	private void creaVideo() {
		video = new PannelloVideo();
		// Each frame played calls videoRiprodotto, which moves the shared cursor.
		video.setAscoltatore(this::videoRiprodotto);
		videoConfronto = new PannelloVideo();
		// One row with any number of columns: one or two videos share the width equally, 4 pixels
		// apart.
		riquadriVideo = new JPanel(new GridLayout(1, 0, 4, 0));
		riquadriVideo.add(video);

		riproduciVideo = new JButton(Language.string("Play"));
		riproduciVideo.addActionListener(e -> {
			// Play and pause follow the main video's state and act on both videos together.
			if (video.isInRiproduzione()) {
				fermaVideo();
			} else {
				video.riproduci();
				videoConfronto.riproduci();
			}
		});
		confrontoVideo = new JToggleButton(Language.string("Confronto"));
		confrontoVideo.addActionListener(e -> {
			if (confrontoVideo.isSelected()) {
				riquadriVideo.add(videoConfronto);
				// The compare panel is opened empty, then aggiornaFileVideoCompare loads the
				// compare lap's file if it has one.
				videoConfronto.apri(null);
				aggiornaFileVideoCompare();
			} else {
				videoConfronto.chiudi();
				riquadriVideo.remove(videoConfronto);
			}
			// Adding or removing a panel needs a new layout pass and repaint to show.
			riquadriVideo.revalidate();
			riquadriVideo.repaint();
		});
		tempoVideo = new JLabel();
		JPanel comandi = new JPanel(new FlowLayout(FlowLayout.LEFT));
		comandi.add(riproduciVideo);
		comandi.add(confrontoVideo);
		comandi.add(tempoVideo);

		pannelloVideo = new JPanel(new BorderLayout());
		pannelloVideo.add(riquadriVideo, BorderLayout.CENTER);
		pannelloVideo.add(comandi, BorderLayout.SOUTH);

		// Not modal, so it stays open beside the main window.
		finestraVideo = new JDialog(this, Language.string("Video"), false);
		finestraVideo.add(pannelloVideo);
		finestraVideo.setBounds((int) DanasPreferences.getVideoPositionX(), (int) DanasPreferences.getVideoPositionY(),
				(int) DanasPreferences.getVideoWidth(), (int) DanasPreferences.getVideoHeight());
		// Moving or resizing stores the new bounds at once, restored at the next start.
		finestraVideo.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				DanasPreferences.setVideoPositionX(finestraVideo.getX());
				DanasPreferences.setVideoPositionY(finestraVideo.getY());
			}

			@Override
			public void componentResized(ComponentEvent e) {
				DanasPreferences.setVideoWidth(finestraVideo.getWidth());
				DanasPreferences.setVideoHeight(finestraVideo.getHeight());
			}
		});
		finestraVideo.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window pauses both videos.
				fermaVideo();
			}
		});

		// il grafico o la mappa spostano il cursore: il video mostra il fotogramma di quel tempo
		sincro.addChangeListener(e -> {
			// Changes made by the video itself, or with video updates turned off, are ignored so
			// the video does not seek back to where it is playing.
			if (sincro.getGeneratore() == sincro.VIDEO || !sincro.getAggiornaVideo())
				return;
			// Paused before seeking so it shows the frame of the new cursor time.
			fermaVideo();
			aggiornaPosizioneVideo();
		});
		ds.addChangeListener(e -> {
			ChangeType c = ds.getChange();
			// A new reference session or removed data reloads the file, a new reference lap only
			// repositions; both run after the current notification.
			if (c == ChangeType.SET_REF_SESSION || c == ChangeType.REMOVE_DATA)
				SwingUtilities.invokeLater(this::aggiornaFileVideo);
			else if (c == ChangeType.SET_REF_LAP)
				SwingUtilities.invokeLater(this::aggiornaPosizioneVideo);
		});
		// Every 200 ms, while the window is visible, the button text and time label follow the
		// videos.
		new Timer(200, e -> {
			if (!finestraVideo.isVisible())
				return;
			riproduciVideo.setText(video.isInRiproduzione() ? Language.string("Pausa") : Language.string("Play"));
			String t = testoTempoVideo(video);
			if (isVideoCompareActive())
				t += "   " + testoTempoVideo(videoConfronto);
			tempoVideo.setText(t);
		}).start();
	}

	/** Ricarica il video della sessione di riferimento; senza video la finestra si chiude. */
	public void aggiornaFileVideo() {
		DanasSession s = ds.getDefaultSession();
		if (s == null || !s.hasVideo()) {
			fermaVideo();
			video.chiudi();
			finestraVideo.setVisible(false);
			return;
		}
		String nome = s.getVideoFilename();
		// Reopened only when closed or a different file, so repeated calls keep the open video.
		if (!video.isAperto() || !nome.equals(video.getNomeFile()))
			video.apri(nome);
		finestraVideo.setTitle(Language.string("Video") + " - " + new File(nome).getName());
		// The window is shown whenever the reference session has video, then moved to the cursor
		// time.
		finestraVideo.setVisible(true);
		aggiornaPosizioneVideo();
	}

	/** Carica accanto il video della sessione del giro di confronto, se il confronto e' attivo. */
	public void aggiornaFileVideoCompare() {
		DanasLap giro = ds.getVideoCompareLap();
		if (giro == null || !isVideoCompareActive())
			return;
		String nome = giro.getSession().getVideoFilename();
		// A compare session without video clears the compare panel.
		if (nome == null)
			videoConfronto.apri(null);
		else if (!videoConfronto.isAperto() || !nome.equals(videoConfronto.getNomeFile()))
			videoConfronto.apri(nome);
		aggiornaPosizioneVideo();
	}

	/**
	 * Porta i video al tempo del cursore piu' il ritardo: per il video principale
	 * sincro.getOffsetVideo(), per quello di confronto il ritardo di confronto delle preferenze
	 * piu' quello della sua sessione.
	 */
	public void aggiornaPosizioneVideo() {
		// The shared cursor position, in hundredths of a second.
		double posizione = sincro.getPosizioneCursoreDecimale();
		DanasSession s = ds.getDefaultSession();
		if (s != null && video.isAperto())
			video.vaiA(secondiVideo(s, giroVideo(s), posizione, sincro.getOffsetVideo()));
		DanasLap c = ds.getVideoCompareLap();
		if (c != null && isVideoCompareActive() && videoConfronto.isAperto())
			videoConfronto.vaiA(secondiVideo(c.getSession(), c, posizione,
					DanasPreferences.getRitardoVideoCompare() + c.getSession().getOffsetVideoSessione()));
	}

	/**
	 * Ferma i video e rilascia i file; si riaprono appena il thread grafico e' libero (il
	 * programma del GPS della GoPro gira prima).
	 */
	public void chiudiVideo() {
		fermaVideo();
		video.chiudi();
		videoConfronto.chiudi();
		SwingUtilities.invokeLater(() -> {
			aggiornaFileVideo();
			aggiornaFileVideoCompare();
		});
	}

	public boolean isVideoCompareActive() {
		return confrontoVideo.isSelected();
	}

	private void fermaVideo() {
		video.pausa();
		videoConfronto.pausa();
	}

	/**
	 * Secondi del file video della sessione s per la posizione del cursore (centesimi): dall'inizio
	 * della telemetria nella vista sessioni, dall'inizio del giro (con il suo offset) nella vista
	 * giri; offset in centesimi.
	 */
	private double secondiVideo(DanasSession s, DanasLap giro, double posizione, double offset) {
		// With the cursor at 1500, lap start 0 and offset 200 the video time is (1500 + 0 + 200) /
		// 100 = 17.0 seconds.
		return (posizione + inizioGiroVideo(s, giro) + offset) / 100;
	}

	private double inizioGiroVideo(DanasSession s, DanasLap giro) {
		// Session view or no lap gives 0; otherwise lap start minus the lap's time offset minus
		// telemetry start, for example 12000 - 50 - 1000 = 10950 hundredths.
		if (getVisualizzazioneGrafico() || giro == null)
			return 0;
		return giro.getStart() - giro.getOffsetTempo() - s.getStartTelemetryTime();
	}

	/** Il giro di riferimento, se e' della sessione s. */
	private DanasLap giroVideo(DanasSession s) {
		DanasLap giro = ds.getDefaultLap();
		// The reference lap of another session gives null, so timing falls back to the session
		// start.
		return giro != null && giro.getSession() == s ? giro : null;
	}

	/** Un fotogramma riprodotto: il cursore condiviso va al suo tempo. */
	private void videoRiprodotto(double secondi) {
		DanasSession s = ds.getDefaultSession();
		if (s == null)
			return;
		// The inverse of secondiVideo: 17.0 seconds with offset 200 and lap start 0 gives 1700 -
		// 200 - 0 = 1500.
		double posizione = secondi * 100 - sincro.getOffsetVideo() - inizioGiroVideo(s, giroVideo(s));
		// Marked as coming from the video so the synchronizer listener in creaVideo skips it;
		// chart and map are told to follow.
		sincro.setGeneratore(sincro.VIDEO);
		sincro.setPosizioneCursore(posizione);
		sincro.setAggiornaVideo(false);
		sincro.setAggionrnaMappaGrafico(true);
		sincro.setAggiornaPosizioneCursore(true);
	}

	private String testoTempoVideo(PannelloVideo v) {
		double t = v.getTempo();
		// NaN means no time and shows "--"; otherwise two decimals in the default locale, for
		// example 12.3456 as "12.35 s".
		return Double.isNaN(t) ? "--" : String.format("%.2f s", t);
	}
}
