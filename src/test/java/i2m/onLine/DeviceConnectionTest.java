/*
 * Tests DeviceConnection and the Dispositivo menu against a Python logger process started for each
 * test, which serves the chosen device type on a port whose name it writes to a file. Direct tests
 * connect, download all data or chosen sessions to a temporary file and read the text lines back,
 * and check failures: an output file that can't be opened, unreadable settings, a missing port.
 * Menu tests click an item on the event thread and answer its dialogs from the test thread,
 * waiting on a latch for the action to end. The last test builds raw binary records and checks how
 * convertiDasy6 turns them into text.
 */
package i2m.onLine;

import static i2m.FinestraDiProva.attendiComponente;
import static i2m.FinestraDiProva.trova;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.DanasPreferences;
import i2m.FinestraDiProva;
import i2m.Language;
import i2m.MainFrame;
import i2m.RiassuntoSessione;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Download through DeviceConnection from the stand-in logger (stubs/device), the Dispositivo menu's
 * jobs against it, and the converters' rules on the bytes a Dasy6 sends.
 */
class DeviceConnectionTest {

	/**
	 * A new directory per test holds the port file, the process log and the downloads.
	 */
	@TempDir
	Path dir;

	private Process logger;

	/**
	 * Needs python3 on the path and the project root as working directory for the script path.
	 */
	private String avviaLogger(String tipo) throws Exception {
		Path porta = dir.resolve("porta");
		logger = new ProcessBuilder("python3", "stubs/device/logger_standin.py", "--type", tipo,
				"--port-file", porta.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("logger.log").toFile()).start();
		// Waits up to 100 × 50 ms = 5 s for the port file; if it never appears, readString throws.
		for (int i = 0; i < 100 && !Files.exists(porta); i++)
			Thread.sleep(50);
		String nome = Files.readString(porta).trim();
		// The RXTX library reads this property to add the named port to those it lists and opens.
		System.setProperty("gnu.io.rxtx.SerialPorts", nome);
		return nome;
	}

	@AfterEach
	void ferma() {
		// logger stays null when a test never starts one.
		if (logger != null)
			logger.destroy();
	}

	private static void attendiFine(DeviceConnection dc) throws InterruptedException {
		// Up to 600 × 50 ms = 30 s for progress to reach 100; stopDownloading is called either
		// way, so a stalled download ends here and the file checks report it.
		for (int i = 0; i < 600 && dc.getDownloadProgress() != 100; i++)
			Thread.sleep(50);
		dc.stopDownloading();
	}

	@Test
	void scaricaTuttoDaDasy6() throws Exception {
		String porta = avviaLogger("DASY6");
		assertTrue(SerialConnection.getAvailablePorts().contains(porta));
		DeviceConnection dc = new DeviceConnection(porta);
		dc.connect(DeviceConnection.DASY6);
		// Read at connect; 29 and 2 are the third and fifth fields of the $IMPOS line the download
		// writes.
		assertEquals(29, dc.getImpulseSpeed1());
		assertEquals(2, dc.getImpulseRpm());
		File f = dir.resolve("scarico.dat").toFile();
		dc.startDownloadingStoredData(f.getPath());
		attendiFine(dc);
		dc.disconnect();

		// ISO-8859-1 maps every byte to a character, so no line fails to decode.
		List<String> righe = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals(2, righe.stream().filter(r -> r.equals("$NEW SESSION")).count());
		assertEquals("$DATE,150624,", righe.get(1));
		assertTrue(righe.get(2).startsWith("$IMPOS,1000,10,29,5,2,1,63,"));
		// first point of the stand-in's sample: 45°30'N 9°12'E, 25 m/s, 10:00:00.000
		assertEquals("$GPS,0001000,A,4530.0000,N,00912.0000,E,048.60,100000.000,", righe.get(3));
		assertEquals("$VALUE,0001000,0000,0000,65535,65535,04687,0,0,0512,0000,0000,0000,", righe.get(4));
		// One $GPS line per point, 600 in the first session and 450 in the second, which the next
		// test downloads alone.
		assertEquals(600 + 450, righe.stream().filter(r -> r.startsWith("$GPS")).count());
	}

