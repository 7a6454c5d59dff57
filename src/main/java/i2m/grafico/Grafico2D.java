/*
 * Draws one of three kinds of plot, chosen by whichever of setCurve, setCurveXY or setIstogrammi
 * was called last: channel curves against time, distance or frequency, an XY scatter of laps, or
 * histograms. Each setter stores its data, sets tipo and repaints, and paintComponent dispatches
 * on tipo. In curve mode the visible X range and the cursors come from the SincronizzatoreGrafico.
 * Mouse gestures are turned into cursor, zoom, pan or translation requests sent to the
 * ContenitoreGrafico or the sincronizzatore, and stateChanged brings cursor changes back so the
 * plot redraws. Tick spacing comes from passo, and labels come from stampaSpazioTempo or
 * stampaValore.
 */
package i2m.grafico;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Path2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One plot of the chart. It draws either the curves of one or more channels against time,
 * distance or frequency (X range and cursors shared through the SincronizzatoreGrafico), or the
 * XY scatter of laps, or histograms.
 */
public class Grafico2D extends JPanel implements ChangeListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 1L;

	// tipi di asse X per stampaSpazioTempo
	public static final int TEMPO = 0;
	/**
	 * SPAZIO and FREQUENZA are also label kinds for disegnaAsseX; the XY and histogram plots pass
	 * SPAZIO to get plain numeric labels.
	 */
	public static final int SPAZIO = 1;
	public static final int FREQUENZA = 2;

	// tipi di grafico
	public static final int CURVE = 0;
	/**
	 * Values of tipo, set by the last data setter called.
	 */
	public static final int XY = 1;
	public static final int ISTOGRAMMA = 2;

	/**
	 * Pixel margins around the plot area: the left one holds the Y labels, drawn right-aligned 4
	 * px before it, and the bottom one holds the X labels drawn at basso + 14.
	 */
	private static final int MARGINE_SX = 64;
	private static final int MARGINE_DX = 12;
	private static final int MARGINE_SU = 6;
	private static final int MARGINE_GIU = 20;

	/**
	 * Solid, dashed, dotted and dash-dot strokes; overlaid channels take TRATTI[c % 4], so a fifth
	 * channel is solid again, while divided bands all use the solid stroke.
	 */
	private static final Stroke[] TRATTI = {
		new BasicStroke(1f),
		new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {6f, 4f}, 0f),
		new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {2f, 3f}, 0f),
		new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {8f, 3f, 2f, 3f}, 0f) };

	/**
	 * sincro holds the X range, the cursor positions and the drag offset; contenitore receives the
	 * zoom, cursor and translation requests.
	 */
	private SincronizzatoreGrafico sincro;
	private ContenitoreGrafico contenitore;
	private int tipo = CURVE;

	// curve: un vettore di curve per ogni canale
	private Vector<String> nomiCanali = new Vector<String>();
	/**
	 * canali.get(c) holds the curves of channel c and nomiCanali.get(c) its label, so disegnaCurve
	 * needs at least as many names as channels.
	 */
	private Vector<Vector<Curva>> canali = new Vector<Vector<Curva>>();
	/**
	 * Only SPAZIO makes Curva return distance; TEMPO and FREQUENZA both read its t array.
	 */
	private int tipoAsse = TEMPO;
	/**
	 * When true each channel gets its own horizontal band and axis; otherwise channels overlap,
	 * each scaled to its own range, but only the first channel's Y axis is drawn.
	 */
	private boolean divisi = false;
	private boolean grigliaH = true;
	private boolean grigliaV = true;
	/**
	 * With a TEMPO axis this turns a plain left drag into a time shift of translatable laps
	 * instead of a cursor move.
	 */
	private boolean traslazione = false;

	private Vector<CurvaXY> curveXY = new Vector<CurvaXY>();
	private Vector<CurvaIstogramma> istogrammi = new Vector<CurvaIstogramma>();
	/**
	 * Also used as the histogram title.
	 */
	private String nomeX = "";
	private String nomeY = "";

	/**
	 * Cursor positions in abscissa units; cursore2 is drawn only while cursore2Attivo is set.
	 */
	private double cursore = 0;
	private double cursore2 = 0;
	private boolean cursore2Attivo = false;

	// trascinamento in corso
	private int xPremuto;
	/**
	 * Range at the moment of the press, so each drag step is measured from the press and not from
	 * the previous step.
	 */
	private double minPremuto;
	private double maxPremuto;
	/**
	 * Pan and translation flags, both reset on every press.
	 */
	private boolean spostamento = false;
	private boolean traslando = false;

	public Grafico2D(SincronizzatoreGrafico sincro, ContenitoreGrafico contenitore) {
		this.sincro = sincro;
		this.contenitore = contenitore;
		setBackground(Color.black);
		setPreferredSize(new Dimension(400, 150));
		setToolTipText("<html>Click/drag: cursor &nbsp; Right click: second cursor (shift: remove)<br>"
				+ "Wheel: zoom &nbsp; Shift+drag: pan &nbsp; Double click: whole range</html>");
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		// Listening on sincro lets cursor moves made in other plots reach this one.
		sincro.addChangeListener(this);
	}

	/**
	 * Formats an X-axis value: tipo TEMPO takes hundredths of a second and gives m:ss.cc (8350 gives
	 * "1:23.50"), SPAZIO gives whole metres and FREQUENZA hertz with one decimal.
	 */
	public static String stampaSpazioTempo(double valore, int tipo) {
		if (tipo == SPAZIO)
			return String.format(Locale.US, "%.0f", valore);
		if (tipo == FREQUENZA)
			return String.format(Locale.US, "%.1f", valore);
		// Rounding the absolute value puts the sign in front only once; -150 gives "-0:01.50",
		// while -0.4 rounds to 0 and gets no sign.
		long centesimi = Math.round(Math.abs(valore));
		String segno = valore < 0 && centesimi != 0 ? "-" : "";
		return String.format(Locale.US, "%s%d:%02d.%02d", segno, centesimi / 6000, (centesimi % 6000) / 100, centesimi % 100);
	}

	/**
	 * Keeps the given vectors themselves, so later changes to them show at the next repaint.
	 */
	public void setCurve(Vector<String> nomi, Vector<Vector<Curva>> curve, int tipoAsse) {
		tipo = CURVE;
		nomiCanali = nomi;
		canali = curve;
		this.tipoAsse = tipoAsse;
		repaint();
	}

	public void setCurveXY(Vector<CurvaXY> curve, String nomeX, String nomeY) {
		tipo = XY;
		curveXY = curve;
		this.nomeX = nomeX;
		this.nomeY = nomeY;
		repaint();
	}

	public void setIstogrammi(Vector<CurvaIstogramma> curve, String nome) {
		tipo = ISTOGRAMMA;
		istogrammi = curve;
		nomeX = nome;
		repaint();
	}

	public void setOpzioni(boolean divisi, boolean grigliaH, boolean grigliaV, Color sfondo, boolean traslazione) {
		this.divisi = divisi;
		this.grigliaH = grigliaH;
		this.grigliaV = grigliaV;
		this.traslazione = traslazione;
		// The background also sets the text and grid colours, through getColoreTesto and
		// getColoreGriglia.
		setBackground(sfondo);
		repaint();
	}

	/**
	 * Lowest and highest abscissa of the curves, or null when there are none.
	 */
	public double[] getEstensione() {
		// With no non-empty curve min stays above max and null is returned; each curve's first and
		// last points are taken as its ends.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (Vector<Curva> v : canali) {
			for (Curva c : v) {
				if (c.getNumeroPunti() == 0)
					continue;
				min = Math.min(min, c.getAscissa(0, tipoAsse == SPAZIO));
				max = Math.max(max, c.getAscissa(c.getNumeroPunti() - 1, tipoAsse == SPAZIO));
			}
		}
		if (min > max)
			return null;
		return new double[] {min, max};
	}

	/**
	 * Only stores the values; the caller has to repaint.
	 */
	public void setCursori(double cursore, double cursore2, boolean cursore2Attivo) {
		this.cursore = cursore;
		this.cursore2 = cursore2;
		this.cursore2Attivo = cursore2Attivo;
	}

	/**
	 * Cursor values are updated in every mode, but only the curve mode repaints; a CURSORE_2 event
	 * also turns the second cursor back on.
	 */
	public void stateChanged(ChangeEvent e) {
		switch (sincro.getTipoEvento()) {
		case SincronizzatoreGrafico.CURSORE:
			cursore = sincro.getPosizioneCursore();
			break;
		case SincronizzatoreGrafico.CURSORE_2:
			cursore2 = sincro.getPosizioneCursore2();
			cursore2Attivo = true;
			break;
		case SincronizzatoreGrafico.RIMUOVI_CURSORE2:
			cursore2Attivo = false;
			break;
		default:
			break;
		}
		if (tipo == CURVE)
			repaint();
	}

	private Color getColoreTesto() {
		Color s = getBackground();
		// The background's mean channel value picks the palette: black (0) gives light grey text,
		// white (255) gives dark grey.
		return (s.getRed() + s.getGreen() + s.getBlue()) / 3 < 128 ? new Color(200, 200, 200) : Color.darkGray;
	}

	private Color getColoreGriglia() {
		Color s = getBackground();
		return (s.getRed() + s.getGreen() + s.getBlue()) / 3 < 128 ? new Color(60, 60, 60) : new Color(215, 215, 215);
	}

	/**
	 * Tick spacing of 1, 2 or 5 times a power of ten giving about n ticks over the range.
	 */
	private static double passo(double range, int n) {
		// Non-positive range or count falls back to 1. Example: range 100 over 4 ticks gives 25,
		// power 10, ratio 2.5, so the step is 20.
		if (range <= 0 || n < 1)
			return 1;
		double grezzo = range / n;
		double potenza = Math.pow(10, Math.floor(Math.log10(grezzo)));
		double r = grezzo / potenza;
		if (r < 1.5)
			return potenza;
		if (r < 3.5)
			return 2 * potenza;
		if (r < 7.5)
			return 5 * potenza;
		return 10 * potenza;
	}

	private static String stampaValore(double v, double passo) {
		// Values within a millionth of a step from zero, left by the repeated additions in the
		// tick loops, are printed as 0 and not as "-0.0".
		if (Math.abs(v) < passo * 1e-6)
			v = 0;
		if (passo >= 1)
			return String.format(Locale.US, "%.0f", v);
		// Decimals follow the step: 0.2 gives ceil(0.699) = 1 decimal, 0.05 gives ceil(1.301) = 2.
		int decimali = (int)Math.ceil(-Math.log10(passo));
		return String.format(Locale.US, "%." + decimali + "f", v);
	}

	private int larghezzaArea() {
		// At least 1 so the pixel conversions never divide by zero on a very narrow panel.
		return Math.max(1, getWidth() - MARGINE_SX - MARGINE_DX);
	}

	/**
	 * Inverse of xToPixel: pixel MARGINE_SX maps to sincro.getMin() and the right edge of the area
	 * to sincro.getMax().
	 */
	private double pixelToX(int px) {
		return sincro.getMin() + (px - MARGINE_SX) * (sincro.getMax() - sincro.getMin()) / larghezzaArea();
	}

	private double xToPixel(double x) {
		return MARGINE_SX + (x - sincro.getMin()) * larghezzaArea() / (sincro.getMax() - sincro.getMin());
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(getFont().deriveFont(Font.PLAIN, 11f));
		if (tipo == XY)
			disegnaXY(g2);
		else if (tipo == ISTOGRAMMA)
			disegnaIstogrammi(g2);
		else
			disegnaCurve(g2);
	}

	private void disegnaAsseX(Graphics2D g2, double min, double max, int alto, int basso, int tipoEtichette) {
		// About one tick per 90 pixels, at least 2; time ticks are at least one hundredth apart
		// since labels show no finer unit.
		double p = passo(max - min, Math.max(2, larghezzaArea() / 90));
		if (tipoEtichette == TEMPO)
			p = Math.max(p, 1);
		// Ticks start at the first multiple of p not below min; positions use the min and max
		// passed in, so XY and histogram plots can use their own ranges.
		for (double v = Math.ceil(min / p) * p; v <= max; v += p) {
			int px = (int)Math.round(MARGINE_SX + (v - min) * larghezzaArea() / (max - min));
			if (grigliaV) {
				g2.setColor(getColoreGriglia());
				g2.drawLine(px, alto, px, basso);
			}
			g2.setColor(getColoreTesto());
			g2.drawLine(px, basso, px, basso + 3);
			String s = tipoEtichette == TEMPO ? stampaSpazioTempo(v, TEMPO) : stampaValore(v, p);
			g2.drawString(s, px - g2.getFontMetrics().stringWidth(s) / 2, basso + 14);
		}
		g2.setColor(getColoreTesto());
		g2.drawLine(MARGINE_SX, basso, MARGINE_SX + larghezzaArea(), basso);
		if (tipoEtichette == FREQUENZA)
			g2.drawString("Hz", 4, basso + 14);
	}

	private void disegnaAsseY(Graphics2D g2, double min, double max, int alto, int basso, Color colore) {
		// About one tick per 30 pixels of height, at least one.
		double p = passo(max - min, Math.max(1, (basso - alto) / 30));
		for (double v = Math.ceil(min / p) * p; v <= max; v += p) {
			int py = (int)Math.round(basso - (v - min) * (basso - alto) / (max - min));
			if (grigliaH) {
				g2.setColor(getColoreGriglia());
				g2.drawLine(MARGINE_SX, py, MARGINE_SX + larghezzaArea(), py);
			}
			g2.setColor(colore);
			String s = stampaValore(v, p);
			g2.drawString(s, MARGINE_SX - 4 - g2.getFontMetrics().stringWidth(s), py + 4);
		}
		g2.setColor(getColoreTesto());
		g2.drawLine(MARGINE_SX, alto, MARGINE_SX, basso);
	}

	/**
	 * Time shift of a curve while translatable laps are dragged ("sid-lid" names only).
	 */
	private double getTraslazione(Curva c) {
		// The offset goes only to curves named "session-lap" whose lap is marked translatable;
		// every other curve gets 0.
		if (!traslazione || sincro.getOffesetAttuale() == 0)
			return 0;
		String[] id = c.getNome().split("-");
		if (id.length != 2)
			return 0;
		DanasSession s = DanasDataStructure.getInstance().getSession(Integer.parseInt(id[0]));
		if (s == null)
			return 0;
		DanasLap l = s.getLap(Integer.parseInt(id[1]));
		if (l == null || !l.getTraslabile())
			return 0;
		return sincro.getOffesetAttuale();
	}

	private void disegnaCurve(Graphics2D g2) {
		int alto = MARGINE_SU;
		int basso = getHeight() - MARGINE_GIU;
		double min = sincro.getMin();
		double max = sincro.getMax();
		// Nothing but the background is drawn when the range is empty or the panel too short.
		if (max <= min || basso <= alto)
			return;
		boolean spazio = tipoAsse == SPAZIO;
		int numeroBande = divisi ? Math.max(1, canali.size()) : 1;
		// Example: a panel 176 px high gives alto 6 and basso 156; three divided channels get 50
		// px each, the second from 56 to 106.
		double altezzaBanda = (double)(basso - alto) / numeroBande;
		disegnaAsseX(g2, min, max, alto, basso, tipoAsse);
		boolean allarmi = DanasDataStructure.getInstance().getMostraAllarmi();

		for (int c = 0; c < canali.size(); c++) {
			Vector<Curva> curve = canali.get(c);
			int bandaAlta = divisi ? (int)Math.round(alto + c * altezzaBanda) : alto;
			int bandaBassa = divisi ? (int)Math.round(alto + (c + 1) * altezzaBanda) : basso;
			// scala Y del canale: tutti i suoi punti
			double yMin = Double.MAX_VALUE;
			double yMax = -Double.MAX_VALUE;
			for (Curva cv : curve) {
				for (int i = 0; i < cv.getNumeroPunti(); i++) {
					yMin = Math.min(yMin, cv.getValore(i));
					yMax = Math.max(yMax, cv.getValore(i));
				}
			}
			// No points gives 0..1, a flat channel is widened by 1 each way, then 5% is added:
			// 10..20 becomes 9.5..20.5.
			if (yMin > yMax) {
				yMin = 0;
				yMax = 1;
			}
			if (yMax - yMin < 1e-9) {
				yMin -= 1;
				yMax += 1;
			}
			double margine = (yMax - yMin) * 0.05;
			yMin -= margine;
			yMax += margine;
			if (divisi || c == 0)
				disegnaAsseY(g2, yMin, yMax, bandaAlta + 2, bandaBassa - 2, getColoreTesto());
			if (divisi && c > 0) {
				g2.setColor(getColoreTesto());
				g2.drawLine(MARGINE_SX, bandaAlta, MARGINE_SX + larghezzaArea(), bandaAlta);
			}
			Stroke tratto = divisi ? TRATTI[0] : TRATTI[c % TRATTI.length];
			for (Curva cv : curve)
				disegnaCurva(g2, cv, spazio, min, max, yMin, yMax, bandaAlta + 2, bandaBassa - 2, tratto, allarmi);

			// nome del canale, in alto a destra
			String etichetta = nomiCanali.get(c);
			// Overlaid labels stack 14 px apart from the top; divided ones sit at the top of their
			// band.
			int yEtichetta = divisi ? bandaAlta + 14 : alto + 14 + 14 * c;
			int xEtichetta = MARGINE_SX + larghezzaArea() - 6 - g2.getFontMetrics().stringWidth(etichetta);
			g2.setColor(getColoreTesto());
			g2.setStroke(tratto);
			// A sample of the channel's stroke is drawn before its label only when several
			// channels overlap.
			if (!divisi && canali.size() > 1)
				g2.drawLine(xEtichetta - 30, yEtichetta - 4, xEtichetta - 6, yEtichetta - 4);
			g2.setStroke(TRATTI[0]);
			g2.drawString(etichetta, xEtichetta, yEtichetta);
		}

		// selezione e cursori
		if (cursore2Attivo) {
			// The shaded selection spans both cursors, and the second cursor line is drawn in a
			// lighter blue.
			int p1 = (int)Math.round(xToPixel(cursore));
			int p2 = (int)Math.round(xToPixel(cursore2));
			g2.setColor(new Color(0, 160, 255, 40));
			g2.fillRect(Math.min(p1, p2), alto, Math.abs(p2 - p1), basso - alto);
			g2.setColor(new Color(0, 200, 255));
			g2.drawLine(p2, alto, p2, basso);
		}
		// The main cursor is drawn only when it lies inside the visible range.
		if (cursore >= min && cursore <= max) {
			int p = (int)Math.round(xToPixel(cursore));
			g2.setColor(new Color(255, 230, 0));
			g2.drawLine(p, alto, p, basso);
		}
	}

	/**
	 * Draws the visible part of a curve keeping, for every pixel column, the first, lowest,
	 * highest and last value, so long sessions cost one segment group per column.
	 */
	private void disegnaCurva(Graphics2D g2, Curva cv, boolean spazio, double min, double max, double yMin, double yMax, int alto, int basso, Stroke tratto, boolean allarmi) {
		int n = cv.getNumeroPunti();
		if (n == 0)
			return;
		// The lap offset is applied only on time axes.
		double traslazioneCurva = spazio ? 0 : getTraslazione(cv);
		double scalaX = larghezzaArea() / (max - min);
		double scalaY = (basso - alto) / (yMax - yMin);
		Path2D.Double percorso = new Path2D.Double();
		Path2D.Double fuori = new Path2D.Double();
		// Visible window in the curve's own abscissa (range minus offset), widened by one point on
		// each side so segments crossing the edges are still drawn.
		int inizio = Math.max(0, cv.getIndiceVicino(min - traslazioneCurva, spazio) - 1);
		int fine = Math.min(n - 1, cv.getIndiceVicino(max - traslazioneCurva, spazio) + 1);
		boolean primo = true;
		// Integer.MIN_VALUE marks that no pixel column has been started yet.
		int colonna = Integer.MIN_VALUE;
		double colMin = 0;
		double colMax = 0;
		double ultimo = 0;
		for (int i = inizio; i <= fine; i++) {
			double v = cv.getValore(i);
			int px = (int)Math.floor(MARGINE_SX + (cv.getAscissa(i, spazio) + traslazioneCurva - min) * scalaX);
			double py = basso - (v - yMin) * scalaY;
			// Alarm markers are 3x3 squares on every out-of-range sample, not reduced per column.
			if (allarmi && cv.isFuoriAllarme(v))
				fuori.append(new java.awt.geom.Rectangle2D.Double(px - 1, py - 1, 3, 3), false);
			// On entering a new column the previous one is closed: if its samples spread, say py
			// 40, 60, 50 in column 100, the path runs to 40, to 60 and back to the last value 50
			// before joining the new point.
			if (px != colonna) {
				if (colonna != Integer.MIN_VALUE && colMin != colMax) {
					percorso.lineTo(colonna, colMin);
					percorso.lineTo(colonna, colMax);
					percorso.lineTo(colonna, ultimo);
				}
				if (primo) {
					percorso.moveTo(px, py);
					primo = false;
				} else {
					percorso.lineTo(px, py);
				}
				colonna = px;
				colMin = py;
				colMax = py;
			} else {
				colMin = Math.min(colMin, py);
				colMax = Math.max(colMax, py);
			}
			ultimo = py;
		}
		// The last column is closed the same way after the loop.
		if (colMin != colMax) {
			percorso.lineTo(colonna, colMin);
			percorso.lineTo(colonna, colMax);
			percorso.lineTo(colonna, ultimo);
		}
		// The old clip is restored afterwards so the labels drawn later are not cut to the band.
		java.awt.Shape clip = g2.getClip();
		g2.clipRect(MARGINE_SX, alto, larghezzaArea() + 1, basso - alto + 1);
		g2.setStroke(tratto);
		g2.setColor(cv.getColore() == null ? getColoreTesto() : cv.getColore());
		g2.draw(percorso);
		g2.setStroke(TRATTI[0]);
		if (allarmi) {
			g2.setColor(Color.red);
			g2.fill(fuori);
		}
		g2.setClip(clip);
	}

	private void disegnaXY(Graphics2D g2) {
		int alto = MARGINE_SU;
		int basso = getHeight() - MARGINE_GIU;
		double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
		double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
		double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
		for (CurvaXY c : curveXY) {
			for (int i = 0; i < c.getNumeroPunti(); i++) {
				xMin = Math.min(xMin, c.getX(i));
				xMax = Math.max(xMax, c.getX(i));
				yMin = Math.min(yMin, c.getY(i));
				yMax = Math.max(yMax, c.getY(i));
				zMin = Math.min(zMin, c.getZ(i));
				zMax = Math.max(zMax, c.getZ(i));
			}
		}
		// With no points at all both axes fall back to 0..1.
		if (xMin > xMax) {
			xMin = 0;
			xMax = 1;
			yMin = 0;
			yMax = 1;
		}
		if (xMax - xMin < 1e-9) {
			xMin -= 1;
			xMax += 1;
		}
		if (yMax - yMin < 1e-9) {
			yMin -= 1;
			yMax += 1;
		}
		// 3% padding on X and 5% on Y keep edge points off the axes.
		double margineX = (xMax - xMin) * 0.03;
		double margineY = (yMax - yMin) * 0.05;
		xMin -= margineX;
		xMax += margineX;
		yMin -= margineY;
		yMax += margineY;
		disegnaAsseX(g2, xMin, xMax, alto, basso, SPAZIO);
		disegnaAsseY(g2, yMin, yMax, alto, basso, getColoreTesto());
		double scalaX = larghezzaArea() / (xMax - xMin);
		double scalaY = (basso - alto) / (yMax - yMin);
		for (CurvaXY c : curveXY) {
			for (int i = 0; i < c.getNumeroPunti(); i += c.getRiduzione()) {
				// zMin and zMax are shared by all laps, so the same colour means the same z in
				// every lap.
				g2.setColor(c.getColorePunto(i, zMin, zMax));
				int px = (int)Math.round(MARGINE_SX + (c.getX(i) - xMin) * scalaX);
				int py = (int)Math.round(basso - (c.getY(i) - yMin) * scalaY);
				g2.fillRect(px - 1, py - 1, 3, 3);
			}
		}
		g2.setColor(getColoreTesto());
		g2.drawString(nomeY + " / " + nomeX, MARGINE_SX + 6, alto + 14);
		int y = alto + 28;
		for (CurvaXY c : curveXY) {
			g2.setColor(c.getColore() == null ? getColoreTesto() : c.getColore());
			g2.drawString(c.getNome(), MARGINE_SX + 6, y);
			y += 14;
		}
	}

	private void disegnaIstogrammi(Graphics2D g2) {
		int alto = MARGINE_SU;
		int basso = getHeight() - MARGINE_GIU;
		// The X range covers every histogram and the Y range their highest percentage plus 5%
		// headroom.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, massimoPercentuale = 0;
		for (CurvaIstogramma c : istogrammi) {
			min = Math.min(min, c.getMinimo());
			max = Math.max(max, c.getMassimo());
			for (double p : c.getPercentuali())
				massimoPercentuale = Math.max(massimoPercentuale, p);
		}
		if (min >= max) {
			min = 0;
			max = 1;
		}
		if (massimoPercentuale <= 0)
			massimoPercentuale = 1;
		massimoPercentuale *= 1.05;
		disegnaAsseX(g2, min, max, alto, basso, SPAZIO);
		disegnaAsseY(g2, 0, massimoPercentuale, alto, basso, getColoreTesto());
		double scalaX = larghezzaArea() / (max - min);
		int numero = Math.max(1, istogrammi.size());
		for (int k = 0; k < istogrammi.size(); k++) {
			CurvaIstogramma c = istogrammi.get(k);
			double[] p = c.getPercentuali();
			double larghezzaBin = (c.getMassimo() - c.getMinimo()) / Math.max(1, p.length);
			g2.setColor(c.getColore() == null ? getColoreTesto() : c.getColore());
			for (int i = 0; i < p.length; i++) {
				double x0 = MARGINE_SX + (c.getMinimo() + i * larghezzaBin - min) * scalaX;
				// Each bin is split into one slot per histogram and histogram k uses slot k: a bin
				// 10 units wide at 4 px per unit with 2 histograms gives 20 px slots, each bar
				// drawn 19 px wide.
				double w = larghezzaBin * scalaX / numero;
				int h = (int)Math.round(p[i] * (basso - alto) / massimoPercentuale);
				g2.fillRect((int)Math.round(x0 + k * w), basso - h, Math.max(1, (int)Math.round(w) - 1), h);
			}
		}
		g2.setColor(getColoreTesto());
		g2.drawString(nomeX + " [%]", MARGINE_SX + 6, alto + 14);
	}

	public void mouseClicked(MouseEvent e) {
		if (tipo != CURVE)
			return;
		// A left double click asks the container for the whole range.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
			contenitore.zoomTutto();
	}

	public void mousePressed(MouseEvent e) {
		if (tipo != CURVE)
			return;
		xPremuto = e.getX();
		minPremuto = sincro.getMin();
		maxPremuto = sincro.getMax();
		spostamento = false;
		traslando = false;
		// The right button only moves the second cursor, or removes it with shift, and starts no
		// drag.
		if (SwingUtilities.isRightMouseButton(e)) {
			if (e.isShiftDown())
				contenitore.rimuoviCursore2();
			else
				contenitore.spostaCursore2(pixelToX(e.getX()));
			return;
		}
		if (!SwingUtilities.isLeftMouseButton(e))
			return;
		if (e.isShiftDown()) {
			spostamento = true;
		} else if (traslazione && tipoAsse == TEMPO) {
			traslando = true;
		} else {
			contenitore.spostaCursore(pixelToX(e.getX()));
		}
	}

	/**
	 * Ending a translation drag notifies the container; the other modes only clear their flag.
	 */
	public void mouseReleased(MouseEvent e) {
		if (traslando) {
			traslando = false;
			contenitore.fineTraslazione();
		}
		spostamento = false;
	}

	public void mouseDragged(MouseEvent e) {
		if (tipo != CURVE || !SwingUtilities.isLeftMouseButton(e))
			return;
		// Pixels moved since the press, scaled with the range at the press: 324 px showing 0..6480
		// is 20 units per pixel, so a 10 px drag gives 200.
		double delta = (e.getX() - xPremuto) * (maxPremuto - minPremuto) / larghezzaArea();
		if (spostamento) {
			// The range moves opposite to the drag so the curves follow the pointer.
			contenitore.zoom(minPremuto - delta, maxPremuto - delta);
		} else if (traslando) {
			sincro.setOffsetAttualeTemporaneo(delta);
		} else {
			contenitore.spostaCursore(pixelToX(e.getX()));
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		if (tipo != CURVE)
			return;
		double centro = pixelToX(e.getX());
		// Wheel down widens by 1.25 and wheel up narrows by 0.8, keeping the abscissa under the
		// pointer fixed: at 100 in 0..200, zooming in gives 20..180.
		double fattore = e.getWheelRotation() > 0 ? 1.25 : 0.8;
		contenitore.zoom(centro - (centro - sincro.getMin()) * fattore, centro + (sincro.getMax() - centro) * fattore);
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
