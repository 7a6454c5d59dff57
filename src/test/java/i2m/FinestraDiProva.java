package i2m;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** La finestra principale per le prove e l'apertura del file di esempio. */
public class FinestraDiProva {

	private static MainFrame frame;

	/** Una finestra sola per tutte le prove che la chiedono. */
	public static synchronized MainFrame finestra() throws Exception {
		if (frame == null) {
			new DanasPreferences();
			Language.init("en");
			SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
		}
		return frame;
	}

	/**
	 * Apre una copia del file di esempio con uno split all'opposto del traguardo: due sessioni,
	 * giri di due settori.
	 */
	public static MainFrame apriEsempioConSplit() throws Exception {
		MainFrame f = finestra();
		DanasDataStructure.setOffsetGps(0);
		DanasDataStructure.setCalcolaSplitAuto(false);
		Path esempio = Path.of(FinestraDiProva.class.getResource("/example_session.dat").toURI());
		List<String> righe = new ArrayList<>(Files.readAllLines(esempio, java.nio.charset.StandardCharsets.ISO_8859_1));
		for (int i = 0; i < righe.size(); i++) {
			if (righe.get(i).startsWith("$CIRCUIT,T")) {
				righe.add(i + 1, "$CIRCUIT,S,01,SPLIT1,4530.0000,N,00911.9615,E,270,1,0,");
				break;
			}
		}
		File copia = File.createTempFile("esempio-split", ".dat");
		copia.deleteOnExit();
		Files.write(copia.toPath(), righe, java.nio.charset.StandardCharsets.ISO_8859_1);
		SwingUtilities.invokeAndWait(() -> f.apriSessioni(copia, false));
		return f;
	}

	/** Il primo componente di quel tipo in un dialogo aperto; aspetta fino a un minuto. */
	public static <T extends Component> T attendiComponente(Class<T> tipo) throws Exception {
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					T c = trova(w, tipo);
					if (c != null)
						return c;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("nessun " + tipo.getSimpleName());
	}

	public static <T extends Component> T trova(Container c, Class<T> tipo) {
		for (Component figlio : c.getComponents()) {
			if (tipo.isInstance(figlio))
				return tipo.cast(figlio);
			if (figlio instanceof Container) {
				T dentro = trova((Container) figlio, tipo);
				if (dentro != null)
					return dentro;
			}
		}
		return null;
	}
}
