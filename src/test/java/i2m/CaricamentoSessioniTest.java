/*
 * Loads the example session file through MainFrame.apriSessioni on the Swing event thread and then
 * checks the shared DanasDataStructure instance: the session count, every lap duration, the
 * reference lap and its distance. The second test writes a copy of the file into a temporary
 * folder with a $GPS line placed before any session header. It checks that loading still returns
 * and yields the same sessions and laps. Both loads go through invokeAndWait, so the assertions
 * run only after apriSessioni has finished on the event thread.
 */
package i2m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Apertura di un file di sessioni dalla finestra principale: sessioni, giri e giro di riferimento. */
class CaricamentoSessioniTest {

	@Test
	void apreIlFileETrovaIGiriAlTraguardo() throws Exception {
		MainFrame frame = FinestraDiProva.finestra();
		// The GPS offset is static and FileMenuTest changes it, so it is reset to zero here to
		// keep the lap times at their expected values.
		DanasDataStructure.setOffsetGps(0);
		File f = new File("src/test/resources/example_session.dat");
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(f, false));
		DanasDataStructure ds = DanasDataStructure.getInstance();
		assertEquals(2, ds.getNSessions());
		double[][] attesi = {{1256.9, 1208.1, 1308.8}, {1231.4, 1185.7}};
		// Sessions and laps are numbered from 1, so the array is indexed with s - 1 and l - 1.
		for (int s = 1; s <= 2; s++) {
			DanasSession sessione = ds.getSession(s);
			assertEquals(attesi[s - 1].length, sessione.getNumberOfLaps());
			for (int l = 1; l <= sessione.getNumberOfLaps(); l++) {
				DanasLap giro = sessione.getLap(l);
				assertEquals(attesi[s - 1][l - 1] * 10, giro.getDuration(), 15);
			}
		}
		// The first lap of session 1 must be the default lap, with a distance of about 312.5
		// (within 1). A lap of the other session must report the same distance within 0.5.
		DanasLap riferimento = ds.getSession(1).getLap(1);
		assertEquals(riferimento, ds.getDefaultLap());
		double distanza = riferimento.getDistanceCovered(DataType.VALUE);
		assertEquals(312.5, distanza, 1);
		assertEquals(distanza, ds.getSession(2).getLap(2).getDistanceCovered(DataType.VALUE), 0.5, "normalizzata sul riferimento");
	}

	@Test
	void unaRigaGpsPrimaDellaSessioneNonFermaLaLettura(@TempDir Path cartella) throws Exception {
		// The first line starting with $GPS is copied to index 0, so the file begins with a GPS
		// record before its first session.
		List<String> righe = new ArrayList<>(Files.readAllLines(Path.of("src/test/resources/example_session.dat")));
		righe.add(0, righe.stream().filter(r -> r.startsWith("$GPS")).findFirst().get());
		File f = cartella.resolve("gps_prima.dat").toFile();
		Files.write(f.toPath(), righe);
		MainFrame frame = FinestraDiProva.finestra();
		// The load runs under a 30 s preemptive timeout, so a read that never returns fails this
		// test instead of blocking the whole run.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> SwingUtilities.invokeAndWait(() -> frame.apriSessioni(f, false)));
		assertEquals(2, DanasDataStructure.getInstance().getNSessions());
		assertEquals(3, DanasDataStructure.getInstance().getSession(1).getNumberOfLaps());
	}
}
