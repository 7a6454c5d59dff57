/*
 * Opens the example with splits, then builds a ModificaSettaggiDialog on the event thread for a
 * session's settings file. It edits the channel table and text fields and presses the button whose
 * text is Language.string("Salva"). It then checks the saved file text and the session's
 * DanasSessionSettings, and reopens the dialog to check that the values were reloaded. The second
 * test points session 2 at "Default" and checks that each save goes to defaultSettings.dfs and
 * never creates a file named Default. The original bytes are written back in finally.
 */
package i2m.Dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.FinestraDiProva;
import i2m.Language;
import i2m.MainFrame;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasSessionSettings;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settaggi di una sessione: modificati, salvati nel file e riletti. */
class ModificaSettaggiDialogTest {

	MainFrame frame;
	ModificaSettaggiDialog dialogo;

	@BeforeEach
	void apri() throws Exception {
		frame = FinestraDiProva.apriEsempioConSplit();
	}

	/**
	 * Depth-first search that collects matching components in child order. Positions such as
	 * get(0) and get(6) therefore depend on the dialog's layout order.
	 */
	static <T extends Component> List<T> trova(Container c, Class<T> tipo, List<T> trovati) {
		for (Component figlio : c.getComponents()) {
			if (tipo.isInstance(figlio)) trovati.add(tipo.cast(figlio));
			if (figlio instanceof Container) trova((Container) figlio, tipo, trovati);
		}
		return trovati;
	}

	/**
	 * The first JTable in the dialog. In the assertions, column 1 is the channel name, column 2
	 * the minimum and column 3 the maximum.
	 */
	JTable canali() {
		return trova(dialogo.getContentPane(), JTable.class, new ArrayList<>()).get(0);
	}

	/**
	 * Clicks every button whose text matches the translated label, not just the first one.
	 */
	void premi(String testo) {
		for (JButton b : trova(dialogo.getContentPane(), JButton.class, new ArrayList<>()))
			if (b.getText().equals(Language.string(testo))) b.doClick();
	}

	/**
	 * Reads the settings file name before building the dialog. Each call replaces the dialogo
	 * field, so the helpers then work on the newest dialog.
	 */
	void apriDialogo(int sid) throws Exception {
		DanasSessionSettings set = DanasDataStructure.getInstance().getSession(sid).getSessionSettings();
		SwingUtilities.invokeAndWait(() -> dialogo = new ModificaSettaggiDialog(frame, new File(set.getSettingsFileName()), sid));
	}

	@Test
	void ilSettaggioModificatoVaNelFileETornaDopoLaRilettura() throws Exception {
		apriDialogo(1);
		assertEquals("TPS", canali().getValueAt(0, 1));
		SwingUtilities.invokeAndWait(() -> {
			canali().setValueAt("Gas", 0, 1);
			canali().setValueAt(90f, 0, 3);
			// sesto campo dopo le sei marce: pignone della velocita' 1
			JFormattedTextField pignone = trova(dialogo.getContentPane(), JFormattedTextField.class, new ArrayList<>()).get(6);
			pignone.setText("16");
			premi("Salva");
		});
		DanasSessionSettings set = DanasDataStructure.getInstance().getSession(1).getSessionSettings();
		String testo = Files.readString(new File(set.getSettingsFileName()).toPath());
		// Row 0 is ANALOG1 and is saved as ",4;Gas;0.0;90.0,": 4, then the new name, the unchanged
		// minimum 0.0 and the new maximum 90.0.
		assertTrue(testo.contains(",4;Gas;0.0;90.0,"), testo);
		// The pinion 16 must appear between the values 1.083 and 41 that surround it in the file.
		assertTrue(testo.contains(",1.083,16,41,1980,"), testo);
		assertEquals("Gas", set.getNome(ValueType.ANALOG1));
		assertEquals(90f, set.getMassimo(ValueType.ANALOG1));
		assertEquals(16, set.getPinion(1));

		apriDialogo(1);
		assertEquals("Gas", canali().getValueAt(0, 1));
		assertEquals(90f, canali().getValueAt(0, 3));
	}

	@Test
	void ilSettaggioDefaultRestaInDefaultSettings() throws Exception {
		File predefinito = new File("defaultSettings.dfs");
		File sbagliato = new File("Default");
		// Keeps the original bytes, or an empty array if the file is missing, so that finally can
		// write them back.
		byte[] originale = predefinito.exists() ? Files.readAllBytes(predefinito.toPath()) : new byte[0];
		try {
			DanasDataStructure.getInstance().getSession(2).getSessionSettings().setSettingsFileName("Default");
			apriDialogo(2);
			SwingUtilities.invokeAndWait(() -> {
				canali().setValueAt("Freno", 1, 1);
				premi("Salva");
			});
			// Row 1 is saved with 5 and the new name "Freno", with the minimum 0.0 and maximum
			// 1023.0 unchanged.
			assertTrue(Files.readString(predefinito.toPath()).contains(",5;Freno;0.0;1023.0,"));
			assertFalse(sbagliato.exists());
			// salvato ancora una volta, va sempre in defaultSettings.dfs
			apriDialogo(2);
			assertEquals("Freno", canali().getValueAt(1, 1));
			SwingUtilities.invokeAndWait(() -> {
				// Sets the row 1 minimum in column 2 to 5, which must be written as 5.0.
				canali().setValueAt(5f, 1, 2);
				premi("Salva");
			});
			assertTrue(Files.readString(predefinito.toPath()).contains(",5;Freno;5.0;1023.0,"));
			assertFalse(sbagliato.exists());
		} finally {
			Files.write(predefinito.toPath(), originale);
			sbagliato.delete();
		}
	}
}