	@Test
	void scaricaSessioneSceltaDaDasy6() throws Exception {
		String porta = avviaLogger("DASY6");
		DeviceConnection dc = new DeviceConnection(porta);
		dc.connect(DeviceConnection.DASY6);
		// One line per stored session; fields 1 to 6 are number, date, start, end, and the memory
		// start and end that the session download uses.
		List<String> elenco = Files.readAllLines(dc.downloadRiassunto().toPath());
		assertEquals(2, elenco.size());
		DefaultListModel<RiassuntoSessione> lista = new DefaultListModel<>();
		for (String r : elenco) {
			String[] c = r.split(",");
			RiassuntoSessione s = new RiassuntoSessione(Integer.parseInt(c[1]));
			s.setData(c[2]);
			s.setInizio(c[3]);
			s.setFine(c[4]);
			s.setInizioMemoriaDasy(Integer.parseInt(c[5]));
			s.setFineMemoriaDasy(Integer.parseInt(c[6]));
			lista.addElement(s);
		}
		assertEquals("10:50:00", lista.get(1).getInizio());
		File f = dir.resolve("sessione2.dat").toFile();
		// Index 1 picks the second list entry.
		dc.startDownloadSessioni(f.getPath(), new int[] {1}, lista, false);
		// The wait ends when the connection closes, which this test takes as the end of the
		// download.
		for (int i = 0; i < 600 && dc.isConnected(); i++)
			Thread.sleep(50);

		List<String> righe = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals(1, righe.stream().filter(r -> r.equals("$NEW SESSION")).count());
		assertEquals(450, righe.stream().filter(r -> r.startsWith("$GPS")).count());
		assertTrue(righe.get(3).startsWith("$GPS,0001500,A,4530.0000,N,00912.0000,E,050.54,105000.000,"));
	}

	@Test
	void scaricaTuttoDaMiniLapAggiungeIValori() throws Exception {
		// connect also tells which MiniLap variant answers; the process plays the second one.
		DeviceConnection dc = new DeviceConnection(avviaLogger("MINILAP"));
		dc.connect(DeviceConnection.MINILAP);
		assertTrue(dc.isMinilap2());
		File f = dir.resolve("minilap.dat").toFile();
		dc.startDownloadingStoredData(f.getPath());
		attendiFine(dc);
		dc.disconnect();

		List<String> righe = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
		// only header, $NEW SESSION, $GPS and a $VALUE at each GPS time are kept
		assertEquals("$MINILAP2,1.0,", righe.get(0));
		assertEquals("$NEW SESSION", righe.get(1));
		assertTrue(righe.get(2).startsWith("$GPS,0001000,A,4530.0000,N,00912.0000,E,048.60,100000.000,"));
		assertEquals("$VALUE,0001000,0,0,65535,65535,65535,0,0,0,0,", righe.get(3));
		assertEquals(0, righe.stream().filter(r -> r.startsWith("$DATE")).count());
		// 1050 matches the 600 + 450 GPS points of the two sessions.
		assertEquals(1050, righe.stream().filter(r -> r.startsWith("$VALUE")).count());
	}

	@Test
	void scaricoSuUnFileCheNonSiApreLasciaIlDispositivoUsabile() throws Exception {
		DeviceConnection dc = new DeviceConnection(avviaLogger("DASY6"));
		dc.connect(DeviceConnection.DASY6);
		DefaultListModel<RiassuntoSessione> lista = new DefaultListModel<>();
		lista.addElement(new RiassuntoSessione(1));
		// The folder manca is never created, so the output file can't be opened.
		dc.startDownloadSessioni(dir.resolve("manca/sessione.dat").toString(), new int[] {0}, lista, false);
		// finito lo scarico fallito, i comandi non trovano piu' "Downloading"
		String impostazioni = null;
		// While the failed download winds down, commands throw IOException "Downloading"; the loop
		// retries for up to 5 s until the settings come back.
		for (int i = 0; i < 100 && impostazioni == null; i++) {
			try {
				impostazioni = dc.leggiSettaggi6();
			} catch (IOException e) {
				assertEquals("Downloading", e.getMessage());
				Thread.sleep(50);
			}
		}
		assertTrue(impostazioni != null && impostazioni.startsWith("$IMPOS"));
	}

	@Test
	void impulsiSuImpostazioniIlleggibiliDannoErrore() throws Exception {
		DeviceConnection dc = new DeviceConnection(avviaLogger("DASY6"));
		dc.connect(DeviceConnection.DASY6);
		// A $IMPOS line with one value has too few fields for setSettings; the failed call must
		// leave the stored line as it was.
		dc.impostaSettaggi6("$IMPOS,1000");
		assertThrows(IOException.class, () -> dc.setSettings(31, 5, 2));
		assertEquals("$IMPOS,1000", dc.leggiSettaggi6());
	}

	@Test
	void portaInesistenteDaIlMessaggioDiApertura() throws Exception {
		DeviceConnection dc = new DeviceConnection("/dev/ttyNessuna");
		// No process is started here; connect fails on opening and leaves the connection closed.
		IOException e = assertThrows(IOException.class, () -> dc.connect(DeviceConnection.DASY4));
		assertTrue(e.getMessage().startsWith("Opening port /dev/ttyNessuna"));
		assertFalse(dc.isConnected());
	}

