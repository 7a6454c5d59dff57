/*
 * Builds a modal dialog that assembles a list of up to 20 circuits for a DasyX device, either from
 * .cir library files or from the device itself, and then saves or transmits that list. Library
 * lines starting with T or t become Circuit entries, and each following S or s line is attached to
 * the last of them as a split. The add, remove, up and down actions move entries from the
 * available list model into the chosen one and reorder them there, and the send and save actions
 * are enabled or disabled as the chosen list fills and empties. Sending and downloading run on new
 * threads over one shared SerialConnection, each opening it and closing it again. After a send,
 * the circuits are downloaded again and compared with what was written.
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
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings({"unchecked","rawtypes"})
public class CircuitDialogDasyX extends JDialog implements ListSelectionListener {
	private static final long serialVersionUID = 1L;
	// Extensions accepted by the file chooser filter; doSaveas appends the first one to chosen
	// names that lack it.
	private static final String []CIRC_EXTENSIONS = { "cir"};
	// Serial link used by both sendCircuits and receiveCircuits; it is created for the port name
	// in the constructor and opened and closed around each transfer.
	private SerialConnection conn;
	private JFileChooser fileChooser;
	private MyAction openA,saveasA,sendA,receiveA;
	private MyAction addA,removeA,upA,downA;
	private JList availableCircJL,chosenCircJL;
	private DefaultListModel availableCircLM,chosenCircLM;
	// Placeholder written into every device slot past the end of the chosen list, so that a send
	// always fills all 20 slots.
	private Circuit libero= new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,");
	// Read only in sendCircuits, together with a local flag, to decide whether split lines follow
	// each circuit line; it is disabled for the length of a transfer.
	private JCheckBox SplitCb;

   

    // Creates the serial connection, the actions, the toolbar and the two lists, lays them out in
    // a three-column grid, then loads ./defaultCircuits.cir into the available list. Send and save
    // start disabled because the chosen list starts empty.
    public CircuitDialogDasyX(Frame owner,String portname)
         throws UnknownPortException {
		super(owner, Language.string("Configurazione circuiti DasyX"), true);
		conn = new SerialConnection(portname);
		fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter(
				"Circuiti", CIRC_EXTENSIONS));
		openA = new MyAction(Language.string("Apri"), Language.string("Apri nuova libreria"),
				"/pix/open.png"){
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doOpen(); }
		};
		openA.setEnabled(true);

		saveasA = new MyAction(Language.string("Salva"), Language.string("Salva elenco scelto"),
				"/pix/saveas.png") {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doSaveas(); }
		};
		saveasA.setEnabled(false);

		sendA = new MyAction(Language.string("Invia"), Language.string("Invia i circuiti selezionati alla Dasy"),
				"/pix/send.png") {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doSend(); }
		};
		sendA.setEnabled(false);

		receiveA= new MyAction("Download", Language.string("Scarica i circuiti dalla Dasy"),
		        "/pix/receive.png"){
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doReceive(); }
		};
		receiveA.setEnabled(true);
    
		addA= new MyAction(Language.string("Aggiungi"), Language.string("Aggiungi tra i circuiti selezionati"),
		        "/pix/add.png"){
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doAdd(); }
		};
		addA.setEnabled(true);
    
		removeA = new MyAction(Language.string("Elimina"), Language.string("Elimina dai circuiti selezionati"),
		        "/pix/sub.png"){
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doRemove(); }
		};
		removeA.setEnabled(true);
    
		upA= new MyAction(Language.string("Su"), Language.string("Sposta in su il circuito selezionato"),
		        "/pix/su.png"){
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) { doUp(); }
		};
		upA.setEnabled(true);
    
		downA= new MyAction(Language.string("Giu'"), Language.string("Sposta in giu' il circuito selezionato"),
		        "/pix/giu.png"){
					private static final long serialVersionUID = 1L;
					@Override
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
        //fill lists
        availableCircLM = new DefaultListModel<Circuit>();
        chosenCircLM = new DefaultListModel<Circuit>();
        availableCircJL = new JList(availableCircLM);
        chosenCircJL = new JList(chosenCircLM);
        // Both lists report to valueChanged, which clears the other list whenever one gains a
        // selection.
        availableCircJL.addListSelectionListener(this);
        chosenCircJL.addListSelectionListener(this);
        //lay out the dialog
        JButton b;
        getContentPane().setLayout(new GridBagLayout());
        // One constraints object is reused for every cell, and each add below changes only the
        // fields that differ; for example, gridheight 4 set for the lists carries over until the
        // buttons reset it to 1.
        GridBagConstraints cc = new GridBagConstraints(
        		0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        		GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
        cc.anchor = GridBagConstraints.LINE_START;
        cc.gridwidth = 3;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.weightx = 1.0;
        getContentPane().add(topToolbar,cc);
        cc.gridx = 0;
        cc.gridy = 1;
        cc.anchor = GridBagConstraints.CENTER;
        cc.gridwidth = 1;
        cc.fill = GridBagConstraints.NONE;
        cc.weightx = 0.0;
        cc.ipady = 10;
        getContentPane().add(new JLabel(Language.string("Circuiti disponibili")),cc);
        cc.gridx = 2;
        getContentPane().add(new JLabel(Language.string("Circuiti DasyX")),cc);
        cc.ipady = 0;
        cc.gridx = 0;
        cc.gridy = 2;
        cc.gridheight = 4;
        cc.fill = GridBagConstraints.BOTH;
        cc.weightx = 0.5;
        cc.weighty = 0.5;
        // The two lists span rows 2 to 5 in columns 0 and 2, and both have weightx 0.5, so they
        // share extra width equally.
        getContentPane().add(new JScrollPane(
        		availableCircJL,
        		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),cc);
        cc.gridx = 2;
        getContentPane().add(new JScrollPane(
        		chosenCircJL,
        		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),cc);
        // The buttons take rows 2 to 5 of the middle column; the alternating PAGE_END and
        // PAGE_START anchors place add next to remove, and up next to down, where their rows meet.
        cc.gridx = 1;
        cc.gridheight = 1;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.weightx = 0.0;
        cc.weighty = 0.5;
        cc.ipadx = 40;
        cc.anchor = GridBagConstraints.PAGE_END;
        b = new JButton(addA);
        // Only the icon is shown on the button; the action name stays available as text for the
        // action.
        b.setHideActionText(true);
        getContentPane().add(b,cc);
        cc.gridy = 3;
        cc.anchor = GridBagConstraints.PAGE_START;
        b = new JButton(removeA);
        b.setHideActionText(true);
        getContentPane().add(b,cc);
        cc.gridy = 4;
        cc.anchor = GridBagConstraints.PAGE_END;
        b = new JButton(upA);
        b.setHideActionText(true);
        getContentPane().add(b,cc);
        cc.gridy = 5;
        cc.anchor = GridBagConstraints.PAGE_START;
        b = new JButton(downA);
        b.setHideActionText(true);
        getContentPane().add(b,cc);
        // The dialog is packed before the default library is loaded, and setSize afterwards
        // replaces the packed size with a fixed 500 by 350.
        pack();
        //leggo la libreria di default
        File f=new File("./defaultCircuits.cir");
        apriLibreria(f);
        setSize(new Dimension(500,350));
    }
    
    // Asks for a library file and replaces the available list with its circuits. Unlike
    // apriLibreria, it runs no direction check, so every T line is kept and every S line is
    // attached to the last circuit read. If the chooser is cancelled, the list models are left as
    // they were.
    public void doOpen() {
    	availableCircJL.removeAll();
        int res = fileChooser.showOpenDialog(this);
        //Process results
        if(res == JFileChooser.APPROVE_OPTION) {
            File f = fileChooser.getSelectedFile();
            try{f.setReadable(true);}catch (Exception e){}
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f)))) {
                String line;
                availableCircJL.clearSelection();
                chosenCircJL.clearSelection();
                availableCircLM.clear();
                // An S line that comes before the first T line is attached to this throwaway
                // circuit instead of to a listed one.
                Circuit ultimoCircuito =new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
                while ((line = in.readLine()) != null) {
                	if (line.startsWith("T,")||line.startsWith("t,")){ //le righe con 'T' sono i circuiti
                		ultimoCircuito=new Circuit(line);
                		availableCircLM.addElement(ultimoCircuito);
                	}
                	if (line.startsWith("S,")||line.startsWith("s,")){//le righe con 'S' sono i split
                		ultimoCircuito.aggiungiSplit(line);
                	}
                }
            } catch(IOException ex) { ex.printStackTrace(); }
        }
    }

    // Reads the file once and returns false if any circuit line, or either of the first two split
    // lines after it, fails versoValido. The split counter resets at each circuit line, so with
    // three splits the counter reaches 1 and 2 for the checked ones and 3 for the skipped one. A
    // read error is printed, and the result so far is returned.
    public boolean verificaCircuiti(File f){//ritorna true se tutti i traguardi sono giusti
    	int numeroSplit=0;
    	boolean valido=true;
    	try (BufferedReader in = new BufferedReader(
    				new InputStreamReader(new FileInputStream(f)))) {
    		String line;
    		Circuit ultimoCircuito =new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
    		while ((line = in.readLine()) != null) {
    			if (line.startsWith("T,")||line.startsWith("t,")){ //le righe con 'T' sono i circuiti
    				numeroSplit=0;
    				if (!ultimoCircuito.versoValido(line)){
    					valido=false;
    				}
    			}
    			if (line.startsWith("S,")||line.startsWith("s,")){//le righe con 'S' sono i split
    				if (++numeroSplit<3){//sono tollerati solo 2 split (ossia 3 attraversamenti)
    					if (!ultimoCircuito.versoValido(line)){
    						valido=false;
    					}
    				}
    			}
    		}
    	} catch(IOException ex) { ex.printStackTrace(); }
    	return valido;
    }
    // Loads a library into the available list. verificaCircuiti is run first only to warn the
    // user; the file is then read a second time and invalid entries are filtered out there. A
    // circuit is dropped together with all its splits when its own line, or either of its first
    // two split lines, fails versoValido, and splits beyond the second are skipped. Example: for T
    // valid, S valid, S invalid, the circuit is added on the T line and removed again on the
    // second S line.
    public void apriLibreria(File f) {
    	int numeroSplit=0;
    	Circuit c=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
    	if (!verificaCircuiti(f)){
    		JOptionPane.showMessageDialog(DanasDataStructure.getInstance().getMainFrame(), 
    				Language.string("Alcuni traguardi non hanno il verso di attraversamento impostato: NON verranno quindi caricati."),
    				Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
    	}
    	try (BufferedReader in = new BufferedReader(
    				new InputStreamReader(new FileInputStream(f)))) {
    		String line;
    		availableCircJL.clearSelection();
    		chosenCircJL.clearSelection();
    		availableCircLM.clear();
    		Circuit ultimoCircuito =new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
    		while ((line = in.readLine()) != null) {
    			if (line.startsWith("T,")||line.startsWith("t,")){ //le righe con 'T' sono i circuiti
    				numeroSplit=0;
    				if (c.versoValido(line)) {
    					ultimoCircuito=new Circuit(line);
    					availableCircLM.addElement(ultimoCircuito);
    					//traguardo valido: verso ok
    				}
    				else{
    					// Null marks the current circuit as rejected, so the split branch below
    					// ignores every S line until the next valid T line.
    					ultimoCircuito=null;
    	    			//traguardo NON valido: scarto tutto il traguardo e ignoro eventuali splits successivi
    				}
    			}
    			if (line.startsWith("S,")||line.startsWith("s,")){//le righe con 'S' sono i split
    				numeroSplit++;
    				if (ultimoCircuito!=null){//se null vuol dire che il traguardo non era valido
    					if (numeroSplit<3){//sono tollerati solo 2 split (ossia 3 attraversamenti)
        					if (c.versoValido(line)) {
        						ultimoCircuito.aggiungiSplit(line);
        						//split valido: verso ok
        					}
    						else {
    							//split NON valido: il traguardo va eliminato dalla lista
    							availableCircLM.removeElement(ultimoCircuito);
    							// After removal, the null makes any further splits of this circuit
    							// be ignored as well.
    							ultimoCircuito=null;
    						}
    					}
    				}
    			}
    		}
    	} catch(IOException ex) { ex.printStackTrace(); }
    }

    
    // Writes the chosen list to a .cir file in the Minilap line format, numbering circuits from 1.
    // An existing writable file is overwritten only after a yes. An existing file that cannot be
    // written, or a parent folder that is missing, is not a directory or cannot be written, is
    // refused with an error.
    public void doSaveas() {
        int res = fileChooser.showSaveDialog(this);
        if(res == JFileChooser.APPROVE_OPTION) {
            File f = fileChooser.getSelectedFile();
            //Append a proper filter to the file name, if needed
            if(!f.getName().endsWith("."+CIRC_EXTENSIONS[0]))
                f = new File(f.getPath()+"."+CIRC_EXTENSIONS[0]);
            //Ensure an absolute path
            if(!f.isAbsolute()) {
                // Making the path absolute gives the file a parent, so getParentFile in the checks
                // below has a folder to test even for a bare name such as x.cir.
                f = new File(f.getAbsolutePath());
            }
            if (f.exists()&&f.canWrite()){//il file gia' esiste: chiedo se sovrascrivere
            	int resultSovrascrivo=JOptionPane.showConfirmDialog(this,Language.string("Sovrascrivere il file esistente?"),
            				Language.string("ATTENZIONE"),JOptionPane.YES_NO_OPTION);
            	// Closing the confirm dialog counts as a no.
            	if ((resultSovrascrivo==JOptionPane.CLOSED_OPTION)||(resultSovrascrivo==JOptionPane.NO_OPTION)){
            		return;
            	}
            }
            else if (f.exists() || !f.getParentFile().exists() || !f.getParentFile().isDirectory() || !f.getParentFile().canWrite()) {
            	JOptionPane.showMessageDialog(this,Language.string("Nome del file o percorso non valido"),
            			Language.string("ATTENZIONE"),JOptionPane.ERROR_MESSAGE);
            	return;
            }
            try {
            	PrintWriter out = new PrintWriter(
            			new OutputStreamWriter(new FileOutputStream(f)));
            	availableCircJL.clearSelection();
            	chosenCircJL.clearSelection();
            	// Writes the circuit line of each entry, split index 0, then its split lines, numbered
            	// from 1. sendCircuits numbers from 0.
            	for(int i = 0; i < chosenCircLM.size(); i++) {
            		Circuit c = (Circuit)chosenCircLM.elementAt(i);
            		out.println(c.getMinilapString(i+1,0));
            		// Indices 1 up to numeroAttraversamenti minus 1 follow index 0, so a count of
            		// 3 writes the circuit line and two split lines.
            		for (int j=1; j < c.numeroAttraversamenti(); j++) out.println(c.getMinilapString(i+1,j));
            	}
            	out.close();
            } 
            catch(IOException ex) { ex.printStackTrace(); }
        }
    }

    // sendCircuits blocks on serial reads and modal dialogs, so it runs on a new thread rather
    // than on the event thread.
    public void doSend() {
    new Thread() {
            public void run() {
            	sendCircuits();
            }
        }.start();
    }
    // Runs the download on a new thread, like doSend.
    public void doReceive() {
        new Thread() {
            public void run() {
            	receiveCircuits();
            }
        }.start();
    }

    // Appends the selected available circuits in order until the chosen list holds 20; when the
    // cap stops the loop, add is disabled and the rest of the selection is dropped. Example: with
    // 18 chosen and 5 selected, two are added and the third pass disables add. Nothing checks
    // whether a circuit is already chosen.
    public void doAdd() {
    	Object[] circs=availableCircJL.getSelectedValues();
    	for(int i = 0 ; i < circs.length ; i++) {
    		if(chosenCircLM.size() >= 20){ //scelti al massimo 20 circuiti
    			addA.setEnabled(false);
    			break;
    		}
    		chosenCircLM.addElement(circs[i]);
    	}
        availableCircJL.clearSelection();
        if (chosenCircLM.getSize()!=0){
        	sendA.setEnabled(true);
        	saveasA.setEnabled(true);
        }
    }

    // Removes entries from the highest selected index down, so earlier removals do not shift the
    // indices still to be removed. Example: for the selection {1,3}, index 3 is removed and then
    // index 1; going upward would remove 1 and then the entry that had been at 4.
    public void doRemove() {
    	int[] selIndexes=chosenCircJL.getSelectedIndices();
    	for (int i=selIndexes.length-1;i>=0;i--)
    		chosenCircLM.remove(selIndexes[i]);
    	chosenCircJL.clearSelection();
    	if (chosenCircLM.getSize()==0) {
    		sendA.setEnabled(false);
    		saveasA.setEnabled(false);
    	}
    	else {
    		sendA.setEnabled(true);
    		saveasA.setEnabled(true);
    	}
    	// Dropping below 20 again re-enables the add action that doAdd turned off at the cap.
    	if (chosenCircLM.size()<20)//se ne ho eliminato qualcuno
    		addA.setEnabled(true);
    }

    // Moves the single selected chosen entry one place up and keeps it selected, so repeated
    // clicks keep moving it. With no entry or several selected, or with the top entry selected,
    // nothing happens.
    public void doUp() {
    	int[] selIndexes=chosenCircJL.getSelectedIndices();
    	if (selIndexes.length!=1)
    		return;
    	int selIndex=selIndexes[0];
        if(selIndex == 0) { return; }
        Object selValue = chosenCircLM.remove(selIndex);
        chosenCircLM.add(selIndex-1,selValue);
        chosenCircJL.setSelectedIndex(selIndex-1);
        sendA.setEnabled(true);
		saveasA.setEnabled(true);
    }

    // Same as doUp but one place down; nothing happens at the last index.
    public void doDown() {
    	int[] selIndexes=chosenCircJL.getSelectedIndices();
    	if (selIndexes.length!=1)
    		return;
    	int selIndex=selIndexes[0];
        if(selIndex == chosenCircLM.getSize()-1) { return; }
        Object selValue = chosenCircLM.remove(selIndex);
        chosenCircLM.add(selIndex+1,selValue);
        chosenCircJL.setSelectedIndex(selIndex+1);
        sendA.setEnabled(true);
		saveasA.setEnabled(true);
    }

    // After a confirmation, opens the port, sends a query and reads one reply line, then writes 20
    // circuit lines numbered 0 to 19, padded with the placeholder. Each line must be answered with
    // READY; any other reply, or end of stream, throws into the error path. Cancelling the monitor
    // stops sending further slots. The finally block runs even after the catch returns: it closes
    // the port, downloads the device list and compares each transmitted slot with the received
    // one.
    private void sendCircuits() {
   	boolean miniLAP2=false;
    	Circuit []elencoTrasmessi;
    	// Records the circuit written to each slot, for the comparison after the download.
    	elencoTrasmessi=new Circuit[20];
    	int proseguire=JOptionPane.showConfirmDialog(this, Language.string("Tutti i circuiti precedenti verranno cancellati (vedi istruzioni).Proseguire?"),
				Language.string("ATTENZIONE"),JOptionPane.YES_NO_OPTION);
    	if ((proseguire==JOptionPane.CLOSED_OPTION)||(proseguire==JOptionPane.NO_OPTION))
    		return;
    	SplitCb.setEnabled(false);
    	ProgressMonitor pm = new ProgressMonitor(
    			this, Language.string("Invio dati in corso"), "", 0, 100);
    	// The dialog is disabled so the lists and actions cannot change while slots are being
    	// written.
    	setEnabled(false);
    	setFocusableWindowState(true);
        try {
        	pm.setProgress(0);
        	conn.open(SerialConnection.DASY6);
        	conn.write("?\r");
        	// The reply to the query is read and not used; the send only needs it to arrive before
        	// the circuit lines.
        	conn.readLine();
        	pm.setProgress(15);
        	for(int i = 0; i < 20 && !pm.isCanceled(); i++) {
        		Circuit circ;
        		if (i<chosenCircLM.size())
        			circ = (Circuit)chosenCircLM.elementAt(i);
        		else //finiscono anche se c'e' spazio rimasto con il circuito libero
        			circ=libero;
    			conn.write(circ.getMinilapString(i,0));
    			conn.write('\r');
    			System.out.println(circ.getMinilapString(i,0));
    			elencoTrasmessi[i]=circ;
    			String line;
    			if((line = conn.readLine()) == null ||
    					!line.equals("READY")) {
    				System.out.println(line);
    				throw new IOException("Letto '"+line+"' invece di 'READY'");
    			}
    			else System.out.println(line);
    			if (miniLAP2&&SplitCb.isSelected()){
	    			for (int j=1;j<3;j++){
	    				if (circ.numeroAttraversamenti()>j){
				    		 //trasmette gli split
			    			conn.write(circ.getMinilapString(i,j));
			    			conn.write('\r');
			    			System.out.println(circ.getMinilapString(i,j));
			    			if((line = conn.readLine()) == null ||
			    					!line.equals("READY")) {
			    				System.out.println(line);
			    				throw new IOException("Letto '"+line+"' invece di 'READY'");
			    			}
			        		else System.out.println(line);
	    				}
	    			}
    			}
    			// Progress is 15 after the handshake and rises by 4 per slot, so slot 19 gives
    			// (19+1)*4+15 = 95.
    			pm.setProgress((i+1)*4+15);
    			Thread.sleep(150);
    		}
            
            setEnabled(true);
            setFocusableWindowState(true);
            requestFocus();
            pm.close();
        } catch(Exception ex) {
        	JOptionPane.showMessageDialog(this,Language.string("Impossibile inviare i dati. Problemi di connessione"));
           ex.printStackTrace();
           SplitCb.setEnabled(true);
           return;
        } finally {
            try { conn.close(); } catch(Exception ex) { ex.printStackTrace(); }
            //rileggo i dati e confronto
            try {
            	// receiveCircuits ends with invokeAndWait, so it returns only after its list
            	// changes have run, and the loop below reads the downloaded circuits.
            	receiveCircuits();
            	for (int i=0;i<20;i++){
            		if (!elencoTrasmessi[i].ugualeMini((Circuit)chosenCircLM.elementAt(i),miniLAP2)){
            			// The model is rebuilt on the event thread, which the list reads from, and
            			// this thread waits for that before showing the message.
            			SwingUtilities.invokeAndWait(() -> {
            				chosenCircLM.clear();
            				for (int j=0;j<20;j++){
            					chosenCircLM.addElement(elencoTrasmessi[j]);
            				}
            			});
            			JOptionPane.showMessageDialog(this,Language.string("I dati trasmessi sono risultati corrotti.Provare a inviarli nuovamente"));
            		}
            	}
            }  
            catch(Exception ex) {
            	SplitCb.setEnabled(true);
            }
            setEnabled(true);
            setFocusableWindowState(true);
            requestFocus();
            SplitCb.setEnabled(true);
        }
    }

    // Clears the chosen list, opens the port, sends l and a carriage return, and reads lines until
    // READY, end of stream or a cancel. T lines become new chosen entries, and S lines are
    // attached to the last of them. Progress starts at 4 and rises by 4 for each line read.
    private void receiveCircuits() {
        // The clear is queued on the event thread, and so are the additions below, so they run in
        // order after it.
        SwingUtilities.invokeLater(chosenCircLM::clear);
        ProgressMonitor pm = new ProgressMonitor(
        		this, Language.string("Ricezione dati in corso"), "", 0, 100);
        setEnabled(false);
        setFocusableWindowState(true);
        String line;
        try {
            pm.setProgress(0);
            conn.open(SerialConnection.DASY6);
            conn.write('l');
            conn.write('\r');
            pm.setProgress(4);
            int progress = 4;
            // Any S line that arrives before the first T line goes to this throwaway circuit.
            Circuit ultimoCircuito=new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
            while ((line = conn.readLine()) != null && !pm.isCanceled() && !line.equals("READY")) {
            	if (line.startsWith("T,")||line.startsWith("t,")){ //le righe con 'T' sono i circuiti
            		ultimoCircuito=new Circuit(line);
            		// The lambda needs an effectively final local, because ultimoCircuito is
            		// reassigned on each circuit line.
            		Circuit ricevuto=ultimoCircuito;
            		SwingUtilities.invokeLater(() -> chosenCircLM.addElement(ricevuto));
            		saveasA.setEnabled(true);
            	}
            	if (line.startsWith("S,")||line.startsWith("s,")){//le righe con 'S' sono i split
            		// The split changes the same object whose list addition is already queued, so
            		// the listed entry includes it.
            		ultimoCircuito.aggiungiSplit(line);
            	}
            	pm.setProgress(progress);
            	progress += 4;
            	System.out.println("Ricevuto:"+line);
            }
            // The loop has ended on READY, end of stream or a cancel; anything other than READY is
            // reported as a failure.
            if(!line.equals("READY")) {
               JOptionPane.showMessageDialog(this,Language.string("Impossibile ricevere i dati. Problemi di connessione"));
            }
        } catch(Exception ex) {
        	JOptionPane.showMessageDialog(this,Language.string("Impossibile ricevere i dati. Problemi di connessione"));
            return;
        } finally {
            // The finally block also runs after the catch returns, so the port is closed and the
            // dialog re-enabled on errors too.
            try { conn.close(); } catch(Exception ex) { ex.printStackTrace(); }
            setEnabled(true);
            setFocusableWindowState(true);
            requestFocus();
            pm.close();
            // The dummy is added and then removed in the same step, so the list is left with only
            // the received circuits. The list model changes on the event thread, where the list
            // reads it; waiting here for the last change lets the caller find the list complete.
            try {
            	SwingUtilities.invokeAndWait(() -> {
            		chosenCircLM.addElement("aaa");//serve per aggiornare la lista
            		chosenCircLM.removeElement("aaa");
            	});
            } catch(Exception ex) { ex.printStackTrace(); }
        }
    }

    // Base for the dialog's toolbar and button actions. It fills the NAME, SHORT_DESCRIPTION and
    // SMALL_ICON keys and leaves actionPerformed to each anonymous subclass.
    abstract class MyAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		MyAction(String name,String shortDesc,String imgFileName) {
			setName(name);
			setDescription(shortDesc);
			setImage(imgFileName);
		}
		void setName(String name) { putValue(Action.NAME,name); }
		void setDescription(String shortDesc) {
            putValue(Action.SHORT_DESCRIPTION,shortDesc);
        }
		/**
		 * The names passed start with a slash, so getResource looks them up from the classpath
		 * root; a null name leaves the action without an icon.
		 */
		void setImage(String imgFileName) {
			if (imgFileName != null)
				putValue(Action.SMALL_ICON,new ImageIcon(getClass().getResource(imgFileName)));
		}
    }

    // Keeps a selection in only one list at a time: selecting in one list clears the other. The
    // clear fires another event in the other list with index -1, which the != -1 tests ignore, so
    // the two listeners do not trigger each other. Events that are still adjusting are skipped
    // until the final one.
    public void valueChanged(ListSelectionEvent e) {
        if(e.getValueIsAdjusting()) { return; }
        if(e.getSource() == chosenCircJL) {
            if(chosenCircJL.getSelectedIndex() != -1) {
                availableCircJL.clearSelection();
            }
        } else if(e.getSource() == availableCircJL) {
            if(availableCircJL.getSelectedIndex() != -1) {
                chosenCircJL.clearSelection();
            }
        }
    }
}
