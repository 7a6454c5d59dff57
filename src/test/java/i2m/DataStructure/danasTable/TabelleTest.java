/*
 * Before each test, opens the example with splits and takes the static session and lap table
 * models from TableWindow. The tests check rows, columns and formatted cells, and the events sent
 * when refreshAll rebuilds the tables. They also check that edits made in the tables (check box,
 * pilot, type) reach DanasDataStructure, and that colours set on the data show up in the tables.
 * Rows are always found by content: session id in column 2, or the "session-lap" string in column
 * 2. Row order depends on sorting and on which sessions are selected.
 */
package i2m.DataStructure.danasTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i2m.FinestraDiProva;
import i2m.Language;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasUtils.MeasuresUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tabelle delle sessioni e dei giri sul file di esempio, con i loro eventi. */
class TabelleTest {

	DanasDataStructure ds;
	MyTableModelSession sessioni;
	MyTableModelLap giri;

	@BeforeEach
	void apri() throws Exception {
		FinestraDiProva.apriEsempioConSplit();
		ds = DanasDataStructure.getInstance();
		sessioni = TableWindow.getSessionTable();
		giri = TableWindow.getLapTable();
	}

	/**
	 * Runs r on the event thread and waits for it. It then waits for an empty task, which is
	 * queued after anything r posted with invokeLater, so that work has also run when this method
	 * returns.
	 */
	static void sulEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		// lascia girare anche quanto il lavoro ha rimandato con invokeLater
		SwingUtilities.invokeAndWait(() -> {});
	}

	int riga(int sid) {
		for (int r = 0; r < sessioni.getRowCount(); r++)
			if ((Integer) sessioni.getValueAt(r, 2) == sid) return r;
		return -1;
	}

	int riga(String sidLid) {
		for (int r = 0; r < giri.getRowCount(); r++)
			if (giri.getValueAt(r, 2).equals(sidLid)) return r;
		return -1;
	}

	@Test
	void leTabelleMostranoSessioniEGiriDelFile() {
		assertEquals(2, sessioni.getRowCount());
		assertEquals(14, sessioni.getColumnCount());
		assertEquals(Language.string("Session"), sessioni.getColumnName(2));
		assertEquals(3, sessioni.getValueAt(riga(1), 8));
		assertEquals("Test", sessioni.getValueAt(riga(1), 11));

		// solo i giri delle sessioni selezionate, con due colonne di settore
		int giriMostrati = 0;
		for (int sid = 1; sid <= 2; sid++)
			if (ds.getSession(sid).isSelected()) giriMostrati += ds.getSession(sid).getNumberOfLaps();
		assertTrue(giriMostrati > 0);
		assertEquals(giriMostrati, giri.getRowCount());
		assertEquals(Language.string("Session-Lap"), giri.getColumnName(2));
		assertEquals(7, giri.getColumnCount());
		DanasLap giro = ds.getSession(1).getLap(2);
		int r = riga("1-2");
		assertEquals("0:12.081", giri.getValueAt(r, 3));
		// settori in centesimi, mostrati come tempi
		assertEquals(MeasuresUtil.timeToHumanReadable((long) (giro.getSplitTime(1) * 10)), giri.getValueAt(r, 5));
		assertEquals(MeasuresUtil.timeToHumanReadable((long) (giro.getSplitTime(2) * 10)), giri.getValueAt(r, 6));
		assertTrue(((String) giri.getValueAt(r, 5)).startsWith("0:06."));
	}

	@Test
	void svuotareERiempireNonMandaEventiDiColonna() throws Exception {
		List<Integer> colonne = new ArrayList<>();
		// Records the column of every event from either model.
		TableModelListener l = e -> colonne.add(e.getColumn());
		sessioni.addTableModelListener(l);
		giri.addTableModelListener(l);
		try {
			sulEdt(TableWindow::refreshAll);
		} finally {
			sessioni.removeTableModelListener(l);
			giri.removeTableModelListener(l);
		}
		// At least one event must arrive, and every event must cover all columns.
		assertFalse(colonne.isEmpty());
		for (int c : colonne) assertEquals(TableModelEvent.ALL_COLUMNS, c);
	}

	@Test
	void laSpuntaInColonnaZeroSelezionaIlGiroELaSessione() throws Exception {
		int r = riga("1-3");
		sulEdt(() -> giri.setValueAt(true, r, 0));
		assertTrue(ds.getSession(1).getLap(3).getSelected());
		sulEdt(() -> giri.setValueAt(false, riga("1-3"), 0));
		assertFalse(ds.getSession(1).getLap(3).getSelected());

		// Inverts whatever state session 2 starts with, so the test holds in either case.
		boolean prima = ds.getSession(2).isSelected();
		sulEdt(() -> sessioni.setValueAt(!prima, riga(2), 0));
		assertEquals(!prima, ds.getSession(2).isSelected());
		// i giri della sessione 2 compaiono o spariscono dalla tabella dei giri
		assertEquals(!prima, riga("2-1") >= 0);
	}

	@Test
	void pilotaETipoTornanoAllaSessioneAncheConLaTabellaOrdinata() throws Exception {
		sulEdt(() -> {
			TableWindow.table1.getRowSorter().toggleSortOrder(2);
			TableWindow.table1.getRowSorter().toggleSortOrder(2);
		});
		assertEquals(SortOrder.DESCENDING, TableWindow.table1.getRowSorter().getSortKeys().get(0).getSortOrder());
		// la prima riga a video e' la sessione 2
		sulEdt(() -> {
			// The edits go through the view with view row 0. Session 2 receiving them, while
			// session 1 keeps "Rossi", shows that view rows are converted to model rows. Column 10
			// holds the pilot and column 11 the type; the "Gara" type is stored as 2.
			TableWindow.table1.setValueAt("Verdi", 0, 10);
			TableWindow.table1.setValueAt(Language.string("Gara"), 0, 11);
		});
		assertEquals("Verdi", ds.getSession(2).getPilota());
		assertEquals(2, ds.getSession(2).getTipo());
		assertEquals("Rossi", ds.getSession(1).getPilota());

		// l'ordine resta dopo che le righe sono state rifatte
		sulEdt(TableWindow::refreshAll);
		assertEquals(2, TableWindow.table1.getValueAt(0, 2));
		assertEquals("Verdi", TableWindow.table1.getValueAt(0, 10));
		// TableWindow is static and shared by every test, so the sort is cleared here for the
		// tests that follow.
		sulEdt(() -> TableWindow.table1.getRowSorter().setSortKeys(null));
	}

	@Test
	void ilColoreDellaSessioneEDelGiroTornaNellaColonnaUno() throws Exception {
		// The colour set on the session and on the lap objects must show up in column 1 of each
		// table.
		sulEdt(() -> ds.getSession(2).setColor(Color.GREEN));
		assertEquals(Color.GREEN, sessioni.getValueAt(riga(2), 1));
		sulEdt(() -> ds.getSession(1).getLap(2).setColor(Color.ORANGE));
		assertEquals(Color.ORANGE, giri.getValueAt(riga("1-2"), 1));
	}

	@Test
	void rimuovereGliSplitTogliLeColonneEISettori() throws Exception {
		// Removing all splits drops the two sector columns and empties every lap of session 1. The
		// later refreshAll must not bring the columns back.
		sulEdt(TableWindow::removeAllSplits);
		assertEquals(5, giri.getColumnCount());
		for (DanasLap giro : ds.getSession(1).getLaps()) assertEquals(0, giro.getNSplit());
		sulEdt(TableWindow::refreshAll);
		assertEquals(5, giri.getColumnCount());
	}
}
