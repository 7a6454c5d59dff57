/*
 * Opens sessions through MainFrame to check DanasSession behaviour. The first test writes an
 * old-format file whose $VALUE records have no multi field, then checks the RPM channel size and
 * the GPS duration. The second test opens the example with splits, where SPEED1 has frequency
 * zero. It checks that refreshSettings creates no SLIP or GEARS channel in either session.
 */
package i2m.DataStructure.danasDataStructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.FinestraDiProva;
import i2m.MainFrame;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Sessioni nel formato vecchio ($VALUE) e ricalcolo di slip e rapporto dai settaggi. */
class DanasSessionTest {

	@Test
	void formatoVecchioSenzaMultiHaLaDurataDeiDati() throws Exception {
		MainFrame frame = FinestraDiProva.finestra();
		DanasDataStructure.setOffsetGps(0);
		// 60 s: GPS a 10 Hz e $VALUE a 5 Hz senza il campo multi, come li scarica un Dasy4
		List<String> righe = new ArrayList<>();
		righe.add("$CIRCUIT,T,01,TESTRING,4530.0000,N,00912.0385,E,090,1,0,");
		righe.add("$NEW SESSION");
		righe.add("$DATE,150624,");
		// Produces 601 GPS records with t going from 1000 to 7000 in steps of 10 hundredths. A
		// $VALUE record is added for every even i.
		for (int i = 0; i <= 600; i++) {
			int t = 1000 + 10 * i;
			// The time of day is built from i: hour 10, minutes i / 600, seconds i / 10 % 60, and
			// tenths i % 10.
			righe.add(String.format("$GPS,%07d,A,4530.0000,N,00912.0385,E,048.60,10%02d%02d.%d00,", t, i / 600, i / 10 % 60, i % 10));
			if (i % 2 == 0)
				righe.add(String.format("$VALUE,%07d,0000,0000,65535,65535,04166,0,0,0512,0000,", t));
		}
		File f = File.createTempFile("vecchio", ".dat");
		f.deleteOnExit();
		Files.write(f.toPath(), righe);
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(f, false));
		DanasSession s = DanasDataStructure.getInstance().getSession(1);
		// The even values of i from 0 to 600 give 301 $VALUE samples.
		assertEquals(301, s.getDimensioneCanale(ValueType.RPM));
		// The data spans 7000 - 1000 = 6000 hundredths, so the GPS duration is expected to be
		// 60000 ms within 10.
		assertEquals(60000, s.getDuration(null, DataType.GPS), 10);
	}

	@Test
	void refreshSettingsSenzaVelocitaNonCalcolaSlipERapporto() throws Exception {
		FinestraDiProva.apriEsempioConSplit();
		DanasDataStructure ds = DanasDataStructure.getInstance();
		// Precondition: SPEED1 has no samples, so there is nothing to derive slip or gear from.
		assertEquals(0, ds.getSession(1).getFrequenzaCanale(ValueType.SPEED1));
		SwingUtilities.invokeAndWait(() -> ds.refreshSettings(true));
		// The notifier flag reads true after refreshSettings.
		assertTrue(ds.getEnableNotifier());
		for (int sid = 1; sid <= 2; sid++) {
			assertEquals(0, ds.getSession(sid).getFrequenzaCanale(ValueType.SLIP));
			assertEquals(0, ds.getSession(sid).getFrequenzaCanale(ValueType.GEARS));
		}
	}
}
