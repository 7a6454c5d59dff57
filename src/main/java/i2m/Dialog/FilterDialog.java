/*
 * Shows a modal dialog in which the user picks one of seven filter entries for every measured
 * channel, its d(...) counterpart, and the simulated and math channels, then saves those choices
 * as preferences. The constructor first builds a four-column grid of label and combo pairs, then
 * preselects each combo from the index stored for its ValueType. Apply reads the current mode from
 * the main frame and writes every combo's index back through DanasPreferences.setLunghezzaFiltro.
 * It then signals REFRESH_ALL on the DanasDataStructure singleton. Reset only moves the combos to
 * their first entry, and Exit closes the dialog without storing anything.
 */
package i2m.Dialog;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * The dialog listens to its own three buttons, so actionPerformed has to tell them apart by
 * comparing the event source with each button field.
 */
public class FilterDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * These are kept as fields rather than locals because actionPerformed matches the event source
	 * against them.
	 */
	JButton applicaB;
	JButton esciB;
	JButton resetB;

	/**
	 * There is one combo per channel, 44 in all. Each combo is tied to a ValueType twice: once in
	 * inizializza and once in the Apply branch. Both pairings must stay identical, or a choice
	 * would be read from one channel and stored under another. Plain names are the direct
	 * channels, the d-prefixed ones carry the d(...) labels, math1/math2 are labelled Sim.Rpm and
	 * Sim.Gear, and math_1 to math_10 take their names from getNomeMath.
	 */
	JComboBox speed1CB,speed2CB, rpmCB,analog1CB,analog2CB,analog3CB, analog4CB,analog5CB,analog6CB,analog7CB,analog8CB,
	math1CB,math2CB,ext1CB,ext2CB,dExt1CB,dExt2CB,ext3CB,ext4CB,dExt3CB,dExt4CB,math_1CB,math_2CB,math_3CB,math_4CB,
	math_5CB,math_6CB,math_7CB,math_8CB,math_9CB,math_10CB,
	dspeed1CB,dspeed2CB,drpmCB,danalog1CB,danalog2CB,danalog3CB, danalog4CB,danalog5CB,danalog6CB,danalog7CB,danalog8CB,gearsCB,RGearsCB;

	/**
	 * Every combo is built from this one array, so a stored index points to the same entry for
	 * every channel. Index 0 is "--", which Reset selects. Inserting or reordering entries changes
	 * what every previously stored index points to.
	 */
	String[] filterList = {"--","20Hz","10Hz","7Hz","5Hz","2Hz","1Hz"};

	/**
	 * Holds the owner frame given to the constructor; it is assigned only after the layout is
	 * built and sized.
	 */
	Frame padre;


	/**
	 * Creates a modal dialog owned by parent. costruisciInterfaccia must run before inizializza,
	 * because inizializza sets selections on the combos that costruisciInterfaccia creates;
	 * reversing the two calls would fail with a NullPointerException on the first combo.
	 */
	public FilterDialog (java.awt.Frame parent){
		super(parent, Language.string("Configurazione filtri"),true);
		costruisciInterfaccia();
		inizializza();
		this.pack();
		this.setResizable(true);
		// This fixed 650 by 750 size replaces the preferred size that pack just computed. The
		// window stays resizable, so the user can still change it.
		this.setSize(new Dimension(650,750));
		this.padre = parent;
	}


	/**
	 * Returns the display name of analog channel i, counting from 0. With no default session it
	 * falls back to generated names: i from 0 to 7 gives analog1 to analog8, and i of 8 or more
	 * gives EXT1 onward. For example, i=9 returns EXT2 and i=11 returns EXT4.
	 */
	public String getNomeAnalog(int i){
		if(DanasDataStructure.getInstance().getDefaultSession()==null){
			if(i<8){
				return "analog"+(i+1);
			}else{
				return "EXT"+(i-7);
			}
		}else{

			// With a session, the lookup is shifted to count from 1, so i=0 asks
			// getNomeAnalogici(1) and i=11 asks getNomeAnalogici(12).
			return DanasDataStructure.getInstance().getDefaultSession().getSessionSettings().getNomeAnalogici(i+1);
		}
	} 


	/**
	 * Builds the content pane as a BorderLayout: a grid of label and combo pairs in the centre,
	 * padding on three sides and the button row at the bottom. Channel names are read only once,
	 * while the labels are built here, so a name changed later does not show until a new dialog is
	 * created.
	 */
	public void costruisciInterfaccia (){

		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		this.setContentPane(pannelloPrincipale);

		applicaB = new JButton(Language.string("Applica"));
		// All three buttons report to this dialog; actionPerformed decides which one fired.
		applicaB.addActionListener(this);
		esciB = new JButton(Language.string("Esci"));
		esciB.addActionListener(this);
		resetB= new JButton(Language.string("Reset"));
		resetB.addActionListener(this);

		JPanel pannelloBottoni = new JPanel();
		pannelloBottoni.add(applicaB);
		pannelloBottoni.add(resetB);
		pannelloBottoni.add(esciB);
		pannelloBottoni.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

		JPanel pannelloCentrale = new JPanel();	

		// Each combo starts on the first entry of filterList until inizializza replaces that
		// selection with the stored value.
		speed1CB = new JComboBox(filterList);
		speed2CB = new JComboBox(filterList);
		rpmCB = new JComboBox(filterList);
		analog1CB = new JComboBox(filterList);
		analog2CB = new JComboBox(filterList);
		analog3CB = new JComboBox(filterList);
		analog4CB = new JComboBox(filterList);
		analog5CB = new JComboBox(filterList);
		analog6CB = new JComboBox(filterList);
		analog7CB = new JComboBox(filterList);
		analog8CB = new JComboBox(filterList);
		
		dspeed1CB = new JComboBox(filterList);
		dspeed2CB = new JComboBox(filterList);
		drpmCB = new JComboBox(filterList);
		danalog1CB = new JComboBox(filterList);
		danalog2CB = new JComboBox(filterList);
		danalog3CB = new JComboBox(filterList);
		danalog4CB = new JComboBox(filterList);
		danalog5CB = new JComboBox(filterList);
		danalog6CB = new JComboBox(filterList);
		danalog7CB = new JComboBox(filterList);
		danalog8CB = new JComboBox(filterList);
		gearsCB = new JComboBox(filterList);
		RGearsCB = new JComboBox(filterList);
		
		
		math1CB = new JComboBox(filterList);
		math2CB = new JComboBox(filterList);

		ext1CB = new JComboBox(filterList);
		ext2CB = new JComboBox(filterList);
		dExt1CB = new JComboBox(filterList);
		dExt2CB = new JComboBox(filterList);
		ext3CB = new JComboBox(filterList);
		ext4CB = new JComboBox(filterList);
		dExt3CB = new JComboBox(filterList);
		dExt4CB = new JComboBox(filterList);

		math_1CB = new JComboBox(filterList);
		math_2CB = new JComboBox(filterList);
		math_3CB = new JComboBox(filterList);
		math_4CB = new JComboBox(filterList);
		math_5CB = new JComboBox(filterList);
		math_6CB = new JComboBox(filterList);
		math_7CB = new JComboBox(filterList);
		math_8CB = new JComboBox(filterList);
		math_9CB = new JComboBox(filterList);
		math_10CB = new JComboBox(filterList);



		// The text is concatenated before Language.string is called, so for the channel labels the
		// string passed in already contains the name returned by getNomeAnalog.
		JLabel speed1Label = new JLabel(Language.string("Filtraggio vel1:"));
		JLabel speed2Label = new JLabel(Language.string("Filtraggio vel2:"));
		JLabel rpmLabel=new JLabel(Language.string("Filtraggio rpm:"));
		JLabel analog1Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(0)+":"));
		JLabel analog2Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(1)+":"));
		JLabel analog3Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(2)+":"));
		JLabel analog4Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(3)+":"));
		JLabel analog5Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(4)+":"));
		JLabel analog6Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(5)+":"));
		JLabel analog7Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(6)+":"));
		JLabel analog8Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(7)+":"));
		JLabel gearLabel=new JLabel(Language.string("Filtraggio marce:"));
		JLabel rgearLabel=new JLabel(Language.string("Filtraggio rapporto marce:"));
		
		JLabel dspeed1Label = new JLabel(Language.string("Filtraggio d(vel1):"));
		JLabel dspeed2Label = new JLabel(Language.string("Filtraggio d(vel2):"));
		JLabel drpmLabel=new JLabel(Language.string("Filtraggio d(rpm):"));
		JLabel danalog1Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(0)+"):"));
		JLabel danalog2Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(1)+"):"));
		JLabel danalog3Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(2)+"):"));
		JLabel danalog4Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(3)+"):"));
		JLabel danalog5Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(4)+"):"));
		JLabel danalog6Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(5)+"):"));
		JLabel danalog7Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(6)+"):"));
		JLabel danalog8Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(7)+"):"));
		
		
		JLabel math1Label = new JLabel(Language.string("Filtraggio Sim.Rpm:"));
		JLabel math2Label = new JLabel(Language.string("Filtraggio Sim.Gear:"));

		// Indexes 8 to 11 make getNomeAnalog return the four EXT names, for example EXT1 to EXT4
		// when no session is loaded.
		JLabel ext1Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(8)+":"));
		JLabel ext2Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(9)+":"));
		JLabel dExt1Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(8)+"):"));
		JLabel dExt2Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(9)+"):"));
		JLabel ext3Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(10)+":"));
		JLabel ext4Label = new JLabel(Language.string("Filtraggio "+getNomeAnalog(11)+":"));
		JLabel dExt3Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(10)+"):"));
		JLabel dExt4Label = new JLabel(Language.string("Filtraggio d("+getNomeAnalog(11)+"):"));

		// getNomeMath is called with indexes 0 to 9 for math_1 to math_10, always with false as
		// the second argument.
		JLabel math_1Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(0,false)+":"));
		JLabel math_2Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(1,false)+":"));
		JLabel math_3Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(2,false)+":"));
		JLabel math_4Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(3,false)+":"));
		JLabel math_5Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(4,false)+":"));
		JLabel math_6Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(5,false)+":"));
		JLabel math_7Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(6,false)+":"));
		JLabel math_8Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(7,false)+":"));
		JLabel math_9Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(8,false)+":"));
		JLabel math_10Label = new JLabel(Language.string("Filtraggio " +DanasPreferences.getNomeMath(9,false)+":"));

		// The grid has 22 rows and 4 columns, with 10 px horizontal and 6 px vertical gaps. The
		// adds below fill it exactly with 88 components: 3 speed/rpm rows, 8 analog rows, 4 EXT
		// rows, 1 gear row, 1 simulated row and 5 math rows. GridLayout places components in the
		// order they are added, row by row, so every row reads label, combo, label, combo. Adding
		// or removing a single component shifts every later cell.
		pannelloCentrale.setLayout(new GridLayout(22, 4,10,6));
		
		// Each of these rows puts a channel in the left half and its d(...) counterpart in the
		// right half.
		pannelloCentrale.add(speed1Label);
		pannelloCentrale.add(speed1CB);
		pannelloCentrale.add(dspeed1Label);
		pannelloCentrale.add(dspeed1CB);
		pannelloCentrale.add(speed2Label);
		pannelloCentrale.add(speed2CB);
		pannelloCentrale.add(dspeed2Label);
		pannelloCentrale.add(dspeed2CB);
		pannelloCentrale.add(rpmLabel);
		pannelloCentrale.add(rpmCB);
		pannelloCentrale.add(drpmLabel);
		pannelloCentrale.add(drpmCB);
		
		pannelloCentrale.add(analog1Label);
		pannelloCentrale.add(analog1CB);
		pannelloCentrale.add(danalog1Label);
		pannelloCentrale.add(danalog1CB);
		pannelloCentrale.add(analog2Label);
		pannelloCentrale.add(analog2CB);
		pannelloCentrale.add(danalog2Label);
		pannelloCentrale.add(danalog2CB);
		pannelloCentrale.add(analog3Label);
		pannelloCentrale.add(analog3CB);
		pannelloCentrale.add(danalog3Label);
		pannelloCentrale.add(danalog3CB);
		pannelloCentrale.add(analog4Label);
		pannelloCentrale.add(analog4CB);
		pannelloCentrale.add(danalog4Label);
		pannelloCentrale.add(danalog4CB);
		pannelloCentrale.add(analog5Label);
		pannelloCentrale.add(analog5CB);
		pannelloCentrale.add(danalog5Label);
		pannelloCentrale.add(danalog5CB);
		pannelloCentrale.add(analog6Label);
		pannelloCentrale.add(analog6CB);
		pannelloCentrale.add(danalog6Label);
		pannelloCentrale.add(danalog6CB);
		pannelloCentrale.add(analog7Label);
		pannelloCentrale.add(analog7CB);
		pannelloCentrale.add(danalog7Label);
		pannelloCentrale.add(danalog7CB);
		pannelloCentrale.add(analog8Label);
		pannelloCentrale.add(analog8CB);
		pannelloCentrale.add(danalog8Label);
		pannelloCentrale.add(danalog8CB);
		
		// The EXT rows follow the same pattern, using getNomeAnalog names 8 to 11 with their
		// d(...) counterparts.
		pannelloCentrale.add(ext1Label);
		pannelloCentrale.add(ext1CB);
		pannelloCentrale.add(dExt1Label);
		pannelloCentrale.add(dExt1CB);
		pannelloCentrale.add(ext2Label);
		pannelloCentrale.add(ext2CB);
		pannelloCentrale.add(dExt2Label);
		pannelloCentrale.add(dExt2CB);
		pannelloCentrale.add(ext3Label);
		pannelloCentrale.add(ext3CB);
		pannelloCentrale.add(dExt3Label);
		pannelloCentrale.add(dExt3CB);
		pannelloCentrale.add(ext4Label);
		pannelloCentrale.add(ext4CB);
		pannelloCentrale.add(dExt4Label);
		pannelloCentrale.add(dExt4CB);

		
		// Gears and gear ratio share one row; this row is not a direct and d(...) pair.
		pannelloCentrale.add(gearLabel);
		pannelloCentrale.add(gearsCB);
		pannelloCentrale.add(rgearLabel);
		pannelloCentrale.add(RGearsCB);

	
		// Sim.Rpm and Sim.Gear share the next row.
		pannelloCentrale.add(math1Label);
		pannelloCentrale.add(math1CB);
		pannelloCentrale.add(math2Label);
		pannelloCentrale.add(math2CB);

		// The math pairs are interleaved so the left half lists math 1 to 5 and the right half
		// lists math 6 to 10. For example, the first math row holds math_1 and math_6, and the
		// last holds math_5 and math_10.
		pannelloCentrale.add(math_1Label);
		pannelloCentrale.add(math_1CB);
		pannelloCentrale.add(math_6Label);
		pannelloCentrale.add(math_6CB);
		pannelloCentrale.add(math_2Label);
		pannelloCentrale.add(math_2CB);
		pannelloCentrale.add(math_7Label);
		pannelloCentrale.add(math_7CB);
		pannelloCentrale.add(math_3Label);
		pannelloCentrale.add(math_3CB);
		pannelloCentrale.add(math_8Label);
		pannelloCentrale.add(math_8CB);
		pannelloCentrale.add(math_4Label);
		pannelloCentrale.add(math_4CB);
		pannelloCentrale.add(math_9Label);
		pannelloCentrale.add(math_9CB);
		pannelloCentrale.add(math_5Label);
		pannelloCentrale.add(math_5CB);
		pannelloCentrale.add(math_10Label);
		pannelloCentrale.add(math_10CB);


		// Three 15 by 10 rigid areas pad the east, west and north edges. The grid sits in the
		// centre and the buttons at the bottom.
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(15,10)),BorderLayout.EAST);
		pannelloPrincipale.add(pannelloCentrale, BorderLayout.CENTER);
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(15,10)),BorderLayout.WEST);
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(15,10)),BorderLayout.NORTH);
		pannelloPrincipale.add(pannelloBottoni, BorderLayout.SOUTH);
	}

	/**
	 * Preselects each combo with the value stored for its ValueType and uses that value directly
	 * as the combo index. A stored value must therefore lie between -1 and 6: -1 clears the
	 * selection, and any other value outside that range makes setSelectedIndex throw
	 * IllegalArgumentException, which would escape the constructor. getLunghezzaFiltro is called
	 * with the ValueType alone; the mode argument appears only on the storing side.
	 */
	public void inizializza (){
		speed1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.SPEED1));
		speed2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.SPEED2));
		rpmCB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.RPM));
		analog1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG1));
		analog2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG2));
		analog3CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG3));
		analog4CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG4));
		analog5CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG5));
		analog6CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG6));
		analog7CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG7));
		analog8CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.ANALOG8));
		gearsCB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.GEARS));
		RGearsCB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.R_GEARS));
		
		// SIM1 and SIM2 back the combos labelled Sim.Rpm and Sim.Gear.
		math1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.SIM1));
		math2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.SIM2));

		ext1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.EXT1));
		ext2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.EXT2));
		ext3CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.EXT3));
		ext4CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.EXT4));

		
		// The d-prefixed ValueTypes fill the combos shown with d(...) labels.
		dspeed1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dSPEED1));
		dspeed2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dSPEED2));
		drpmCB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dRPM));
		danalog1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG1));
		danalog2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG2));
		danalog3CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG3));
		danalog4CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG4));
		danalog5CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG5));
		danalog6CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG6));
		danalog7CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG7));
		danalog8CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dANALOG8));
		
		dExt1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dEXT1));
		dExt2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dEXT2));
		dExt3CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dEXT3));
		dExt4CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.dEXT4));

		// Each math_n combo reads MATH_n, so math_1CB gets MATH_1 and math_10CB gets MATH_10.
		math_1CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_1));
		math_2CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_2));
		math_3CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_3));
		math_4CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_4));
		math_5CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_5));
		math_6CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_6));
		math_7CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_7));
		math_8CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_8));
		math_9CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_9));
		math_10CB.setSelectedIndex(DanasPreferences.getLunghezzaFiltro(ValueType.MATH_10));

	}


	/**
	 * The three buttons are checked with separate if statements rather than else-if. Because an
	 * event comes from only one button, at most one branch runs per click.
	 */
	public void actionPerformed (ActionEvent e){

		// Exit closes the dialog without storing, so any combo changes not yet applied are lost.
		if (e.getSource().equals (esciB))	
			dispose();

		// Apply stores all 44 selections and leaves the dialog open, so the user can keep
		// adjusting and apply again.
		if (e.getSource().equals (applicaB)){
			// The mode is fetched once and passed with every store. A null main frame from
			// getInstance() would make this line throw NullPointerException before anything is
			// stored.
			int modo=DanasDataStructure.getInstance().getMainFrame().getModoAttuale();
			System.out.println("indice selezionato="+analog6CB.getSelectedIndex());
			// Each call pairs a ValueType with the same combo that inizializza filled for it.
			// getSelectedIndex returns -1 when nothing is selected, and that value is passed on
			// unchanged.
			DanasPreferences.setLunghezzaFiltro(ValueType.SPEED1, speed1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.SPEED2, speed2CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.RPM, rpmCB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG1, analog1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG2, analog2CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG3, analog3CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG4, analog4CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG5, analog5CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG6, analog6CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG7, analog7CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.ANALOG8, analog8CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.GEARS, gearsCB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.R_GEARS, RGearsCB.getSelectedIndex(),modo);
			
			
			DanasPreferences.setLunghezzaFiltro(ValueType.dSPEED1, dspeed1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dSPEED2, dspeed2CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dRPM, drpmCB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG1, danalog1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG2, danalog2CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG3, danalog3CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG4, danalog4CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG5, danalog5CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG6, danalog6CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG7, danalog7CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dANALOG8, danalog8CB.getSelectedIndex(),modo);

			// SIM1 and SIM2 take the indexes of the Sim.Rpm and Sim.Gear combos, matching the
			// pairing used when reading.
			DanasPreferences.setLunghezzaFiltro(ValueType.SIM1, math1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.SIM2, math2CB.getSelectedIndex(),modo);

			DanasPreferences.setLunghezzaFiltro(ValueType.EXT1, ext1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.EXT2, ext2CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dEXT1, dExt1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dEXT2, dExt2CB.getSelectedIndex(),modo);

			DanasPreferences.setLunghezzaFiltro(ValueType.EXT3, ext3CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.EXT4, ext4CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dEXT3, dExt3CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.dEXT4, dExt4CB.getSelectedIndex(),modo);

			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_1, math_1CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_2, math_2CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_3, math_3CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_4, math_4CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_5, math_5CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_6, math_6CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_7, math_7CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_8, math_8CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_9, math_9CB.getSelectedIndex(),modo);
			DanasPreferences.setLunghezzaFiltro(ValueType.MATH_10, math_10CB.getSelectedIndex(),modo);
			
		
			// Signalled once, after every store, so the change is announced only when all 44
			// values are in place rather than after each one.
			DanasDataStructure.getInstance().setChange(ChangeType.REFRESH_ALL);

		}

		// Reset selects index 0, the "--" entry, in every combo, but only on screen. Preferences
		// keep their old values until Apply is pressed, so pressing Reset and then Exit leaves the
		// stored settings untouched.
		if (e.getSource().equals (resetB)){
			
			speed1CB.setSelectedIndex(0);
			speed2CB.setSelectedIndex(0);
			rpmCB.setSelectedIndex(0);
			analog1CB.setSelectedIndex(0);
			analog2CB.setSelectedIndex(0);
			analog3CB.setSelectedIndex(0);
			analog4CB.setSelectedIndex(0);
			analog5CB.setSelectedIndex(0);
			analog6CB.setSelectedIndex(0);
			analog7CB.setSelectedIndex(0);
			analog8CB.setSelectedIndex(0);
			gearsCB.setSelectedIndex(0);
			RGearsCB.setSelectedIndex(0);
			
			
			// The d(...) combos are reset with the same index 0 as the direct ones.
			dspeed1CB.setSelectedIndex(0);
			dspeed2CB.setSelectedIndex(0);
			drpmCB.setSelectedIndex(0);
			danalog1CB.setSelectedIndex(0);
			danalog2CB.setSelectedIndex(0);
			danalog3CB.setSelectedIndex(0);
			danalog4CB.setSelectedIndex(0);
			danalog5CB.setSelectedIndex(0);
			danalog6CB.setSelectedIndex(0);
			danalog7CB.setSelectedIndex(0);
			danalog8CB.setSelectedIndex(0);

			math1CB.setSelectedIndex(0);
			math2CB.setSelectedIndex(0);

			// The EXT combos and their d(...) counterparts are reset as well, so all 44 combos
			// return to the first entry.
			ext1CB.setSelectedIndex(0);
			ext2CB.setSelectedIndex(0);

			dExt1CB.setSelectedIndex(0);
			dExt2CB.setSelectedIndex(0);
			
			ext3CB.setSelectedIndex(0);
			ext4CB.setSelectedIndex(0);

			dExt3CB.setSelectedIndex(0);
			dExt4CB.setSelectedIndex(0);

			
			// The ten math combos are reset last; their on-screen order in the grid does not
			// matter here.
			math_1CB.setSelectedIndex(0);
			math_2CB.setSelectedIndex(0);
			math_3CB.setSelectedIndex(0);
			math_4CB.setSelectedIndex(0);
			math_5CB.setSelectedIndex(0);
			math_6CB.setSelectedIndex(0);
			math_7CB.setSelectedIndex(0);
			math_8CB.setSelectedIndex(0);
			math_9CB.setSelectedIndex(0);
			math_10CB.setSelectedIndex(0);

		}

	}
}
