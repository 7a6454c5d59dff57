package i2m.grafico;

import java.awt.Color;

/**
 * Histogram of a channel: percentuali.length bins of equal width from minimo to massimo, each
 * holding the percentage of the samples that fall in it.
 */
public class CurvaIstogramma {

	private double minimo;
	private double massimo;
	private double[] percentuali;
	private Color colore;

	public CurvaIstogramma(double minimo, double massimo, double[] percentuali, Color colore) {
		this.minimo = minimo;
		this.massimo = massimo;
		this.percentuali = percentuali;
		this.colore = colore;
	}

	public void setColore(Color colore) {
		this.colore = colore;
	}

	public Color getColore() {
		return colore;
	}

	public double getMinimo() {
		return minimo;
	}

	public double getMassimo() {
		return massimo;
	}

	public double[] getPercentuali() {
		return percentuali;
	}
}
