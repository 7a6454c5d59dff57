package i2m.DataStructure.sessionViewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only model of the session viewer's tables (minimum, maximum, average). Column 0 is the
 * row label, every other column a channel with values as text. calcolaEstremi finds, per
 * channel column, the lowest and the highest value, which the renderer marks.
 */
public class MyTableModelSess extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private Vector<String> nomiColonne = new Vector<String>();
	private Vector<String[]> righe = new Vector<String[]>();

	// estremi per colonna, NaN se la colonna non ha numeri
	private double[] minimi = new double[0];
	private double[] massimi = new double[0];

	public MyTableModelSess() {
		super();
	}

	/**
	 * Removes all rows and all column names.
	 */
	public void svuotaTabella() {
		righe.clear();
		nomiColonne.clear();
		minimi = new double[0];
		massimi = new double[0];
		fireTableStructureChanged();
	}

	public void addColunmName(String nome) {
		nomiColonne.add(nome);
		fireTableStructureChanged();
	}

	/**
	 * One value per column, column 0 the label.
	 */
	public void addRow(String[] riga) {
		righe.add(riga);
		fireTableRowsInserted(righe.size() - 1, righe.size() - 1);
	}

	/**
	 * Stores the lowest and highest numeric value of every column from 1 on. The values are
	 * written with the default locale, so a decimal comma is read as a point; empty or
	 * non-numeric cells are skipped.
	 */
	public void calcolaEstremi() {
		minimi = new double[nomiColonne.size()];
		massimi = new double[nomiColonne.size()];
		for (int c = 0; c < nomiColonne.size(); c++) {
			minimi[c] = Double.NaN;
			massimi[c] = Double.NaN;
			if (c == 0) continue;
			for (int r = 0; r < righe.size(); r++) {
				double v = getValoreNumerico(r, c);
				if (Double.isNaN(v)) continue;
				if (Double.isNaN(minimi[c]) || v < minimi[c]) minimi[c] = v;
				if (Double.isNaN(massimi[c]) || v > massimi[c]) massimi[c] = v;
			}
		}
		fireTableDataChanged();
	}

	double getValoreNumerico(int r, int c) {
		Object o = getValueAt(r, c);
		if (o == null) return Double.NaN;
		try {
			return Double.parseDouble(o.toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * True for the lowest value of a column whose values are not all equal.
	 */
	public boolean isMinimo(int r, int c) {
		if (c >= minimi.length || Double.isNaN(minimi[c]) || minimi[c] == massimi[c]) return false;
		return getValoreNumerico(r, c) == minimi[c];
	}

	/**
	 * True for the highest value of a column whose values are not all equal.
	 */
	public boolean isMassimo(int r, int c) {
		if (c >= massimi.length || Double.isNaN(massimi[c]) || minimi[c] == massimi[c]) return false;
		return getValoreNumerico(r, c) == massimi[c];
	}

	public int getColumnCount() {
		return nomiColonne.size();
	}

	public int getRowCount() {
		return righe.size();
	}

	public String getColumnName(int col) {
		return nomiColonne.get(col);
	}

	public Class<?> getColumnClass(int c) {
		return Object.class;
	}

	public Object getValueAt(int row, int col) {
		String[] riga = righe.get(row);
		if (col < riga.length) return riga[col];
		return null;
	}
}
