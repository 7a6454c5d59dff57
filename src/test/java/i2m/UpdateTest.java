/*
 * Starts a local HTTP stub as a separate java process that serves a temporary folder, and points
 * the update and static map URLs at it through system properties. The tests then check version
 * reading, download, the update prompts, the no-connection warning and the map background. A
 * daemon thread copies every line the server prints into a queue, which the tests poll to see
 * which requests arrived. Dialog tests wait for a showing JOptionPane with the localized message
 * and answer it by setting its value on the event thread.
 */
package i2m;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import i2m.DataStructure.danasUtils.GraphicUtils;
import i2m.DataStructure.danasUtils.Internet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Verifica aggiornamenti e mappa statica contro il server locale di stubs/http. */
class UpdateTest {

	@TempDir
	static Path cartella;
	static Process server;
	static String indirizzo;
	static final BlockingQueue<String> richieste = new LinkedBlockingQueue<>();

	@BeforeAll
	static void avviaServer() throws Exception {
		Files.createDirectories(cartella.resolve("DanasProJvm"));
		// Served version 101; the prompt test rewrites this file to switch between equal and newer
		// versions.
		Files.write(cartella.resolve("DanasProJvm/versioneProJvm.txt"), "101\n".getBytes());
		// A small fixed body, compared byte for byte with what the download writes.
		Files.write(cartella.resolve("DanasProJvm/DanasPro-1.0-SNAPSHOT.jar"), new byte[] {'P', 'K', 3, 4, 42});
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Port 0 lets the stub pick a free port; its first output line reports the address it
		// listens on.
		server = new ProcessBuilder(java, "stubs/http/ServerHttp.java", cartella.toString(), "0").redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String riga = in.readLine();
		assertTrue(riga.startsWith("listening on "), riga);
		// The third space-separated word of "listening on <address>" is the base URL that the
		// system properties below receive.
		indirizzo = riga.split(" ")[2];
		Thread lettore = new Thread(() -> {
			try {
				// Runs until the server's output closes; the exception on shutdown is ignored.
				for (String r; (r = in.readLine()) != null;)
					richieste.add(r);
			} catch (Exception e) {
			}
		});
		// Daemon, so a reader still blocked at the end does not keep the JVM running.
		lettore.setDaemon(true);
		lettore.start();
		System.setProperty("updateBaseUrl", indirizzo);
		System.setProperty("staticMapBaseUrl", indirizzo + "maps/api/staticmap");
	}

	@AfterAll
	static void fermaServer() {
		System.clearProperty("updateBaseUrl");
		System.clearProperty("staticMapBaseUrl");
		server.destroy();
	}

	@Test
	void leggeLaVersioneEScaricaIlProgramma() throws Exception {
		assertTrue(Internet.testConnessioneInternet());
		assertEquals(101, Internet.getVersioneInternet(true));
		File scaricato = File.createTempFile("scaricato", ".jar");
		scaricato.deleteOnExit();
		assertTrue(Internet.downloadFile(Internet.indirizzoAggiornamenti() + "DanasProJvm/DanasPro-1.0-SNAPSHOT.jar", scaricato.getPath()));
		assertArrayEquals(Files.readAllBytes(cartella.resolve("DanasProJvm/DanasPro-1.0-SNAPSHOT.jar")), Files.readAllBytes(scaricato.toPath()));
		// A path the stub does not serve must make downloadFile return false.
		assertFalse(Internet.downloadFile(Internet.indirizzoAggiornamenti() + "DanasProJvm/manca.txt", scaricato.getPath()));
	}

