/*
 * Edits one session's settings in two steps: the constructor copies the current values of session
 * sid from the DanasDataStructure singleton into a table model and formatted fields, and applica
 * copies the edited values back into the same settings object. Both steps walk the channels by
 * index 1 to NUMERO_CANALI, so table row i-1 always belongs to channel i. Salva and Salva come
 * both call applica first, then write a file and make every session re-read its settings before
 * the dialog is disposed. Annulla disposes without calling applica, so nothing reaches the
 * session.
 */
package i2m.Dialog;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasSessionSettings;
import i2m.Language;
import i2m.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog to edit the settings of a session: name, minimum and maximum of the eight analog
 * and four external channels, the six gear ratios, and pinion, crown and wheel circumference of
 * the two speed channels. Salva writes the session's settings file ("Default" is
 * ./defaultSettings.dfs), Salva come a .dfs file that becomes the session's settings file; then
 * every session reads its settings file again and slip and gear ratio are recomputed.
 */
public class ModificaSettaggiDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Channel indexes run from 1 to this value; the constructor adds one table row per index and
	 * applica reads row i-1 back for index i.
	 */
	private static final int NUMERO_CANALI = 12;

	JButton salvaB;
	JButton salvaComeB;
	JButton annullaB;

	/**
	 * The settings object is looked up again by this id in applica and in the save handlers rather
	 * than kept from the constructor.
	 */
	private int sid;
	/**
	 * Holds the edited names, minimums and maximums until applica copies them into the session
	 * settings.
	 */
	private DefaultTableModel modelloCanali;
	private JTable tabellaCanali;
	/**
	 * Index i matches set.getGears()[i] when the fields are filled and g[i] when applica writes
	 * the gears back.
	 */
	private JFormattedTextField[] marce = new JFormattedTextField[6];
	/**
	 * Index n-1 holds the field of speed channel n, where n is 1 or 2 as the settings getters and
	 * setters expect; the same holds for corona and circonferenza.
	 */
	private JFormattedTextField[] pignone = new JFormattedTextField[2];
	private JFormattedTextField[] corona = new JFormattedTextField[2];
	private JFormattedTextField[] circonferenza = new JFormattedTextField[2];

	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until a button disposes it;
	 * settingsFile is used only to show its path at the top.
	 */
	public ModificaSettaggiDialog(MainFrame padre, File settingsFile, int sid){
		super(padre,Language.string("Settings")+" - "+Language.string("Session")+" "+sid,true);
		this.sid=sid;
		// Read once here only to fill the initial values of the table and fields.
		DanasSessionSettings set = DanasDataStructure.getInstance().getSession(sid).getSessionSettings();

		JPanel pannelloPrincipale = new JPanel(new BorderLayout(5,5));
		pannelloPrincipale.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		setContentPane(pannelloPrincipale);

		pannelloPrincipale.add(new JLabel(Language.string("Settaggio:")+" "+settingsFile.getPath()),BorderLayout.NORTH);

		// canali analogici ed esterni: nome, minimo, massimo
		modelloCanali = new DefaultTableModel(new Object[]{Language.string("Canale"),Language.string("Nome"),Language.string("Minimo"),Language.string("Massimo")},0){
			private static final long serialVersionUID = 1L;
			// Column 0 (the channel type name) is read-only; name, minimum and maximum can be
			// edited.
			public boolean isCellEditable(int row, int col) {
				return col>0;
			}
			// Declaring the two limit columns as Float makes JTable edit them with its number
			// editor and reject text that is not a number; applica reads them back as Number.
			public Class<?> getColumnClass(int c) {
				if (c>=2) return Float.class;
				return String.class;
			}
		};
		for (int i=1; i<=NUMERO_CANALI; i++){
			// The ValueType of the index is the key under which the name, minimum and maximum are
			// stored.
			ValueType vt = set.getValueAnalogico(i);
			modelloCanali.addRow(new Object[]{vt.name(),set.getNomeAnalogici(i),set.getMinimo(vt),set.getMassimo(vt)});
		}
		tabellaCanali = new JTable(modelloCanali);
		tabellaCanali.getTableHeader().setReorderingAllowed(false);
		// The viewport is made tall enough for all twelve rows at the table's row height.
		tabellaCanali.setPreferredScrollableViewportSize(new Dimension(420,tabellaCanali.getRowHeight()*NUMERO_CANALI));
		pannelloPrincipale.add(new JScrollPane(tabellaCanali),BorderLayout.CENTER);

		// rapporti e trasmissione
		NumberFormat formatoMarce = NumberFormat.getNumberInstance(Locale.US);
		// Locale.US fixes the point as decimal separator whatever the default locale; with three
		// fraction digits a ratio of 2.5714 is shown as 2.571.
		formatoMarce.setMaximumFractionDigits(3);
		// Without grouping a value such as 1000 is shown and parsed as 1000 rather than 1,000.
		formatoMarce.setGroupingUsed(false);
		// An integer instance parses only the integer part, so typing 12.7 in a pinion field gives
		// 12.
		NumberFormat formatoInteri = NumberFormat.getIntegerInstance(Locale.US);
		formatoInteri.setGroupingUsed(false);

		// Three rows: the gear ratios, then speed channel 1, then speed channel 2.
		JPanel pannelloBase = new JPanel(new GridLayout(3,1,5,5));
		JPanel pannelloMarce = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pannelloMarce.add(new JLabel(Language.string("Marce")+":"));
		for (int i=0; i<6; i++){
			marce[i] = campo(formatoMarce, set.getGears()[i]);
			pannelloMarce.add(marce[i]);
		}
		pannelloBase.add(pannelloMarce);
		for (int n=1; n<=2; n++){
			JPanel pannelloVel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			// The label key is built from n, giving Vel1 or Vel2 before translation.
			pannelloVel.add(new JLabel(Language.string("Vel"+n)+" "+Language.string("Pignone")+":"));
			pignone[n-1] = campo(formatoInteri, set.getPinion(n));
			pannelloVel.add(pignone[n-1]);
			pannelloVel.add(new JLabel(Language.string("Corona")+":"));
			corona[n-1] = campo(formatoInteri, set.getGearTeeth(n));
			pannelloVel.add(corona[n-1]);
			pannelloVel.add(new JLabel(Language.string("Circonferenza")+":"));
			circonferenza[n-1] = campo(formatoInteri, set.getCircumference(n));
			pannelloVel.add(circonferenza[n-1]);
			pannelloBase.add(pannelloVel);
		}

		// All three buttons report to actionPerformed, which tells them apart by event source.
		salvaB = new JButton(Language.string("Salva"));
		salvaComeB = new JButton(Language.string("Salva come..."));
		annullaB = new JButton(Language.string("Annulla"));
		salvaB.addActionListener(this);
		salvaComeB.addActionListener(this);
		annullaB.addActionListener(this);
		JPanel pannelloPulsanti = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pannelloPulsanti.add(annullaB);
		pannelloPulsanti.add(salvaComeB);
		pannelloPulsanti.add(salvaB);

		JPanel pannelloSud = new JPanel(new BorderLayout());
		pannelloSud.add(pannelloBase,BorderLayout.CENTER);
		pannelloSud.add(pannelloPulsanti,BorderLayout.SOUTH);
		pannelloPrincipale.add(pannelloSud,BorderLayout.SOUTH);

		pack();
	}

	/**
	 * Builds a right-aligned, five-column field bound to the given format and holding the initial
	 * value.
	 */
	private JFormattedTextField campo(NumberFormat formato, Number valore){
		JFormattedTextField f = new JFormattedTextField(formato);
		f.setHorizontalAlignment(JTextField.TRAILING);
		f.setColumns(5);
		f.setValue(valore);
		return f;
	}

	/**
	 * Copies the edited values into the session's settings.
	 */
	void applica(){
		// A cell still being typed in keeps its text in the editor; stopping the edit moves it
		// into the model so the last typed value is not lost. If the editor rejects the text, the
		// model keeps the previous value.
		if (tabellaCanali.isEditing()) tabellaCanali.getCellEditor().stopCellEditing();
		DanasSessionSettings set = DanasDataStructure.getInstance().getSession(sid).getSessionSettings();
		for (int i=1; i<=NUMERO_CANALI; i++){
			ValueType vt = set.getValueAnalogico(i);
			// Row i-1 holds channel i: column 1 the name, columns 2 and 3 the limits converted to
			// float.
			set.setNome(vt,(String) modelloCanali.getValueAt(i-1,1));
			set.setMinimo(vt,((Number) modelloCanali.getValueAt(i-1,2)).floatValue());
			set.setMassimo(vt,((Number) modelloCanali.getValueAt(i-1,3)).floatValue());
		}
		// The six gear ratios are collected into a new array and handed over together.
		float[] g = new float[6];
		for (int i=0; i<6; i++) g[i]=valore(marce[i]).floatValue();
		set.setGears(g);
		for (int n=1; n<=2; n++){
			// intValue drops any fraction; the integer format already parses only whole numbers.
			set.setPinion(n,valore(pignone[n-1]).intValue());
			set.setGearTeeth(n,valore(corona[n-1]).intValue());
			set.setCircumference(n,valore(circonferenza[n-1]).intValue());
		}
	}

	/**
	 * The number in the field, the text still being typed included; text that is not a number
	 * leaves the last valid value.
	 */
	private Number valore(JFormattedTextField f){
		try {
			f.commitEdit();
		} catch (ParseException e) {
			// resta l'ultimo valore valido
		}
		// The value is whatever Number was last set or parsed, for example a Long from the integer
		// format, so callers convert it with floatValue or intValue.
		return (Number) f.getValue();
	}

	/**
	 * The three checks are independent; each event matches at most one button.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(annullaB)){
			dispose();
		}
		if (e.getSource().equals(salvaB)){
			// applica runs before salvaSettaggiAnalog so the file written holds the edited values.
			applica();
			DanasSessionSettings set = DanasDataStructure.getInstance().getSession(sid).getSessionSettings();
			set.salvaSettaggiAnalog();
			// tutte le sessioni rileggono il proprio file di settaggi
			DanasDataStructure.getInstance().refreshSettings(true);
			dispose();
		}
		if (e.getSource().equals(salvaComeB)){
			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle(Language.string("Select settings file"));
			// The filter only limits what the chooser lists; the extension is enforced below.
			fc.setFileFilter(new FileNameExtensionFilter("Settaggi", "dfs"));
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
				File file = fc.getSelectedFile();
				// The check is case-sensitive: "pista" becomes "pista.dfs", and only a name
				// already ending in lower-case .dfs is kept.
				if (!file.getName().endsWith(".dfs")) file = new File(file.getPath()+".dfs");
				// Settings change only after a file is approved; cancelling the chooser leaves the
				// session untouched and the dialog open.
				applica();
				DanasSessionSettings set = DanasDataStructure.getInstance().getSession(sid).getSessionSettings();
				// The file is written before the session is pointed at it, so the refresh that
				// follows re-reads this new file for this session.
				set.saveSettingsToFile(file);
				set.setSettingsFileName(file.getPath());
				DanasDataStructure.getInstance().refreshSettings(true);
				dispose();
			}
		}
	}
}
