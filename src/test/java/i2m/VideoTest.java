/*
 * Encodes a 4 s, 25 fps test MP4 with jcodec, opens the sample sessions in a new MainFrame, and
 * reads the frame's private synchronizer by reflection so tests can move the shared cursor as the
 * graph does and read it back. The first test checks how video time follows the cursor and the
 * offsets, how playback moves the cursor, and the side-by-side compare video. The second swaps the
 * GoPro GPS program for a shell script that prints its input file, to check how VideoEditor turns
 * that output into a session offset or a message. Values are polled with timeouts rather than read
 * once.
 */
package i2m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasTable.VideoEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Video della sessione di riferimento al tempo del cursore condiviso (ritardi compresi), la
 * riproduzione che sposta il cursore, il video di confronto e la lettura dell'uscita del
 * programma del GPS della GoPro.
 */
class VideoTest {

	@TempDir
	static Path cartella;

	static MainFrame frame;
	static SincronizzatoreMappaGraficoVideo sincro;
	static DanasDataStructure ds;
	static File mp4;

	@BeforeAll
	static void avvia() throws Exception {
		new DanasPreferences();
		Language.init("en");
		// 4 s a 25 fotogrammi al secondo
		mp4 = cartella.resolve("giro.mp4").toFile();
		AWTSequenceEncoder enc = AWTSequenceEncoder.create25Fps(mp4);
		for (int i = 0; i < 100; i++) {
			BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = img.createGraphics();
			// Each of the 100 frames gets its own colour; i*2 peaks at 198, so both channels stay
			// within 0 to 255.
			g.setColor(new Color(i * 2, 0, 255 - i * 2));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			enc.encodeImage(img);
		}
		enc.finish();

		// Static offset reset so the sample laps open without a shift.
		DanasDataStructure.setOffsetGps(0);
		SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
		File f = new File("src/test/resources/example_session.dat");
		SwingUtilities.invokeAndWait(() -> frame.apriSessioni(f, false));
		ds = DanasDataStructure.getInstance();
		// The synchronizer has no accessor, so the private field is read directly.
		Field campo = MainFrame.class.getDeclaredField("sincro");
		campo.setAccessible(true);
		sincro = (SincronizzatoreMappaGraficoVideo) campo.get(frame);
	}

