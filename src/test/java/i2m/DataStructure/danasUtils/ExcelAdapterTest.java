/*
 * Builds a JTable over a DefaultTableModel with three lap rows, attaches an ExcelAdapter, fires
 * its action with the command "Copy" and reads the system clipboard as a string. The expected text
 * has cells separated by tabs and each row ending in a newline. Color cells appear as lowercase
 * #rrggbb, and an empty string stays as an empty cell.
 */
package i2m.DataStructure.danasUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/** Ctrl+C sulla tabella dei giri: testo separato da tabulazioni negli appunti. */
class ExcelAdapterTest {

	JTable tabella;
	ExcelAdapter adapter;

	/**
	 * The model, table and adapter are all built on the event thread.
	 */
	void crea() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DefaultTableModel m = new DefaultTableModel(new Object[] {"", "Color", "Session-Lap", "Time", "Km", "Split 1"}, 0);
			m.addRow(new Object[] {true, new Color(255, 0, 51), "1-1", "0:12.569", "0.313", "0:06.284"});
			m.addRow(new Object[] {false, Color.BLUE, "1-2", "0:12.081", "0.312", ""});
			m.addRow(new Object[] {true, Color.GREEN, "1-3", "0:13.088", "0.312", "0:06.541"});
			tabella = new JTable(m);
			adapter = new ExcelAdapter(tabella);
		});
	}

	/**
	 * Calls actionPerformed directly instead of using a key stroke. The clipboard is read only
	 * after invokeAndWait has returned.
	 */
	String copia() throws Exception {
		SwingUtilities.invokeAndWait(() -> adapter.actionPerformed(new ActionEvent(tabella, ActionEvent.ACTION_PERFORMED, "Copy")));
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	void copiaLeRigheSelezionateConTutteLeColonne() throws Exception {
		crea();
		// With plain row selection, all six columns of rows 1 and 2 are copied. Color.BLUE becomes
		// #0000ff, and the empty split leaves a trailing tab.
		SwingUtilities.invokeAndWait(() -> tabella.setRowSelectionInterval(1, 2));
		assertEquals("false\t#0000ff\t1-2\t0:12.081\t0.312\t\n"
				+ "true\t#00ff00\t1-3\t0:13.088\t0.312\t0:06.541\n", copia());
	}

	@Test
	void conLaSelezioneDiCelleCopiaSoloIlBlocco() throws Exception {
		crea();
		SwingUtilities.invokeAndWait(() -> {
			// With cell selection enabled, only where rows 0-1 meet columns 2-3 is copied.
			tabella.setCellSelectionEnabled(true);
			tabella.setRowSelectionInterval(0, 1);
			tabella.setColumnSelectionInterval(2, 3);
		});
		assertEquals("1-1\t0:12.569\n1-2\t0:12.081\n", copia());
	}
}
