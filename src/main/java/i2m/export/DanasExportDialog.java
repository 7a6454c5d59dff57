/*
 * Presents a modal dialog where the user picks one of the export modules from getExportModules,
 * chooses sessions or laps and whether to export only selected items, then runs the chosen module.
 * The combo box index is the key into the modules vector; choosing an entry swaps the description
 * and options panel and, for any index above 0, locks the data options to selected sessions.
 * Export runs the module on a worker thread, handing it this dialog so it can drive the progress
 * monitor through initProgress, setProgress and closeProgress, and the returned code is reported
 * on the event thread.
 */
package i2m.export;

import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class DanasExportDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID =1;
	
	// constants
	public static final int EXPORT_SESSIONS=0;
	/**
	 * Data mode passed to the module's export: laps when the laps radio button is selected,
	 * sessions otherwise.
	 */
	public static final int EXPORT_LAPS=1;
	
	/**
	 * Return codes a module's export gives back; exportAndReport shows a success or error message
	 * for OK and ERROR, nothing for CANCEL, and a warning naming the code for any other value.
	 */
	public static final int OK=0;
	public static final int ERROR=1;
	public static final int CANCEL=-1;
	
	// current values
	private static int LAST_SELECTED_INDEX=0;
	
	// constants
	private static final String EXPORT_MODULE_SELECTION="export_module";
	private static final String EXPORT_ACTION="export";
	private static final String CANCEL_ACTION="cancel";
	
	// gui objects
	private JComboBox<Object> modList;
	private JEditorPane modDescription;
	private JRadioButton sessionsRadio,lapsRadio;
	private JCheckBox onlySelectedBox;
	private ProgressMonitor progress;
	private JPanel modulePanel;
	/**
	 * Thread running the current export, kept so that a second Export press can be ignored while
	 * it is still alive.
	 */
	private Thread worker;
	
	// modules
	private Vector<DanasExportModule> modules;
	
	/**Crea il dialog modale di esportazione.
	 * @param owner il frame proprietario
	 */
	public DanasExportDialog(Frame owner) {
		// The third argument makes the dialog modal, so setVisible blocks the caller until the
		// dialog is disposed.
		super(owner,"Export",true);
			setModal(true);
		setSize(600,300);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initialize();
	}
	
	public Component getDialog(){
		return this;
	}
	
	/**
	 * The order here is the combo box order, so each index maps straight to a module and to
	 * LAST_SELECTED_INDEX; entry 0 is the only one whose data options stay editable.
	 */
	private Vector<DanasExportModule> getExportModules() {
		Vector<DanasExportModule> v=new Vector<DanasExportModule>();
		v.add(new KMLExport());
		v.add(new CSVExport());
		v.add(new Export2D());
		v.add(new CSVExport_Filled());
		return v;
	}
	
	
	
	/**Elenco dei formati e il loro dettaglio.
	 * @return il panel con la lista dei moduli e la descrizione
	 */
	private JPanel getFormatSelectionPanel() {
		
		JPanel panel=new JPanel();
		panel.setLayout(new GridBagLayout());
		
		// liste
		modules=getExportModules();
		String[] modStrings=new String[modules.size()];
		for (int i=0;i<modules.size();i++){
			modStrings[i]=modules.get(i).getName();
		}
		modList=new JComboBox<Object>(modStrings);
		// LAST_SELECTED_INDEX is static, so it carries the choice over from an earlier dialog; the
		// range check falls back to the first module if the stored index no longer fits the list.
		if (LAST_SELECTED_INDEX>=0&&LAST_SELECTED_INDEX<modules.size()){
			modList.setSelectedIndex(LAST_SELECTED_INDEX);
		} else {
			modList.setSelectedIndex(0);
		}
		modList.setActionCommand(EXPORT_MODULE_SELECTION);
		modList.addActionListener(this);
		modList.setEditable(false);
		
		// descrizione
		modDescription=new JEditorPane();
		modDescription.setEditable(false);
		modDescription.setMargin(new Insets(5,5,5,5));
		modDescription.setContentType("text/html");
		// getSelectedItem is null only when the list has no entries, which leaves the description
		// empty instead of indexing an empty vector.
		if (modList.getSelectedItem()!=null)
			modDescription.setText(modules.get(modList.getSelectedIndex()).getDescription());
		modDescription.setFont(modDescription.getFont().deriveFont(Font.ITALIC));
		
		// aggiunta dei componenti
		int y=0;
		GridBagConstraints gc=new GridBagConstraints();
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.insets=new Insets(2,2,2,2);
		
		gc.gridx=0;
		gc.gridy=y++;
		panel.add(modList,gc);
		
		gc.fill=GridBagConstraints.BOTH;
		gc.gridy=y++;
		gc.weightx=1;
		gc.weighty=1;
		gc.insets=new Insets(5,5,5,5);
		panel.add(new JScrollPane(modDescription),gc);
		
		
		return panel;
	}
	
	
	private JPanel getDataSelectionPanel() {
		
		// il panel
		JPanel panel=new JPanel();
		panel.setLayout(new GridBagLayout());
			
		// gridbag constraints
		int y=0;
		GridBagConstraints gc=new GridBagConstraints();
		gc.insets=new Insets(2,2,2,2);
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.gridx=0;
		gc.weightx=1;
		
		// only selected check
		gc.gridy=y++;
		onlySelectedBox=new JCheckBox(Language.string("Export only selected sessions or laps"));
		panel.add(onlySelectedBox,gc);
		
		// sessions or laps
		JPanel dsPanel=new JPanel(); {
			dsPanel.setLayout(new GridBagLayout());
			// button group
			ButtonGroup bg=new ButtonGroup();
			sessionsRadio=new JRadioButton(Language.string("Sessions"));
			sessionsRadio.setSelected(true);
			bg.add(sessionsRadio);
			lapsRadio=new JRadioButton(Language.string("Laps"));
			bg.add(lapsRadio);
			// add to panel
			GridBagConstraints dbc=new GridBagConstraints();
			dbc.gridx=0;
			dbc.gridy=0;
			dbc.weightx=1;
			dbc.fill=GridBagConstraints.HORIZONTAL;
			dsPanel.add(sessionsRadio,dbc);
			dbc.gridy=1;
			dsPanel.add(lapsRadio,dbc);
			dsPanel.setBorder(BorderFactory.createEtchedBorder());
		}
		gc.gridy=y++;
		panel.add(dsPanel,gc);
		
		// module options panel
		modulePanel=new JPanel(new BorderLayout());
		// Reads modList and modules, so this panel must be built after getFormatSelectionPanel; a
		// module with no options panel gets an empty placeholder.
		if (modList.getSelectedItem()!=null){
			JPanel modpanel=modules.get(modList.getSelectedIndex()).getPanel();
			if (modpanel==null)
				modpanel=new JPanel();
			modulePanel.add(new JScrollPane(modpanel),BorderLayout.CENTER);
		}
		gc.gridy=y++;
		gc.weighty=1;
		gc.fill=GridBagConstraints.BOTH;
		panel.add(modulePanel,gc);
		
		
		return panel;
	}
	
	
	/**Inizializza le componenti di base.
	 * Crea il panel con l'elenco dei moduli, quello con la selezione dei dati e quello con i due bottoni.
	 */
	private void initialize() {
		
		// title
		setTitle(Language.string("Exporting..."));
		
		// init layout
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gc=new GridBagConstraints();
		gc.gridx=0;
		gc.gridy=0;
		gc.gridheight=2;
		gc.weightx=1;
		gc.weighty=1;
		gc.fill=GridBagConstraints.BOTH;
		
		// modules and details selection
		JPanel left_panel=getFormatSelectionPanel();
		left_panel.setPreferredSize(new Dimension(300,300));
		left_panel.setBorder(new TitledBorder(Language.string("Export modules")));
		getContentPane().add(left_panel,gc);
		
		// data selection
		JPanel selection_panel=getDataSelectionPanel();
		selection_panel.setPreferredSize(new Dimension(300,250));
		selection_panel.setBorder(new TitledBorder(Language.string("Data")));
		gc.gridheight=1;
		gc.gridx=1;
		getContentPane().add(selection_panel,gc);
		
		// buttons
		JPanel button_panel=new JPanel();
		button_panel.setLayout(new GridBagLayout());
		GridBagConstraints bgc=new GridBagConstraints();
		bgc.gridx=0;bgc.gridy=0;bgc.weightx=1;bgc.fill=GridBagConstraints.HORIZONTAL;
		bgc.insets=new Insets(2,2,2,2);
		JButton export_button=new JButton(Language.string("Export"));
		export_button.setActionCommand(EXPORT_ACTION);
		export_button.addActionListener(this);
		JButton cancel_button=new JButton(Language.string("Cancel"));
		cancel_button.setActionCommand(CANCEL_ACTION);
		cancel_button.addActionListener(this);
		button_panel.add(export_button,bgc);
		bgc.gridx=1;
		button_panel.add(cancel_button,bgc);
		button_panel.setBorder(BorderFactory.createEmptyBorder(10,5,10,10));
		gc.gridy=1;
		gc.weighty=0;
		gc.fill=GridBagConstraints.HORIZONTAL;
		getContentPane().add(button_panel,gc);
		// A restored module other than the first gets its locked data options.
		actionPerformed(new ActionEvent(modList,ActionEvent.ACTION_PERFORMED,EXPORT_MODULE_SELECTION));
	}

	
	/*********************************************************************************************************************/
	// metodi per la progress
	
	
	/**Inizializza la progress.
	 * @param max
	 */
	public void initProgress(int max){
		System.err.println("Init progress: "+max);
		// The monitor spans 0 to max; with both delays at 0 it pops up as soon as progress is
		// first set, rather than after the default wait.
		progress=new ProgressMonitor(this,"Exporting...","",0,max);
		progress.setMillisToDecideToPopup(0);
		progress.setMillisToPopup(0);
	}
	
	/**Setta il progresso.
	 * @param current
	 */
	public void setProgress(int current){
		// Before initProgress there is no monitor, so progress calls are quietly dropped;
		// isCanceledProgress likewise answers false.
		if (progress==null)
			return;
		progress.setProgress(current);
	}
	
	/**Chiude la progress.
	 */
	public void closeProgress(){
		if (progress==null)
			return;
		progress.close();
	}
	
	/**Controlla se la progress e' cancellata.
	 * @return true se l'utente ha annullato la progress
	 */
	public boolean isCanceledProgress(){
		if (progress==null)
			return false;
		return progress.isCanceled();
	}


	
	/* ********************************************************************************************************************/
	/// action listener
	
	public void runExport(){
		// Reads the controls and runs the export on the calling thread, unlike the Export button
		// which uses a worker; if neither radio is selected the mode stays sessions.
		int midx=modList.getSelectedIndex();
		DanasExportModule mod=modules.get(midx);
		int data_mode=EXPORT_SESSIONS;
		if(sessionsRadio.isSelected()){
			data_mode=EXPORT_SESSIONS;
		} else if (lapsRadio.isSelected()){
			data_mode=EXPORT_LAPS;
		}
		exportAndReport(mod,data_mode,onlySelectedBox.isSelected());
	}

	private void exportAndReport(DanasExportModule mod,int data_mode,boolean onlySelected){
		// The module runs on the calling thread, which from the Export button is the worker, so
		// the dialog stays responsive; the result message is posted to the event thread because
		// Swing components must be touched there.
		final int r=mod.export(this,data_mode,onlySelected);
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
		if (r==OK){
			JOptionPane.showMessageDialog(DanasExportDialog.this,Language.string("Export finished successfully!"),"Export finished",JOptionPane.INFORMATION_MESSAGE);
		} else if (r==ERROR){
			JOptionPane.showMessageDialog(DanasExportDialog.this,Language.string("There was an error exporting selected data..."),"Exporting error...",JOptionPane.ERROR_MESSAGE);
		} else if (r==CANCEL){
			// nothing
		} else {
			JOptionPane.showMessageDialog(DanasExportDialog.this,Language.string("Export module reports unhandled code "+r),"Export report...",JOptionPane.WARNING_MESSAGE);
		}
			}
		});
	}

	
	/**
	 * Handles module selection, export and cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(EXPORT_MODULE_SELECTION)){
			DanasExportModule module=modules.get(modList.getSelectedIndex());
			// Storing the index in the static field makes the next dialog open on this module.
			LAST_SELECTED_INDEX=modList.getSelectedIndex();
			String description=module.getDescription();
			if (description==null)
				description=new String("");
			modDescription.setText(description);
			// Clearing first leaves only the new module's panel; validate then lays the container
			// out again.
			modulePanel.removeAll();
			JPanel panel=module.getPanel();
			if (panel==null)
				panel=new JPanel();
			// Modules past the first are forced to selected sessions with the controls disabled,
			// so laps or all data cannot be chosen for them; the first module re-enables the
			// controls but keeps whatever values they hold.
			if (modList.getSelectedIndex()>0) {
				onlySelectedBox.setSelected(true);
				sessionsRadio.setSelected(true);
				onlySelectedBox.setEnabled(false);
				sessionsRadio.setEnabled(false);
				lapsRadio.setEnabled(false);
			} else {
				onlySelectedBox.setEnabled(true);
				sessionsRadio.setEnabled(true);
				lapsRadio.setEnabled(true);
			}
			modulePanel.add(new JScrollPane(panel),BorderLayout.CENTER);
			modulePanel.validate();
		}
		else if (e.getActionCommand().equals(EXPORT_ACTION)){
			
			// Export pressed while an earlier export thread is alive is ignored.
			if (worker!=null&&worker.isAlive()){
				return;
			}
			final DanasExportModule mod=modules.get(modList.getSelectedIndex());
			// Values are read here on the event thread and captured as finals, so the worker never
			// reads Swing controls itself.
			final int data_mode=lapsRadio.isSelected()?EXPORT_LAPS:EXPORT_SESSIONS;
			final boolean onlySelected=onlySelectedBox.isSelected();
			worker=new Thread(new Runnable(){
				public void run() {
					exportAndReport(mod,data_mode,onlySelected);
				}
			});
			worker.start();
		}
		else if (e.getActionCommand().equals(CANCEL_ACTION)){
			// Dispose closes the dialog; an export thread already running is left to finish on its
			// own.
			dispose();
		}
		
	}
	
	
	/**
	 * Opens the dialog with no owner, centred on screen; setVisible blocks here because the dialog
	 * is modal.
	 */
	public static void main(String[] args) {
		
		DanasExportDialog d=new DanasExportDialog(null);
		d.setLocationRelativeTo(null);
		d.setVisible(true);
		
	}

}