	@AfterAll
	static void chiudi() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : frame.getOwnedWindows())
				w.dispose();
			frame.dispose();
		});
	}

	@Test
	void ilVideoSegueIlCursoreConIRitardiEloSposta() throws Exception {
		// il ritardo generale delle preferenze si somma a quello della sessione
		int r = DanasPreferences.getRitardoVideo();
		DanasSession s = ds.getSession(1);
		assertEquals(s, ds.getDefaultSession());
		s.setVideoFilename(mp4.getPath());
		// Subtracting the preferences delay r leaves a net offset of -150 for this session.
		s.setOffsetVideoSessione(-150 - r);
		SwingUtilities.invokeAndWait(frame::aggiornaFileVideo);
		List<PannelloVideo> pannelli = pannelli();
		PannelloVideo video = pannelli.get(0);
		assertTrue(video.isShowing());

		// il grafico porta il cursore a 2,5 s: (250 - 150) / 100 = 1 s di video
		SwingUtilities.invokeAndWait(() -> muoviCursore(250));
		attendi(video::getTempo, 1.0);

		// un ritardo della sessione cambia il fotogramma
		s.setOffsetVideoSessione(50 - r);
		SwingUtilities.invokeAndWait(frame::aggiornaPosizioneVideo);
		attendi(video::getTempo, 3.0);

		// prima dell'inizio del video non c'e' fotogramma
		s.setOffsetVideoSessione(-400 - r);
		SwingUtilities.invokeAndWait(frame::aggiornaPosizioneVideo);
		attendi(video::getTempo, Double.NaN);

		// riprodotto, il video sposta il cursore: posizione = tempo del video - ritardo
		s.setOffsetVideoSessione(-100 - r);
		SwingUtilities.invokeAndWait(() -> muoviCursore(150));
		// Net offset -100 with the cursor at 150: (150 - 100) / 100 = 0.5 s.
		attendi(video::getTempo, 0.5);
		// The first JButton in the video window starts playback.
		SwingUtilities.invokeAndWait(() -> bottone(JButton.class).doClick());
		long fine = System.currentTimeMillis() + 10000;
		// Waits until the video has become the cursor's driver and has pushed the cursor past 200,
		// half a second of playback beyond the start.
		while (sincro.getGeneratore() != sincro.VIDEO || sincro.getPosizioneCursoreDecimale() < 200) {
			if (System.currentTimeMillis() > fine)
				fail("il cursore non si e' mosso: " + sincro.getPosizioneCursoreDecimale());
			Thread.sleep(20);
		}
		// The same button pauses; the short sleep lets the last playback update land before both
		// values are read together on the event thread.
		SwingUtilities.invokeAndWait(() -> bottone(JButton.class).doClick());
		Thread.sleep(300);
		final double[] letti = new double[2];
		SwingUtilities.invokeAndWait(() -> {
			letti[0] = video.getTempo();
			letti[1] = sincro.getPosizioneCursoreDecimale();
		});
		// With net offset -100 the cursor must equal video time * 100 + 100.
		assertEquals(letti[0] * 100 + 100, letti[1], 0.001);
		assertTrue(!video.isInRiproduzione());

		// confronto: il video della sessione del giro scelto, accanto
		DanasSession s2 = ds.getSession(2);
		s2.setVideoFilename(mp4.getPath());
		// Cancelling the compare delay from preferences gives the compare video a net offset of
		// zero.
		s2.setOffsetVideoSessione(-DanasPreferences.getRitardoVideoCompare());
		SwingUtilities.invokeAndWait(() -> bottone(JToggleButton.class).doClick());
		assertTrue(frame.isVideoCompareActive());
		SwingUtilities.invokeAndWait(() -> ds.setVideoCompareLap(s2.getLap(1)));
		PannelloVideo confronto = pannelli().get(1);
		assertTrue(confronto.isShowing());
		SwingUtilities.invokeAndWait(() -> muoviCursore(250));
		// Main video: (250 - 100) / 100 = 1.5 s; compare video with zero offset: 250 / 100 = 2.5
		// s.
		attendi(video::getTempo, 1.5);
		attendi(confronto::getTempo, 2.5);
		SwingUtilities.invokeAndWait(() -> bottone(JToggleButton.class).doClick());
		assertTrue(!frame.isVideoCompareActive());

		// senza video la finestra si chiude
		s.setVideoFilename(null);
		SwingUtilities.invokeAndWait(frame::aggiornaFileVideo);
		assertTrue(!video.isShowing());
	}

	@Test
	void offsetDallUscitaDelProgrammaGpsDellaGoPro() throws Exception {
		// The program replaced below is the Linux one, so the test is skipped elsewhere.
		assumeTrue(VideoEditor.isLinux());
		Path programma = Paths.get("GOPRO_EX", "gps_time.linux");
		// Records whether the folder and the program already existed, so the finally block can
		// restore exactly that state.
		boolean cartellaNuova = !Files.isDirectory(programma.getParent());
		Path copia = cartella.resolve("gps_time.linux.orig");
		boolean esisteva = Files.exists(programma, java.nio.file.LinkOption.NOFOLLOW_LINKS);
		Files.createDirectories(programma.getParent());
		if (esisteva)
			Files.move(programma, copia, StandardCopyOption.REPLACE_EXISTING);
		try {
			// il programma di prova stampa il file che riceve
			Files.writeString(programma, "#!/bin/sh\ncat \"$1\"\n");
			programma.toFile().setExecutable(true);

			DanasSession s = ds.getSession(1);
			s.setOffsetVideoSessione(0);
			VideoEditor editor = new VideoEditor();
			JTable tabella = new JTable(new Object[][] {{1}}, new Object[] {Language.string("Session")});
			// Starts editing row 0, whose Session cell holds 1; the offsets below are then read
			// from session 1.
			editor.getTableCellEditorComponent(tabella, null, false, 0, 0);

			// sessione 1: dati GPS dalle 10:00:00 locali (fuso 1) = 09:00:00 UTC; primo
			// fotogramma = 09:00:07.5 - 2.5 s = 09:00:05, cioe' 5 s dopo: ritardo -500
			assertEquals(Language.string("Offset video impostato per questa sessione"),
					esegui(editor, "Fix found after 2.500 s UTC 240615090007.500\n"));
			assertEquals(-500, s.getOffsetVideoSessione());

			assertEquals(Language.string("L'informazione relativa al GPS non è presente nel file video"),
					esegui(editor, "No GPS fix found\n"));
			// Output with no fix shows a message and leaves the earlier -500 untouched.
			assertEquals(-500, s.getOffsetVideoSessione());

			assertEquals(Language.string("L'offeset tra video e dati è maggiore di 1 ora ed è stato scartato"),
					esegui(editor, "Fix found after 0.000 s UTC 240615110000.000\n"));
			// 11:00 UTC is two hours after the 09:00 UTC start of the data, more than an hour, so
			// the offset is kept at -500.
			assertEquals(-500, s.getOffsetVideoSessione());
		} finally {
			// Removes the test script whether the assertions passed or not.
			Files.deleteIfExists(programma);
			if (esisteva)
				Files.move(copia, programma);
			else if (cartellaNuova)
				Files.deleteIfExists(programma.getParent());
		}
	}

	/** Il grafico sposta il cursore condiviso. */
	private static void muoviCursore(double posizione) {
		// The graph is marked as the generator first, so the synchronizer treats the new position
		// as coming from the graph and updates video, map and cursor.
		sincro.setGeneratore(sincro.GRAFICO);
		sincro.setPosizioneCursore(posizione);
		sincro.setAggiornaVideo(true);
		sincro.setAggionrnaMappaGrafico(true);
		sincro.setAggiornaPosizioneCursore(true);
	}

	/** Lancia il calcolo con l'uscita indicata e ritorna il messaggio mostrato, chiudendolo. */
	private static String esegui(VideoEditor editor, String uscita) throws Exception {
		// The fake output is passed as the video path; the script prints it back as the program's
		// output.
		Path video = Files.createTempFile(cartella, "uscita", ".txt");
		Files.writeString(video, uscita);
		// invokeLater rather than invokeAndWait, since the call may stay blocked while its message
		// dialog is open.
		SwingUtilities.invokeLater(() -> editor.getOffsetGopro(video.toString()));
		long fine = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < fine) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					List<JOptionPane> p = cerca(w, JOptionPane.class);
					if (!p.isEmpty()) {
						String messaggio = String.valueOf(p.get(0).getMessage());
						SwingUtilities.invokeAndWait(w::dispose);
						// An empty task run on the event thread waits for events already queued,
						// so the editor finishes handling the closed dialog before the offset is
						// checked.
						SwingUtilities.invokeAndWait(() -> { });
						return messaggio;
					}
				}
			}
			Thread.sleep(50);
		}
		fail("nessun messaggio");
		return null;
	}

	private static void attendi(DoubleSupplier valore, double atteso) throws InterruptedException {
		long fine = System.currentTimeMillis() + 10000;
		double v = valore.getAsDouble();
		while (System.currentTimeMillis() < fine) {
			v = valore.getAsDouble();
			// NaN needs its own check because NaN equals nothing; the tolerance of 0.021 s is just
			// over half the 0.04 s frame interval.
			if (Double.isNaN(atteso) ? Double.isNaN(v) : Math.abs(v - atteso) < 0.021)
				return;
			Thread.sleep(20);
		}
		fail("atteso " + atteso + ", letto " + v);
	}

	private static List<PannelloVideo> pannelli() {
		List<PannelloVideo> l = new ArrayList<>();
		// Video windows are owned by the main frame, so only its owned windows are searched.
		for (Window w : frame.getOwnedWindows())
			l.addAll(cerca(w, PannelloVideo.class));
		return l;
	}

	/** Play/Pausa (JButton) o Confronto (JToggleButton) della finestra video. */
	private static AbstractButton bottone(Class<? extends AbstractButton> tipo) {
		for (Window w : frame.getOwnedWindows())
			if (!cerca(w, PannelloVideo.class).isEmpty())
				return cerca(w, tipo).get(0);
		throw new AssertionError(tipo);
	}

	private static <T> List<T> cerca(Component c, Class<T> tipo) {
		List<T> l = new ArrayList<>();
		// Unlike a search of children only, the component itself is included when it matches.
		if (tipo.isInstance(c))
			l.add(tipo.cast(c));
		if (c instanceof Container)
			for (Component figlio : ((Container) c).getComponents())
				l.addAll(cerca(figlio, tipo));
		return l;
	}
}
