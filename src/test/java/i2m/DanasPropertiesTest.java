/*
 * Checks DanasProperties backed by a file. Values written through one instance are read back by a
 * new instance on the same file, and putting null removes a key. While saving is disabled, writes
 * wait until saving is enabled again. The preferences are then exported to a byte stream and
 * imported into an instance without a file: imported keys overwrite matching keys, and other keys
 * are kept.
 */
package i2m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Le preferenze restano tra un avvio e l'altro, e l'importazione unisce i valori. */
class DanasPropertiesTest {

	@Test
	void salvaRileggeEImporta() throws Exception {
		File file = Files.createTempFile("prefs", ".xml").toFile();
		// Only the temp path is needed, so the file is deleted and DanasProperties starts without
		// an existing file.
		file.delete();
		DanasProperties prefs = new DanasProperties(file);
		prefs.putInt("larghezzaMain", 1500);
		prefs.putBoolean("debug", true);
		prefs.put("language", "it");
		prefs.put("language", null);
		prefs.abilitaSalvataggio(false);
		prefs.putDouble("offset", 2.5);

		DanasProperties riletto = new DanasProperties(file);
		assertEquals(1500, riletto.getInt("larghezzaMain", 0));
		assertEquals(true, riletto.getBoolean("debug", false));
		assertNull(riletto.get("language", null));
		assertEquals(0.0, riletto.getDouble("offset", 0), "scritto solo quando il salvataggio torna attivo");
		prefs.abilitaSalvataggio(true);
		assertEquals(2.5, new DanasProperties(file).getDouble("offset", 0));

		ByteArrayOutputStream esportate = new ByteArrayOutputStream();
		prefs.exportSubtree(esportate);
		DanasProperties altro = new DanasProperties();
		altro.putInt("altro", 7);
		altro.putInt("larghezzaMain", 1);
		// The import merges the values: "altro" keeps 7, and "larghezzaMain" goes from 1 to the
		// exported 1500.
		altro.importPreferences(new ByteArrayInputStream(esportate.toByteArray()));
		assertEquals(7, altro.getInt("altro", 0));
		assertEquals(1500, altro.getInt("larghezzaMain", 0));
		// A key that was never set returns the supplied default, here 3.
		assertEquals(3f, altro.getFloat("nonNumero", 3));
		file.delete();
	}
}
