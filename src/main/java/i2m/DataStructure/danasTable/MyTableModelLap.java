package i2m.DataStructure.danasTable;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Language;

import java.awt.Color;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Model of the lap table: 0 selected, 1 colour, 2 "sid-lid", 3 lap time, 4 distance (km), then
 * one column per split, as many as the lap with most splits. Edits fire an event for their own
 * cell; clear and addRow fire row or structure events only, never a column-0 event.
 */
public class MyTableModelLap extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final int COLONNE_FISSE = 5;

	private String[] columnNames = {"",
			Language.string("Color"),
			Language.string("Session-Lap"),
			Language.string("Time"),
			Language.string("Km")};

	private Vector<Object[]> data = new Vector<Object[]>();

	// numero di colonne split mostrate
	private int nSplit = 0;

	public MyTableModelLap() {
		super();
	}

	public int getColumnCount() {
		return COLONNE_FISSE + nSplit;
	}

	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int col) {
		if (col < COLONNE_FISSE) return columnNames[col];
		return Language.string("Split") + " " + (col - COLONNE_FISSE + 1);
	}

	public Class<?> getColumnClass(int c) {
		if (c == 0) return Boolean.class;
		if (c == 1) return Color.class;
		return String.class;
	}

	public Object getValueAt(int row, int col) {
		Object[] riga = data.get(row);
		if (col < riga.length) return riga[col];
		return "";
	}

	/**
	 * Only the selection and the colour can be edited.
	 */
	public boolean isCellEditable(int row, int col) {
		return col == 0 || col == 1;
	}

	public void setValueAt(Object value, int row, int col) {
		data.get(row)[col] = value;
		fireTableCellUpdated(row, col);
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}

	public void addRow(TableRowLap tr) {
		int n = 0;
		if (tr.splits != null) n = tr.splits.size();
		Object[] riga = new Object[COLONNE_FISSE + n];
		riga[0] = tr.selected;
		riga[1] = tr.color;
		riga[2] = tr.sessionLap;
		riga[3] = tr.lapTime;
		riga[4] = tr.distance;
		for (int i = 0; i < n; i++) {
			Double split = tr.splits.get(i);
			// i tempi split sono in centesimi
			if (split == null) riga[COLONNE_FISSE + i] = "";
			else riga[COLONNE_FISSE + i] = MeasuresUtil.timeToHumanReadable((long) (split * 10));
		}
		data.add(riga);
		if (n > nSplit) {
			// servono nuove colonne split
			nSplit = n;
			fireTableStructureChanged();
		} else {
			fireTableRowsInserted(data.size() - 1, data.size() - 1);
		}
	}

	/**
	 * Removes the splits of every lap and the split columns ("Rem. all splits").
	 */
	public void remAllSplits() {
		DanasDataStructure.getInstance().rimuoviAllSplit();
		for (int i = 0; i < data.size(); i++) {
			Object[] riga = new Object[COLONNE_FISSE];
			System.arraycopy(data.get(i), 0, riga, 0, COLONNE_FISSE);
			data.set(i, riga);
		}
		nSplit = 0;
		fireTableStructureChanged();
		TableWindow.refreshLapLabels();
	}
}
