/*
 * Checks, against the shared DanasDataStructure singleton and a single MainFrame, three things:
 * that manually entered times rebuild a session's laps, that the circuits file finds the sample
 * file's finish line from its first GPS point, and that a new GPS offset shifts every lap start.
 * Each lap test reopens the sample file first, so laps left by an earlier test do not carry over.
 * The GPS offset is static, so it is reset after every test.
 */
package i2m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.traguardi.Circuit;
import i2m.traguardi.SceltaCircuitoDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Menu Giri: circuito da ./defaultCircuits.cir, giri manuali, offset GPS. */
class LapsMenuTest {

	private static final File ESEMPIO = new File("src/test/resources/example_session.dat");
	private static MainFrame frame;
	private final DanasDataStructure ds = DanasDataStructure.getInstance();

	@BeforeAll
	static void avvia() throws Exception {
		new DanasPreferences();
		Language.init("en");
		SwingUtilities.invokeAndWait(() -> {
			// Reuses the frame the data structure already holds, for when another test class has
			// built one, and creates a new one only when none exists.
			frame = DanasDataStructure.getInstance().getMainFrame();
			if (frame == null)
				frame = new MainFrame();
		});
	}

	@AfterEach
	void azzeraOffset() {
		// The offset is static, so a value left here would move the laps of the next test that
		// opens a file.
		DanasDataStructure.setOffsetGps(0);
	}

	private void apriEsempio() throws Exception {
		DanasDataStructure.setOffsetGps(0);
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(ESEMPIO, false));
	}

	@Test
	void iTempiManualiDannoIGiriEUnRiferimentoValido() throws Exception {
		apriEsempio();
		ds.inserisciTempi(1, new Vector<>(Arrays.asList(100.0, 1300.0)));
		// la seconda inserzione rifa' i giri della sessione: il riferimento di prima non esiste piu'
		ds.inserisciTempi(1, new Vector<>(Arrays.asList(200.0, 1450.0, 2650.0, 3950.0)));
		SwingUtilities.invokeAndWait(() -> frame.aggiornaTabellaTempi());
		DanasSession s = ds.getSession(1);
		assertEquals(3, s.getNumberOfLaps());
		// Four times give three laps, and each duration is ten times the gap between consecutive
		// times: 1450 - 200 = 1250 gives 12500, 2650 - 1450 = 1200 gives 12000.
		long[] durate = {12500, 12000, 13000};
		for (int l = 1; l <= 3; l++)
			assertEquals(durate[l - 1], s.getLap(l).getDuration());
		assertEquals(s.getStartTelemetryTime() + 200, s.getLap(1).getStart(), 1e-6);
		// The default lap must point at the first lap of the rebuilt session, not at a lap from
		// the first insertion.
		assertEquals(s.getLap(1), ds.getDefaultLap());
	}

	@Test
	void ilFileDeiCircuitiTrovaIlTraguardoDelFileDiEsempio() throws Exception {
		String riga = Files.readAllLines(ESEMPIO.toPath()).stream()
				.filter(r -> r.startsWith("$CIRCUIT,T")).findFirst().get();
		Circuit delFile = new Circuit(riga.substring("$CIRCUIT,".length()));
		// primo punto GPS dell'esempio: 4529.9766 N, 00912.0193 E
		double lat = 45 * 600000 + 29 * 10000 + 9766;
		double lon = 9 * 600000 + 12 * 10000 + 193;
		assertEquals(1, SceltaCircuitoDialog.numeroCircuitiVicini(lat, lon));
		Circuit trovato = SceltaCircuitoDialog.trovaCircuito(lat, lon);
		assertNotNull(trovato);
		assertTrue(trovato.ugualeMini(delFile, false));
		// 27300000 is exactly 45 degrees 30.0000 minutes, the latitude of the finish line in the
		// file.
		assertEquals(27300000, trovato.getAttraversamento(0).getLatitudineDecimale(), 0.5);
		assertEquals(5520385, trovato.getAttraversamento(0).getLongitudineDecimale(), 0.5);
		// lontano da ogni traguardo (circa 1.5 km a nord)
		assertEquals(0, SceltaCircuitoDialog.numeroCircuitiVicini(lat + 8000, lon));
		assertNull(SceltaCircuitoDialog.trovaCircuito(lat + 8000, lon));
	}

	@Test
	void unNuovoOffsetGpsSpostaOgniGiro() throws Exception {
		apriEsempio();
		// These are the same two values computed for the first GPS point in the test above.
		frame.getMappa().importaTraguardi(SceltaCircuitoDialog.trovaCircuito(27299766, 5520193));
		int n = 0;
		// Sized for the expected five laps; an extra lap would overflow these arrays before the
		// count assertion is reached.
		double[] inizi = new double[5];
		long[] durate = new long[5];
		for (DanasSession s : ds.getSessions())
			for (DanasLap l : s.getLaps()) {
				inizi[n] = l.getStart();
				durate[n++] = l.getDuration();
			}
		assertEquals(5, n, "3 + 2 giri dal circuito");
		DanasDataStructure.setOffsetGps(100);
		SwingUtilities.invokeAndWait(() -> frame.calcolaNuoviGiri(0));
		n = 0;
		for (DanasSession s : ds.getSessions())
			for (DanasLap l : s.getLaps()) {
				// Offset 100 is in the units of getStart, so each start moves by exactly 100 while
				// durations stay within 1.
				assertEquals(inizi[n] + 100, l.getStart(), 0.01);
				assertEquals(durate[n++], l.getDuration(), 1);
			}
		assertEquals(5, n);
		// After laps are recomputed, the default lap must still be one of its own session's
		// current laps.
		assertTrue(ds.getDefaultLap().getSession().getLaps().contains(ds.getDefaultLap()));
	}
}
