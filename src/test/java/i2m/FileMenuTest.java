/*
 * Drives the File menu of one MainFrame shared by every test. Preferences, the English language
 * and the frame are set up once. Before each test the example file is reopened and its laps are
 * computed at the first crossing of its imported circuit. Menu items are pressed through clicca,
 * which returns a latch. scegli then waits for the file chooser, selects a file and approves it,
 * and the test awaits the latch. The tests save and reopen sessions, selected sessions and the
 * reference lap. They also cover KML export, settings export and import, graph options, and the
 * GPS offset with splits. Static settings are restored in finally blocks.
 */
package i2m;

import static i2m.FinestraDiProva.attendiComponente;
import static i2m.FinestraDiProva.trova;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.export.DanasExportDialog;
import i2m.export.KMLExport;
import i2m.grafico.Grafico2D;
import i2m.traguardi.Attraversamento;
import i2m.traguardi.Circuit;
import i2m.traguardi.SceltaCircuitoDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Menu File: salvataggio e riapertura, giro di riferimento, esportazione, impostazioni. */
class FileMenuTest {

	static MainFrame frame;
	static DanasDataStructure ds;

	/**
	 * A fresh temporary folder for each test, holding the files saved through the menu.
	 */
	@TempDir
	File cartella;

	@BeforeAll
	static void avvia() throws Exception {
		// Created before Language and MainFrame; the instance itself is not kept.
		new DanasPreferences();
		Language.init("en");
		SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
		ds = DanasDataStructure.getInstance();
	}

	/** Il file d'esempio con i giri al traguardo del suo $CIRCUIT. */
	@BeforeEach
	void apriEsempio() throws Exception {
		apri(new File("src/test/resources/example_session.dat"));
		Circuit c = ds.getCircuitoImportato();
		Attraversamento a = c.getAttraversamento(0);
		// Passes the latitude and longitude of the circuit's first crossing, the finish-size
		// preference, -1, 0 and the circuit's minimum lap time.
		ds.calcolaGiri(a.getLatitudineDecimale(), a.getLongitudineDecimale(),
				DanasPreferences.getPrefDimensioneTraguardo(), -1, 0, c.getTempoMinimo());
		// Recomputed after the laps, so the default lap refers to the new laps.
		ds.aggiornaDefaultLap();
	}

	@Test
	void salvaERiapreSessioniGiriENote() throws Exception {
		// The arrays have size 3 so that session ids 1 and 2 index them directly; index 0 is
		// unused.
		int[] punti = new int[3];
		String[] note = new String[3];
		double[][] giri = new double[3][];
		for (int s = 1; s <= 2; s++) {
			punti[s] = ds.getSession(s).getDimensioneCanale(ValueType.LAT);
			note[s] = ds.getSession(s).getNotes();
			giri[s] = durate(ds.getSession(s));
		}
		assertEquals(3, giri[1].length);
		File f = new File(cartella, "tutte.dat");
		clicca("Salva giri automatici").await(5, TimeUnit.SECONDS);
		try {
			CountDownLatch fatto = clicca("Salva...");
			scegli(f);
			assertTrue(fatto.await(20, TimeUnit.SECONDS));
		} finally {
			clicca("Salva giri automatici").await(5, TimeUnit.SECONDS);
		}
		assertFalse(DanasDataStructure.getSalvaGiriAutomatici());

		apri(f);
		assertEquals(2, ds.getNSessions());
		for (int s = 1; s <= 2; s++) {
			DanasSession sessione = ds.getSession(s);
			assertEquals(punti[s], sessione.getDimensioneCanale(ValueType.LAT));
			assertEquals(note[s], sessione.getNotes());
			assertEquals("Rossi", sessione.getPilota());
			double[] riletti = durate(sessione);
			assertEquals(giri[s].length, riletti.length);
			for (int l = 0; l < riletti.length; l++)
				// i segni $IR sono in centesimi interi, le durate in millesimi
				assertEquals(giri[s][l], riletti[l], 20, "giro " + s + "-" + (l + 1));
		}
	}