	@Test
	void impostazioniInterneModificateDalMenuSiRileggono() throws Exception {
		MainFrame f = finestra("DASY6", DeviceConnection.DASY6);
		// The item shows the internal settings in an input message; the first button found there
		// confirms the edit.
		CountDownLatch fatto = clicca(f, "Impostazioni interne...");
		JOptionPane domanda = attendiComponente(JOptionPane.class);
		JTextField campo = trova(domanda, JTextField.class);
		assertEquals("$INTERNAL,0,0,0,", campo.getText());
		SwingUtilities.invokeAndWait(() -> {
			campo.setText("$INTERNAL,7,0,1,");
			trova(domanda, JButton.class).doClick(0);
		});
		assertTrue(fatto.await(20, TimeUnit.SECONDS));

		// Opening the item again reads the settings from the device, so the new text shows the
		// edit was written.
		fatto = clicca(f, "Impostazioni interne...");
		JOptionPane riletta = attendiComponente(JOptionPane.class);
		assertEquals("$INTERNAL,7,0,1,", trova(riletta, JTextField.class).getText());
		SwingUtilities.invokeAndWait(() -> riletta.setValue(JOptionPane.CANCEL_OPTION));
		assertTrue(fatto.await(20, TimeUnit.SECONDS));
	}

	@Test
	void circuitoInviatoAlTcDalMenuSiRilegge() throws Exception {
		// TESTRING e il suo split, da ./defaultCircuits.cir
		Path cir = dir.resolve("testring.cir");
		// The first two lines of the default circuits file, read from the working directory.
		Files.write(cir, Files.readAllLines(Path.of("defaultCircuits.cir")).subList(0, 2));
		MainFrame f = finestra("TC", DeviceConnection.TC);
		CountDownLatch fatto = clicca(f, "Invia circuito TC...");
		JFileChooser fc = attendiComponente(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(cir.toFile());
			fc.approveSelection();
		});
		JOptionPane scelte = attendiComponente(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> {
			// The check box and spinner come back in the read-back text as Registrazione attiva
			// and DOP minima: 35.
			trova(scelte, JCheckBox.class).setSelected(true);
			trova(scelte, JSpinner.class).setValue(35);
			scelte.setValue(JOptionPane.OK_OPTION);
		});
		// l'invio dura circa 20 s (30 righe, 10 ms per carattere)
		assertEquals(Language.string("Circuito inviato"), chiudi(attendiComponente(JOptionPane.class)));
		assertTrue(fatto.await(20, TimeUnit.SECONDS));

