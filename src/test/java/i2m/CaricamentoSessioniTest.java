package i2m;

import static org.junit.jupiter.api.Assertions.assertEquals;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import java.io.File;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Apertura di un file di sessioni dalla finestra principale: sessioni, giri e giro di riferimento. */
class CaricamentoSessioniTest {

	@Test
	void apreIlFileETrovaIGiriAlTraguardo() throws Exception {
		MainFrame frame = FinestraDiProva.finestra();
		DanasDataStructure.setOffsetGps(0);
		File f = new File("src/test/resources/example_session.dat");
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(f, false));
		DanasDataStructure ds = DanasDataStructure.getInstance();
		assertEquals(2, ds.getNSessions());
		double[][] attesi = {{1256.9, 1208.1, 1308.8}, {1231.4, 1185.7}};
		for (int s = 1; s <= 2; s++) {
			DanasSession sessione = ds.getSession(s);
			assertEquals(attesi[s - 1].length, sessione.getNumberOfLaps());
			for (int l = 1; l <= sessione.getNumberOfLaps(); l++) {
				DanasLap giro = sessione.getLap(l);
				assertEquals(attesi[s - 1][l - 1] * 10, giro.getDuration(), 15);
			}
		}
		DanasLap riferimento = ds.getSession(1).getLap(1);
		assertEquals(riferimento, ds.getDefaultLap());
		double distanza = riferimento.getDistanceCovered(DataType.VALUE);
		assertEquals(312.5, distanza, 1);
		assertEquals(distanza, ds.getSession(2).getLap(2).getDistanceCovered(DataType.VALUE), 0.5, "normalizzata sul riferimento");
	}
}
