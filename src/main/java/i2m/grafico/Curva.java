package i2m.grafico;

import java.awt.Color;

/**
 * One curve of a chart: the samples of a channel for a session or a lap, with the time (t), the
 * distance (x) of every sample and the alarm limits of the channel. Spectra carry the frequency
 * in both x and t.
 */
public class Curva {

	private double[] x;
	private double[] t;
	private double[] val;
	private Color colore;
	private String nome;
	private double[] p;
	private boolean[] usa;
	private double allarmeAlto;
	private double allarmeBasso;
	private int numeroPunti;

	/**
	 * The arrays may end with a zero-filled tail when the caller stopped filling them; the curve
	 * ends where t stops growing.
	 */
	public Curva(double[] x, double[] t, double[] val, Color colore, String nome, double[] p, boolean[] usa, double allarmeAlto, double allarmeBasso) {
		this.x = x;
		this.t = t;
		this.val = val;
		this.colore = colore;
		this.nome = nome;
		this.p = p;
		this.usa = usa;
		this.allarmeAlto = allarmeAlto;
		this.allarmeBasso = allarmeBasso;
		numeroPunti = t.length;
		for (int i = 1; i < t.length; i++) {
			if (t[i] < t[i - 1]) {
				numeroPunti = i;
				break;
			}
		}
	}

	public int getNumeroPunti() {
		return numeroPunti;
	}

	/**
	 * Abscissa of point i: distance in space mode, otherwise time (or frequency for spectra).
	 */
	public double getAscissa(int i, boolean spazio) {
		return spazio ? x[i] : t[i];
	}

	public double getValore(int i) {
		return val[i];
	}

	public Color getColore() {
		return colore;
	}

	public String getNome() {
		return nome;
	}

	/**
	 * Spectra are built with Double.MAX_VALUE / Double.MIN_VALUE, which means no alarm.
	 */
	public boolean isFuoriAllarme(double valore) {
		if (allarmeAlto == Double.MAX_VALUE && allarmeBasso == Double.MIN_VALUE)
			return false;
		return valore > allarmeAlto || valore < allarmeBasso;
	}

	/**
	 * Index of the point whose abscissa is nearest to ascissa, -1 for an empty curve.
	 */
	public int getIndiceVicino(double ascissa, boolean spazio) {
		if (numeroPunti == 0)
			return -1;
		int basso = 0;
		int alto = numeroPunti - 1;
		while (alto - basso > 1) {
			int medio = (basso + alto) / 2;
			if (getAscissa(medio, spazio) < ascissa)
				basso = medio;
			else
				alto = medio;
		}
		if (Math.abs(getAscissa(alto, spazio) - ascissa) < Math.abs(getAscissa(basso, spazio) - ascissa))
			return alto;
		return basso;
	}
}
