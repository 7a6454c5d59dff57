/*
 * Runs a modal wizard that writes a hex firmware file to a device over a serial port. The
 * constructor builds five cards in a CardLayout: welcome, port choice, warning, download with a
 * progress bar, and end. It also asks for the .hex file right away, and flags erroreFile if none
 * is chosen. Next presses in actionPerformed move through the cards, tracked by
 * numeroCartaAttuale; reaching card 3 opens the SerialConnection and starts a thread running
 * download. download writes a command string, then sends each colon-prefixed record as binary
 * bytes and waits for a one-character reply, while cancel hides the dialog, which the loop watches
 * to stop.
 */
package i2m.onLine;

import i2m.Language;
import i2m.MainFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FirmwareUpLoader2 extends JDialog implements WindowListener,ActionListener {
	private static final long serialVersionUID = 1L;
	private JButton cancelB,nextB;
	private JPanel centerP;
	private CardLayout centerCL;
	private JComboBox portChooser;
	/**
	 * Filled on reaching card 2 from SerialConnection.getAvailablePorts; the combo box gets the
	 * names in the same order, so a combo index maps straight back into this array at card 3.
	 */
	private String[] portNames=null;
	private String chosenPortName;
	/**
	 * Index of the visible card, 1 for welcome through 5 for end; it must move in step with every
	 * centerCL.next/previous call, since close() and the cancel handler decide by this number.
	 */
	private int numeroCartaAttuale;
	private long lunghezzaFile;
	private SerialConnection conn;
	private JProgressBar progressB;
	/**
	 * When true, cancel goes back to the port-choice card and closes the port instead of leaving
	 * the wizard.
	 */
	private boolean multi=false;
	JLabel downloadL;
	private  File fileHex;
	boolean scegli=true;
	MainFrame padre;
	/**
	 * Set in the constructor when the chooser is cancelled or returns no file; read through
	 * getErroreFile.
	 */
	boolean erroreFile=false;
	public FirmwareUpLoader2(MainFrame mainF){
		// Modal dialog owned by the main frame; main passes null to run it on its own.
		super(mainF,Language.string(""), true);
		padre=mainF;
		setSize(400,280);
		setResizable(false);
		addWindowListener(this);
		// Title-bar close is ignored and the window listener methods are empty, so leaving goes
		// through the cancel button and its download checks.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		//finestra sopra
		URL topImgUrl = this.getClass().getResource("/res/alto.png");
		JLabel topL=new JLabel(new ImageIcon(topImgUrl));
		topL.setAlignmentX(2.0F);
		add(topL,BorderLayout.NORTH);
		//pannello sotto
		cancelB=new JButton (" Esci ");
		cancelB.addActionListener(this);
		nextB=new JButton(" Avanti ");
		nextB.addActionListener(this);
		JPanel buttonP=new JPanel();
		buttonP.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonP.add(cancelB);
		buttonP.add(nextB);
		add(buttonP,BorderLayout.SOUTH);
		//pannello centrale
		centerP=new JPanel();
		centerCL=new CardLayout();
		centerP.setLayout(centerCL);
		add(centerP,BorderLayout.CENTER);
		//finiestra di benvenuto
		numeroCartaAttuale=1;
		JPanel welcomeP=new JPanel();
		JLabel welcomeL=new JLabel("<html><font size=5>Firmware Uploader</font><br>Questo programma permette l'aggiornamento firmware dei sistemi Dasy-X</html>");
		welcomeL.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		welcomeP.setLayout(new BorderLayout());
		welcomeP.add(welcomeL,BorderLayout.NORTH);
		centerP.add(welcomeP,"benvenuto");
		centerP.setBorder(BorderFactory.createRaisedBevelBorder());
		//finestra di scelta della porta com
		portChooser=new JComboBox();
		JLabel scegliL=new JLabel("<html><br>1) Connettere il cavo usb alla DasyX.<br>2) Scegliere la porta COM a cui è connesso il cavo</html>");
		JPanel comP=new JPanel();
		comP.setLayout(new BorderLayout());
		JPanel com2P=new JPanel();
		com2P.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		com2P.add(scegliL);
		comP.add(com2P,BorderLayout.NORTH);
		JPanel com1P=new JPanel();
		com1P.setLayout(new FlowLayout(FlowLayout.CENTER));
		com1P.add(portChooser);
		comP.add(com1P,BorderLayout.SOUTH);
		centerP.add(comP,"sceltaCom");
		//finestra di "attendere il riavvio del sistema"
		JLabel attesaL=new JLabel("<html><font size=4 color=red>ATTENZIONE:</font><br>Non scollegare la Dasy durante l'aggionamento.<br></html>");
		JPanel accensioneP=new JPanel();
		accensioneP.add(attesaL);
		accensioneP.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		centerP.add(accensioneP,"accensione");
		//finestra download firmware
		downloadL=new JLabel("<html><font size=4 color=red>ATTENZIONE:</font><br>Download del nuovo firmware in corso.<br>Il download partirà in qualche secondo.<br>Interrompere il download prima del termine renderebbe<br>la Dasy inutilizzabile.<br><br></html>");
		JPanel downloadP=new JPanel();
		JPanel download1P=new JPanel();
		JPanel download2P=new JPanel();
		download1P.add(downloadL);
		progressB=new JProgressBar(0,100);
		progressB.setValue(0);
		progressB.setStringPainted(true);
		download2P.add(progressB);
		downloadP.setLayout(new BorderLayout());
		downloadP.add(download1P,BorderLayout.NORTH);
		downloadP.add(download2P,BorderLayout.CENTER);
		centerP.add(downloadP,"download");
		//finestra di fine download
		JLabel endL=new JLabel("<html><font size=4 color=red>FIRMARE UDATED:<br></font><br>Caricamento del nuovo firmware avvenuto con successo.<br>Sconnettere la Dasy e riavviarla.<br><br>Visitare il sito www.vendor.example per futuri aggiornamenti.<br></html>");
		JPanel endP=new JPanel();
		endP.add(endL);	
		centerP.add(endP,"end");
		//Scelta file
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("firmware","hex"));
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			System.out.println(" chiudo.");
			erroreFile=true;
		}
		fileHex = fileChooser.getSelectedFile();
		// With no selection fileHex is null, and the NullPointerException from setReadable is
		// swallowed here so the null check below can flag the error.
		try {
			fileHex.setReadable(true);//permisso al lettura del file
		}catch (Exception e) {
		}
		if(fileHex==null){
			erroreFile=true;
		}
	}
	public boolean getErroreFile(){
		return this.erroreFile;
	}
	/**
	 * Alternative chooser that disposes the dialog on cancel instead of flagging erroreFile; a
	 * null file is again absorbed by the empty catch.
	 */
	public void scegliFile(){
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("firmware","hex"));
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			System.out.println(" chiudo.");
			dispose();
		}
		fileHex = fileChooser.getSelectedFile();
		try {
			fileHex.setReadable(true);//permisso al lettura del file
		}catch (Exception e) {
		}
	}
	public static void main(String[] args) {
		FirmwareUpLoader2 f=new FirmwareUpLoader2(null);
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
	public void windowActivated(WindowEvent arg0) { }
	public void windowClosed(WindowEvent arg0) { }
	public void windowClosing(WindowEvent arg0) { }
	public void windowDeactivated(WindowEvent arg0) { }
	public void windowDeiconified(WindowEvent arg0) { }
	public void windowIconified(WindowEvent arg0) { }
	public void windowOpened(WindowEvent arg0) { }
	/**
	 * Both buttons share this handler and are told apart by event source.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource()==cancelB){
			if(!multi){
				// close() hides the dialog unless the user refuses the confirmation shown on card
				// 4, so isVisible() afterwards tells whether leaving went ahead.
				close();
				// While the transfer runs (cards 3 and 4) its thread stops and closes the port once
				// the dialog is hidden: closing it here, under the thread's read, ends the program.
				if (isVisible() || numeroCartaAttuale==3 || numeroCartaAttuale==4) return;
				try {
					if (conn!=null) conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				// first then next lands on card 2, matching the counter value set next.
				centerCL.first(centerP);
				centerCL.next(centerP);
				numeroCartaAttuale=2;
				try {
					conn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				nextB.setEnabled(true);
			}
		}
		if (evt.getSource()==nextB){
			// Incremented before the checks, so each branch tests the card being entered; a failed
			// step decrements it again.
			numeroCartaAttuale++;
			if (numeroCartaAttuale==2){
				centerCL.next(centerP);
				portNames = SerialConnection.getAvailablePorts().toArray(new String[0]);
				// With no ports the counter and the card both step back to welcome, so Next can
				// retry the scan.
				if (portNames.length == 0){
					JOptionPane.showMessageDialog(this, "Non sono state trovate porte seriali", "Errore", JOptionPane.ERROR_MESSAGE);
					numeroCartaAttuale--;
					centerCL.previous(centerP);
				}else{
					for (String p : portNames) portChooser.addItem(p);
				}
			}
			else if (numeroCartaAttuale==3){
				chosenPortName=portNames[portChooser.getSelectedIndex()];
				// Next stays disabled from here on; only the multi cancel path turns it back on.
				nextB.setEnabled(false);
				System.out.println(chosenPortName);
				try {
					// If opening fails the dialog is hidden while the counter is already 3 and the
					// card is still the port list.
					conn=new SerialConnection(chosenPortName);
					conn.open(SerialConnection.DASY6);
					System.out.println("Aperta porta COM");
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
							"Impossibile aprire la porta COM selezionata: riprovare",
							"Errore", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					setVisible(false);
					return;
				}
				centerCL.next(centerP);
				// The transfer runs off the event thread so the dialog keeps handling Esci while
				// download waits on the serial port.
				Thread t=new Thread()
				{ 
					public void run(){
						download();	
					}
				};
				t.start();
			}
		}
	}

	//controllo si può chiudere la sessione
	private void close(){
		// On card 4 the download is running, so leaving asks for confirmation first.
		if (numeroCartaAttuale==4){
			int res=JOptionPane.showConfirmDialog(this, "<html>Interrompere il download renderà inutilizzabile la Dasy.<br>Uscire comunque?</html>", "ATTENZIONE", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (res==JOptionPane.YES_OPTION){ //si vuole uscire comunque
				setVisible(false);
			}
		}
		else setVisible(false);
	}
	//funzione di download del firmware
	private void download(){ 
		//pulisco la seriale
		int byteLetti=0; 
		try {
			System.out.println("Inizio a svuotare la seriale");
			clearSerialIOBuffer();
			System.out.println("scrivo Dasy6BL ok");
			// The command string goes out before any record; a failure here closes the port and
			// hides the dialog before card 4 is reached.
			conn.write("DASY6BL") ;
			System.out.println("scritto Dasy6BL ok");
			System.out.println("Inizio traferimento");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Errore durante la lettura: spegnere e riprovare",
					"Errore", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try {
				if (conn!=null) conn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			setVisible(false);
			return;
		}
		// Moves to the download card; the counter becomes 4, which makes cancel ask for
		// confirmation.
		centerCL.next(centerP);
		numeroCartaAttuale++;
		//procedura di download del firmware
		BufferedReader reader = null;
		try{
			clearSerialIOBuffer();
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileHex)));
			// File size in bytes is the progress denominator; byteLetti leaves out line
			// terminators, so e.g. 430 characters counted in a 1000-byte file shows 43%.
			lunghezzaFile = fileHex.length(); 
			String line;
			// isVisible() is checked before each line, so a confirmed cancel stops after the
			// current record and the port is closed once the loop ends.
			while ((line = reader.readLine()) != null && isVisible()) {
				byteLetti += line.length(); // serve ad indicare la percentuale fatta
				System.out.println("leggo dal file="+line);
				if (!line.startsWith(":")) {
					continue;
				}
				// stampo per debug
				System.out.println("linea letta=" + line);
				// invio linea estratta seriale
				conn.write(':');
				// Each pair of hex digits after the colon becomes one byte: for "1F", c1 gives 1,
				// times 16 is 16, c2 adds 15, so 31 is written. Lowercase digits or an odd digit
				// count throw IOException and abort the transfer.
				for (int i = 1; i < line.length(); i += 2) {
					int d = 0;
					char c1 = line.charAt(i);
					if (i + 1 >= line.length())
						throw new IOException("Error parsing file");
					char c2 = line.charAt(i + 1);
					if (c1 >= '0' && c1 <= '9')
						d = c1 - '0';
					else if (c1 >= 'A' && c1 <= 'F')
						d = c1 - 'A' + 10;
					else throw new IOException("Error parsing file");
					d *= 16;
					if (c2 >= '0' && c2 <= '9')
						d += c2 - '0';
					else if (c2 >= 'A' && c2 <= 'F')
						d += c2 - 'A' + 10;
					else throw new IOException("Error parsing file");
					conn.write((char) d);
				}
				// leggo i caratteri dalla seriale
				System.out.println("leggo status");
				// One status character per record: 'k' or 'f' lets the next record go, anything
				// else aborts.
				char status = conn.readChar();
				System.out.println("letto carattere="+status);
				if (status != 'k' && status != 'f') 
					throw new IOException("Error writing firmware");
				// Aggiorno la barra di avanzamento
				progressB.setValue((int) (byteLetti * 100 / lunghezzaFile));
			}       
			if (!isVisible()) conn.close();
			reader.close();
		} catch (IOException e) {
			// Any file, parse or status error lands here: the port is closed and the dialog
			// hidden, and the card still advances below.
			JOptionPane.showMessageDialog(this,
					"Errore durante la scrittura: spegnere e riprovare",
					"Errore", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try {
				if (conn!=null) conn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			setVisible(false);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException ex) {
			}
		}
		// Reached after success or failure; moves to the end card and sets the counter to 5.
		centerCL.next(centerP);
		numeroCartaAttuale++;
	}
	/**
	 * Delegates to SerialConnection.clear; download calls it twice, before the command string and
	 * before the first record.
	 */
	private void clearSerialIOBuffer() throws IOException {
		conn.clear();
		System.out.println("Fine pulizia buffer");
	}
}
