/*
 * Opens CircuitDialog on the default circuits file, answers its warning, adds the first listed
 * circuit and saves the choice through the file chooser into a temporary .cir file, then checks
 * the file holds only the circuit line and its split line.
 */
package i2m.onLine;

import static i2m.FinestraDiProva.attendiComponente;
import static i2m.FinestraDiProva.trova;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.FinestraDiProva;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Circuiti scelti salvati in un file .cir con i loro split. */
class CircuitDialogTest {

	@Test
	void salvaTieneGliSplit(@TempDir Path cartella) throws Exception {
		FinestraDiProva.finestra();
		CircuitDialog[] d = new CircuitDialog[1];
		// ./defaultCircuits.cir: PISTA2 senza verso (avviso, resta fuori), TESTRING con uno split
		Thread apre = new Thread(() -> {
			try {
				d[0] = new CircuitDialog(null, "nessuna");
			} catch (UnknownPortException e) {
				throw new RuntimeException(e);
			}
		});
		// The constructor stops on a warning message, so it runs on its own thread while this one
		// answers the message, then waits up to 5 s for it to return.
		apre.start();
		JOptionPane avviso = attendiComponente(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> avviso.setValue(JOptionPane.OK_OPTION));
		apre.join(5000);
		SwingUtilities.invokeAndWait(() -> {
			trova(d[0].getContentPane(), JList.class).setSelectedIndex(0);
			d[0].doAdd();
		});
		File cir = cartella.resolve("scelti.cir").toFile();
		// The save chooser blocks its caller, so doSaveas runs on its own thread while the chooser
		// is driven from here.
		Thread salva = new Thread(d[0]::doSaveas);
		salva.start();
		JFileChooser fc = attendiComponente(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(cir);
			fc.approveSelection();
		});
		salva.join(5000);
		SwingUtilities.invokeAndWait(() -> d[0].dispose());
		List<String> righe = Files.readAllLines(cir.toPath());
		assertEquals(2, righe.size());
		// A lowercase t starts the circuit line and a lowercase s its split line.
		assertTrue(righe.get(0).startsWith("t,02,TESTRING"), righe.get(0));
		assertTrue(righe.get(1).startsWith("s,01,SPLIT1"), righe.get(1));
	}
}
