package i2m.mappa;

import i2m.DanasPreferences;
import i2m.Language;
import i2m.MainFrame;
import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasDataStructure.GPSPoint;
import i2m.DataStructure.danasUtils.GraphicUtils;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.traguardi.Attraversamento;
import i2m.traguardi.Circuit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.geosoft.cc.graphics.GObject;
import no.geosoft.cc.graphics.GScene;
import no.geosoft.cc.graphics.GSegment;
import no.geosoft.cc.graphics.GStyle;
import no.geosoft.cc.graphics.GText;
import no.geosoft.cc.graphics.GWindow;

/**
 * Mappa dei tracciati GPS delle sessioni o dei giri selezionati, nel colore della sessione/giro o
 * colorati secondo un canale con la legenda, con le linee di traguardo e di split del circuito
 * importato e il cursore condiviso con grafico e video.
 *
 * Il piano della mappa ha x = convertiX(lon, lat) e y = lat, nelle unita' dei canali LAT/LONG
 * (decimillesimi di primo d'arco, 1 unita' = 0.1852 m).
 */
public class Mappa2D extends JPanel implements ChangeListener, ActionListener {

	private static final long serialVersionUID = 1L;

	// Meridiano di riferimento di convertiX: fissato alla prima chiamata e azzerato quando non ci
	// sono piu' sessioni, cosi' il piano non e' inclinato lontano dal meridiano zero.
	private static double longitudineRiferimento = Double.NaN;

