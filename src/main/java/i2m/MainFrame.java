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
import i2m.grafico.ContenitoreGrafico;
import i2m.mappa.Mappa2D;
import i2m.traguardi.Circuit;
import i2m.traguardi.SceltaCircuitoDialog;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.IntSupplier;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Finestra principale: tabelle a sinistra, grafico e mappa a destra, menu delle funzioni.
 */
public class MainFrame extends JFrame {

	private static final String TITOLO = "DanasPro";
	private static final int VERSIONE_SOFTWARE = 100;

	private final DanasDataStructure ds;
	private final SincronizzatoreMappaGraficoVideo sincro = new SincronizzatoreMappaGraficoVideo();
	private ContenitoreGrafico grafico;
	private Mappa2D mappa;
	private TableWindow tableWindow;
	private SessionViewer sessionViewer;
	private SessionViewerGiri sessionViewerGiri;
	private JSplitPane divisoreSxDx;
	private JSplitPane divisoreSuGiu;
	private int modoAttuale = 1;

	public static void main(final String[] args) {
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

	public MainFrame() {
		super(TITOLO);
		ds = DanasDataStructure.getInstance();
		ds.setMainFrame(this);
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
		DanasPreferences.aggiornaFiltri(modoAttuale);
		ds.setNomiMulti();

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
		tabelle.addChangeListener(e -> {
			if (tabelle.getSelectedComponent() == sessionViewer)
				ds.forzaAggiornamentoSessionViewer();
			else if (tabelle.getSelectedComponent() == sessionViewerGiri)
				ds.forzaAggiornamentoLapViewer();
		});

		divisoreSuGiu = new JSplitPane(JSplitPane.VERTICAL_SPLIT, grafico, mappa);
		divisoreSuGiu.setDividerLocation(DanasPreferences.getPrefSuGiuSize());
		divisoreSxDx = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabelle, divisoreSuGiu);
		divisoreSxDx.setDividerLocation(Math.min(DanasPreferences.getPrefSxDxSize(), DanasPreferences.getPrefWidth() / 2));
		getContentPane().add(divisoreSxDx, BorderLayout.CENTER);

		JMenuBar barra = new JMenuBar();
		creaMenuFile(barra);
		creaMenuGiri(barra);
		creaMenuStrumenti(barra);
		creaMenuDispositivo(barra);
		creaMenuAiuto(barra);
		creaMenuAggiornamenti(barra);
		setJMenuBar(barra);

		setSize(DanasPreferences.getPrefWidth(), DanasPreferences.getPrefHeight());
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
		apri.addActionListener(e -> {
			File f = scegliSessione();
			if (f != null)
				apriSessioni(f, false);
		});
		menu.add(apri);
		menu.addSeparator();
		JMenuItem esci = new JMenuItem(Language.string("Esci"));
		esci.addActionListener(e -> esci());
		menu.add(esci);
		barra.add(menu);
	}