	@Test
	void conLaVirgolaDecimaleLeggeESalvaIPunti() throws Exception {
		double[] giri = durate(ds.getSession(1));
		int punti = ds.getSession(1).getDimensioneCanale(ValueType.LAT);
		// The sixth raw RPM sample, used to check the value after saving and reloading with a
		// comma decimal separator.
		double rpm = ds.getSession(1).getAllValueData(ValueType.RPM, false).get(5);
		Locale prima = Locale.getDefault();
		// The Italian locale writes numbers with a decimal comma. The example is reloaded and
		// saved under it, then the file is reopened to check the lap durations, the point count
		// and the RPM value.
		Locale.setDefault(Locale.ITALY);
		try {
			apriEsempio();
			assertArrayEquals(giri, durate(ds.getSession(1)), 0.001);
			File f = new File(cartella, "virgola.dat");
			CountDownLatch fatto = clicca("Salva...");
			scegli(f);
			assertTrue(fatto.await(20, TimeUnit.SECONDS));
			apri(f);
			assertEquals(punti, ds.getSession(1).getDimensioneCanale(ValueType.LAT));
			assertEquals(rpm, ds.getSession(1).getAllValueData(ValueType.RPM, false).get(5), 0.001);
		} finally {
			// The default locale is JVM-wide, so it is restored for the other tests.
			Locale.setDefault(prima);
		}
	}

	@Test
	void salvaSoloLaSelezionataEIlGiroDiRiferimento() throws Exception {
		// Preconditions from the example: session 1 is selected and session 2 is not, so "Salva
		// selezionate..." writes exactly one session.
		assertTrue(ds.getSession(1).isSelected());
		assertFalse(ds.getSession(2).isSelected());
		String nota = ds.getSession(1).getNotes();
		DanasLap riferimento = ds.getDefaultLap();
		assertNotNull(riferimento);
		double durataRiferimento = riferimento.getDuration();

		File selezionate = new File(cartella, "selezionate.dat");
		CountDownLatch fatto = clicca("Salva selezionate...");
		scegli(selezionate);
		assertTrue(fatto.await(20, TimeUnit.SECONDS));
		File giro = new File(cartella, "riferimento");
		fatto = clicca("Salva giro di riferimento...");
		scegli(giro);
		assertTrue(fatto.await(20, TimeUnit.SECONDS));

		apri(selezionate);
		assertEquals(1, ds.getNSessions());
		assertEquals(nota, ds.getSession(1).getNotes());

		// l'estensione .dat e' aggiunta; il file va da 2 s prima a 2 s dopo il giro (tempi in
		// centesimi, durata in millesimi)
		apri(new File(cartella, "riferimento.dat"));
		assertEquals(1, ds.getNSessions());
		DanasSession s = ds.getSession(1);
		// For example, a 12569 ms lap gives 1256.9 + 400 = 1656.9 hundredths between the first and
		// last telemetry times, within 30.
		assertEquals(durataRiferimento / 10 + 400, s.getEndTelemetryTime() - s.getStartTelemetryTime(), 30);
	}

	@Test
	void unaCartellaCheNonEsisteDaIlMessaggioENonScrive() throws Exception {
		// The parent folder "manca" does not exist.
		File f = new File(cartella, "manca/sessioni.dat");
		CountDownLatch fatto = clicca("Salva...");
		scegli(f);
		// Waits for the message dialog shown instead of the write. Disposing its window lets the
		// menu action return, so the latch counts down.
		JOptionPane messaggio = attendiComponente(JOptionPane.class);
		assertEquals(Language.string("Nome del file o percorso non valido"), messaggio.getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(messaggio).dispose());
		assertTrue(fatto.await(5, TimeUnit.SECONDS));
		assertFalse(f.exists());
	}

