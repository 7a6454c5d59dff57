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
import i2m.Dialog.QsDialog;
import i2m.grafico.ContenitoreGrafico;
import i2m.mappa.Mappa2D;
import i2m.onLine.CircuitDialog;
import i2m.onLine.CircuitDialogDasyX;
import i2m.onLine.DeviceConnection;
import i2m.onLine.FirmwareUpLoader2;
import i2m.onLine.FirmwareUpLoaderTpmsCan;
import i2m.onLine.SerialConnection;
import i2m.onLine.UnknownPortException;
import i2m.traguardi.Attraversamento;
import i2m.traguardi.Circuit;
import i2m.traguardi.SceltaCircuitoDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.IntSupplier;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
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
		if (!attendi(Language.string("Apertura file"), lettura, ds::getPercentualeApertura,
				() -> DanasParserTask.terminate = true)) {
			for (int sid = ds.getNSessions(); sid > sessioniPrima; sid--)
				ds.removeSession(sid);
			ds.setChange(ChangeType.REFRESH_ALL);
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
		Circuit c = mappa.getCircuito();
		if (c == null)
			return;
		int dimensione = DanasPreferences.getPrefsetPrefDimensioneTraguardo();
		Attraversamento a = c.getAttraversamento(0);
		ds.calcolaGiri(a.getLatitudineDecimale(), a.getLongitudineDecimale(), dimensione,
				Mappa2D.getVerso(a), startingSession, c.getTempoMinimo());
		if (!ds.getCalcolaSplitAuto()) {
			ds.rimuoviAllSplit();
			for (int i = 1; i < c.numeroAttraversamenti(); i++) {
				Attraversamento s = c.getAttraversamento(i);
				ds.calcolaSplit(s.getLatitudineDecimale(), s.getLongitudineDecimale(), dimensione,
						Mappa2D.getVerso(s), startingSession);
			}
		}
		ds.calcolaSpaziPercorsiLap();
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
		final JMenu menu = new JMenu(Language.string("Dispositivo"));
		final JMenu porte = new JMenu(Language.string("Porta"));
		final JMenu tipi = new JMenu(Language.string("Tipo dispositivo"));
		ButtonGroup gruppoTipi = new ButtonGroup();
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
		JMenuItem miniLap = new JMenuItem(Language.string("Configurazione MiniLAP"));
		miniLap.addActionListener(e -> {
			try {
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
		qs.addActionListener(e -> mostra(new QsDialog(this, SerialConnection.getAvailablePorts().toArray(new String[0]))));
		JMenuItem firmwareDasyX = new JMenuItem(Language.string("Firmware Dasy-X..."));
		firmwareDasyX.addActionListener(e -> {
			FirmwareUpLoader2 f = new FirmwareUpLoader2(this);
			if (!f.getErroreFile())
				mostra(f);
		});
		JMenuItem firmwareTpms = new JMenuItem(Language.string("Firmware TPMS/Can..."));
		firmwareTpms.addActionListener(e -> mostra(new FirmwareUpLoaderTpmsCan(this)));

		// Le porte si rileggono a ogni apertura del menu; le voci seguono il tipo scelto.
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				porte.removeAll();
				ButtonGroup gruppoPorte = new ButtonGroup();
				for (final String porta : SerialConnection.getAvailablePorts()) {
					JRadioButtonMenuItem voce = new JRadioButtonMenuItem(porta);
					voce.setSelected(porta.equals(DanasPreferences.getPrefCom()));
					voce.addActionListener(a -> DanasPreferences.setPrefCom(porta));
					gruppoPorte.add(voce);
					porte.add(voce);
				}
				if (porte.getItemCount() == 0)
					porte.add(new JMenuItem(Language.string("Nessuna porta seriale"))).setEnabled(false);
				int tipo = DanasPreferences.getUltimoDevice();
				scaricaSessioni.setEnabled(tipo == DeviceConnection.DASY6 || tipo == DeviceConnection.MINILAP);
				impulsi.setEnabled(tipo == DeviceConnection.DASY4 || tipo == DeviceConnection.DASY6
						|| tipo == DeviceConnection.DAE);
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
		menu.addSeparator();
		menu.add(miniLap);
		menu.add(dasyX);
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
		annullaDispositivo = false;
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
			annullaDispositivo = true;
			new Thread(dc::stopDownloading).start();
		});
		if (errore[0] != null) {
			erroreDispositivo(errore[0]);
			return false;
		}
		return finito;
	}

	private void erroreDispositivo(Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage() != null ? e.getMessage() : e.toString(),
				Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
	}

	private void disconnettiDispositivo(DeviceConnection dc) {
		try {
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
		fc.setSelectedFile(new File(fc.getCurrentDirectory(),
				new SimpleDateFormat("'Download_'yyyyMMdd_HHmmss'.dat'").format(new Date())));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		if (!f.getName().endsWith(".dat"))
			f = new File(f.getPath() + ".dat");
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
		boolean ok = lavoraDispositivo(Language.string("Scarico dati"), dc, d -> {
			d.connect(tipo);
			d.startDownloadingStoredData(f.getPath());
			while (!annullaDispositivo && d.getDownloadProgress() != 100)
				Thread.sleep(100);
			// 100 arriva dopo la conversione; si aspetta che il download legga il READY finale
			d.stopDownloading();
		});
		disconnettiDispositivo(dc);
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
				if (campi.length < 7 || !campi[0].equals("SESS"))
					continue;
				RiassuntoSessione s = new RiassuntoSessione(Integer.parseInt(campi[1]));
				s.setNumeroSessioneMini(Integer.parseInt(campi[1]));
				s.setData(campi[2]);
				s.setInizio(campi[3]);
				s.setFine(campi[4]);
				s.setInizioMemoriaDasy(Integer.parseInt(campi[5]));
				s.setFineMemoriaDasy(Integer.parseInt(campi[6]));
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
		if (!lavoraDispositivo(Language.string("Lettura sessioni"), dc, d -> {
			d.connect(tipo);
			riassunto[0] = d.downloadRiassunto();
		})) {
			disconnettiDispositivo(dc);
			return;
		}
		final DefaultListModel<RiassuntoSessione> lista;
		try {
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
		elenco.setSelectionInterval(0, lista.size() - 1);
		JScrollPane scorri = new JScrollPane(elenco);
		scorri.setPreferredSize(new Dimension(360, 200));
		if (JOptionPane.showConfirmDialog(this, scorri, Language.string("Sessioni da scaricare"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
				|| elenco.isSelectionEmpty()) {
			disconnettiDispositivo(dc);
			return;
		}
		final int[] scelte = elenco.getSelectedIndices();
		final File f = scegliFileScarico();
		if (f == null) {
			disconnettiDispositivo(dc);
			return;
		}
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
				frequenza10Hz[0] = !d.isDaeFrequency5Hz();
			} else {
				valori[0] = d.getImpulseSpeed1();
				valori[1] = d.getImpulseSpeed2();
				valori[2] = d.getImpulseRpm();
			}
		})) {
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
						d.setDaeSettings(valori[3], valori[4], valori[5], rpm, v1, v2);
						d.setDaeFrequency10Hz(dieciHz.isSelected());
					} else
						d.setSettings(v1, v2, rpm);
				});
		}
		disconnettiDispositivo(dc);
	}

	// ---------------------------------------------------------------- Aiuto

	private void creaMenuAiuto(JMenuBar barra) {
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
