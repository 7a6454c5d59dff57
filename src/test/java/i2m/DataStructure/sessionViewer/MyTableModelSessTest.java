/*
 * Fills a MyTableModelSess with a label column and three channel columns, calls calcolaEstremi,
 * then asks isMinimo and isMassimo for each (row, column). Cells that are not numbers ("NaN",
 * null, "-") are never marked, and neither is a column whose values are all equal. A tie on the
 * minimum marks every tied row, and the labels in column 0 are ignored. svuotaTabella removes
 * rows, columns and marks.
 */
package i2m.DataStructure.sessionViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Minimo e massimo per canale nelle tabelle dei valori minimi, massimi e medi. */
class MyTableModelSessTest {

	MyTableModelSess riempito() {
		MyTableModelSess m = new MyTableModel();
		m.addColunmName("Laps");
		m.addColunmName("RPM");
		m.addColunmName("TPS");
		m.addColunmName("SPEED1");
		// valori scritti come li scrive getValorePulito, anche con la virgola decimale
		m.addRow(new String[] {"Session1-1 ( 0:12.569 )", "8600,08", "10.95", "NaN"});
		m.addRow(new String[] {"Session1-2 ( 0:12.081 )", "8961.85", "10.95", null});
		m.addRow(new String[] {"Session1-3 ( 0:13.088 )", "8240.07", "10.95", "NaN"});
		m.addRow(new String[] {"Session2-1 ( 0:12.314 )", "9140.27", "11.20", "-"});
		m.calcolaEstremi();
		return m;
	}

	@Test
	void segnaIlMinimoEIlMassimoDiOgniCanale() {
		MyTableModelSess m = riempito();
		assertEquals(4, m.getColumnCount());
		assertEquals("RPM", m.getColumnName(1));
		// RPM: 8240.07 in row 2 is the minimum. TPS: the three rows with 10.95 share the minimum,
		// and 11.20 is the maximum.
		assertTrue(m.isMinimo(2, 1));
		assertTrue(m.isMassimo(3, 1));
		assertFalse(m.isMinimo(0, 1));
		assertFalse(m.isMassimo(1, 1));
		// piu' righe con lo stesso minimo sono tutte segnate
		assertTrue(m.isMinimo(0, 2) && m.isMinimo(1, 2) && m.isMinimo(2, 2));
		assertTrue(m.isMassimo(3, 2));
		// l'etichetta non conta
		assertFalse(m.isMinimo(0, 0) || m.isMassimo(0, 0));
	}

	@Test
	void celleSenzaNumeroEColonneTutteUgualiNonSonoSegnate() {
		MyTableModelSess m = riempito();
		for (int r = 0; r < m.getRowCount(); r++) {
			assertFalse(m.isMinimo(r, 3));
			assertFalse(m.isMassimo(r, 3));
		}
		MyTableModelSess uguali = new MyTableModelSess();
		uguali.addColunmName("Laps");
		uguali.addColunmName("RPM");
		uguali.addRow(new String[] {"Session1", "9000.00"});
		uguali.addRow(new String[] {"Session2", "9000.00"});
		uguali.calcolaEstremi();
		assertFalse(uguali.isMinimo(0, 1) || uguali.isMassimo(0, 1));
	}

	@Test
	void svuotareTogliRigheEColonne() {
		MyTableModelSess m = riempito();
		m.svuotaTabella();
		assertEquals(0, m.getRowCount());
		assertEquals(0, m.getColumnCount());
		// Once the table is emptied, asking about a cell that no longer exists returns false.
		assertFalse(m.isMinimo(0, 1));
	}
}
