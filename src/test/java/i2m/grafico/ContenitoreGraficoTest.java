/*
 * Opens the sample session file once in a real MainFrame and checks its chart container as the
 * view is switched between sessions and laps, time and distance, and spectrum, by choosing combo
 * box entries and clicking buttons found anywhere under the container. apriFile sets the chart and
 * general preferences before the frame is built, so the window starts with one chart in time
 * without spectrum. The frame, the container and the data structure singleton are shared by all
 * tests, which is why the tests put back the view, formula and splits they change.
 */
package i2m.grafico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.DanasPreferences;
import i2m.DanasPreferences.OpzioniGenerali;
import i2m.Language;
import i2m.MainFrame;
import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasUtils.MeasuresUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Il grafico della finestra principale con il file di esempio: sessioni, giri, spettri e cursore. */
class ContenitoreGraficoTest {

	static MainFrame frame;
	static ContenitoreGrafico grafico;
	/**
	 * The same singleton the frame fills when it opens the file; the tests read curves and laps
	 * from it directly.
	 */
	static DanasDataStructure ds = DanasDataStructure.getInstance();

	@BeforeAll
	static void apriFile() throws Exception {
		new DanasPreferences();
		Language.init("en");
		DanasPreferences.abilitaSalvataggio(false);
		int rpm = MeasuresUtil.getPositionType(ValueType.RPM);
		int analog1 = MeasuresUtil.getPositionType(ValueType.ANALOG1);
		// The bound is inclusive, so curve index getNumeroCurve is set too. Set 1 enables RPM and
		// ANALOG1 and set 2 only RPM; the first test expects RPM reported on and ANALOG1 off.
		for (int i = 0; i <= MeasuresUtil.getNumeroCurve(); i++) {
			DanasPreferences.setOpzioniGrafico(1, i, 1, i == rpm || i == analog1);
			DanasPreferences.setOpzioniGrafico(2, i, 1, i == rpm);
		}
		for (OpzioniGenerali o : new OpzioniGenerali[] {OpzioniGenerali.TEMPO_SPAZIO, OpzioniGenerali.FFT, OpzioniGenerali.DOUBLLE, OpzioniGenerali.MULTI})
			DanasPreferences.setOpzioniGenerali(o, 1, false);
		DanasDataStructure.setOffsetGps(0);
		// frame and grafico are static fields because the lambda can assign fields but not locals,
		// and both are built on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			frame = new MainFrame();
			grafico = frame.getContenitoreGrafico();
			// The path is relative to the working directory, so these tests must run from the
			// project root.
			frame.apriSessioni(new File("src/test/resources/example_session.dat"), false);
			// Selecting every session and lap is what yields the two session curves and five lap
			// curves checked later.
			ds.selectAllSessions();
			ds.selectAllLaps();
			grafico.setModoAttuale(1);
		});
		// An empty task returns only after events queued by the work above have run, so the tests
		// start on a settled window.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Depth-first order of the component tree, so estensione reads the first chart met in that
	 * order.
	 */
	private static Vector<Grafico2D> grafici() {
		Vector<Grafico2D> v = new Vector<Grafico2D>();
		cerca(grafico, Grafico2D.class, v);
		return v;
	}

	/**
	 * Every Container is searched, including ones that match, so nested matches are collected too;
	 * the cast runs only after isInstance has passed.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void cerca(Container c, Class<T> tipo, Vector<T> trovati) {
		for (Component figlio : c.getComponents()) {
			if (tipo.isInstance(figlio))
				trovati.add((T)figlio);
			if (figlio instanceof Container)
				cerca((Container)figlio, tipo, trovati);
		}
	}

	/** Sceglie la voce del menu a tendina del grafico che contiene quella voce. */
	private static void scegli(String voce) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Vector<JComboBox<?>> combo = new Vector<JComboBox<?>>();
			// JComboBox.class is a Class of the raw type, hence the raw Vector. Every combo
			// holding the entry is switched, not just the first.
			cerca(grafico, JComboBox.class, (Vector)combo);
			for (JComboBox<?> cb : combo)
				for (int i = 0; i < cb.getItemCount(); i++)
					if (voce.equals(cb.getItemAt(i)))
						cb.setSelectedIndex(i);
		});
	}

	/**
	 * Text must match exactly; doClick runs the listeners at once on the event thread, so pressing
	 * FFT twice turns it on and then off.
	 */
	private static void premi(String testo) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Vector<AbstractButton> pulsanti = new Vector<AbstractButton>();
			cerca(grafico, AbstractButton.class, pulsanti);
			for (AbstractButton b : pulsanti)
				if (testo.equals(b.getText()))
					b.doClick();
		});
	}

	/**
	 * Elements 0 and 1 are the start and end of the x range; in time they are hundredths of a
	 * second, about 4200 for the 42 s session.
	 */
	private static double[] estensione() {
		return grafici().get(0).getEstensione();
	}

	@Test
	void sessioniEGiriInTempoSpazioESpettro() throws Exception {
		assertTrue(grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.RPM)));
		assertTrue(!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.ANALOG1)));
		// sessioni nel tempo: la prima dura circa 42 s
		assertEquals(1, grafici().size());
		assertEquals(2, ds.getCurvaSelected(ValueType.RPM).size());
		double[] e = estensione();
		assertTrue(e[0] < 100 && e[1] > 4000 && e[1] < 4400, e[0] + " " + e[1]);
		// un canale matematico da' una curva come gli altri
		DanasPreferences.setFormulaMath(0, "rpm/100");
		Curva math = ds.getCurvaSelected(ValueType.MATH_1).get(0);
		Curva giri = ds.getCurvaSelected(ValueType.RPM).get(0);
		assertEquals(giri.getNumeroPunti(), math.getNumeroPunti());
		assertEquals(giri.getValore(10) / 100, math.getValore(10), 0.01);
		DanasPreferences.setFormulaMath(0, "0");
		// sessioni nello spazio: circa 25 m/s
		scegli("Distance");
		assertTrue(frame.getModoSpazio());
		e = estensione();
		// About 25 m/s for about 42 s gives roughly 1050 m, hence the 950 to 1150 window.
		assertTrue(e[1] > 950 && e[1] < 1150, "" + e[1]);
		// giri nello spazio: un giro del cerchio di 50 m di raggio, distanze sul giro di riferimento
		scegli("Laps");
		assertTrue(!frame.getVisualizzazioneGrafico());
		// Three laps in session 1 plus two in session 2.
		assertEquals(5, ds.getCurvaSelectedLap(ValueType.RPM).size());
		e = estensione();
		assertEquals(0, e[0], 1);
		// A lap of a 50 m radius circle is 2π·50 ≈ 314 m, inside the 10 m tolerance around 312.5.
		assertEquals(312.5, e[1], 10);
		// giri nel tempo: il piu' lungo dura 13.09 s
		scegli("Time");
		e = estensione();
		// 13.09 s is 1309 hundredths; the tolerance is a quarter of a second.
		assertEquals(1309, e[1], 25);
		// spettri dei giri: 5 Hz, bin di 5/N Hz fino a quasi 2.5 Hz
		premi("FFT");
		assertTrue(frame.getFftMode());
		Curva spettro = ds.getCurvaSelectedLap(ValueType.RPM).get(0);
		// Bin spacing is 5/64 ≈ 0.078 Hz; with 32 points the last bin is 31·5/64 ≈ 2.42 Hz, which
		// the extent check bounds between 2.4 and 2.5.
		assertEquals(32, spettro.getNumeroPunti());
		assertEquals(5.0 / 64, spettro.getAscissa(1, false), 1e-9);
		e = estensione();
		assertTrue(e[1] > 2.4 && e[1] < 2.5, "" + e[1]);
		premi("FFT");
		// istogramma di un canale non registrato: nessuna curva, nessun errore
		assertEquals(0, ds.getCurveSelectedLapIstogramma(ValueType.ANALOG5, ValueType.ANALOG5, true, 0, 100, false, 0, 0, 40, 0, 0, false).size());
		assertEquals(0, ds.getCurveSelectedSessionIstogramma(ValueType.ANALOG5, ValueType.ANALOG5, true, 0, 100, false, 0, 0, 40, false, 0, 0, false).size());
		// Back to sessions over time, the view apriFile left, for the tests that follow on the
		// shared frame.
		scegli("Sessions");
	}

	@Test
	void allineaIGiriTraslabiliSulloSplitDelRiferimento() throws Exception {
		DanasLap riferimento = ds.getDefaultLap();
		DanasLap traslabile = ds.getSession(2).getLap(1);
		DanasLap fisso = ds.getSession(1).getLap(2);
		// Split positions are offsets from each lap start in hundredths: 6 s in for the reference,
		// 4.5 s in for the movable lap.
		riferimento.addSplit(riferimento.getStart() + 600);
		traslabile.addSplit(traslabile.getStart() + 450);
		fisso.addSplit(fisso.getStart() + 500);
		traslabile.setTraslabile(true);
		DanasDataStructure.setAllienamentoSPlit(1);
		SwingUtilities.invokeAndWait(() -> frame.traslaCurve());
		// 600 − 450 = 150 moves the movable lap so its split lines up with the reference's; the
		// lap never marked movable keeps offset 0 though its split differs.
		assertEquals(150, traslabile.getOffsetTempo(), 1e-9);
		assertEquals(0, fisso.getOffsetTempo(), 0);
		DanasDataStructure.setAllienamentoSPlit(0);
		// These laps live in the shared singleton, so splits, offsets and the flag are cleared for
		// the other tests.
		for (DanasLap l : new DanasLap[] {riferimento, traslabile, fisso}) {
			l.removeAllSplit();
			l.setOffsetTempo(0);
			l.setTraslabile(false);
		}
	}

	@Test
	void cursoreCondivisoConMappaEVideo() throws Exception {
		// Set again because test order is not fixed and the container built below reads these
		// options.
		DanasPreferences.setOpzioniGenerali(OpzioniGenerali.TEMPO_SPAZIO, 1, false);
		DanasPreferences.setOpzioniGenerali(OpzioniGenerali.FFT, 1, false);
		// A synchronizer of its own, so the frame's chart takes no part in the exchange.
		SincronizzatoreMappaGraficoVideo sincro = new SincronizzatoreMappaGraficoVideo();
		ContenitoreGrafico[] altro = new ContenitoreGrafico[1];
		double[] ricevuto = {-1};
		SwingUtilities.invokeAndWait(() -> {
			altro[0] = new ContenitoreGrafico(sincro);
			// Records only changes coming from a chart; it is removed before the map step so 2000
			// is not recorded.
			ChangeListener mappa = ev -> {
				if (sincro.getGeneratore() == sincro.GRAFICO)
					ricevuto[0] = sincro.getPosizioneCursoreDecimale();
			};
			sincro.addChangeListener(mappa);
			// dal grafico verso mappa e video: tempo dall'inizio della sessione
			altro[0].spostaCursore(1234);
			sincro.removeChangeListener(mappa);
			// dalla mappa verso il grafico
			sincro.setGeneratore(sincro.MAPPA);
			sincro.setPosizioneCursore(2000);
			sincro.setAggiornaPosizioneCursore(true);
		});
		assertEquals(1234, ricevuto[0], 0);
		assertEquals(2000, altro[0].getFftStart(), 0);
	}
}
