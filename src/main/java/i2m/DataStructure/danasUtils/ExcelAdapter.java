package i2m.DataStructure.danasUtils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Ctrl+C on a table copies the selected cells to the system clipboard as text that spreadsheets
 * paste into cells: columns separated by tabs, rows by line breaks, colours as #rrggbb. Without
 * column selection every column of the selected rows is copied.
 */
public class ExcelAdapter implements ActionListener {

	private Clipboard system;
	private JTable tabella;

	public ExcelAdapter(JTable myJTable) {
		tabella = myJTable;
		KeyStroke copia = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false);
		tabella.registerKeyboardAction(this, "Copy", copia, JComponent.WHEN_FOCUSED);
		system = Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Copy")) {
			String testo = getTestoSelezione();
			StringSelection selezione = new StringSelection(testo);
			system.setContents(selezione, selezione);
		}
	}

	/**
	 * The selected block as tab-separated lines, in view order.
	 */
	String getTestoSelezione() {
		int[] righe = tabella.getSelectedRows();
		int[] colonne;
		if (tabella.getColumnSelectionAllowed()) {
			colonne = tabella.getSelectedColumns();
		} else {
			colonne = new int[tabella.getColumnCount()];
			for (int j = 0; j < colonne.length; j++) colonne[j] = j;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < righe.length; i++) {
			for (int j = 0; j < colonne.length; j++) {
				Object valore = tabella.getValueAt(righe[i], colonne[j]);
				// un colore come #rrggbb
				if (valore instanceof Color) sb.append(String.format("#%06x", ((Color) valore).getRGB() & 0xffffff));
				else if (valore != null) sb.append(valore);
				if (j < colonne.length - 1) sb.append("\t");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
