/*
 * Reloads the sample session into the data structure singleton before every test, by clearing it,
 * running the parser on the test thread and recomputing names, channels and distances, then builds
 * a fresh Mappa2D on the event thread tied to a new synchronizer. The tests check laps and splits
 * found from the file's circuit, a colour scale shared by all lap traces and the legend, the
 * cursor going from a click on a trace to the synchronizer and back to a mark, the distance
 * helpers in metres, and rounding to two decimals.
 */
package i2m.mappa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasParserTask;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.traguardi.Circuit;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Mappa2DTest {

	static File ESEMPIO;

	DanasDataStructure ds;
	SincronizzatoreMappaGraficoVideo sincro;
	Mappa2D mappa;

	@BeforeEach
	void carica() throws Exception {
		// Taken from the test classpath, so it does not depend on the working directory.
		ESEMPIO = new File(Mappa2DTest.class.getResource("/example_session.dat").toURI());
		DanasDataStructure.setOffsetGps(0);
		DanasDataStructure.setCalcolaSplitAuto(false);
		ds = DanasDataStructure.getInstance();
		// The singleton keeps sessions between tests, so it is emptied before parsing; otherwise
		// session numbers and lap counts would grow from test to test.
		ds.clearDataStructure();
		// run is called directly, so parsing has finished before the next line.
		new DanasParserTask(ESEMPIO, "Fill", ds).run();
		ds.setNomiMulti();
		ds.ricalcolaCanaliPresenti();
		ds.calcolaSpaziPercorsiSessioni(0);
		sincro = new SincronizzatoreMappaGraficoVideo();
		SwingUtilities.invokeAndWait(() -> mappa = new Mappa2D(sincro));
	}

	@Test
	void ilCircuitoDelFileDaGiriESplit() throws Exception {
		Circuit c = ds.getCircuitoImportato();
		// split all'opposto del traguardo (100 m a ovest), passato verso sud
		c.aggiungiSplit("S,01,SPLIT1,4530.0000,N,00911.9615,E,270,1,0,");
		// Importing the circuit is what cuts the sessions into the laps counted below.
		SwingUtilities.invokeAndWait(() -> mappa.importaTraguardi(c));

		DanasSession s1 = ds.getSession(1);
		DanasSession s2 = ds.getSession(2);
		assertEquals(3, s1.getNumberOfLaps());
		assertEquals(2, s2.getNumberOfLaps());
		// a velocita' costante lo split divide il giro a meta'
		DanasLap giro = s1.getLap(2);
		assertEquals(2, giro.getNSplit());
		// The lap lasts 1208.1 hundredths; with the one split added it has two parts, the first
		// about 604 within 3 hundredths, and both add back to the lap time within 0.5.
		assertEquals(1208.1 / 2, giro.getSplitTime(1), 3);
		assertEquals(1208.1, giro.getSplitTime(1) + giro.getSplitTime(2), 0.5);
	}

	@Test
	void modoGiriColoratoPerCanaleConLaStessaScalaDellaLegenda() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			mappa.importaTraguardi(ds.getCircuitoImportato());
			ds.selectAllSessions();
			ds.selectAllLaps();
			mappa.setCanale(1); // RPM
			mappa.setModoColore(1);
			// Choosing the entry fires the combo's listener, which rebuilds the traces, one per
			// selected lap.
			mappa.modoCB.setSelectedIndex(1); // giri
		});
		assertEquals(0, mappa.getModoVisualizzazioni());
		assertEquals(5, mappa.getNumeroTracciati());
		// The overall range over every trace's own values; each trace must use it as its colour
		// range, so equal values get the same colour on every lap.
		double minimo = Double.MAX_VALUE;
		double massimo = -Double.MAX_VALUE;
		for (Tracciato t : mappa.tracciati) {
			minimo = Math.min(minimo, t.getValoreMinimo());
			massimo = Math.max(massimo, t.getValoreMassimo());
		}
		for (Tracciato t : mappa.tracciati) {
			assertEquals(minimo, t.minimo, 1e-3);
			assertEquals(massimo, t.massimo, 1e-3);
		}
		assertTrue(massimo > minimo);
		// The legend shows the ends after float rounding, so the range goes through
		// getNumeroPulito before comparing.
		assertEquals(Mappa2D.getNumeroPulito((float) minimo), mappa.legenda.getValoreMinimo());
		assertEquals(Mappa2D.getNumeroPulito((float) massimo), mappa.legenda.getValoreMassimo());
	}

	@Test
	void clickSulTracciatoSpostaIlCursoreEIlCursoreSpostaIlSegno() throws Exception {
		final Tracciato[] tracciato = new Tracciato[1];
		SwingUtilities.invokeAndWait(() -> {
			// Only session 1 is selected here; the trace id is parsed back as its session number
			// below.
			ds.getSession(1).select();
			// A size and a layout are needed before painting, so the canvas has pixels and the
			// transformer maps world points onto them.
			mappa.setSize(600, 400);
			mappa.doLayout();
			disegna();
			tracciato[0] = mappa.tracciati.get(0);
			int[] d = mappa.scena.getTransformer().worldToDevice(tracciato[0].xx[100], tracciato[0].yy[100]);
			JComponent canvas = mappa.finestra.getCanvas();
			// The click lands 2 pixels right and 2 up from point 100, yet the cursor must take
			// that point's time, so the nearest trace point is chosen; dispatchEvent reaches the
			// listeners at once.
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, d[0] + 2, d[1] - 2, 1, false));
		});
		double inizio = ds.getSession(Integer.parseInt(tracciato[0].getId())).getStartTelemetryTime();
		// senza finestra principale il cursore e' relativo all'inizio della sessione
		assertEquals(tracciato[0].time[100] - inizio, sincro.getPosizioneCursoreDecimale(), 1e-6);
		assertEquals(sincro.MAPPA, sincro.getGeneratore());

		int[] d = mappa.scena.getTransformer().worldToDevice(tracciato[0].xx[200], tracciato[0].yy[200]);
		// Before the cursor reaches point 200 its pixel is not white.
		assertTrue(disegna().getRGB(d[0], d[1]) != Color.WHITE.getRGB());
		SwingUtilities.invokeAndWait(() -> {
			// The change is presented as coming from the chart, with the position measured from
			// the session start as the map itself produces it.
			sincro.setGeneratore(sincro.GRAFICO);
			sincro.setPosizioneCursore(tracciato[0].time[200] - inizio);
			sincro.setAggiornaPosizioneCursore(true);
		});
		// il segno del cursore e' un cerchio bianco sul punto del tracciato
		assertEquals(Color.WHITE.getRGB(), disegna().getRGB(d[0], d[1]));
	}

	/**
	 * Paints the canvas into an off-screen RGB image of its current size so single pixels can be
	 * read.
	 */
	BufferedImage disegna() {
		JComponent canvas = mappa.finestra.getCanvas();
		BufferedImage immagine = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.paint(immagine.getGraphics());
		return immagine;
	}

	@Test
	void distanzeInMetri() {
		// Coordinates are ten-thousandths of a minute: 45.5 × 60 × 10000 = 27300000, and adding
		// 10000 moves one minute north.
		double lat = 27300000; // 45 gradi 30'
		// un primo di latitudine e' un miglio nautico
		assertEquals(1852.0, Mappa2D.distanzaGeograficaDouble(0, lat, 0, lat + 10000), 1e-6);
		// a 60 gradi un primo di longitudine e' mezzo miglio
		double lat60 = 60 * 600000;
		// Longitude goes through convertiX with the latitude before measuring; at 60° the cosine
		// is 0.5, so one minute east gives 1852 / 2 = 926 m.
		double x0 = Mappa2D.convertiX(5520385, lat60);
		double x1 = Mappa2D.convertiX(5520385 + 10000, lat60);
		assertEquals(926.0, Mappa2D.distanzaGeograficaDouble(x0, lat60, x1, lat60), 1e-6);
		// 3-4-5: 300 m a est e 400 m a nord
		double dLon = 300 / 0.1852 / Math.cos(Math.toRadians(45.5));
		double xa = Mappa2D.convertiX(5520385, lat);
		double xb = Mappa2D.convertiX(5520385 + dLon, lat);
		assertEquals(500.0, Mappa2D.distanzaGeograficaDouble(xa, lat, xb, lat + 400 / 0.1852), 1e-6);
	}

	@Test
	void numeroPulitoADueDecimali() {
		assertEquals(123.46f, Mappa2D.getNumeroPulito(123.456f));
		assertEquals(-7.5f, Mappa2D.getNumeroPulito(-7.5f));
		// Comparing the printed float checks that rounding leaves no stray digits beyond 9757.67.
		assertEquals("9757.67", Float.valueOf(Mappa2D.getNumeroPulito(9757.666f)).toString());
	}
}