		fatto = clicca(f, "Leggi circuito TC");
		// Built from Language strings so the expected text follows the language in use.
		assertEquals(Language.string("Circuito") + ": TESTRING\n" + Language.string("Split") + ": 1\n"
				+ Language.string("Registrazione attiva") + "\n" + Language.string("DOP minima") + ": 35",
				chiudi(attendiComponente(JOptionPane.class)));
		assertTrue(fatto.await(20, TimeUnit.SECONDS));
	}

	@Test
	void esciDuranteIlFirmwareChiedeConferma() throws Exception {
		Path hex = dir.resolve("firmware.hex");
		// 10000 identical data records and a closing record make the upload last long enough to
		// press esci while it runs.
		List<String> righe = new ArrayList<>(Collections.nCopies(10000, ":10000000000102030405060708090A0B0C0D0E0F78"));
		righe.add(":00000001FF");
		Files.write(hex, righe);
		// The process plays the DASYX type while the stored device type is DASY6.
		MainFrame f = finestra("DASYX", DeviceConnection.DASY6);
		CountDownLatch fatto = clicca(f, "Firmware Dasy-X...");
		JFileChooser fc = attendiComponente(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(hex.toFile());
			fc.approveSelection();
		});
		JProgressBar barra = attendiComponente(JProgressBar.class);
		Window dialogo = SwingUtilities.getWindowAncestor(barra);
		JButton esci = trova(dialogo, JButton.class);
		// esci is the dialog's first button and the next one is the second child of the same
		// panel; two presses on it start the upload.
		JButton avanti = (JButton) esci.getParent().getComponent(1);
		SwingUtilities.invokeAndWait(() -> avanti.doClick(0));
		SwingUtilities.invokeAndWait(() -> avanti.doClick(0));
		// Waits up to 10 s for the first progress.
		for (int i = 0; i < 200 && barra.getValue() == 0; i++)
			Thread.sleep(50);

		// No: il caricamento va avanti
		SwingUtilities.invokeLater(() -> esci.doClick(0));
		JOptionPane conferma = attendiComponente(JOptionPane.class);
		assertTrue(String.valueOf(conferma.getMessage()).contains("Uscire comunque?"));
		SwingUtilities.invokeAndWait(() -> conferma.setValue(JOptionPane.NO_OPTION));
		// With No, progress must keep moving and the dialog stay open.
		int prima = barra.getValue();
		for (int i = 0; i < 200 && barra.getValue() == prima; i++)
			Thread.sleep(50);
		assertTrue(barra.getValue() > prima && dialogo.isVisible());

		// Si': il dialogo si chiude e il caricamento si ferma
		SwingUtilities.invokeLater(() -> esci.doClick(0));
		JOptionPane ancora = attendiComponente(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> ancora.setValue(JOptionPane.YES_OPTION));
		assertTrue(fatto.await(20, TimeUnit.SECONDS));
		assertFalse(dialogo.isVisible());
	}

	/** La finestra principale con la porta e il tipo del logger avviato. */
	private MainFrame finestra(String tipo, int tipoDispositivo) throws Exception {
		// Port and device type go into the preferences the Dispositivo menu works from.
		MainFrame f = FinestraDiProva.finestra();
		DanasPreferences.setPrefCom(avviaLogger(tipo));
		DanasPreferences.setUltimoDevice(tipoDispositivo);
		return f;
	}

	/**
	 * Apre e chiude il menu Dispositivo, che abilita le voci del tipo scelto, e preme la voce; il
	 * latch scende quando l'azione e i suoi dialoghi sono finiti.
	 */
	private static CountDownLatch clicca(MainFrame f, String voce) {
		CountDownLatch fatto = new CountDownLatch(1);
		// Runs on the event thread: when the item opens a modal dialog, doClick does not return
		// until it closes, while the test thread finds and answers it with attendiComponente.
		SwingUtilities.invokeLater(() -> {
			try {
				for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
					JMenu menu = f.getJMenuBar().getMenu(i);
					if (!menu.getText().equals(Language.string("Dispositivo")))
						continue;
					menu.setSelected(true);
					menu.setSelected(false);
					for (Component c : menu.getMenuComponents())
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Language.string(voce)))
							((JMenuItem) c).doClick(0);
				}
			} finally {
				// Counted down in every case, so a failing or missing item does not leave the test
				// waiting the full 20 s.
				fatto.countDown();
			}
		});
		return fatto;
	}

	/** Il testo del messaggio, chiuso. */
	private static String chiudi(JOptionPane messaggio) throws Exception {
		// OK closes the message; its text is read from the pane afterwards.
		SwingUtilities.invokeAndWait(() -> messaggio.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(messaggio.getMessage());
	}

	@Test
	void convertiDasy6SegnoEOrdineCampi() throws IOException {
		// one $GPS south/west of the equator and one $VAL with every field different
		byte[] gps = new byte[28];
		byte[] val = new byte[27];
		System.arraycopy("$GPS".getBytes(), 0, gps, 0, 4);
		System.arraycopy("$VAL".getBytes(), 0, val, 0, 4);
		metti(gps, 5, 4, 1234);
		// Negative longitude and latitude must come out as W and S: 5520385 units is 552.0385
		// minutes, 9°12.0385', and 27300000 is 45°30'.
		metti(gps, 9, 4, -5520385);
		metti(gps, 13, 4, -27300000);
		metti(gps, 17, 4, 3723004);
		metti(gps, 21, 4, 1234);
		for (int k = 0; k < 9; k++)
			metti(val, 5 + 2 * k, 2, k + 1);
		metti(val, 23, 4, 4321);
		Path p = dir.resolve("grezzo.dat");
		Files.write(p, concat("$DASY6,1.0,\r\n$SESSION".getBytes(), gps, val));
		// The conversion rewrites the file at the same path, so it is read back from p.
		new convertiDasy6(p.toString());
		List<String> righe = Files.readAllLines(p);
		// The header line is dropped and $SESSION becomes $NEW SESSION.
		assertEquals(List.of("$NEW SESSION",
				"$GPS,0001234,A,4530.0000,S,00912.0385,W,012.34,003723.004,",
				"$VALUE,0004321,0001,0002,00008,00009,00007,0,0,0003,0004,0005,0006,"), righe);
	}

	/**
	 * Writes the n low bytes of v least significant first: 1234 = 0x04D2 gives D2 04 00 00, and
	 * negatives keep their two's complement bits.
	 */
	private static void metti(byte[] b, int pos, int n, int v) {
		for (int i = 0; i < n; i++)
			b[pos + i] = (byte) (v >> (8 * i));
	}

	/**
	 * Joins the arrays in order into one array of their total length.
	 */
	private static byte[] concat(byte[]... parti) {
		int n = 0;
		for (byte[] p : parti)
			n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parti) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
