/*
 * A modal Swing dialog for building an ordered list of up to 20 circuits and exchanging it with a
 * device over a serial connection. The left list holds circuits read from a .cir file (a default
 * file is loaded at construction), and the right list holds the chosen ones; the add, remove, up
 * and down actions move items between and within the lists and switch the send and save actions on
 * or off. Files and device replies share one line format: a line starting "T," or "t," begins a
 * circuit, and a line starting "S," or "s," adds a split to the most recent circuit. Sending and
 * downloading each run on a new thread. A send always writes 20 slots and waits for "READY" after
 * each line, then downloads the list back to check it.
 */
package i2m.onLine;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;
import i2m.traguardi.Circuit;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CircuitDialog extends JDialog implements ListSelectionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Used both by the chooser's filter and as the suffix doSaveas appends to names that lack it.
	 */
	private static final String CIRC_EXTENSIONS[] = { "cir" };

	/**
	 * Created once from the port name; sendCircuits and receiveCircuits each open it at the start
	 * and close it in their finally block.
	 */
	private SerialConnection conn;
	private JFileChooser fileChooser;
	private MyAction
		openA, saveasA, sendA, receiveA, addA, removeA, upA, downA;
	private JList
		availableCircJL, chosenCircJL;
	private DefaultListModel
		availableCircLM, chosenCircLM;
	/**
	 * Placeholder written into every slot past the end of the chosen list, so the device always
	 * receives exactly 20 circuits.
	 */
	private Circuit libero = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,");
	/**
	 * Only matters when the device identifies itself as the second version; then up to two extra
	 * crossing lines per circuit are sent after the first one.
	 */
	private JCheckBox SplitCb;

	public CircuitDialog(Frame owner, String portname) throws UnknownPortException {
		super(owner, Language.string("Configurazione MiniLAP"), true);
		conn = new SerialConnection(portname);
		fileChooser = new JFileChooser();
		fileChooser.setFileFilter(
			new FileNameExtensionFilter("Circuiti", CIRC_EXTENSIONS));
		openA = new MyAction(Language.string("Apri"), Language.string("Apri nuova libreria"), "/pix/open.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doOpen(); }
		};
		openA.setEnabled(true);
		saveasA = new MyAction(Language.string("Salva"), Language.string("Salva elenco scelto"), "/pix/saveas.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doSaveas(); }
		};
		// Save and send start disabled because the chosen list is empty; doAdd, doUp, doDown and
		// doRemove switch them on.
		saveasA.setEnabled(false);
		sendA = new MyAction(Language.string("Invia"), Language.string("Invia i circuiti selezionati al minilap"), "/pix/send.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doSend(); }
		};
		sendA.setEnabled(false);
		receiveA = new MyAction("Download", Language.string("Scarica i circuiti dal minilap"), "/pix/receive.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doReceive(); }
		};
		receiveA.setEnabled(true);
		addA = new MyAction(Language.string("Aggiungi"), Language.string("Aggiungi tra i circuiti selezionati"), "/pix/add.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doAdd(); }
		};
		addA.setEnabled(true);
		removeA = new MyAction(Language.string("Elimina"), Language.string("Elimina dai circuiti selezionati"), "/pix/sub.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doRemove(); }
		};
		removeA.setEnabled(true);
		upA = new MyAction(Language.string("Su"), Language.string("Sposta in su il circuito selezionato"), "/pix/su.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doUp(); }
		};
		upA.setEnabled(true);
		downA = new MyAction(Language.string("Giu'"), Language.string("Sposta in giu' il circuito selezionato"), "/pix/giu.png") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) { doDown(); }
		};
		downA.setEnabled(true);
		
		JToolBar topToolbar = new JToolBar("Main");
		topToolbar.add(openA);
		topToolbar.add(saveasA);
		topToolbar.addSeparator();
		topToolbar.add(sendA);
		topToolbar.add(receiveA);
		
		SplitCb = new JCheckBox("Trasmnetti SPLIT (solo miniLAP2)");
		SplitCb.setSelected(true);
		
		availableCircLM = new DefaultListModel<Circuit>();
		chosenCircLM = new DefaultListModel<Circuit>();
		availableCircJL = new JList<Circuit>(availableCircLM);
		chosenCircJL = new JList<Circuit>(chosenCircLM);
		availableCircJL.addListSelectionListener(this);
		chosenCircJL.addListSelectionListener(this);

		// Aggiunta componenti grafiche al ContentPane
		getContentPane().setLayout(new GridBagLayout());
		// Grid: row 0 holds the toolbar across three columns, row 1 the two labels, and rows 2 to
		// 5 the two lists (each four rows high in columns 0 and 2), with the four buttons stacked
		// in column 1.
		GridBagConstraints cc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
		cc.anchor = GridBagConstraints.LINE_START;
		cc.gridwidth = 3;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.weightx = 1;
		getContentPane().add(topToolbar, cc);
		cc.gridx = 0; cc.gridy = 1;
		cc.anchor = GridBagConstraints.CENTER;
		cc.gridwidth = 1;cc.fill=GridBagConstraints.NONE;cc.weightx=0;
		cc.ipady = 10;
		getContentPane().add(new JLabel(Language.string("Circuiti disponibili")), cc);
		cc.gridx = 2; 
		getContentPane().add(new JLabel(Language.string("Circuiti MiniLap")), cc);
		cc.ipady = 0;
		cc.gridx = 0; cc.gridy=2;
		cc.gridheight = 4;
		cc.fill = GridBagConstraints.BOTH;
		cc.weightx = 0.5;
		cc.weighty = 0.5;
		getContentPane().add(new JScrollPane(availableCircJL,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			cc);
		cc.gridx = 2;
		getContentPane().add(new JScrollPane(chosenCircJL,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			cc);
		cc.gridx = 1; cc.gridheight=1;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.weightx = 0;
		cc.weighty = 0.5;
		cc.ipadx = 40;
		// Add is anchored to the bottom of its row and remove to the top of the next, so the pair
		// sits together near the middle; up and down repeat the pattern below.
		cc.anchor = GridBagConstraints.PAGE_END;
		JButton b = new JButton(addA);
		b.setHideActionText(true);
		getContentPane().add(b, cc);
		cc.gridy = 3; cc.anchor = GridBagConstraints.PAGE_START;
		b = new JButton(removeA);
		b.setHideActionText(true);
		getContentPane().add(b, cc);
		cc.gridy = 4; cc.anchor = GridBagConstraints.PAGE_END;
		b = new JButton(upA);
		b.setHideActionText(true);
		getContentPane().add(b, cc);
		cc.gridy = 5; cc.anchor = GridBagConstraints.PAGE_START;
		b = new JButton(downA);
		b.setHideActionText(true);
		getContentPane().add(b, cc);
		// The packed size is later replaced by the fixed setSize call, so pack here mainly makes
		// the components displayable before the default library loads.
		pack();

		//apro il file dei circuiti base
		File f=new File("./defaultCircuits.cir");
		// The path is relative to the working directory. If the file is missing, verificaCircuiti
		// still returns true (so no warning appears), the open fails with a printed stack trace,
		// and the available list stays empty.
		apriLibreria(f);

		//impongo solo la dimensione e lascio la scelta della posizione a Swing
		setSize(new Dimension(500, 350));
	}

	/**
	 * Unlike apriLibreria, this loads every circuit and every split line without checking the
	 * crossing direction. Split lines that come before any circuit line are added to a throwaway
	 * placeholder and not listed. The available list is cleared only once the chosen file has
	 * opened.
	 */
	public void doOpen() {
		availableCircJL.removeAll();
		final int res = fileChooser.showOpenDialog(this);
		if (res == JFileChooser.APPROVE_OPTION) {
			final File f = fileChooser.getSelectedFile();
			// A failure to set the read flag is ignored; the open that follows reports any real
			// problem.
			try { f.setReadable(true); } catch (Exception e) {}
			try (BufferedReader in
					= new BufferedReader(new InputStreamReader(
						new FileInputStream(f)))) {
				availableCircJL.clearSelection();
				chosenCircJL.clearSelection();
				availableCircLM.clear();
				Circuit ultimoCircuito=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
				for (String line; (line = in.readLine()) != null; ) {
					if (line.startsWith("T,") || line.startsWith("t,")){
						ultimoCircuito=new Circuit(line);
						availableCircLM.addElement(ultimoCircuito);
					}
					if (line.startsWith("S,") || line.startsWith("s,"))
						ultimoCircuito.aggiungiSplit(line);
				}
			} catch(IOException ex) { ex.printStackTrace(); } 
		}
	}
	/**
	 * Returns false if any circuit line, or either of the first two split lines after it, fails
	 * versoValido. Each circuit line resets the split count, and split lines from the third onward
	 * are not checked. Example: T ok, S ok, S bad, S bad gives false because of the third line;
	 * the fourth line is never checked. If reading fails, the stack trace is printed and the
	 * result so far is returned.
	 */
	public boolean verificaCircuiti(File f){
		int numeroSplit=0;
		boolean valido=true;
		try (BufferedReader in
				= new BufferedReader(new InputStreamReader(
					new FileInputStream(f)))) {
			Circuit ultimoCircuito=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
			for (String line; (line = in.readLine()) != null; ) {
				if (line.startsWith("T,") || line.startsWith("t,")){
					numeroSplit=0;
					if (!ultimoCircuito.versoValido(line))valido=false;
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					numeroSplit++;
					if (numeroSplit < 3)
						if (!ultimoCircuito.versoValido(line))valido=false;
				}
			}
		}
		catch(IOException ex) { ex.printStackTrace(); }
		return valido;
	}
	/**
	 * Reads the file twice: once through verificaCircuiti, to show a single warning, and once to
	 * load. Only circuits whose circuit line and first two split lines pass versoValido are kept;
	 * a circuit is added first and then removed if one of its first two splits fails. Example: T
	 * ok, S ok, S bad leaves no entry, and T ok followed by three valid S lines keeps the circuit
	 * with two splits while the third is dropped.
	 */
	public void apriLibreria(File f) {
		int numeroSplit=0;
		Circuit c=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
		// The warning's parent is the application's main frame, because this runs from the
		// constructor before the dialog is shown.
		if(!verificaCircuiti(f))
		JOptionPane.showMessageDialog(
		DanasDataStructure.getInstance().getMainFrame(),
		Language.string("Alcuni traguardi non hanno il verso di " +
			"attraversamento impostato: NON verranno quindi caricati."),
			Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);	
		try (final BufferedReader in
				= new BufferedReader(new InputStreamReader(
					new FileInputStream(f)))) {
			availableCircJL.clearSelection();
			chosenCircJL.clearSelection();
			availableCircLM.clear();
			Circuit ultimoCircuito=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
			for (String line; (line = in.readLine()) != null; ) {
				if (line.startsWith("T,") || line.startsWith("t,")){
					numeroSplit=0;
					if (c.versoValido(line)){
						ultimoCircuito=new Circuit(line);
						availableCircLM.addElement(ultimoCircuito);
					}
					else
						ultimoCircuito=null;
				}
				if (line.startsWith("S,") || line.startsWith("s,")){
					numeroSplit++;
					// A null ultimoCircuito means the current circuit was rejected, so all of its
					// remaining split lines are skipped.
					if(ultimoCircuito!=null && numeroSplit < 3){
						
						if(c.versoValido(line))ultimoCircuito.aggiungiSplit(line); 
						else{
							availableCircLM.removeElement(ultimoCircuito);
							ultimoCircuito=null;
						}
							
					}
				}
			}
		}
		catch(IOException ex) { ex.printStackTrace(); }
	}
	/**
	 * Writes every chosen circuit with all of its crossings, one line each, numbering slots from
	 * 1. sendCircuits instead passes the 0-based index and sends at most three crossings.
	 */
	public void doSaveas() {
		
		final int res = fileChooser.showSaveDialog(this);
		if (res == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			if (!f.getName().endsWith("." + CIRC_EXTENSIONS[0]))
				f = new File(f.getPath() + "." + CIRC_EXTENSIONS[0]);
			// Making the path absolute ensures getParentFile below is not null for a bare file
			// name.
			if (!f.isAbsolute()) f = new File(f.getAbsolutePath());
			// An existing writable file needs the user's confirmation to be overwritten. An
			// existing read-only file, or a parent that is missing, not a directory or not
			// writable, is rejected with an error message.
			if (f.exists() && f.canWrite()) {
				int resultSovrascrivo = JOptionPane.showConfirmDialog(this, Language.string("Sovrascrivere il file esistente?"),
					Language.string("ATTENZIONE"), JOptionPane.YES_NO_OPTION);
				if (resultSovrascrivo == 	JOptionPane.CLOSED_OPTION || resultSovrascrivo == JOptionPane.NO_OPTION)return;
				}
			else if (f.exists() || !f.getParentFile().exists()
					|| !f.getParentFile().isDirectory() || !f.getParentFile().canWrite()) {
					JOptionPane.showMessageDialog(this, Language.string("Nome del file o percorso non valido"),
						Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			try {
				// PrintWriter does not throw on write errors, so the catch below only covers
				// failing to open the file.
				final PrintWriter out = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(f)));
				availableCircJL.clearSelection();
				chosenCircJL.clearSelection();
				for (int i=0; i < chosenCircLM.size(); i++) {
					Circuit c = (Circuit)chosenCircLM.elementAt(i); 
					out.println(c.getMinilapString(i+1,0));
					for (int j=1; j < c.numeroAttraversamenti(); j++) out.println(c.getMinilapString(i+1,j));
					}
				out.close();
			} 
			catch(IOException ex) { ex.printStackTrace(); }
			}
	}
	public void doSend() {
		// Runs on its own thread so the event thread stays free to paint the progress monitor
		// while serial reads block.
		new Thread() { public void run() { sendCircuits(); } }
			.start();
			
	}
	public void doReceive() {
		new Thread() { public void run() { receiveCircuits(); } }
			.start();
	}
	/**
	 * Appends the selected circuits in order and stops once the chosen list holds 20. Duplicates
	 * are allowed. Example: with 18 chosen and 4 selected, two are added, and the loop disables
	 * add and stops on the third.
	 */
	public void doAdd() {
		Object[] circs = availableCircJL.getSelectedValues();
		for (int i=0; i < circs.length; i++) {
			if (chosenCircLM.size() >= 20) {addA.setEnabled(false); break; }
			chosenCircLM.addElement(circs[i]);
		}
		availableCircJL.clearSelection();
		if (chosenCircLM.getSize()!=0){
			sendA.setEnabled(true);
			saveasA.setEnabled(true);
		}
	}
	public void doRemove() {
		int[] selIndexes = chosenCircJL.getSelectedIndices();
		// Removing from the highest index down keeps the indices not yet removed valid; removing
		// index 1 first in [1,3] would shift the item at 3 to 2.
		for (int i=selIndexes.length-1; i >= 0; i--) {
			chosenCircLM.remove(selIndexes[i]);
		}
		chosenCircJL.clearSelection();
		if (chosenCircLM.getSize() == 0) { sendA.setEnabled(false); saveasA.setEnabled(false);}
		else{
		sendA.setEnabled(true);
		saveasA.setEnabled(true);
		}
		if (chosenCircLM.size() < 20) addA.setEnabled(true);
	}
	/**
	 * Acts only when exactly one item is selected, and keeps the selection on the moved item so
	 * repeated clicks keep moving it; doDown mirrors this.
	 */
	public void doUp() {
		int[] selIndexes = chosenCircJL.getSelectedIndices();
		if (selIndexes.length != 1) return;
		int selIndex = selIndexes[0];
		if (selIndex == 0) return;
		Object selValue = chosenCircLM.remove(selIndex);
		chosenCircLM.add(selIndex-1, selValue);
		chosenCircJL.setSelectedIndex(selIndex-1);
		sendA.setEnabled(true);
		saveasA.setEnabled(true);
	}
	public void doDown() {
		int[] selIndexes = chosenCircJL.getSelectedIndices();
		if (selIndexes.length != 1) return;
		int selIndex = selIndexes[0];
		if (selIndex == chosenCircLM.getSize()-1) return;
		Object selValue = chosenCircLM.remove(selIndex);
		chosenCircLM.add(selIndex+1, selValue);
		chosenCircJL.setSelectedIndex(selIndex+1);
		sendA.setEnabled(true);
		saveasA.setEnabled(true);
	}
	/**
	 * After confirmation, sends "?" and treats a reply starting "$miniLAP2" as the second version,
	 * which allows split lines. It then writes 20 slots and requires the exact reply "READY" after
	 * every line written; any other reply, or end of stream, throws and ends the send with an
	 * error message.
	 */
	private void sendCircuits() {
		Circuit circ;
		boolean miniLAP2=false;
		Circuit elencoTrasmessi[]=new Circuit[20];
		int proseguire=JOptionPane.showConfirmDialog(this,Language.string("Tutti i circuiti precedenti verranno cancellati " +
				"(vedi istruzioni).Proseguire?"),Language.string("ATTENZIONE"),JOptionPane.YES_NO_OPTION);
		if(proseguire==JOptionPane.CLOSED_OPTION || proseguire==JOptionPane.NO_OPTION)return;
		// Disabled so the split choice cannot change during the transfer; the catch and the
		// finally both turn it back on.
		SplitCb.setEnabled(false);
		ProgressMonitor pm = new ProgressMonitor(this, Language.string("Invio dati in corso"), "", 0, 100);
		// Blocks user input to the dialog while the transfer runs; every exit path re-enables it.
		setEnabled(false);
		setFocusableWindowState(true);
		try {
			pm.setProgress(0);
			conn.open(SerialConnection.MINILAP);
			conn.write("?\r");
			System.out.println("Chiedo la versione del miniLAP");
			String end =conn.readLine();
			if(end.startsWith("$miniLAP2")){miniLAP2=true;System.out.println("miniLAP versione2");
			end =conn.readLine();}//va letto un ritorno di carrello che non serve
			else System.out.println("miniLAP versione1");
			conn.clear();//per eliminare eventuali tracce di dati sporchi
			
			pm.setProgress(15);
			
			for (int i=0; i < 20 && !pm.isCanceled(); i++) {
				if (i < chosenCircLM.size())
					circ = (Circuit)chosenCircLM.elementAt(i);
				else circ = libero;
				conn.write(circ.getMinilapString(i,0));
				conn.write('\r');
				System.out.println(circ.getMinilapString(i,0));
				elencoTrasmessi[i]=circ;
				String line;
				line = conn.readLine();
				System.out.println(line);
				if (line == null || !line.equals("READY"))
					throw new IOException("Letto '" + line
						+ "' invece di 'READY'");
				//trasmetto gli attraversamenti successivi solo se l'utente ha scelto di trasmettere anche lo split
				if(miniLAP2 && SplitCb.isSelected()==true){
				// j runs over 1 and 2, so at most two splits follow the first crossing, and only
				// circuits that have them send them.
				for (int j=1;j<3;j++ ){
					if(circ.numeroAttraversamenti()>j){
						conn.write(circ.getMinilapString(i,j));
						conn.write('\r');
						System.out.println(circ.getMinilapString(i,j));
						line=conn.readLine();
						System.out.println(line);
						if (line == null || !line.equals("READY"))
							throw new IOException("Letto '" + line
								+ "' invece di 'READY'");
						}
					}
				}
				// Progress is 15 after the version probe plus 4 per slot: slot 0 gives 19 and slot
				// 19 gives 95.
				pm.setProgress((i+1)*4+15);
				// Pause between slots before the next circuit is written.
				Thread.sleep(150);
			}
			setEnabled(true);
			setFocusableWindowState(true);
			requestFocus();
			pm.close();
		}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(this,
				Language.string("Impossibile inviare i dati. " +
					"Problemi di connessione"));
			ex.printStackTrace();
			SplitCb.setEnabled(true);

		}
		finally {
			try { conn.close(); } catch(Exception ex) { ex.printStackTrace(); }
			// Reads the list back from the device, which refills chosenCircLM, then compares it
			// slot by slot with what was sent. On any mismatch the list is rebuilt from the sent
			// circuits.
			try {
				receiveCircuits();
				for(int i=0;i<20;i++){
					if(!elencoTrasmessi[i].ugualeMini((Circuit)chosenCircLM.elementAt(i),miniLAP2)){
						chosenCircLM.clear();
						for(int j=0;j<20;j++)chosenCircLM.addElement(elencoTrasmessi[j]);
						JOptionPane.showMessageDialog(this,
								Language.string("I dati trasmessi sono risultati corrotti." +
									"Provare a inviarli nuovamente"));
					}
				}
				
			}
			catch (Exception exe){SplitCb.setEnabled(true);}
			setEnabled(true);
			setFocusableWindowState(true);
			requestFocus();
			SplitCb.setEnabled(true);

		}
	}

	/**
	 * Clears the chosen list, sends "l", and rebuilds the list from the reply until a "READY" line
	 * arrives, the stream ends or the user cancels. Progress starts at 4 and rises by 4 per line
	 * received. When the stream ends, line is null and the check below throws, which the catch
	 * turns into the same error message.
	 */
	private void receiveCircuits() {
		String line;
		chosenCircLM.clear();
		ProgressMonitor pm = new ProgressMonitor(this, Language.string("Ricezione dati in corso"), "", 0, 100);
		setEnabled(false);
		setFocusableWindowState(true);
		try {
			pm.setProgress(0);
			conn.open(SerialConnection.MINILAP);
			System.out.println("porta aperta");
			conn.write('l');
			pm.setProgress(4);
			int progress=4;
			Circuit ultimoCircuito=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
			while((line = conn.readLine()) != null && !pm.isCanceled()){
				if(line.equals("READY"))break;
				if (line.startsWith("T,") || line.startsWith("t,")){
					ultimoCircuito=new Circuit(line);
					chosenCircLM.addElement(ultimoCircuito);
					// Save becomes available once at least one circuit has arrived; send is not
					// changed here.
					saveasA.setEnabled(true);}
				if (line.startsWith("S,") || line.startsWith("s,"))
					ultimoCircuito.aggiungiSplit(line);
				pm.setProgress(progress);
				progress+=4;
				System.out.println("Ricevuto:"+line);}
			if(!line.equals("READY")) JOptionPane.showMessageDialog(this,
				Language.string("Impossibile ricevere i dati. " +
				"Problemi di connessione"));
			
			}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(this,
				Language.string("Impossibile ricevere i dati. " +
					"Problemi di connessione"));
		}
		finally {
			try { conn.close(); } catch(Exception ex) { ex.printStackTrace(); }
			setEnabled(true);
			setFocusableWindowState(true);
			requestFocus();
			pm.close();
			chosenCircLM.addElement("aaa");//necessario per forzare l'aggiornamento della lista
			chosenCircLM.removeElement("aaa");//dopo un aggiornamento si torna a vedere la lista
		}
	}

	/**
	 * Base class for the dialog's toolbar and button actions; each subclass supplies only
	 * actionPerformed. The icon is looked up as a classpath resource relative to this class.
	 */
	abstract class MyAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		MyAction(String name, String shortDesc, String imgFileName) {
			setName(name);
			setDescription(shortDesc);
			setImage(imgFileName);
		}
		void setName(String name) { putValue(Action.NAME, name); }
		void setDescription(String shortDesc) { putValue(Action.SHORT_DESCRIPTION, shortDesc); }
		/**
		 * A null name leaves the action without an icon.
		 */
		void setImage(String imgFileName) {
			if (imgFileName != null) putValue(Action.SMALL_ICON,
				new ImageIcon(getClass().getResource(imgFileName)));
		}
	}

	/**
	 * Keeps a selection in at most one list: a non-empty selection in one list clears the other.
	 * Intermediate events from a selection that is still changing are ignored.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) return;
		if (e.getSource() == chosenCircJL
		&& chosenCircJL.getSelectedIndex() != -1)
			availableCircJL.clearSelection();
		else if (e.getSource() == availableCircJL
		&& availableCircJL.getSelectedIndex() != -1)
			chosenCircJL.clearSelection();
	}
}
