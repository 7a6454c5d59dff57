package i2m.grafico;

import java.awt.Color;

/**
 * Scatter of y against x for one lap. Unless monocolore, every point takes its colour from z,
 * blue at the lowest value up to red at the highest; riduzione draws one point in riduzione.
 */
public class CurvaXY {

	private double[] x;
	private double[] y;
	private double[] z;
	private Color colore;
	private String nome;
	private int riduzione;
	private boolean monocolore;

	public CurvaXY(double[] x, double[] y, double[] z, Color colore, String nome, int riduzione, boolean monocolore) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.colore = colore;
		this.nome = nome;
		this.riduzione = riduzione < 1 ? 1 : riduzione;
		this.monocolore = monocolore;
	}

	public int getNumeroPunti() {
		return x.length;
	}

	public double getX(int i) {
		return x[i];
	}

	public double getY(int i) {
		return y[i];
	}

	public double getZ(int i) {
		return z[i];
	}

	public Color getColore() {
		return colore;
	}

	public String getNome() {
		return nome;
	}

	public int getRiduzione() {
		return riduzione;
	}

	public boolean isMonocolore() {
		return monocolore;
	}

	/**
	 * Colour of point i for a colour scale from zMin to zMax (hue 0.69 at zMin down to 0 at zMax).
	 */
	public Color getColorePunto(int i, double zMin, double zMax) {
		if (monocolore || zMax <= zMin)
			return colore;
		double r = (z[i] - zMin) / (zMax - zMin);
		r = Math.max(0, Math.min(1, r));
		return Color.getHSBColor((float)(0.69 * (1 - r)), 1f, 1f);
	}
}
