/*
 * A Swing dialog that configures a sensor device over a serial port: the user picks a port,
 * connects, then reads settings from the device, writes them back, or asks it to zero. Connecting
 * opens a SerialConnection, expects a line starting with "Ready", reads the software and hardware
 * versions and then loads the settings into the combo boxes. Writing turns the combo selections
 * into "$WD,nnn,value" register writes. Each write must be answered with "Ready", and the last
 * step is "$U". Reading sends "$RD,nnn" requests, maps the values back onto the boxes and flags
 * anything inconsistent. Every exchange is a strict request-then-reply pair on the shared conn, so
 * replies must be consumed in the order the requests were sent.
 */
package i2m.Dialog;

import i2m.Language;
import i2m.MainFrame;
import i2m.onLine.SerialConnection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The dialog listens to its own buttons and combo boxes and to its own window events. All user
 * actions are routed through actionPerformed, and closing the window goes through windowClosing.
 */
public class QsDialog extends JDialog implements   ActionListener,WindowListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the port names in the same order as elenco. connetti indexes elenco with this box's
	 * selected index, so the two must stay aligned.
	 */
	private  JComboBox sceltaCOM=null;
	/**
	 * Only the selected index (0 to 6) matters when writing: inviaImpostazioni maps it to a number
	 * for register 001 (and also 002 for the custom model). The item text is just a label and
	 * changes with the model.
	 */
	private  JComboBox sceltaFsr1;
	/**
	 * Its selected index maps to the value written to registers 004 and 005, and also to 002 for
	 * models other than custom.
	 */
	private  JComboBox sceltaFsr2;

	/**
	 * Used only when the selected model is not CUSTOM. Before writing, its index is copied into
	 * both per-output direction boxes, so it overrides them.
	 */
	private  JComboBox sceltaVersoGlobal;
	/**
	 * Index 0 makes the output-1 number negative when writing. When reading, the sign of register
	 * 001 sets it back.
	 */
	private  JComboBox sceltaVerso1;
	/**
	 * Index 0 makes the output-2 number negative. When reading, it is set from the sign of the
	 * output-2 register.
	 */
	private  JComboBox sceltaVerso2;
	/**
	 * The selected index is written unchanged as register 007, and its order must match the model
	 * constants below.
	 */
	private  JComboBox tipoMoto;
	/**
	 * The index (0 to 3) is written unchanged as register 008. On reading, any value outside 0 to
	 * 3 marks the data as corrupted.
	 */
	private  JComboBox filtroCB;
	/**
	 * The index (0 or 1) is written unchanged as register 014 and read back the same way.
	 */
	private  JComboBox zeroCB;
	private  JButton connettiB, leggiB,scriviB, continuoB,zeroB;
	/**
	 * May be null (main passes null). In that case the port box stays empty and connetti refuses
	 * to connect.
	 */
	private   String elenco[] = null;       // Elenco delle porte rilevate
	/**
	 * Created anew by each connetti. Every exchange method uses it without a null check, so they
	 * must only run after connetti has created it.
	 */
	private SerialConnection conn;
	/**
	 * Set true only after the "Ready" handshake succeeds, and cleared first thing in disconnetti.
	 * It is also the loop condition of the worker thread.
	 */
	private boolean connected=false;
	private JPanel pannelloTasti;
	/**
	 * Both version fields start at 1 and are reset to 1 on disconnect, the same value
	 * estraiVersione returns when the reply is missing or malformed.
	 */
	private int versione=1;
	private int  versioneH=1;
	/**
	 * Created and started only inside connetti, and only when debug is true.
	 */
	private Thread acquisitionThread; // Worker
	/**
	 * True between sending "$L" and "$S". While it is set, the worker reads lines, the write and
	 * read buttons are disabled, and disconnetti also sends "$S".
	 */
	private boolean acquisisciContinuo=false;
	private JLabel labelGain1;
	private JLabel labelGain2;
	/**
	 * Initialised to false and never assigned again in this class. The debug prints, the
	 * continuous-acquisition button and the worker thread therefore stay inactive.
	 */
	private boolean debug=false;
	/**
	 * These values are the indices of the model names listed in the constructor and are also the
	 * numbers written to register 007. Reordering either list breaks the other.
	 */
	private final int CUSTOM=0;
	private final int DUCATI_V4=1;
	private final int R1_18=2;
	private final int BMW_19=3;
	private final int RSV4_18=4;
	private final int ZX10R=5;
	
	private final int NORMAL=0;
	private final int SWITCH=1;
	private final int BMW=2;
	
	/**
	 * Builds every control, nests the panels, fills the port list and finally selects the custom
	 * model so the custom defaults are loaded before the dialog is packed.
	 */
	public QsDialog(MainFrame owner,String []lista) {
		// The owner may be null, as in main. The false flag makes the dialog non-modal.
		super(owner,Language.string("Quick Shifter sensor configurator"),false);
		this.addWindowListener(this);
		elenco=lista;
		
	
		sceltaCOM=new JComboBox();
		sceltaCOM.setFocusable(false);
		connettiB=new JButton(Language.string("Connetti   "));
		connettiB.addActionListener(this);
		sceltaCOM.setMinimumSize(new Dimension(120,25));
		sceltaCOM.setPreferredSize(new Dimension(120,25));
		sceltaCOM.setMaximumSize(new Dimension(120,25));
		connettiB.setMinimumSize(new Dimension(80,25));
		connettiB.setMaximumSize(new Dimension(80,25));
		connettiB.setFocusable(false);
		JLabel l=new JLabel(Language.string("Porta cavo programmazione:"));
		JPanel pannelloConnessione=new JPanel();
		pannelloConnessione.add(l);
		pannelloConnessione.add(Box.createRigidArea(new Dimension(10, 30)));
		pannelloConnessione.add(sceltaCOM);
		pannelloConnessione.add(Box.createRigidArea(new Dimension(10, 30)));
		pannelloConnessione.add(connettiB);

		// The order of this list is what matters. The write and read paths translate between index
		// and number as 0↔500, 1↔400, 2↔333, 3↔250, 4↔200, 5↔125, 6↔100, whatever text the item
		// shows.
		String elencoGain[]={"200N","250N","300N","400N","500N","800N","1000N"};
		sceltaFsr1=new JComboBox(elencoGain);
		sceltaFsr1.addActionListener(this);
		sceltaFsr1.setFocusable(false);
		sceltaFsr1.setMinimumSize(new Dimension(800,25));
		sceltaFsr1.setPreferredSize(new Dimension(80,25));
		sceltaFsr1.setMaximumSize(new Dimension(80,25));
		// The listener is already attached here, but actionPerformed has no branch for this box,
		// so the selection event has no effect.
		sceltaFsr1.setSelectedIndex(0);
		sceltaFsr2=new JComboBox(elencoGain);
		sceltaFsr2.addActionListener(this);
		sceltaFsr2.setFocusable(false);
		sceltaFsr2.setMinimumSize(new Dimension(800,25));
		sceltaFsr2.setPreferredSize(new Dimension(80,25));
		sceltaFsr2.setMaximumSize(new Dimension(80,25));
		sceltaFsr2.setSelectedIndex(0);

		// Index 0 of this list is the one that makes inviaImpostazioni negate a gain. Index 1
		// leaves it positive.
		String elencoVersi[]={Language.string("Positivo in compressione"),Language.string("Positivo in estensione")};
		sceltaVersoGlobal=new JComboBox(elencoVersi);
		sceltaVersoGlobal.addActionListener(this);
		sceltaVersoGlobal.setFocusable(false);
		sceltaVersoGlobal.setMinimumSize(new Dimension(800,25));
		sceltaVersoGlobal.setPreferredSize(new Dimension(80,25));
		sceltaVersoGlobal.setMaximumSize(new Dimension(80,25));
		sceltaVersoGlobal.setSelectedIndex(0);
		sceltaVerso1=new JComboBox(elencoVersi);
		sceltaVerso1.addActionListener(this);
		sceltaVerso1.setFocusable(false);
		sceltaVerso1.setMinimumSize(new Dimension(800,25));
		sceltaVerso1.setPreferredSize(new Dimension(80,25));
		sceltaVerso1.setMaximumSize(new Dimension(80,25));
		sceltaVerso1.setSelectedIndex(0);
		sceltaVerso2=new JComboBox(elencoVersi);
		sceltaVerso2.addActionListener(this);
		sceltaVerso2.setFocusable(false);
		sceltaVerso2.setMinimumSize(new Dimension(800,25));
		sceltaVerso2.setPreferredSize(new Dimension(80,25));
		sceltaVerso2.setMaximumSize(new Dimension(80,25));
		sceltaVerso2.setSelectedIndex(0);
		
		// Position in this list is the model index: 0 is CUSTOM, and 1 to 5 match the other
		// constants and the value stored in register 007.
		String elencoMoto[]={"Custom","Ducati V4","Yamaha R1 18-24","BMW 19-24","RSV4 18-20","ZX10R 16-24"};
		tipoMoto=new JComboBox(elencoMoto);
		tipoMoto.addActionListener(this);
		tipoMoto.setFocusable(false);
		tipoMoto.setMinimumSize(new Dimension(150,25));
		tipoMoto.setPreferredSize(new Dimension(150,25));
		tipoMoto.setMaximumSize(new Dimension(150,25));
		JLabel labelMoto=new JLabel(Language.string(" Modello moto"));
		labelGain1=new JLabel(Language.string(" Fondo scala uscita 1"));
		labelGain2=new JLabel(Language.string(" Fondo scala uscita 2"));
		JLabel labelVersoGlobal=new JLabel(Language.string(" Direzione globale"));
		JLabel labelVerso1=new JLabel(Language.string(" Direzione uscita 1"));
		JLabel labelVerso2=new JLabel(Language.string(" Direzione uscita 2"));

		// The selected index 0 to 3 is the filter value sent to the device.
		String elencoFiltri[]={"OFF","Low","Medium","High"};
		filtroCB=new JComboBox(elencoFiltri);
		filtroCB.addActionListener(this);
		filtroCB.setFocusable(false);
		filtroCB.setMinimumSize(new Dimension(800,25));
		filtroCB.setPreferredSize(new Dimension(80,25));
		filtroCB.setMaximumSize(new Dimension(80,25));
		filtroCB.setSelectedIndex(0);
		JLabel labelFiltro=new JLabel(Language.string(" Filtro"));

		// The selected index 0 or 1 is the value sent as register 014.
		String elencoZero[]={Language.string("Manuale"),Language.string("Automatico all'accensione")};
		zeroCB=new JComboBox(elencoZero);
		zeroCB.addActionListener(this);
		zeroCB.setFocusable(false);
		zeroCB.setMinimumSize(new Dimension(800,25));
		zeroCB.setPreferredSize(new Dimension(80,25));
		zeroCB.setMaximumSize(new Dimension(80,25));
		zeroCB.setSelectedIndex(0);
		JLabel labelZero=new JLabel(Language.string(" Zero"));
	
		JPanel pannelloMoto=new JPanel(new BorderLayout());
		// Lays out a label beside its combo box. The BorderLayout given to the constructor is
		// replaced by this grid.
		GridLayout motoLayot=new GridLayout(1,2,2,2);
		pannelloMoto.setLayout(motoLayot);
		pannelloMoto.setBorder(BorderFactory.createTitledBorder(Language.string("Tipo di moto")));
		pannelloMoto.add(labelMoto);
		pannelloMoto.add(tipoMoto);
		
		JPanel pannelloFiltro=new JPanel(new BorderLayout());
		pannelloFiltro.setLayout(new GridLayout(1,2,2,2));
		pannelloFiltro.setBorder(BorderFactory.createTitledBorder(Language.string("Filtro uscita")));
		pannelloFiltro.add(labelFiltro);
		pannelloFiltro.add(filtroCB);
		
		JPanel pannelloZero=new JPanel(new BorderLayout());
		pannelloZero.setLayout(new GridLayout(1,2,2,2));
		pannelloZero.setBorder(BorderFactory.createTitledBorder(Language.string("Valore iniziale")));
		pannelloZero.add(labelZero);
		pannelloZero.add(zeroCB);
		
		JPanel pannelloScelteGain=new JPanel();
		// The gain panel uses two rows (one per output), and the direction panel uses three rows
		// (global, output 1, output 2).
		GridLayout scelteLayot1=new GridLayout(2,2,2,2);
		GridLayout scelteLayot2=new GridLayout(3,2,2,2);
		pannelloScelteGain.setLayout(scelteLayot1);
		pannelloScelteGain.setBorder(BorderFactory.createTitledBorder(Language.string("Sensibilità sensore")));
		pannelloScelteGain.add(labelGain1);
		pannelloScelteGain.add(sceltaFsr1);
		pannelloScelteGain.add(labelGain2);
		pannelloScelteGain.add(sceltaFsr2);
		
		JPanel pannelloScelteVerso=new JPanel();
		pannelloScelteVerso.setLayout(scelteLayot2);
		pannelloScelteVerso.setBorder(BorderFactory.createTitledBorder(Language.string("Direzione")));
		pannelloScelteVerso.add(labelVersoGlobal);
		pannelloScelteVerso.add(sceltaVersoGlobal);
		pannelloScelteVerso.add(labelVerso1);
		pannelloScelteVerso.add(sceltaVerso1);
		pannelloScelteVerso.add(labelVerso2);
		pannelloScelteVerso.add(sceltaVerso2);

		JPanel pannelloCentrale=new JPanel(new BorderLayout());
		JPanel pannelloInterno=new JPanel(new BorderLayout());
		pannelloInterno.add(pannelloScelteVerso,BorderLayout.NORTH);
		pannelloInterno.add(pannelloFiltro,BorderLayout.CENTER);
		pannelloInterno.add(pannelloZero,BorderLayout.SOUTH);
	
		pannelloCentrale.add(pannelloMoto,BorderLayout.NORTH);
		pannelloCentrale.add(pannelloScelteGain,BorderLayout.CENTER);
		pannelloCentrale.add(pannelloInterno,BorderLayout.SOUTH);
		
		leggiB=new JButton(Language.string("Leggi"));
		leggiB.addActionListener(this);
		scriviB=new JButton(Language.string("Scrivi"));
		scriviB.addActionListener(this);
		continuoB=new JButton(Language.string("Acquisisci"));
		continuoB.addActionListener(this);
		zeroB=new JButton(Language.string("Zero"));
		zeroB.addActionListener(this);
		// All device actions stay disabled until connetti completes the handshake, and disconnetti
		// disables them again.
		scriviB.setEnabled(false);
		leggiB.setEnabled(false);
		zeroB.setEnabled(false);
		continuoB.setEnabled(false);
		
		pannelloTasti=new JPanel();
		// connetti replaces this title with the versions read from the device, and disconnetti
		// restores this placeholder.
		pannelloTasti.setBorder(BorderFactory.createTitledBorder(Language.string("Hardware settings - Vers SW: --- Vers HW: ---")));
		pannelloTasti.add(leggiB);
		pannelloTasti.add(scriviB);
		pannelloTasti.add(zeroB);
		// Because debug is false, the continuous-acquisition button is never added to the panel.
		if (debug)
			pannelloTasti.add(continuoB);
		JPanel pannelloPrincipale=new JPanel(new BorderLayout());
		this.setContentPane(pannelloPrincipale);
		pannelloPrincipale.add(pannelloConnessione,BorderLayout.NORTH);
		pannelloPrincipale.add(new JLabel("  "),BorderLayout.EAST);
		pannelloPrincipale.add(new JLabel("  "),BorderLayout.WEST);
		pannelloPrincipale.add(pannelloCentrale,BorderLayout.CENTER);
		pannelloPrincipale.add(pannelloTasti,BorderLayout.SOUTH);
		
		// The loop reads lista, which is the same array just stored in elenco, so box positions
		// match elenco positions.
		if (elenco!=null)
		{
			for (int i=0;i<elenco.length;i++)
			{
				sceltaCOM.addItem(lista[i]);
				} 
			if (elenco.length>0)
				sceltaCOM.setSelectedIndex(0);
		}
		// Selecting the first model triggers actionPerformed for tipoMoto. That loads the custom
		// defaults: gain index 6 on both outputs, direction index 0 and filter index 2.
		tipoMoto.setSelectedIndex(0);
		// Explicitly leaves the per-output direction boxes enabled and the global one disabled,
		// matching the custom model.
		impostaMotoCustom(true);
		 	this.pack();
	}
	 // Thread che legge in continuo le righe ricevute e le stampa
	public void acquisisciContinuo()
	{
		// Runs on the worker thread. While connected it polls every 100 ms, and when continuous
		// acquisition is on it reads one line per pass and prints it. An IOException shows an
		// error, disconnects and ends the thread. Clearing connected elsewhere ends the loop on
		// its next pass.
		String line=null;
		int nErrori;
		while (connected)
		{
			try  {
				if (acquisisciContinuo==true)
				{			
					// Lines are read only while the flag is set, so when it is off the same loop
					// just sleeps and keeps the thread alive until disconnect.
					line=conn.readLine();
					System.out.println("Ricevuto frase:"+line);
					nErrori=1;
					if (line==null)
					{
						nErrori++;
			 		}
				}
			}
			catch (IOException ex)
			{
				JOptionPane.showMessageDialog(this,Language.string("Il sistema remoto non risponde,controllare la connessione"),Language.string("ATTENZIONE -2"),JOptionPane.ERROR_MESSAGE);
				disconnetti();
				return;
			}
			try {
				// The pause keeps the loop from spinning while acquisition is off. An interrupt is
				// only printed and the loop carries on.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends "$Z" and expects one reply. A reply starting with "Ready" shows a confirmation and
	 * returns true. A null or different reply disconnects, warns and returns false. An IOException
	 * is only printed and returns false without disconnecting.
	 */
	public boolean inviaZero()
	{
		try {
			conn.write("$Z\r");
			String end=conn.readLine();
			if (debug) System.out.println("Ricevuto post zero:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else 
			{
				JOptionPane.showMessageDialog(this,Language.string("Zero effettuato"),Language.string("Info"),JOptionPane.INFORMATION_MESSAGE);
			}

		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Writes registers in a fixed order: 001 to 008, 014 and 018, then a model-specific group of
	 * 025, 021, 022 and 019, and finally "$U". Each write is followed by one readLine that must
	 * start with "Ready". The first failure disconnects, warns and returns false, leaving the
	 * earlier registers already written. True is returned only after "$U" is acknowledged.
	 */
	public boolean inviaImpostazioni()
	{
		String end;
		// off1 and off2 are never changed, so registers 003 and 006 are always written as 0.
		// riceviImpostazioni flags any other value there.
		int g1=100,g2=100,off1=0,off2=0,moto=0;
		if (debug) System.out.println("----- Trasmissione ----");
		// For standard models the global direction is copied into both per-output boxes, so the
		// screen shows the directions actually sent.
		if (tipoMoto.getSelectedIndex()!=CUSTOM)
		{
			sceltaVerso1.setSelectedIndex(sceltaVersoGlobal.getSelectedIndex());
			sceltaVerso2.setSelectedIndex(sceltaVersoGlobal.getSelectedIndex());
		}
		// Index-to-number table shared with riceviImpostazioni. For example, index 2 gives 333.
		// The default of 100 covers index -1, which occurs when the box is empty.
		switch (sceltaFsr1.getSelectedIndex())
		{
		case 0:
			g1=500;
			break;
		case 1:
			g1=400;
			break;
		case 2:
			g1=333;
			break;
		case 3:
			g1=250;
			break;
		case 4:
			g1=200;
			break;
		case 5:
			g1=125;
			break;
		case 6:
			g1=100;
			break;
		default:
			g1=100;
		}
		switch (sceltaFsr2.getSelectedIndex())
		{
		case 0:
			g2=500;
			break;
		case 1:
			g2=400;
			break;
		case 2:
			g2=333;
			break;
		case 3:
			g2=250;
			break;
		case 4:
			g2=200;
			break;
		case 5:
			g2=125;
			break;
		case 6:
			g2=100;
			break;
		default:
			g2=100;
		}
		// Direction index 0 negates the gain. For example, gain index 2 with direction 0 is sent
		// as "$WD,001,-333\r".
		if (sceltaVerso1.getSelectedIndex()==0)
			g1=-g1;
		if (sceltaVerso2.getSelectedIndex()==0)
			g2=-g2;
		// The model index is sent as it is, so 0 means custom and 1 to 5 are the standard models.
		moto=tipoMoto.getSelectedIndex();
		if (debug) System.out.println("G1="+g1+" G2="+g2);
		try {
			conn.write("$WD,001,"+g1+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,001,"+g1+"\r");
			if (debug) System.out.println("Ricevuto 001:"+end);
			// A null line is treated as no reply. Like any reply not starting with "Ready", it
			// ends the whole write sequence.
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// The custom model writes the output-1 number into register 002 as well, which is why
			// reading expects 002 to equal 001 only for custom. Other models store the output-2
			// number in 002.
			if (tipoMoto.getSelectedIndex()==CUSTOM)
			{
				conn.write("$WD,002,"+g1+"\r");
				if (debug) System.out.println("Scrivo:$WD,002,"+g1+"\r");
			}
			else
			{
				conn.write("$WD,002,"+g2+"\r");
				if (debug) System.out.println("Scrivo:$WD,002,"+g2+"\r");
			}
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto 002:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			conn.write("$WD,003,"+off1+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,003,"+off1+"\r");
			if (debug) System.out.println("Ricevuto 002:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// Registers 004 and 005 both receive the output-2 number. On reading, 005 is compared
			// with the output-2 value.
			conn.write("$WD,004,"+g2+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,004,"+g2+"\r");
			if (debug) System.out.println("Ricevuto 004:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			conn.write("$WD,005,"+g2+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,005,"+g2+"\r");
			if (debug) System.out.println("Ricevuto 005:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
			conn.write("$WD,006,"+off2+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,006,"+off2+"\r");
			if (debug) System.out.println("Ricevuto 006:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}

			conn.write("$WD,007,"+moto+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,007,"+moto+"\r");
			if (debug) System.out.println("Ricevuto 007:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
			conn.write("$WD,008,"+filtroCB.getSelectedIndex()+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,008,"+filtroCB.getSelectedIndex()+"\r");
			if (debug) System.out.println("Ricevuto 008:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			conn.write("$WD,014,"+zeroCB.getSelectedIndex()+"\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,014,"+zeroCB.getSelectedIndex()+"\r");
			if (debug) System.out.println("Ricevuto 014:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// The same fixed value goes to register 018 for every model, and riceviImpostazioni
			// expects exactly this number back.
			conn.write("$WD,018,"+"2276\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$WD,018,2276\r");
			if (debug) System.out.println("Ricevuto 018:"+end);	
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// Model index 3 and index 4 each write 025, 021, 022 and 019 with their own fixed
			// numbers. Every other index, custom included, writes 025 as 0 and 019 with the same
			// number as 018. riceviImpostazioni checks these exact per-model values.
			switch (tipoMoto.getSelectedIndex())
			{
				case BMW_19:
					conn.write("$WD,025,2\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,025,2\r");
					if (debug) System.out.println("Ricevuto 025:"+end);
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					conn.write("$WD,021,"+"455\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,021,455\r");
					if (debug) System.out.println("Ricevuto 021:"+end);	
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					conn.write("$WD,022,"+"4096\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,022,4096\r");
					if (debug) System.out.println("Ricevuto 022:"+end);	
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					conn.write("$WD,019,"+"1138\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,019,1138\r");
					if (debug) System.out.println("Ricevuto 019:"+end);	
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
				break;
				case RSV4_18:
					conn.write("$WD,025,1\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,025,1\r");
					if (debug) System.out.println("Ricevuto 025:"+end);
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					conn.write("$WD,021,"+"1511\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,021,1511\r");
					if (debug) System.out.println("Ricevuto 021:"+end);	
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					conn.write("$WD,022,"+"3058\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,022,3058\r");
					if (debug) System.out.println("Ricevuto 022:"+end);	
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					conn.write("$WD,019,"+"2276\r");
					end=conn.readLine();
					if (debug) System.out.println("Scrivo:$WD,019,2276\r");
					if (debug) System.out.println("Ricevuto 019:"+end);	
					if (end==null)
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
					else if (!end.startsWith("Ready"))
					{
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
						return false;
					}
				break;
				default:
						conn.write("$WD,025,0\r");
						end=conn.readLine();
						if (debug) System.out.println("Scrivo:$WD,025,0\r");
						if (debug) System.out.println("Ricevuto 025:"+end);
						if (end==null)
						{
							disconnetti();
							JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
							return false;
						}
						else if (!end.startsWith("Ready"))
						{
							disconnetti();
							JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
							return false;
						}
						conn.write("$WD,019,"+"2276\r");
						end=conn.readLine();
						if (debug) System.out.println("Scrivo:$WD,019,2276\r");
						if (debug) System.out.println("Ricevuto 019:"+end);	
						if (end==null)
						{
							disconnetti();
							JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
							return false;
						}
						else if (!end.startsWith("Ready"))
						{
							disconnetti();
							JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
							return false;
						}
				}
			// "$U" goes last, after all registers are set. Only its "Ready" reply triggers the
			// confirmation message and the true result.
			conn.write("$U\r");
			end=conn.readLine();
			if (debug) System.out.println("Scrivo:$U\r");
			if (debug) System.out.println("Ricevuto dopo Update:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("Ready"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else 
			{
				JOptionPane.showMessageDialog(this,Language.string("Impostazioni inviate"),Language.string("Info"),JOptionPane.INFORMATION_MESSAGE);
					}
		}
		catch (IOException e) {
			// An I/O failure is only printed and returns false. Unlike a bad reply, it neither
			// disconnects nor shows a message.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the third comma-separated field of a reply such as "$RD,001,-333", which yields
	 * -333. A null line returns 1, a line not starting with "$RD" returns 2, and a missing or
	 * unparsable third field returns 0. The read path checks null and prefix before calling this,
	 * but connetti calls it on the register-020 reply unchecked.
	 */
	public long estraiValoreRicevuto(String line)
	{
		
		
		if (line==null) return 1;
		else if (!line.startsWith("$RD")) return 2;
		else
		{
			StringTokenizer st = new StringTokenizer(line,",");
			// The first token is the "$RD" prefix and the next is the register number. Both are
			// skipped to reach the value.
			java.lang.String t = st.nextToken();
	  		try
			{
	  			t = st.nextToken();
	  			t = st.nextToken();
	  			// A missing field throws from nextToken and a non-numeric one from parseLong. Both
	  			// land in the catch, so "$RD,001" and "$RD,001,abc" each give 0.
	  			long res = Long.parseLong(t);
	  			return res;  
	  		}
	  		catch (Exception ex)
	  		{
	  			return 0;  
	  		}
		}
    }
	
	/**
	 * Reads registers 007, 001, 002, 003, 004 (then 002 again for standard models), 005, 006, 008,
	 * 014, 018, 025, 021, 022 and 019, updating the boxes along the way. A null or non-"$RD" reply
	 * disconnects, warns and returns false at once. A wrong value only sets errore, so every
	 * register is still read, the "received" message is shown, and only then is the corruption
	 * warning given and false returned.
	 */
	public boolean riceviImpostazioni()
	{
		String end;
		boolean errore=false;
		long valore,valore0,valore1,valoreIniziale;
		double tempoInizio;
		int motoLetta=0;
		try{
			if (debug) System.out.println("----- Ricezione ----");
			tempoInizio=System.currentTimeMillis();
			conn.write("$RD,007\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 007:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// The model is read first on purpose: selecting it in tipoMoto fires actionPerformed,
			// which rebuilds the gain lists and loads model defaults. The registers read
			// afterwards then overwrite those defaults with the device's values.
			valore=estraiValoreRicevuto(end);
			// A negative value or one outside 0 to 5 marks the data as corrupted. In that case
			// tipoMoto is left unchanged and motoLetta stays 0, so the rest of the read treats the
			// device as custom.
			if (valore <0)
			{
				errore=true;
				if (debug) System.out.println("Errore 1");
			}
			else switch ((int)valore)
			{
				case 0:
					tipoMoto.setSelectedIndex(0);
					motoLetta=0;
					break;
				case 1:
					tipoMoto.setSelectedIndex(1);
					motoLetta=1;
					break;
				case 2:
					tipoMoto.setSelectedIndex(2);
					motoLetta=2;
					break;
				case 3:
					tipoMoto.setSelectedIndex(3);
					motoLetta=3;
					break;
				case 4:
					tipoMoto.setSelectedIndex(4);
					motoLetta=4;
					break;
				case 5:
					tipoMoto.setSelectedIndex(5);
					motoLetta=5;
					break;
				default:
					errore=true;
					if (debug) System.out.println("Errore 2");
			}
			// Sets which direction boxes are editable to match the model just read, before the
			// direction values themselves are filled in.
			if (motoLetta==CUSTOM)
				impostaMotoCustom(true);
			else
				impostaMotoCustom(false);
			conn.write("$RD,001\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 001:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore=estraiValoreRicevuto(end);
			// Index 0 is the fallback, kept when the magnitude matches no entry in the table
			// below.
			sceltaFsr1.setSelectedIndex(0);
			// Only the sign of register 001 sets the direction: a negative value selects index 0
			// and anything else selects index 1.
			if (valore<0)
				sceltaVerso1.setSelectedIndex(0);	// Negativo in compressione
			else
				sceltaVerso1.setSelectedIndex(1);
			// For standard models the global direction is derived from the same sign, mirroring
			// how the write path copies it to both outputs.
			if (motoLetta!=CUSTOM)
			{
				if (valore<0)
					sceltaVersoGlobal.setSelectedIndex(0);	// Negativo in compressione
				else
					sceltaVersoGlobal.setSelectedIndex(1);
			}
			// Reverse of the write table. For example, 333 or -333 selects index 2. Any other
			// magnitude keeps index 0 and sets errore.
			if (Math.abs(valore)==500)
				sceltaFsr1.setSelectedIndex(0);
			if (Math.abs(valore)==400)
				sceltaFsr1.setSelectedIndex(1);
			if (Math.abs(valore)==333)
				sceltaFsr1.setSelectedIndex(2);
			if (Math.abs(valore)==250)
				sceltaFsr1.setSelectedIndex(3);
			if (Math.abs(valore)==200)
				sceltaFsr1.setSelectedIndex(4);
			if (Math.abs(valore)==125)
				sceltaFsr1.setSelectedIndex(5);
			if (Math.abs(valore)==100)
				sceltaFsr1.setSelectedIndex(6);
			if ((Math.abs(valore)!=500) && (Math.abs(valore)!=400) && (Math.abs(valore)!=333) && (Math.abs(valore)!=250) && (Math.abs(valore)!=200) && (Math.abs(valore)!=125) && (Math.abs(valore)!=100))
			{
				errore=true;
				if (debug) System.out.println("Errore 3");
			}

			
			conn.write("$RD,002\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 002:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// For custom, the write path stored the same number in 001 and 002, so a difference
			// means the device holds inconsistent data.
			valore1=estraiValoreRicevuto(end);
			if ((valore!=valore1)&& (motoLetta==CUSTOM))
			{
				errore=true;
				if (debug) System.out.println("Errore 4");
			}
			
			conn.write("$RD,003\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 003:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore=estraiValoreRicevuto(end);
			// Register 003 is always written as 0, so any other value is flagged.
			if (valore!=0)
			{
				errore=true;
				if (debug) System.out.println("Errore 5");
				}
				
			conn.write("$RD,004\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 004:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// For standard models the 004 reply is discarded and 002 is read again, so output 2 is
			// taken from 002. For custom, output 2 comes from 004.
			if (motoLetta!=CUSTOM)
			{
				conn.write("$RD,002\r");
				end=conn.readLine();
				if (end==null)
				{
					disconnetti();
					JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
					return false;
				}
				else if (!end.startsWith("$RD"))
				{
					disconnetti();
					JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
			// The output-2 value is decoded the same way as output 1: the sign sets the direction
			// and the magnitude is matched against the table.
			valore=estraiValoreRicevuto(end);
			sceltaFsr2.setSelectedIndex(0);
			if (valore<0)
				sceltaVerso2.setSelectedIndex(0);	// Negativo in compressione
			else
				sceltaVerso2.setSelectedIndex(1);
			if (Math.abs(valore)==500)
				sceltaFsr2.setSelectedIndex(0);
			if (Math.abs(valore)==400)
				sceltaFsr2.setSelectedIndex(1);
			if (Math.abs(valore)==333)
				sceltaFsr2.setSelectedIndex(2);
			if (Math.abs(valore)==250)
				sceltaFsr2.setSelectedIndex(3);
			if (Math.abs(valore)==200)
				sceltaFsr2.setSelectedIndex(4);
			if (Math.abs(valore)==125)
				sceltaFsr2.setSelectedIndex(5);

			
			if (Math.abs(valore)==100)
				sceltaFsr2.setSelectedIndex(6);
			if ((Math.abs(valore)!=500) && (Math.abs(valore)!=400) && (Math.abs(valore)!=333) && (Math.abs(valore)!=250) && (Math.abs(valore)!=200) && (Math.abs(valore)!=125) && (Math.abs(valore)!=100))
			{
				errore=true;
				if (debug) System.out.println("Errore 6");
			}
			
			conn.write("$RD,005\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 005:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// Register 005 was written with the same number as the output-2 register, so it must
			// match the value just decoded.
			valore1=estraiValoreRicevuto(end);
			if (valore!=valore1)
			{
				errore=true;
				if (debug) System.out.println("Errore 7");
			}
			conn.write("$RD,006\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 006:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore=estraiValoreRicevuto(end);
			// Register 006 is always written as 0. A mismatch sets errore but, unlike the other
			// checks, prints no debug tag.
			if (valore!=0)
			{
				errore=true;
			}
			
			conn.write("$RD,008\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 008:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// The filter value selects filtroCB index 0 to 3 directly. A negative or larger value
			// is flagged.
			valore=estraiValoreRicevuto(end);
			if (valore<0)
			{
				errore=true;
				if (debug) System.out.println("Errore 8");
			}
			else switch ((int)valore)
			{
				case 0:
					filtroCB.setSelectedIndex(0);
					break;
				case 1:
					filtroCB.setSelectedIndex(1);
					break;
				case 2:
					filtroCB.setSelectedIndex(2);
					break;
				case 3:
					filtroCB.setSelectedIndex(3);
					break;
				default:
					errore=true;
					if (debug) System.out.println("Errore 9");
			}
		
			conn.write("$RD,014\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 014:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// Only 0 and 1 are valid zero modes, and they map straight to the box index.
			valore=estraiValoreRicevuto(end);
			if (valore<0)
			{
				errore=true;
				if (debug) System.out.println("Errore 10");
			}
			else switch ((int)valore)
			{
				case 0:
					zeroCB.setSelectedIndex(0);
					break;
				case 1:
					zeroCB.setSelectedIndex(1);
					break;

				default:
					errore=true;
					if (debug) System.out.println("Errore 11");
			}
			
			
			conn.write("$RD,018\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 018:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore=estraiValoreRicevuto(end);
			// Register 018 must hold the fixed number that every write sends.
			if (valore!=2276)
			{
				errore=true;
				if (debug) System.out.println("Errore 19");
			}
			// Registers 025, 021, 022 and 019 are read into valore0, valore, valore1 and
			// valoreIniziale. They are then checked against the selected model after all four have
			// been read.
			valore0=0;
			valoreIniziale=0;
			conn.write("$RD,025\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 025:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore0=estraiValoreRicevuto(end);
			conn.write("$RD,021\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 021:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore=estraiValoreRicevuto(end);
			
			conn.write("$RD,022\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 022:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valore1=estraiValoreRicevuto(end);
			conn.write("$RD,019\r");
			end=conn.readLine();
			if (debug) System.out.println("Ricevuto RD 019:"+end);
			if (end==null)
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (!end.startsWith("$RD"))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return false;
			}
			valoreIniziale=estraiValoreRicevuto(end);
			// Model index 3 expects 2, 455, 4096 and 1138, and index 4 expects 1, 1511, 3058 and
			// 2276, in that register order. All other models expect 025 to be 0 and 019 to be
			// 2276, with 021 and 022 left unchecked.
			switch (tipoMoto.getSelectedIndex())
			{
			case BMW_19:
				if (valore0!=2)
				{
					errore=true;
					if (debug) System.out.println("Errore 12");
					}
				if (valore!=455)
				{
					errore=true;
					if (debug) System.out.println("Errore 13");
					}
				if (valore1!=4096)
				{
					errore=true;
					if (debug) System.out.println("Errore 14");
					}
				if (valoreIniziale!=1138)
				{
					errore=true;
					if (debug) System.out.println("Errore 20");
					}
				break;
			case RSV4_18:
				if (valore0!=1)
				{
					errore=true;
					if (debug) System.out.println("Errore 15");
					}
				if (valore!=1511)
				{
					errore=true;
					if (debug) System.out.println("Errore 16");
					}
				if (valore1!=3058)
				{
					errore=true;
					if (debug) System.out.println("Errore 17");
					}
				if (valoreIniziale!=2276)
				{
					errore=true;
					if (debug) System.out.println("Errore 20");
					}
				break;
			default:
				if (valore0!=0)
				{
					errore=true;
					if (debug) System.out.println("Errore 18");
					}
				if (valoreIniziale!=2276)
				{
					errore=true;
					if (debug) System.out.println("Errore 20");
					}	
			}
			// This message is shown even when errore is set, so a corrupted read displays it first
			// and then the warning.
			JOptionPane.showMessageDialog(this,Language.string("Impostazioni ricevute"),Language.string("Info"),JOptionPane.INFORMATION_MESSAGE);
		}
		catch (IOException e) {
			// An I/O failure here is printed and returns false without disconnecting.
			e.printStackTrace();
			return false;
		}
		if (errore)
		{
			JOptionPane.showMessageDialog(this,Language.string("I Dati risultano corrotti, riscrivere le impostazioni"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}
	/**
	 * Toggles only which direction boxes are enabled: the per-output boxes for custom, and the
	 * global box for standard models. Selections are left as they are.
	 */
	void impostaMotoCustom(boolean attiva)
	{
		if (attiva)
		{
			if (debug) System.out.println("Imposto moto custom");
			sceltaVersoGlobal.setEnabled(false);
			sceltaVerso1.setEnabled(true);
			sceltaVerso2.setEnabled(true);
		}
		else
		{
			if (debug) System.out.println("Imposto moto standard");
			sceltaVersoGlobal.setEnabled(true);
			sceltaVerso1.setEnabled(false);
			sceltaVerso2.setEnabled(false);
		}
	}
	/**
	 * Opens the chosen port, performs a three-step "\r" handshake, and on "Ready" enables the
	 * device buttons. It then reads the versions and the current settings. Any exception during
	 * the attempt closes the port and restores the disconnected state.
	 */
	public void connetti()
	{
		// A second call while connected does nothing. Disconnecting goes through disconnetti
		// instead.
		if (connected) return;
		// An index of -1 means the port list is empty, as when the dialog is built with a null
		// list.
		if (sceltaCOM.getSelectedIndex()==-1)
		{
			JOptionPane.showMessageDialog(this,Language.string("Selezionare una porta"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The port box stays locked while connected, and is re-enabled by disconnetti or by the
		// exception handler below.
		sceltaCOM.setEnabled(false);
		try {
			double tempoInizio=System.currentTimeMillis();
			// Relies on sceltaCOM and elenco having the same order.
			conn = new SerialConnection(elenco[sceltaCOM.getSelectedIndex()]);
			if (debug) System.out.println("Log:Tempo post creazione:"+(System.currentTimeMillis()-tempoInizio)/1000);
			conn.open(5);
			if (debug) System.out.println("Log:Tempo post apertura:"+(System.currentTimeMillis()-tempoInizio)/1000);
			conn.clear(100);		// Svuoto la coda
			System.out.println("Log:Tempo post clear:"+(System.currentTimeMillis()-tempoInizio)/1000);
			// Only the reply to the third "\r", sent after setTimeOut(1000), is judged. The first
			// two replies are read and dropped, with a clear in between, so leftover input does
			// not decide the handshake.
			conn.write("\r");
			java.lang.String end =conn.readLine();
			conn.clear(100);
			conn.write("\r");
			end=conn.readLine();
			conn.setTimeOut(1000);
			conn.write("\r");
			end=conn.readLine();
			if (end==null)
			{
				disconnetti();	
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return;
			}
			else if (!(end.startsWith("Ready")))
			{
				disconnetti();
				JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				return;
			}  
			else
			{
				// The buttons are enabled and connected is set before the version and settings
				// reads. If one of those reads fails, disconnetti is what undoes this state.
				connettiB.setText(Language.string("Disconnetti"));
				scriviB.setEnabled(true);
				leggiB.setEnabled(true);
				zeroB.setEnabled(true);
				continuoB.setEnabled(true);
				connected=true;
				conn.write("$V\r");
				end=conn.readLine();
				if (debug) System.out.println("Ricevuto $V:"+end);
				System.out.println("Log:Tempo post read Versione:"+(System.currentTimeMillis()-tempoInizio)/1000);
				// Returns 1 for a missing or malformed version reply.
				versione=estraiVersione(end);
				conn.write("$RD,020\r");
				end=conn.readLine();
				if (debug) System.out.println("Ricevuto RD 020:"+end);
				// This reply is not checked before parsing. No reply gives 1, a non-"$RD" line
				// gives 2 and a bad field gives 0.
				versioneH=(int)estraiValoreRicevuto(end);
				pannelloTasti.setBorder(BorderFactory.createTitledBorder(Language.string("Hardware settings - Vers SW: ")+versione+" Vers HW: "+versioneH));
				// The result is ignored. A failed read has already disconnected and warned inside
				// riceviImpostazioni.
				riceviImpostazioni();
				this.pack();
			
				// The worker is started only in debug mode. It is a daemon thread, so it does not
				// keep the JVM alive after the dialog closes.
				if (debug) 
				{
					acquisitionThread = new Thread() {
		 				public void run() {
		 					acquisisciContinuo();
		 				}
		 			}; 
					acquisitionThread.setDaemon(true);
					acquisitionThread.start();			 // Lancio il thread di acquisizione
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the SerialConnection constructor, resets the flag
			// and the buttons, unlocks the port box and closes conn if it was created.
			e.printStackTrace();
			connected=false;
			try {
				if (conn!=null)
					conn.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			connettiB.setText(Language.string("Connetti   "));
			scriviB.setEnabled(false);
			leggiB.setEnabled(false);
			continuoB.setEnabled(false);
			zeroB.setEnabled(false);
			sceltaCOM.setEnabled(true);
			JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
		}
	}
	/**
	 * conn is used without a null check, so it must have been created. connected is cleared first
	 * so the worker loop stops. $E is sent, plus $S while continuous acquisition is on. Replies
	 * are then drained until readLine returns null, and the port is closed. Buttons are reset and
	 * the port is closed even when an IOException interrupts the exchange.
	 */
	public void disconnetti()
	{
		// The port box is unlocked before anything else, so it is usable again even if the
		// shutdown exchange fails.
		sceltaCOM.setEnabled(true); 
		try {
			connected=false;
			pannelloTasti.setBorder(BorderFactory.createTitledBorder(Language.string("Hardware settings - Vers SW: --- Vers HW: ---")));
			// Versions are reset to 1, the same default estraiVersione uses, so the next
			// connection starts from a clean state.
			versione=1;
			versioneH=1;
			conn.write("$E\r");
			if (acquisisciContinuo)
				conn.write("$S\r");
			// The 10 ms timeout is applied before the clear and the drain loop, so those reads use
			// it rather than the 1000 set by connetti.
			conn.setTimeOut(10);
			conn.clear(1000);
			java.lang.String end =conn.readLine();
			while (end!=null)
				end=conn.readLine();
			conn.close();
		} catch (IOException e) {

			e.printStackTrace();
			try {
				conn.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		connettiB.setText(Language.string("Connetti   "));
		scriviB.setEnabled(false);
		leggiB.setEnabled(false);
		continuoB.setEnabled(false);
		zeroB.setEnabled(false);
	}
	public boolean inviaId()
	{
 
     return true;
	}
	public boolean riceviId()
	{
 
     return true;
	}
	public boolean inviaCan()
	{
 
     return true;
	}

	/**
	 * Returns the second comma-separated field of a "$VER" reply as an int, so "$VER,12" gives 12.
	 * A null line, another prefix, a missing field or non-numeric text each give 1.
	 */
	public int estraiVersione(String line)
    {
		if (line==null) return 1;
		else if (!line.startsWith("$VER")) return 1;
		else
		{
			StringTokenizer st = new StringTokenizer(line,",");
			java.lang.String t = st.nextToken();
	  		try
			{
	  			t = st.nextToken();
	  			int res = Integer.parseInt(t);
	  			return res;  
	  		}
	  		catch (Exception ex)
	  		{
	  			return 1;  
	  		}
		}
    }

	/**
	 * Disconnects first when connected, so the port is released, then disposes the dialog.
	 */
	public void chiudiDialog()
	{
		if (connected)
			disconnetti();
		this.dispose();
	}
	/**
	 * Each source is tested in its own if block and at most one matches per event. The gain,
	 * direction, filter and zero boxes also deliver events here, but no branch handles them.
	 */
	public void actionPerformed(ActionEvent e) {  

		if (e.getSource().equals(connettiB))
		{
			if (connected)
				disconnetti();
			else 
				connetti();
		}
		// Changing the model rebuilds both gain lists with the standard labels, so any earlier
		// gain selection is lost. The indices chosen below refer to the rebuilt lists.
		if (e.getSource().equals(tipoMoto))
		{
		
			sceltaFsr1.removeAllItems();
			sceltaFsr1.addItem("200N");
			sceltaFsr1.addItem("250N");
			sceltaFsr1.addItem("300N");
			sceltaFsr1.addItem("400N");
			sceltaFsr1.addItem("500N");
			sceltaFsr1.addItem("800N");
			sceltaFsr1.addItem("1000N");
			
			sceltaFsr2.removeAllItems();
			sceltaFsr2.addItem("200N");
			sceltaFsr2.addItem("250N");
			sceltaFsr2.addItem("300N");
			sceltaFsr2.addItem("400N");
			sceltaFsr2.addItem("500N");
			sceltaFsr2.addItem("800N");
			sceltaFsr2.addItem("1000N");
			labelGain1.setText(Language.string(" Fondo scala uscita 1"));
			labelGain2.setText(Language.string(" Fondo scala uscita 2"));
			// Custom defaults: gain index 6 on both outputs (sent as 100), direction index 0 on
			// both (so sent negative) and filter index 2. zeroCB is left as it was.
			if (tipoMoto.getSelectedIndex()==CUSTOM)
			{
				impostaMotoCustom(true);
				sceltaFsr1.setSelectedIndex(6);
				sceltaFsr2.setSelectedIndex(6);
				sceltaVerso1.setSelectedIndex(0);
				sceltaVerso2.setSelectedIndex(0);
				filtroCB.setSelectedIndex(2);
			}
			else
			{
				impostaMotoCustom(false);
				// For standard models output 2 is labelled as the compression side and output 1 as
				// the extension side.
				labelGain2.setText(Language.string(" Fondo scala compressione"));
				labelGain1.setText(Language.string(" Fondo scala estensione"));
				
				
				// The order of the global direction list differs by model, and the chosen index is
				// what gets copied to both outputs. Model 1 puts "Originale" at index 1 and
				// selects it, so gains are sent positive. Model 2 puts "Originale" at index 0 and
				// selects it, so gains are sent negative.
				switch (tipoMoto.getSelectedIndex())
				{
				case DUCATI_V4:
					sceltaVersoGlobal.removeAllItems();
					sceltaVersoGlobal.addItem(Language.string("Invertito"));
					sceltaVersoGlobal.addItem(Language.string("Originale"));
					sceltaVersoGlobal.setSelectedIndex(1);
					sceltaFsr1.setSelectedIndex(5);
					sceltaFsr2.setSelectedIndex(5);
					filtroCB.setSelectedIndex(2);
					zeroCB.setSelectedIndex(1);
					break;
		
				case R1_18:
					sceltaVersoGlobal.removeAllItems();
					sceltaVersoGlobal.addItem(Language.string("Originale"));
					sceltaVersoGlobal.addItem(Language.string("Invertito"));
					sceltaVersoGlobal.setSelectedIndex(0);
					sceltaFsr1.setSelectedIndex(1);
					sceltaFsr2.setSelectedIndex(1);
					filtroCB.setSelectedIndex(2);
					zeroCB.setSelectedIndex(1);
					break;
				case BMW_19:
					labelGain2.setText(Language.string(" Soglia in compressione"));
					labelGain1.setText(Language.string(" Soglia in estensione"));
					// Models 3 and 4 get a different label list, but the write path still maps by
					// index. So index 3 here is sent as 250 and index 2 as 333.
					sceltaFsr1.removeAllItems();
					sceltaFsr1.addItem("100N");
					sceltaFsr1.addItem("125N");
					sceltaFsr1.addItem("150N");
					sceltaFsr1.addItem("200N");
					sceltaFsr1.addItem("250N");
					sceltaFsr1.addItem("400N");
					sceltaFsr1.addItem("500N");
	
					sceltaFsr2.removeAllItems();
					sceltaFsr2.addItem("100N");
					sceltaFsr2.addItem("125N");
					sceltaFsr2.addItem("150N");
					sceltaFsr2.addItem("200N");
					sceltaFsr2.addItem("250N");
					sceltaFsr2.addItem("400N");
					sceltaFsr2.addItem("500N");
					sceltaVersoGlobal.removeAllItems();
					sceltaVersoGlobal.addItem(Language.string("Invertito"));
					sceltaVersoGlobal.addItem(Language.string("Originale"));
					sceltaVersoGlobal.setSelectedIndex(1);
					
					// Index 3 selected on both outputs, which the write path sends as 250 with the
					// sign from the global direction.
					sceltaFsr1.setSelectedIndex(3);
					sceltaFsr2.setSelectedIndex(3);
					filtroCB.setSelectedIndex(2);
					zeroCB.setSelectedIndex(1);
					break;
				
				
				case RSV4_18:
					labelGain2.setText(Language.string(" Soglia in compressione"));
					labelGain1.setText(Language.string(" Soglia in estensione"));
					sceltaFsr1.removeAllItems();
					sceltaFsr1.addItem("100N");
					sceltaFsr1.addItem("125N");
					sceltaFsr1.addItem("150N");
					sceltaFsr1.addItem("200N");
					sceltaFsr1.addItem("250N");
					sceltaFsr1.addItem("400N");
					sceltaFsr1.addItem("500N");
	
					sceltaFsr2.removeAllItems();
					sceltaFsr2.addItem("100N");
					sceltaFsr2.addItem("125N");
					sceltaFsr2.addItem("150N");
					sceltaFsr2.addItem("200N");
					sceltaFsr2.addItem("250N");
					sceltaFsr2.addItem("400N");
					sceltaFsr2.addItem("500N");
					sceltaVersoGlobal.removeAllItems();
					sceltaVersoGlobal.addItem(Language.string("Invertito"));
					sceltaVersoGlobal.addItem(Language.string("Originale"));
					sceltaVersoGlobal.setSelectedIndex(1);
					
					// Index 2 selected on both outputs, which is sent as 333.
					sceltaFsr1.setSelectedIndex(2);
					sceltaFsr2.setSelectedIndex(2);
					filtroCB.setSelectedIndex(2);
					zeroCB.setSelectedIndex(1);
					break;
				case ZX10R:
					sceltaVersoGlobal.removeAllItems();
					sceltaVersoGlobal.addItem(Language.string("Originale"));
					sceltaVersoGlobal.addItem(Language.string("Invertito"));
					sceltaVersoGlobal.setSelectedIndex(0);
					sceltaFsr1.setSelectedIndex(1);
					sceltaFsr2.setSelectedIndex(1);
					filtroCB.setSelectedIndex(2);
					zeroCB.setSelectedIndex(1);
					break;
				}
		
			}
		}
		// The write, read and zero buttons call the exchange methods and ignore the results. Each
		// method reports its own failures.
		if (e.getSource().equals(scriviB))
		{
			inviaImpostazioni();
		}
		if (e.getSource().equals(leggiB))
		{
			riceviImpostazioni();
		}
		if (e.getSource().equals(zeroB))
		{
			inviaZero();
		}
		// Toggles continuous acquisition. Starting sends "$L" when connected, sets the flag and
		// disables write and read. Stopping clears the flag, sends "$S", drains replies until
		// readLine returns null, then re-enables write and read. An IOException in either
		// direction disconnects and warns.
		if (e.getSource().equals(continuoB))
		{
			if (!acquisisciContinuo)
			{
				if (connected)
				{
					try {
						conn.write("$L\r");
						acquisisciContinuo=true;
						continuoB.setText("Stop");
					} catch (IOException e1) {
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
				}
				}
				scriviB.setEnabled(false);
				leggiB.setEnabled(false);
			}
			else
			{
				if (connected)
				{
					try
					{
						// The flag is cleared before "$S" is sent so the worker stops reading on
						// its next pass and the drain loop here receives the remaining lines.
						acquisisciContinuo=false;
						continuoB.setText("Acquisisci");
						conn.write("$S\r");
						String end =conn.readLine();
						while ( end!=null)
						{
							end =conn.readLine();
							if (debug) System.out.println("In attesa ricevuto:"+end);
						}
					} catch (IOException e1) {
						disconnetti();
						JOptionPane.showMessageDialog(this,Language.string("Impossibile connettersi"),Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
					}
				}
				scriviB.setEnabled(true);
				leggiB.setEnabled(true);
			}
		}
	}

	public void windowActivated(WindowEvent e) {

	}

	public void windowClosed(WindowEvent e) {

	}

	/**
	 * Releases the port when the window is closed while connected. The window itself then follows
	 * JDialog's default close operation.
	 */
	public void windowClosing(WindowEvent e) {
		if (connected)
			disconnetti();
	}

	public void windowDeactivated(WindowEvent e) {

	}

	public void windowDeiconified(WindowEvent e) {

	}

	public void windowIconified(WindowEvent e) {

	}

	public void windowOpened(WindowEvent e) {

	}
	/**
	 * Launches the dialog on its own with no owner and no port list. The port box is therefore
	 * empty and connetti only asks the user to select a port. A failure to set the Metal look and
	 * feel is ignored.
	 */
	public static void main (String[] args)
	{
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (Exception e) {
			 
		}
		 QsDialog t=new QsDialog(null,null);
		 t.setVisible(true);
	}

}