	@Test
	void kmlScriveIlTracciatoDelleSessioni() throws Exception {
		File f = new File(cartella, "tracciati.kml");
		// One-element arrays let the lambdas assign results that the test thread then reads.
		DanasExportDialog[] dialogo = new DanasExportDialog[1];
		SwingUtilities.invokeAndWait(() -> dialogo[0] = new DanasExportDialog(frame));
		int[] esito = {Integer.MIN_VALUE};
		// The export runs on its own thread because it opens a file chooser, which scegli answers
		// from the test thread. join waits up to 20 s.
		Thread lavoro = new Thread(() -> esito[0] = new KMLExport().export(dialogo[0], DanasExportDialog.EXPORT_SESSIONS, false));
		lavoro.start();
		scegli(f);
		lavoro.join(20000);
		SwingUtilities.invokeAndWait(() -> dialogo[0].dispose());
		assertEquals(DanasExportDialog.OK, esito[0]);
		String kml = new String(Files.readAllBytes(f.toPath()));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: two placemarks and two dates, one for each session.
		assertEquals(2, kml.split("<Placemark>", -1).length - 1);
		assertEquals(2, kml.split("DATE: 2024/06/15", -1).length - 1);
		// primo punto GPS: 4529.9766 N, 00912.0193 E in gradi
		assertTrue(kml.contains("<coordinates>9.200321666666667,45.49961,0"), kml.substring(0, 800));
	}

	@Test
	void impostazioniEsportateEReimportateTornanoAncheNeiDati() throws Exception {
		// Saved so that finally can restore the preference for the other tests.
		int offsetPrima = DanasPreferences.getPrefOffsetGPS();
		File f = new File(cartella, "impostazioni.xml");
		try {
			DanasPreferences.setPrefOffsetGPS(35);
			CountDownLatch fatto = clicca("Esporta impostazioni...");
			scegli(f);
			assertTrue(fatto.await(10, TimeUnit.SECONDS));
			assertTrue(f.isFile());

			// Both the preference and the data-structure offset move to -90, so the import must
			// bring each of them back to 35.
			DanasPreferences.setPrefOffsetGPS(-90);
			DanasDataStructure.setOffsetGps(-90);
			fatto = clicca("Importa impostazioni...");
			scegli(f);
			assertTrue(fatto.await(10, TimeUnit.SECONDS));
			assertEquals(35, DanasPreferences.getPrefOffsetGPS());
			assertEquals(35, DanasDataStructure.getOffsetGps());
		} finally {
			DanasPreferences.setPrefOffsetGPS(offsetPrima);
		}
	}

	@Test
	void salvaERiapreConOffsetGpsTieneGliSplit() throws Exception {
		int offsetPrima = DanasDataStructure.getOffsetGps();
		try {
			DanasDataStructure.setOffsetGps(-20);
			// Automatic split calculation is turned off, so the splits come from the imported
			// circuit.
			DanasDataStructure.setCalcolaSplitAuto(false);
			// TESTRING con lo split da ./defaultCircuits.cir, come Giri > Scelta circuito
			frame.getMappa().importaTraguardi(SceltaCircuitoDialog.trovaCircuito(27299766, 5520193));
			DanasLap giro = ds.getSession(2).getLap(1);
			// Baseline sector times of lap 2-1, taken before any save.
			double[] settori = {giro.getSplitTime(1), giro.getSplitTime(2)};
			// i giri salvati come segni restano fermi; gli split vengono dal GPS riletto
			DanasDataStructure.setSalvaGiriAutomatici(true);
			// Each round saves and reopens the file, so the second round starts from data that was
			// already reloaded once. The sectors must match the baseline within 1 hundredth after
			// every round, not just the first.
			for (int volta = 1; volta <= 2; volta++) {
				File f = new File(cartella, "offset" + volta + ".dat");
				CountDownLatch fatto = clicca("Salva...");
				scegli(f);
				assertTrue(fatto.await(20, TimeUnit.SECONDS));
				apri(f);
				giro = ds.getSession(2).getLap(1);
				// settori in centesimi (segni interi): l'offset aggiunto di nuovo li spostava di 20
				assertEquals(settori[0], giro.getSplitTime(1), 1, "salvataggio " + volta);
				assertEquals(settori[1], giro.getSplitTime(2), 1, "salvataggio " + volta);
			}
		} finally {
			// Both static flags are restored even if an assertion fails.
			DanasDataStructure.setSalvaGiriAutomatici(false);
			DanasDataStructure.setOffsetGps(offsetPrima);
		}
	}