	@Test
	void offreLAggiornamentoSoloSeLaVersioneEPiuRecente() throws Exception {
		// la finestra fa la verifica silenziosa all'avvio: con la stessa versione non chiede nulla
		Files.write(cartella.resolve("DanasProJvm/versioneProJvm.txt"), "100\n".getBytes());
		// Drops requests from earlier tests, so the wait below sees the one made by this new
		// frame.
		richieste.clear();
		MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
		attendiRichiesta("versioneProJvm.txt");
		assertEquals(100, frame[0].getVersioneSofware());

		Internet.gestisciAggiornamentoSoftware(false, true);
		// Answering OK closes the dialog so the next check can show its own.
		chiudi(attendiMessaggio("Il software è già aggiornato."), JOptionPane.OK_OPTION);

		// A newer served version must now produce the update question; answering No avoids any
		// download.
		Files.write(cartella.resolve("DanasProJvm/versioneProJvm.txt"), "101\n".getBytes());
		Internet.gestisciAggiornamentoSoftware(false, true);
		chiudi(attendiMessaggio("E'disponibile una versione pi\u00f9 recente. Aggiornare?"), JOptionPane.NO_OPTION);
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}

	@Test
	void senzaServerAvvisaCheNonCeConnessione() throws Exception {
		int porta;
		// Binding port 0 and closing the socket yields a port with nothing listening, so
		// connecting is refused.
		try (ServerSocket libera = new ServerSocket(0)) {
			porta = libera.getLocalPort();
		}
		System.setProperty("updateBaseUrl", "http://127.0.0.1:" + porta + "/");
		try {
			assertFalse(Internet.testConnessioneInternet());
			Internet.gestisciAggiornamentoSoftware(false, true);
			chiudi(attendiMessaggio("Connessione a internet non rilevata."), JOptionPane.OK_OPTION);
		} finally {
			// Restored in finally so later tests still reach the stub.
			System.setProperty("updateBaseUrl", indirizzo);
		}
	}

	@Test
	void sfondoDellaMappaDalServerONullSenza() throws Exception {
		ImageIcon sfondo = GraphicUtils.createGoogleMapsBackground(400, 120, 10.301548, 10.315018, 45.083335, 45.086222);
		assertNotNull(sfondo);
		assertEquals(400, sfondo.getIconWidth());
		assertTrue(sfondo.getIconHeight() > 0);
		String richiesta = attendiRichiesta("staticmap");
		// The request the stub logged must carry scale=2 and a key parameter.
		assertTrue(richiesta.contains("scale=2") && richiesta.contains("key="), richiesta);

		// Port 1 has no server, so the background must come back null instead of throwing.
		System.setProperty("staticMapBaseUrl", "http://127.0.0.1:1/staticmap");
		try {
			assertNull(GraphicUtils.createGoogleMapsBackground(400, 120, 10.301548, 10.315018, 45.083335, 45.086222));
		} finally {
			System.setProperty("staticMapBaseUrl", indirizzo + "maps/api/staticmap");
		}
	}

	private static String attendiRichiesta(String parte) throws InterruptedException {
		// Each poll waits up to 20 s for the next line; lines without the text are discarded, and
		// a timeout returns null and ends the loop.
		for (String r; (r = richieste.poll(20, TimeUnit.SECONDS)) != null;)
			if (r.contains(parte))
				return r;
		return fail("nessuna richiesta di " + parte);
	}

	private static JOptionPane attendiMessaggio(String testo) throws InterruptedException {
		// Dialogs show translated text, so the expected message is translated the same way before
		// comparing.
		String atteso = Language.string(testo);
		long fine = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < fine) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane p = trovaPannello(((JDialog) w).getContentPane());
					if (p != null && atteso.equals(p.getMessage()))
						return p;
				}
			}
			Thread.sleep(100);
		}
		return fail("nessun messaggio: " + testo);
	}

	private static JOptionPane trovaPannello(Container c) {
		for (Component figlio : c.getComponents()) {
			if (figlio instanceof JOptionPane)
				return (JOptionPane) figlio;
			if (figlio instanceof Container) {
				JOptionPane p = trovaPannello((Container) figlio);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	private static void chiudi(JOptionPane p, int risposta) throws Exception {
		// Setting the value makes the showing option dialog close and return that answer as the
		// user's choice.
		SwingUtilities.invokeAndWait(() -> p.setValue(risposta));
	}
}
