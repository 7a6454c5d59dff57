/*
 * Loads the example file and gives the default session three manual crossing times. It opens
 * TraguardiManualiDialog and presses Apply without changes, then checks that the manual list is
 * unchanged and that the session has two laps.
 */
package i2m.Dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import i2m.FinestraDiProva;
import i2m.MainFrame;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasSession;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Giri inseriti a mano: la lista della sessione resta dopo Applica. */
class TraguardiManualiDialogTest {

	@Test
	void applicaSenzaModificheTieneIGiriManuali() throws Exception {
		MainFrame frame = FinestraDiProva.finestra();
		DanasDataStructure.setOffsetGps(0);
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(new File("src/test/resources/example_session.dat"), false));
		DanasSession s = DanasDataStructure.getInstance().getDefaultSession();
		// Three crossings bound two laps: 200 to 1450 and 1450 to 2650.
		List<Double> tempi = Arrays.asList(200.0, 1450.0, 2650.0);
		s.setListaTempiManuali(tempi);
		SwingUtilities.invokeAndWait(() -> {
			TraguardiManualiDialog d = new TraguardiManualiDialog(frame);
			// doClick(0) presses the button with no hold delay, and the dialog is disposed on the
			// same event-thread task.
			d.applicaB.doClick(0);
			d.dispose();
		});
		assertEquals(tempi, s.getListaTempiManuali());
		assertEquals(2, s.getNumberOfLaps());
	}
}
