/*
 * Runs a modal wizard that sends a hex firmware file to a receiver over a serial port through five
 * CardLayout cards: welcome, port choice, warning, download with a progress bar, and end. The file
 * is picked when Next is first pressed on the welcome card, and a failed choice hides the dialog.
 * Reaching card 3 opens the port in SerialConnection.TPMS mode, clears it, and starts a thread
 * running download. download writes a command string, pauses, then sends each colon-prefixed
 * record as binary bytes and waits for a one-character status. Esci closes the port and hides the
 * dialog at once on any card.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FirmwareUpLoaderTpmsCan extends JDialog implements WindowListener,ActionListener {
	private static final long serialVersionUID = 1L;
	private JButton cancelB,nextB;
	private JPanel centerP;
	private CardLayout centerCL;
	private JComboBox portChooser;
	private String[] portNames=null;
	private String chosenPortName;
	/**
	 * Card index from 1 (welcome) upward; download advances the cards but leaves this at 3.
	 */
	private int numeroCartaAttuale;
	private long lunghezzaFile;
	
	private SerialConnection conn;
	private JProgressBar progressB;
	
	JLabel downloadL;
	private  File fileHex;
	boolean scegli=true;
	MainFrame padre;
	/**
	 * Set by scegliFile on cancel or no selection; the first Next press checks it and hides the
	 * dialog.
	 */
	boolean erroreFile=false;
	public FirmwareUpLoaderTpmsCan(MainFrame mainF){
		super(mainF,Language.string(""), true);
		padre=mainF;
		setSize(400,280);
		setResizable(false);
		addWindowListener(this);
		// Title-bar close does nothing; leaving goes through Esci.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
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
		JLabel welcomeL=new JLabel(Language.string("<html><font size=5>Firmware Uploader</font><br>Questo programma permette l'aggiornamento firmware dei ricevitori TPMS/Can.<br>Premere avanti e scegliere il file del nuovo firmware.</html>"));
		
		welcomeL.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		welcomeP.setLayout(new BorderLayout());
		welcomeP.add(welcomeL,BorderLayout.NORTH);
		centerP.add(welcomeP,"benvenuto");
		centerP.setBorder(BorderFactory.createRaisedBevelBorder());
		//finestra di scelta della porta com
		portChooser=new JComboBox();
		JLabel scegliL=new JLabel(Language.string("<html><br>1) Connettere il cavo usb al ricevitore.<br>2) Scegliere la porta COM a cui è connesso il cavo</html>"));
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
		JLabel attesaL=new JLabel(Language.string("<html><font size=4 color=red>ATTENZIONE:</font><br>Non scollegare il ricevitore durante l'aggionamento.<br></html>"));
		JPanel accensioneP=new JPanel();
		accensioneP.add(attesaL);
		accensioneP.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		centerP.add(accensioneP,"accensione");
		//finestra download firmware
		downloadL=new JLabel(Language.string("<html><font size=4 color=red>ATTENZIONE:</font><br>Download del nuovo firmware in corso.<br>Interrompere il download prima del termine renderebbe<br>il ricevitore inutilizzabile.<br><br></html>"));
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
		JLabel endL=new JLabel(Language.string("<html><font size=4 color=red>FIRMARE UDATED:<br></font><br> Caricamento del nuovo firmware avvenuto con successo.<br>"));
		JPanel endP=new JPanel();
		endP.add(endL);	
		centerP.add(endP,"end");
	}
	public boolean getErroreFile(){
		return this.erroreFile;
	}
	/**
	 * A cancel or null file sets erroreFile and shows an error; the empty catch absorbs the
	 * NullPointerException from setReadable on a null selection so the checks below still run.
	 */
	public void scegliFile(){
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("firmware","hex"));
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			System.out.println(" chiudo.");
			erroreFile=true;
		}
		fileHex = fileChooser.getSelectedFile();
		try {
			fileHex.setReadable(true);//permisso al lettura del file
		}catch (Exception e) {
		}
		if(fileHex==null){
			erroreFile=true;
		}
		if(erroreFile){
			JOptionPane.showMessageDialog(this, Language.string("File selezionato non corretto"),"Errore", JOptionPane.ERROR_MESSAGE);
		}
	}
	public static void main(String[] args) {
		FirmwareUpLoaderTpmsCan f=new FirmwareUpLoaderTpmsCan(null);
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
	public void actionPerformed(ActionEvent evt) {
		// Cancel acts the same on every card, including during the transfer: close any open port,
		// then hide the dialog.
		if (evt.getSource()==cancelB){
				try {
					if (conn!=null) conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setVisible(false);
		
		}
		if (evt.getSource()==nextB){
			// On the welcome card the file is chosen first; a failed choice hides the dialog
			// without advancing.
			if(numeroCartaAttuale==1){
				scegliFile();
				if(getErroreFile()){
					try {
						if (conn!=null) conn.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					setVisible(false);
					return;
				}
			}
			// Incremented after the file step, so branches test the card being entered; an empty
			// port scan steps back to welcome, and the next press repeats the file choice.
			numeroCartaAttuale++;
			if (numeroCartaAttuale==2){
				centerCL.next(centerP);
				portNames = SerialConnection.getAvailablePorts().toArray(new String[0]);
				if (portNames.length == 0){
					JOptionPane.showMessageDialog(this, Language.string("Non sono state trovate porte seriali"), "Errore", JOptionPane.ERROR_MESSAGE);
					numeroCartaAttuale--;
					centerCL.previous(centerP);
				}else{
					for (String p : portNames) portChooser.addItem(p);
				}
			}
			else if (numeroCartaAttuale==3){
				// The selected combo index picks the name from portNames, whose order the combo
				// mirrors.
				chosenPortName=portNames[portChooser.getSelectedIndex()];
				nextB.setEnabled(false);
				System.out.println(chosenPortName);
				try {
					conn=new SerialConnection(chosenPortName);
					conn.open(SerialConnection.TPMS);
					// clear(3000) is inside the same try, so a failure there also ends the wizard
					// with the port closed.
					conn.clear(3000);
					System.out.println("Aperta porta COM");
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, 
							Language.string("Impossibile connettersi"),
							Language.string("ATTENZIONE"), JOptionPane.WARNING_MESSAGE);
					e.printStackTrace();
					try {
						if (conn!=null) conn.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					setVisible(false);
					return;
				}
				centerCL.next(centerP);
				// The transfer runs on its own thread so the handler returns and Esci stays
				// responsive.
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
	
	//funzione di download del firmware
	private void download(){ 
		// Counts the characters of all lines read, records or not, for the progress bar.
		int byteLetti=0; 
		try {
			System.out.println("scrivo bbbbTPMSCAN");
			// The command string is followed by a 300 ms pause before any record; a write failure
			// or an interrupt here closes the port and hides the dialog.
			conn.write("bbbbTPMSCAN") ;
			System.out.println("scritto bbbbTPMSCAN");
			Thread.sleep(300);
			System.out.println("Inizio traferimento");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					Language.string("Errore durante la scrittura: spegnere e riprovare"),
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
		// Advances from the warning card to the download card.
		centerCL.next(centerP);
		//procedura di download del firmware
		BufferedReader reader = null;
		try{
			// Clears the port again before the first record is sent.
			conn.clear();
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileHex)));
			// Progress is byteLetti*100 over the file size, e.g. 250 characters of an 800-byte
			// file shows 31% after integer division.
			lunghezzaFile = fileHex.length(); 
			String line;
			// The loop ends only at end of file or on an IOException.
			while ((line = reader.readLine()) != null) {
				byteLetti += line.length(); // serve ad indicare la percentuale fatta
				System.out.println("leggo dal file="+line);
				if (!line.startsWith(":")) {
					continue;
				}
				// stampo per debug
				System.out.println("linea letta=" + line);
				// invio linea estratta seriale
				conn.write(':');
				// Hex pairs become bytes: "A0" gives 10*16+0 = 160. Only uppercase A-F is
				// accepted, and an odd digit count throws.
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
				// Each record needs a 'k' or 'f' reply before the next line is read.
				char status = conn.readChar();
				System.out.println("letto carattere="+status);
				if (status != 'k' && status != 'f') 
					throw new IOException("Error writing firmware");
				// Aggiorno la barra di avanzamento
				progressB.setValue((int) (byteLetti * 100 / lunghezzaFile));
			}       
			reader.close();
		} catch (IOException e) {
			// On any error the port is closed and the dialog hidden, and the card still advances
			// below.
			JOptionPane.showMessageDialog(this,
					Language.string("Errore durante la scrittura: spegnere e riprovare"),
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
		// Moves to the end card after success or error; numeroCartaAttuale is not updated.
		centerCL.next(centerP);
	}
	
}