	@Test
	void impostazioniImportateArrivanoAlGrafico() throws Exception {
		int modo = frame.getModoAttuale();
		int velocita = MeasuresUtil.getPositionType(ValueType.VEL_GPS);
		// The loop runs to getNumeroCurve inclusive and enables only the VEL_GPS curve of graph 1
		// in the current mode.
		for (int i = 0; i <= MeasuresUtil.getNumeroCurve(); i++)
			DanasPreferences.setOpzioniGrafico(1, i, modo, i == velocita);
		File f = new File(cartella, "canali.xml");
		CountDownLatch fatto = clicca("Esporta impostazioni...");
		scegli(f);
		assertTrue(fatto.await(10, TimeUnit.SECONDS));
		// After the export, the curve is turned off and the mode is set again, so the graph is
		// rebuilt without it and has no extension. The empty invokeAndWait lets deferred
		// event-thread work finish before the graph is looked up.
		DanasPreferences.setOpzioniGrafico(1, velocita, modo, false);
		SwingUtilities.invokeAndWait(() -> frame.getContenitoreGrafico().setModoAttuale(modo));
		SwingUtilities.invokeAndWait(() -> { });
		Grafico2D grafico = trova(frame.getContenitoreGrafico(), Grafico2D.class);
		assertNull(grafico.getEstensione());

		// Importing the exported settings turns the curve back on, so the rebuilt graph has an
		// extension again.
		fatto = clicca("Importa impostazioni...");
		scegli(f);
		assertTrue(fatto.await(10, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> { });
		assertNotNull(trova(frame.getContenitoreGrafico(), Grafico2D.class).getEstensione());
	}

	/**
	 * Lap durations in milliseconds, stored with lap numbers shifted down to 0-based indices.
	 */
	private static double[] durate(DanasSession s) {
		double[] d = new double[s.getNumberOfLaps()];
		for (int l = 1; l <= d.length; l++)
			d[l - 1] = s.getLap(l).getDuration();
		return d;
	}

	/**
	 * Loads on the event thread and returns only after apriSessioni has finished.
	 */
	private static void apri(File f) throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(f, false));
	}

	/** Preme la voce del menu; il latch scende quando l'azione (e i suoi dialoghi) sono finiti. */
	private static CountDownLatch clicca(String voce) throws Exception {
		// The menu search runs on the event thread; the array carries the result out of the
		// lambda.
		JMenuItem[] trovata = new JMenuItem[1];
		SwingUtilities.invokeAndWait(() -> trovata[0] = cerca(frame.getJMenuBar(), Language.string(voce)));
		assertNotNull(trovata[0], voce);
		CountDownLatch fatto = new CountDownLatch(1);
		// Posted with invokeLater rather than invokeAndWait because the action can open a file
		// chooser or message dialog. Returning at once lets the test thread answer that dialog.
		// finally counts down even if the click throws.
		SwingUtilities.invokeLater(() -> {
			try {
				trovata[0].doClick(0);
			} finally {
				fatto.countDown();
			}
		});
		return fatto;
	}

	/**
	 * Searches depth-first and returns the first match, or null. JMenu is skipped, so a submenu
	 * whose title matches is searched rather than returned.
	 */
	private static JMenuItem cerca(MenuElement menu, String testo) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && !(e instanceof JMenu) && testo.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem dentro = cerca(e, testo);
			if (dentro != null)
				return dentro;
		}
		return null;
	}

	/** Sceglie f nel file chooser che si apre. */
	private static void scegli(File f) throws Exception {
		// attendiComponente waits for the chooser to appear. Setting the file and approving it on
		// the event thread closes the chooser as if the user had confirmed.
		JFileChooser fc = attendiComponente(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}
}