	private File scegliSessione() {
		JFileChooser fc = new JFileChooser(DanasPreferences.getPrefDirectory(DanasPreferences.OPEN_SESSIONI));
		fc.setFileFilter(new FileNameExtensionFilter("Sessioni", "dat"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		DanasPreferences.setPrefDirectory(DanasPreferences.OPEN_SESSIONI, fc.getSelectedFile().getParent());
		return fc.getSelectedFile();
	}

	/**
	 * Carica il file di sessioni; con aggiungi le sessioni gia' aperte restano. Poi trova i giri,
	 * il giro di riferimento e avvisa tabelle, grafico e mappa.
	 */
	public void apriSessioni(File f, boolean aggiungi) {
		if (!aggiungi) {
			ds.clearDataStructure();
			ds.setCircuitoImportato(null);
		}
		int sessioniPrima = ds.getNSessions();
		ds.setPercentualeApertura(0);
		DanasParserTask.terminate = false;
		Thread lettura = new Thread(new DanasParserTask(f, "Fill", ds));
		lettura.setUncaughtExceptionHandler((t, e) -> System.err.println("ERROR in file: " + f.getAbsolutePath() + " " + e));
		if (!attendi(Language.string("Apertura file"), lettura, ds::getPercentualeApertura,
				() -> DanasParserTask.terminate = true)) {
			for (int sid = ds.getNSessions(); sid > sessioniPrima; sid--)
				ds.removeSession(sid);
			ds.setChange(ChangeType.REFRESH_ALL);
			return;
		}
		ds.enableNotifier();
		if (ds.getNSessions() == sessioniPrima) {
			JOptionPane.showMessageDialog(this, Language.string("No sessions loaded!"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		for (int sid = sessioniPrima + 1; sid <= ds.getNSessions(); sid++)
			if (ds.getSession(sid).isDatiFormatoVecchio())
				ds.getSession(sid).trasformaDatiVecchi();
		ds.setNomiMulti();
		ds.ricalcolaCanaliPresenti();
		ds.calcolaSpaziPercorsiSessioni(0);
		Circuit c = ds.getCircuitoImportato();
		GPSPoint p = ds.getPrimoPuntoGPS();
		if (c == null && p != null && DanasPreferences.getPrefTrovaTraguardi()) {
			int vicini = SceltaCircuitoDialog.numeroCircuitiVicini(p.getLat(), p.getLon());
			if (vicini == 1)
				c = SceltaCircuitoDialog.trovaCircuito(p.getLat(), p.getLon());
			else if (vicini > 1)
				mostra(new SceltaCircuitoDialog(this, mappa));
		}
		if (c != null)
			mappa.importaTraguardi(c);
		ds.aggiornaDefaultLap();
		ds.calcolaSpaziPercorsiLap();
		ds.setChange(ChangeType.NEW_DATA);
		ds.setChange(ChangeType.REFRESH_ALL);
		aggiornaFileVideo();
	}

	/**
	 * Avvia il lavoro e mostra l'avanzamento finche' il thread non finisce. Annulla chiama
	 * interrompi. Ritorna false se e' stato annullato.
	 */
	public boolean attendi(String titolo, Thread lavoro, IntSupplier percentuale, Runnable interrompi) {
		final JDialog dialogo = new JDialog(this, titolo, true);
		final JProgressBar barra = new JProgressBar(0, 100);
		barra.setStringPainted(true);
		final boolean[] annullato = {false};
		JButton annulla = new JButton(Language.string("Annulla"));
		annulla.addActionListener(e -> {
			annullato[0] = true;
			annulla.setEnabled(false);
			interrompi.run();
		});
		dialogo.add(barra, BorderLayout.CENTER);
		dialogo.add(annulla, BorderLayout.SOUTH);
		dialogo.setSize(320, 100);
		dialogo.setLocationRelativeTo(this);
		dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		Timer controllo = new Timer(100, e -> {
			barra.setValue(percentuale.getAsInt());
			if (!lavoro.isAlive())
				dialogo.dispose();
		});
		lavoro.start();
		controllo.start();
		dialogo.setVisible(true);
		controllo.stop();
		return !annullato[0];
	}

	/** Mostra un dialogo al centro della finestra. */
	public void mostra(java.awt.Window dialogo) {
		dialogo.setLocationRelativeTo(this);
		dialogo.setVisible(true);
	}

	private void esci() {
		DanasPreferences.setPrefWidth(getWidth());
		DanasPreferences.setPrefHeight(getHeight());
		DanasPreferences.setPrefSxDxSize(divisoreSxDx.getDividerLocation());
		DanasPreferences.setPrefSuGiuSize(divisoreSuGiu.getDividerLocation());
		System.exit(0);
	}

	// ---------------------------------------------------------------- Giri / Circuito

	private void creaMenuGiri(JMenuBar barra) {
	}

	/**
	 * Ricalcola i giri delle sessioni dopo startingSession con il circuito importato per ultimo.
	 */
	public void calcolaNuoviGiri(int startingSession) {
		mappa.calcolaGiri(startingSession);
	}

	/** Aggiorna tabella, grafico e mappa dopo l'inserimento manuale dei tempi. */
	public void aggiornaTabellaTempi() {
		TableWindow.refreshAll();
		ds.setChange(ChangeType.REFRESH_ALL);
	}

	// ---------------------------------------------------------------- Strumenti

	private void creaMenuStrumenti(JMenuBar barra) {
	}

	// ---------------------------------------------------------------- Dispositivo

	private void creaMenuDispositivo(JMenuBar barra) {
	}

	// ---------------------------------------------------------------- Aiuto

	private void creaMenuAiuto(JMenuBar barra) {
	}

	/**
	 * Aiuto > Verifica aggiornamenti, e la verifica silenziosa all'avvio.
	 */
	private void creaMenuAggiornamenti(JMenuBar barra) {
		JMenu menu = null;
		for (int i = 0; i < barra.getMenuCount(); i++)
			if (barra.getMenu(i).getText().equals(Language.string("Aiuto")))
				menu = barra.getMenu(i);
		if (menu == null) {
			menu = new JMenu(Language.string("Aiuto"));
			barra.add(menu);
		}
		JMenuItem verifica = new JMenuItem(Language.string("Verifica aggiornamenti"));
		verifica.addActionListener(e -> Internet.gestisciAggiornamentoSoftware(false, true));
		menu.add(verifica);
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
		return modoAttuale;
	}

	public boolean getModoSpazio() {
		return grafico.getModoSpazio();
	}

	public boolean getFftMode() {
		return false;
	}

	public boolean getFftSelezione() {
		return false;
	}

	public double getFftStart() {
		return 0;
	}

	public double getFftStop() {
		return 0;
	}

	public void traslaCurve() {
	}

	public boolean getVisualizzazioneGrafico() {
		return true;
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
		i2m.Dialog.ModificaSettaggiDialog d = new i2m.Dialog.ModificaSettaggiDialog(this, f, sid);
		d.setLocationRelativeTo(this);
		d.setVisible(true);
	}

	// ---------------------------------------------------------------- video

	private void creaVideo() {
	}

	public void aggiornaFileVideo() {
	}

	public void aggiornaFileVideoCompare() {
	}

	public void aggiornaPosizioneVideo() {
	}

	public void chiudiVideo() {
	}

	public boolean isVideoCompareActive() {
		return false;
	}
}