	public static int spessoreLinea = DanasPreferences.getPrefSpessoreLineaMappa();
	public static GStyle textStyle = new GStyle();
	static {
		textStyle.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, DanasPreferences.getPrefCaratteremappaSize()));
		textStyle.setForegroundColor(new Color(DanasPreferences.getPrefColoreTestoMappa()));
	}

	// valori di getModoVisualizzazioni
	private static final int MODO_GIRI = 0;
	private static final int MODO_SESSIONI = 1;

	// raggio in pixel entro cui un click sceglie un punto del tracciato
	private static final int RAGGIO_CLICK = 15;

	DanasDataStructure ds;
	SincronizzatoreMappaGraficoVideo sincro;
	GWindow finestra;
	GScene scena;
	Legenda legenda;
	GObject traguardi = new GObject();
	GObject cursori = new GObject();
	Vector<Tracciato> tracciati = new Vector<Tracciato>();
	Circuit circuito = null;
	int modoVisualizzazioni = MODO_SESSIONI;
	int modoColore = 0;
	int canale = 0;
	// posizione del cursore condiviso in centesimi, NaN finche' non e' impostata
	double posizioneCursore = Double.NaN;

	JComboBox<String> modoCB;
	JComboBox<String> coloreCB;
	Vector<Integer> indiciCanali = new Vector<Integer>();
	boolean aggiornamentoCombo = false;
	double[] boxSfondo = null;

	public Mappa2D(SincronizzatoreMappaGraficoVideo sincronizzatore) {
		super(new BorderLayout());
		sincro = sincronizzatore;
		ds = DanasDataStructure.getInstance();

		finestra = new GWindow(new Color(DanasPreferences.getPrefColoreSfonfdoMappa()));
		scena = new GScene(finestra);
		legenda = new Legenda(scena);

		modoCB = new JComboBox<String>(new String[] {Language.string("Sessioni"), Language.string("Giri")});
		modoCB.addActionListener(this);
		coloreCB = new JComboBox<String>();
		coloreCB.addActionListener(this);
		JPanel comandi = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		comandi.add(modoCB);
		comandi.add(coloreCB);
		add(comandi, BorderLayout.NORTH);
		add(finestra.getCanvas(), BorderLayout.CENTER);

		finestra.getCanvas().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				spostaCursore(e.getX(), e.getY());
			}
		});

		ds.addChangeListener(this);
		sincro.addChangeListener(this);
		aggiornaElencoCanali();
		aggiornaTracciati();
	}

	/**
	 * Longitudine sul piano della mappa, nelle stesse unita' della latitudine:
	 * (lon - meridiano di riferimento) * cos(lat). Cresce con la longitudine; i chiamanti usano solo
	 * differenze e confronti.
	 */
	public static double convertiX(double longitudine, double latitudine) {
		if (Double.isNaN(longitudineRiferimento))
			longitudineRiferimento = longitudine;
		return (longitudine - longitudineRiferimento) * Math.cos(Math.toRadians(latitudine / 600000));
	}

	/**
	 * Distanza in metri fra due punti del piano della mappa (1 decimillesimo di primo = 0.1852 m).
	 */
	public static double distanzaGeograficaDouble(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1) * 0.1852;
	}

	/**
	 * Arrotonda a due decimali, es. 123.456 diventa 123.46.
	 */
	public static float getNumeroPulito(float valore) {
		return (float) (Math.round(valore * 100.0) / 100.0);
	}

	public int getNumeroTracciati() {
		return tracciati.size();
	}

	/**
	 * 1 = sessioni intere, 0 = giri.
	 */
	public int getModoVisualizzazioni() {
		return modoVisualizzazioni;
	}

	/**
	 * Indice del canale (come MeasuresUtil.getValueType) usato per colorare i tracciati.
	 */
	public void setCanale(int indice) {
		canale = indice;
	}

	/**
	 * 0 = ogni tracciato nel colore della sessione o del giro, 1 = colorato secondo il canale con
	 * la legenda. Va seguito da aggiornaTracciati() o scegliGiriVisibili().
	 */
	public void setModoColore(int modo) {
		modoColore = modo;
	}

	public Circuit getCircuito() {
		return circuito;
	}

	/**
	 * Ricostruisce i tracciati per il modo di visualizzazione, il canale e il modo colore attuali.
	 */
	public void aggiornaTracciati() {
		if (modoVisualizzazioni == MODO_SESSIONI)
			mostraTracciati(ds.getTracciatoSelected(canale));
		else
			scegliGiriVisibili();
	}

	/**
	 * Ricostruisce i tracciati dei giri selezionati delle sessioni selezionate.
	 */
	public void scegliGiriVisibili() {
		mostraTracciati(ds.getTracciatoSelectedLap(canale));
	}

	/**
	 * Giri e split da un circuito: il traguardo e' l'attraversamento 0, gli split i successivi.
	 */
	public void importaTraguardi(Circuit c) {
		circuito = c;
		if (c != null)
			calcolaGiri(0);
		aggiornaTracciati();
	}

	/**
	 * Ricalcola giri e split delle sessioni dopo startingSession con il circuito importato.
	 */
	public void calcolaGiri(int startingSession) {
		if (circuito == null)
			return;
		Attraversamento a = circuito.getAttraversamento(0);
		double dimensione = DanasPreferences.getPrefDimensioneTraguardo();
		ds.calcolaGiri(a.getLatitudineDecimale(), a.getLongitudineDecimale(), dimensione, getVerso(a), startingSession, circuito.getTempoMinimo());
		if (!ds.getCalcolaSplitAuto()) {
			ds.rimuoviAllSplit();
			for (int i = 1; i < circuito.numeroAttraversamenti(); i++) {
				Attraversamento s = circuito.getAttraversamento(i);
				ds.calcolaSplit(s.getLatitudineDecimale(), s.getLongitudineDecimale(), dimensione, getVerso(s), startingSession);
			}
		}
		aggiornaGiroRiferimento();
		ds.calcolaSpaziPercorsiLap();
	}

	/**
	 * Dopo che i giri sono stati ricreati il riferimento torna sul giro con lo stesso numero, se
	 * c'e' ancora, altrimenti sul primo giro trovato.
	 */
	public void aggiornaGiroRiferimento() {
		DanasLap riferimento = ds.getDefaultLap();
		if (riferimento != null && !riferimento.getSession().getLaps().contains(riferimento)) {
			ds.setDefaultLapNull();
			if (riferimento.getSession().getLap(riferimento.getLapID()) != null)
				ds.setDefaultLap(riferimento.getSession().getLap(riferimento.getLapID()));
			else
				ds.aggiornaDefaultLap();
		}
	}

	/**
	 * Direzione di passaggio in gradi antiorari da est, -1 se l'attraversamento non la usa.
	 */
	public static long getVerso(Attraversamento a) {
		if (!a.isDirezioneValida())
			return -1;
		return a.getDirezione();
	}

	private void mostraTracciati(Vector<Tracciato> nuovi) {
		scena.removeAll();
		tracciati.clear();
		for (Tracciato t : nuovi) {
			// nessun tracciato senza VEL_GPS o per un giro vuoto
			if (t == null || t.xx.length == 0)
				continue;
			tracciati.add(t);
		}
		float minimo = 0;
		float massimo = 0;
		if (tracciati.size() > 0) {
			minimo = (float) tracciati.get(0).getValoreMinimo();
			massimo = (float) tracciati.get(0).getValoreMassimo();
		}
		for (Tracciato t : tracciati) {
			minimo = Math.min(minimo, (float) t.getValoreMinimo());
			massimo = Math.max(massimo, (float) t.getValoreMassimo());
		}
		// tracciati e legenda con la stessa scala
		for (Tracciato t : tracciati) {
			t.setMinimo(minimo);
			t.setMassimo(massimo);
			t.setModoColore(modoColore != 1);
			scena.add(t);
		}
		legenda.setValoreMinimo(minimo);
		legenda.setValoreMassimo(massimo);
		disegnaTraguardi();
		scena.add(traguardi);
		aggiornaCursori();
		scena.add(cursori);
		if (modoColore == 1 && tracciati.size() > 0 && DanasPreferences.getPrefVisibleLegenda())
			scena.add(legenda);
		impostaEstensione();
		scena.refresh();
	}

	/**
	 * Inquadra i punti GPS delle sessioni selezionate, con un margine.
	 */
	private void impostaEstensione() {
		GPSPoint[] limiti = ds.getGPSBound();
		if (limiti == null)
			return;
		double xMin = convertiX(limiti[3].getLon(), limiti[3].getLat());
		double xMax = convertiX(limiti[1].getLon(), limiti[1].getLat());
		double yMin = limiti[2].getLat();
		double yMax = limiti[0].getLat();
		double margine = 0.05 * Math.max(Math.max(xMax - xMin, yMax - yMin), 100);
		scena.setWorldExtent(xMin - margine, yMin - margine, xMax - xMin + 2 * margine, yMax - yMin + 2 * margine);
		aggiornaSfondo(limiti[3].getLon(), limiti[1].getLon(), yMin, yMax, margine);
	}

	/**
	 * Immagine satellitare sotto i tracciati quando le preferenze la chiedono; senza immagine la
	 * mappa resta sul colore di sfondo.
	 */
	private void aggiornaSfondo(double lonMin, double lonMax, final double latMin, final double latMax, double margine) {
		if (!DanasPreferences.getPrefOpacitaAttiva()) {
			boxSfondo = null;
			scena.setBackgroundImage(null, 0, 0, 0, 0, 1f);
			return;
		}
		final double latCentro = (latMin + latMax) / 2;
		final double coseno = Math.cos(Math.toRadians(latCentro / 600000));
		final double[] box = {lonMin - margine / coseno, lonMax + margine / coseno, latMin - margine, latMax + margine};
		if (java.util.Arrays.equals(box, boxSfondo))
			return;
		boxSfondo = box;
		final int larghezza = Math.max(finestra.getCanvas().getWidth(), 300);
		final int altezza = (int) (larghezza * (box[3] - box[2]) / ((box[1] - box[0]) * coseno));
		new Thread(new Runnable() {
			public void run() {
				final ImageIcon immagine = GraphicUtils.createGoogleMapsBackground(larghezza, altezza,
						box[0] / 600000, box[1] / 600000, box[2] / 600000, box[3] / 600000);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (box != boxSfondo)
							return;
						double x0 = convertiX(box[0], latCentro);
						double x1 = convertiX(box[1], latCentro);
						scena.setBackgroundImage(immagine == null ? null : immagine.getImage(), x0, box[2], x1 - x0, box[3] - box[2],
								DanasPreferences.getOpacitaMappa() / 100f);
						scena.refresh();
					}
				});
			}
		}).start();
	}

	/**
	 * Una linea lunga due volte la dimensione del traguardo per ogni attraversamento del circuito,
	 * perpendicolare alla direzione di passaggio (orizzontale se la direzione non e' usata), con il
	 * nome a destra.
	 */
	private void disegnaTraguardi() {
		traguardi.removeSegments();
		if (circuito == null)
			return;
		double dimensione = DanasPreferences.getPrefDimensioneTraguardo();
		GStyle stile = new GStyle();
		stile.setForegroundColor(textStyle.getForegroundColor());
		stile.setLineWidth(2);
		for (int i = 0; i < circuito.numeroAttraversamenti(); i++) {
			Attraversamento a = circuito.getAttraversamento(i);
			double y = a.getLatitudineDecimale();
			double x = convertiX(a.getLongitudineDecimale(), y);
			double angolo = a.isDirezioneValida() ? Math.toRadians(a.getDirezione() + 90) : 0;
			double dx = dimensione * Math.cos(angolo);
			double dy = dimensione * Math.sin(angolo);
			// il primo punto e' quello a destra, dove va il nome
			if (dx < 0) {
				dx = -dx;
				dy = -dy;
			}
			GSegment linea = new GSegment();
			linea.setStyle(stile);
			linea.setGeometry(x + dx, y + dy, x - dx, y - dy);
			GText nome = new GText(a.getNome(), 64);
			nome.setStyle(textStyle);
			linea.setText(nome);
			traguardi.addSegment(linea);
		}
	}

	/**
	 * Un segno per ogni tracciato nel punto che corrisponde al cursore condiviso.
	 */
	private void aggiornaCursori() {
		cursori.removeAll();
		if (Double.isNaN(posizioneCursore))
			return;
		for (Tracciato t : tracciati) {
			int i = indiceAtTempo(t, tempoDaPosizione(t, posizioneCursore));
			if (i >= 0)
				cursori.add(new Cursore(t.xx[i], t.yy[i]));
		}
	}

	private boolean vistaSessioni() {
		MainFrame mf = ds.getMainFrame();
		return mf == null || mf.getVisualizzazioneGrafico();
	}

	/**
	 * Tempo di sessione della posizione del cursore: dall'inizio della telemetria nella vista
	 * sessioni del grafico, dall'inizio del giro (con il suo offset) nella vista giri. NaN se il
	 * tracciato non ha un giro corrispondente.
	 */
	private double tempoDaPosizione(Tracciato t, double posizione) {
		String[] id = t.getId().split("-");
		DanasSession s = ds.getSession(Integer.parseInt(id[0]));
		if (s == null)
			return Double.NaN;
		if (vistaSessioni())
			return posizione + s.getStartTelemetryTime();
		DanasLap l = id.length > 1 ? s.getLap(Integer.parseInt(id[1])) : ds.getDefaultLap();
		if (l == null || l.getSession() != s)
			return Double.NaN;
		return posizione + l.getStart() - l.getOffsetTempo();
	}

	/**
	 * Inverso di tempoDaPosizione per un punto del tracciato.
	 */
	private double posizioneDaTempo(Tracciato t, double tempo) {
		String[] id = t.getId().split("-");
		DanasSession s = ds.getSession(Integer.parseInt(id[0]));
		if (s == null)
			return Double.NaN;
		if (vistaSessioni())
			return tempo - s.getStartTelemetryTime();
		DanasLap l = id.length > 1 ? s.getLap(Integer.parseInt(id[1])) : null;
		if (l == null) {
			for (DanasLap giro : s.getLaps()) {
				if (tempo >= giro.getStart() && tempo < giro.getEnd())
					l = giro;
			}
		}
		if (l == null)
			return Double.NaN;
		return tempo - l.getStart() + l.getOffsetTempo();
	}

	/**
	 * Indice del punto del tracciato piu' vicino al tempo, -1 se il tempo e' fuori dal tracciato.
	 */
	private int indiceAtTempo(Tracciato t, double tempo) {
		if (Double.isNaN(tempo))
			return -1;
		int n = t.time.length;
		double passo = n > 1 ? t.time[1] - t.time[0] : 1;
		if (tempo < t.time[0] - passo || tempo > t.time[n - 1] + passo)
			return -1;
		int i = (int) Math.round((tempo - t.time[0]) / passo);
		return Math.max(0, Math.min(n - 1, i));
	}

	/**
	 * Click sulla mappa: il punto di tracciato piu' vicino diventa la posizione del cursore
	 * condiviso.
	 */
	private void spostaCursore(int px, int py) {
		Tracciato scelto = null;
		int indice = -1;
		long distanzaMinima = RAGGIO_CLICK * RAGGIO_CLICK + 1;
		for (Tracciato t : tracciati) {
			for (int i = 0; i < t.xx.length; i++) {
				int[] d = scena.getTransformer().worldToDevice(t.xx[i], t.yy[i]);
				long distanza = (long) (d[0] - px) * (d[0] - px) + (long) (d[1] - py) * (d[1] - py);
				if (distanza < distanzaMinima) {
					distanzaMinima = distanza;
					scelto = t;
					indice = i;
				}
			}
		}
		if (scelto == null)
			return;
		double posizione = posizioneDaTempo(scelto, scelto.time[indice]);
		if (Double.isNaN(posizione))
			return;
		sincro.setGeneratore(sincro.MAPPA);
		sincro.setPosizioneCursore(posizione);
		sincro.setAggiornaVideo(true);
		sincro.setAggionrnaMappaGrafico(true);
		sincro.setAggiornaPosizioneCursore(true);
	}

	private void aggiornaElencoCanali() {
		aggiornamentoCombo = true;
		coloreCB.removeAllItems();
		indiciCanali.clear();
		coloreCB.addItem(Language.string("Colore"));
		indiciCanali.add(-1);
		for (int i = 0; i <= MeasuresUtil.getNumeroCurve(); i++) {
			ValueType vt = MeasuresUtil.getValueType(i);
			if (vt.ordinal() < MeasuresUtil.getNumeroCurve() && ds.getCanalePresente(vt)) {
				coloreCB.addItem(MeasuresUtil.getNomeCanale(i));
				indiciCanali.add(i);
			}
		}
		if (modoColore == 1 && indiciCanali.contains(canale))
			coloreCB.setSelectedIndex(indiciCanali.indexOf(canale));
		else
			coloreCB.setSelectedIndex(0);
		aggiornamentoCombo = false;
	}

	public void actionPerformed(ActionEvent e) {
		if (aggiornamentoCombo)
			return;
		if (e.getSource() == modoCB)
			modoVisualizzazioni = modoCB.getSelectedIndex() == 0 ? MODO_SESSIONI : MODO_GIRI;
		if (e.getSource() == coloreCB) {
			int scelta = coloreCB.getSelectedIndex();
			if (scelta <= 0) {
				modoColore = 0;
			} else {
				modoColore = 1;
				canale = indiciCanali.get(scelta);
			}
		}
		aggiornaTracciati();
	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == sincro) {
			if (!sincro.getAggionrnaMappaGrafico())
				return;
			final double posizione = sincro.getPosizioneCursoreDecimale();
			esegui(new Runnable() {
				public void run() {
					posizioneCursore = posizione;
					aggiornaCursori();
					scena.refresh();
				}
			});
			return;
		}
		switch (ds.getChange()) {
		case NEW_DATA:
		case REMOVE_DATA:
		case REMOVE_SESSION:
		case REFRESH_ALL:
			esegui(new Runnable() {
				public void run() {
					if (ds.getNSessions() == 0) {
						longitudineRiferimento = Double.NaN;
						posizioneCursore = Double.NaN;
						circuito = null;
					}
					aggiornaElencoCanali();
					aggiornaTracciati();
				}
			});
			break;
		case SEL_SESSION:
		case DESEL_SESSION:
		case SEL_ALL_SESSION:
		case DESEL_ALL_SESSION:
		case SEL_LAP:
		case DESEL_LAP:
		case SEL_ALL_LAP:
		case DESEL_ALL_LAP:
		case SESSION_COLOR:
		case LAP_COLOR:
		case SET_GOAL:
		case SET_REF_LAP:
		case SET_REF_SESSION:
			esegui(new Runnable() {
				public void run() {
					aggiornaTracciati();
				}
			});
			break;
		default:
			break;
		}
	}

	// le notifiche possono arrivare da altri thread, la scena si modifica solo nel thread Swing
	private void esegui(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Segno rotondo del cursore, di dimensione fissa in pixel.
	 */
	class Cursore extends GObject {
		double x;
		double y;
		GSegment segmento = new GSegment();

		Cursore(double xCursore, double yCursore) {
			x = xCursore;
			y = yCursore;
			GStyle stile = new GStyle();
			stile.setForegroundColor(Color.BLACK);
			stile.setBackgroundColor(Color.WHITE);
			stile.setLineWidth(1);
			segmento.setStyle(stile);
			addSegment(segmento);
		}

		@Override
		public void draw() {
			int[] d = scena.getTransformer().worldToDevice(x, y);
			int[] cerchio = new int[34];
			for (int i = 0; i <= 16; i++) {
				cerchio[2 * i] = d[0] + (int) Math.round(6 * Math.cos(i * Math.PI / 8));
				cerchio[2 * i + 1] = d[1] + (int) Math.round(6 * Math.sin(i * Math.PI / 8));
			}
			segmento.setGeometry(cerchio);
		}
	}
}
