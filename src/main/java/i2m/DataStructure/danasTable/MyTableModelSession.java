package i2m.DataStructure.danasTable;

import i2m.Language;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.RowSorter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Model of the session table: one row per session, 14 columns.
 * 0 selected, 1 colour, 2 session ID, 3 file, 4 date, 5 start, 6 duration, 7 distance (km),
 * 8 laps, 9 best lap, 10 pilot, 11 type ("Test", "Prove", "Gara"), 12 video, 13 settings.
 * An edit fires an event for its own cell only; the listeners of TableWindow act on column 0
 * (select), 10 and 11 (write back). clear and addRow fire row events only, never a column event.
 * The model never writes into the sessions itself.
 */
public class MyTableModelSession extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private String[] columnNames = {"",
			Language.string("Color"),
			Language.string("Session"),
			Language.string("File"),
			Language.string("Date"),
			Language.string("Start"),
			Language.string("Duration"),
			Language.string("Km"),
			Language.string("Laps"),
			Language.string("Best"),
			Language.string("Pilot"),
			Language.string("Type"),
			Language.string("Video"),
			Language.string("Settings")};

	private Class<?>[] columnClasses = {Boolean.class, Color.class, Integer.class, String.class,
			String.class, String.class, String.class, Double.class, Integer.class, String.class,
			String.class, String.class, ImageIcon.class, ImageIcon.class};

	private Vector<Object[]> data = new Vector<Object[]>();

	// ordinamento scelto dall'utente, rimesso quando il sorter torna attivo
	private List<? extends RowSorter.SortKey> sortKeys = null;

	public MyTableModelSession() {
		super();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Class<?> getColumnClass(int c) {
		return columnClasses[c];
	}

	public Object getValueAt(int row, int col) {
		return data.get(row)[col];
	}

	/**
	 * Selection, colour, pilot, type, video and settings can be edited.
	 */
	public boolean isCellEditable(int row, int col) {
		return col == 0 || col == 1 || col >= 10;
	}

	public void setValueAt(Object value, int row, int col) {
		data.get(row)[col] = value;
		fireTableCellUpdated(row, col);
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}

	public void addRow(TableRowSession tr) {
		String tipo;
		// same order as the combo box of column 11
		switch (tr.tipo) {
			case 1:
				tipo = Language.string("Prove");
				break;
			case 2:
				tipo = Language.string("Gara");
				break;
			default:
				tipo = "Test";
				break;
		}
		Object[] riga = {tr.selected, tr.color, tr.sessionID, tr.fileName, tr.date,
				tr.startHour, tr.duration, tr.distanceKm, tr.nLaps, tr.bestLap, tr.pilota, tipo,
				tr.video, tr.settings};
		data.add(riga);
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	/**
	 * Switches the sorter of the session table off (false) while the rows are rebuilt, and back
	 * on (true) with the sort order the user had chosen.
	 */
	public void attivaRawSorter(boolean attiva) {
		if (TableWindow.table1 == null) return;
		if (!attiva) {
			if (TableWindow.table1.getRowSorter() != null)
				sortKeys = TableWindow.table1.getRowSorter().getSortKeys();
			TableWindow.table1.setRowSorter(null);
		} else {
			TableRowSorter<MyTableModelSession> sorter = new TableRowSorter<MyTableModelSession>(this);
			if (sortKeys != null) sorter.setSortKeys(sortKeys);
			TableWindow.table1.setRowSorter(sorter);
		}
	}
}
