/*
 * A non-modal Swing dialog for building a list of settings keyed by distance along the default
 * lap, each holding up to five indices for one of six bike types. Each setting stores the typed
 * distance and a GPS-based distance, which `calcolaSpazioGps` derives by integrating the SPEED1
 * channel. When a parameter button is active, `aggiornaDdsMappa` writes the chosen parameter into
 * the session's DDS channel for every GPS sample of the lap, and the 2D map is coloured by that
 * channel. A `SincronizzatoreMappaGraficoVideo` links the dialog's distance field with the shared
 * cursor in both directions. Settings can be exported to and imported from a `dynamicMap.dds` text
 * file.
 */
package i2m.Dialog;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.Language;
import i2m.MainFrame;
import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.mappa.Mappa2D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Classe che gestisce la finestra "Modifica dinamica parametri".
 */
public class CurvaCurvaDialog extends JDialog implements
ActionListener, ChangeListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;
	private JButton addB, esciB, rimuoviB, esportaB, importaB;
	private JButton parameter1B, parameter2B, parameter3B, parameter4B, parameter5B ;
	/**
	 * Display rows for the list; every edit rebuilds it from `elencoSettaggi` after sorting, so
	 * row i always shows setting i.
	 */
	private DefaultListModel elencoSettoriLM;/*modello della lista principale*/
	private JFormattedTextField spazioTF;
	private JTextField nomeTF;
	private JLabel posizioneLabel, parametro1Label, parametro2Label, parametro3Label;
	private JLabel parametro4Label, parametro5Label, mostraLabel, tipoMotoLabel, nomeLabel;
	/**
	 * Set only by `setMultisincro`; `impostaCursore` dereferences it, so that call must come
	 * before any list selection moves the cursor.
	 */
	private SincronizzatoreMappaGraficoVideo multiSincro;
	private MainFrame padre;
	//lista principale
	private JList list;
	/**
	 * Its selected index (0–5) picks the branch in `setTipoMoto`, `getStringParametro` and
	 * `getValoreParametro`, and it is written to and read from the `DDS_T` line of the file.
	 */
	private JComboBox comboMoto;
	private JComboBox comboParameter1, comboParameter2, comboParameter3, comboParameter4, comboParameter5;
	//parametro da mostrare su mappa
	private int mostraAttuale = -1; 
	//elenco settaggi per curva della dinamica
	private Vector<SettaggioCurva> elencoSettaggi;

	//Tipi di moto possibili.
	public enum KindOfBike {
		ZX10R_2016
	}

	
	/*******************************************************************************************************/
	public CurvaCurvaDialog(MainFrame owner) {
		// The final `false` makes the dialog non-modal, so the map and graph stay usable while it
		// is open.
		super(owner, Language.string( Language.string("Modifica dinamica dei parametri")),false);
		// The window close button does nothing; only the exit button runs the cleanup that turns
		// the map colouring off before disposing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		padre = owner;
		elencoSettoriLM = new DefaultListModel();

		elencoSettoriLM.clear();

		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		this.setContentPane(pannelloPrincipale);

		//COMBO BOX PRINCIPALI

		//Creazione di tutte le liste a tendina.
		comboParameter1 = new JComboBox();
		comboParameter1.setEditable(false);
		comboParameter2 = new JComboBox();
		comboParameter2.setEditable(false);
		comboParameter3 = new JComboBox();
		comboParameter3.setEditable(false);
		comboParameter4 = new JComboBox();
		comboParameter4.setEditable(false);
		comboParameter5 = new JComboBox();
		comboParameter5.setEditable(false);

		//PULSANTI PRINCIPALI
		
		//Creo gli oggetti JButton
		parameter1B = new JButton(Language.string("Parameter 1"));
		parameter1B.addActionListener(this);
		parameter2B = new JButton(Language.string("Parameter 2"));
		parameter2B.addActionListener(this);
		parameter3B = new JButton(Language.string("Parameter 3"));
		parameter3B.addActionListener(this);
		parameter4B = new JButton(Language.string("Parameter 4"));
		parameter4B.addActionListener(this);
		parameter5B = new JButton(Language.string("Parameter 5"));
		parameter5B.addActionListener(this);
		//*****************************************************
		//*****************************************************
		addB = new JButton(Language.string("Aggiungi/Modifica"));
		addB.addActionListener(this);
		esciB = new JButton(Language.string("Esci"));
		esciB.addActionListener(this);
		rimuoviB = new JButton(Language.string("Rimuovi"));
		rimuoviB.addActionListener(this);
		//*****************************************************
		//*****************************************************

		//Label descrittive fisse
		posizioneLabel = new JLabel(Language.string("    Posizione (m):"));
		parametro1Label = new JLabel("    Parameter 1:");
		parametro2Label = new JLabel("    Parameter 2:");
		parametro3Label = new JLabel("    Parameter 3:");
		parametro4Label = new JLabel("    Parameter 4:");
		parametro5Label = new JLabel("    Parameter 5:");
		//*****************************************************
		//*****************************************************
		tipoMotoLabel = new JLabel(Language.string("    Tipo di moto:"));
		//*****************************************************
		//*****************************************************
		mostraLabel = new JLabel(Language.string("  Mostra su mappa:"));
		nomeLabel = new JLabel(Language.string("  Nome settaggio:"));
		
		//Campi testo di input
		esportaB = new JButton(Language.string("Esporta"));
		esportaB.addActionListener(this);
		importaB = new JButton(Language.string("Importa"));
		importaB.addActionListener(this);
		// US locale, no grouping and no fraction digits keep the field text a plain integer, which
		// `aggiungiSettaggio` parses with `Integer.valueOf`.
		NumberFormat TFormat = NumberFormat.getNumberInstance(Locale.US);
		TFormat.setMaximumIntegerDigits(10);
		TFormat.setMaximumFractionDigits(0);
		TFormat.setGroupingUsed(false);
		spazioTF = new JFormattedTextField(TFormat);
		spazioTF.setValue(0);
		nomeTF = new JTextField(13);

		//Setto il valore dei campi
		spazioTF.setHorizontalAlignment(JTextField.RIGHT);
		nomeTF.setText("nome");
		nomeTF.setHorizontalAlignment(JTextField.RIGHT);

		
		//RAGGRUPPAMENTO DEI COMPONENTI IN PANNELLI
		
		//Creo i pannelli
		JPanel pannelloBottoni = new JPanel();
		JPanel pannelloTesto = new JPanel();
		JPanel pannelloImportazione = new JPanel();
		JPanel pannelloMostra = new JPanel();

		// The listener is attached before items are added, and adding the first item selects it,
		// so `actionPerformed` can run during construction; `elencoSettaggi` is still null then,
		// which is why that branch checks for null.
		comboMoto = new JComboBox();
		comboMoto.setEditable(false);
		comboMoto.addActionListener(this);
		//*************************************************
		//*************************************************
		comboMoto.addItem("Kawasaki ZX10R 2016");
		comboMoto.addItem("BMW S1000RR 2015");
		comboMoto.addItem("Yamaha R1/R1M (15-19)");
		comboMoto.addItem("Yamaha R1/R1M 2020");
		comboMoto.addItem("Honda CBR 2020 (No HRC)");
		comboMoto.addItem("Ducati V4");
		
		//*************************************************
		//*************************************************
		//Setto di default una moto.
		comboMoto.setSelectedIndex(0);

		//Pannello Mostra
		GridLayout mostraLayout = new GridLayout(1,6,2,2);
		pannelloMostra.setLayout(mostraLayout);
		pannelloMostra.add(mostraLabel);
		pannelloMostra.add(parameter1B);
		pannelloMostra.add(parameter2B);
		pannelloMostra.add(parameter3B);
		pannelloMostra.add(parameter4B);
		pannelloMostra.add(parameter5B);

		//Pannello Bottoni
		GridLayout bottoniLayout = new GridLayout(1,3,2,2);
		pannelloBottoni.setLayout(bottoniLayout);
		pannelloBottoni.add(addB);
		pannelloBottoni.add(rimuoviB);
		pannelloBottoni.add(esciB);
		Border bordo = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		pannelloBottoni.setBorder(bordo);

		//Pannello Esporta importa
		GridLayout importazioneLayout = new GridLayout(1,2,2,2);
		pannelloImportazione.setLayout(importazioneLayout);
		pannelloImportazione.add(importaB);
		pannelloImportazione.add(esportaB);

		Border bordo2= BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		pannelloImportazione.setBorder(bordo2);

		//Pannello Testo
		GridLayout posizioneLayout = new GridLayout(9,2,2,2);
		pannelloTesto.setLayout(posizioneLayout);
		pannelloTesto.add(posizioneLabel);
		pannelloTesto.add(spazioTF);
		pannelloTesto.add(parametro1Label);
		pannelloTesto.add(comboParameter1);
		pannelloTesto.add(parametro2Label);
		pannelloTesto.add(comboParameter2);
		pannelloTesto.add(parametro3Label);
		pannelloTesto.add(comboParameter3);
		pannelloTesto.add(parametro4Label);
		pannelloTesto.add(comboParameter4);
		pannelloTesto.add(parametro5Label);
		pannelloTesto.add(comboParameter5);
		pannelloTesto.add(tipoMotoLabel);
		pannelloTesto.add(comboMoto);
		pannelloTesto.add(nomeLabel);
		pannelloTesto.add(nomeTF);		
		
		//******************************************************************************************************
		//******************************************************************************************************
		//ELENCO SETTAGGI
		//******************************************************************************************************
		
		//Creo la lista e li associo i pannelli che la conterranno.
		list = new JList(elencoSettoriLM);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.VERTICAL);
		//UN FONT CHE RENDE L'IDEA DI CARATTERE FISSO
		list.setFont(new Font("Courier", Font.PLAIN, 13));
		list.addListSelectionListener(this);
		JScrollPane listScroller = new JScrollPane(list);
		listScroller.setPreferredSize(new Dimension(150, 100));
		listScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		//PANNELLO COME AGGREGATORE DEI SINGOLI
		JPanel pannelloLista = new JPanel(new BorderLayout());
		pannelloLista.add(pannelloMostra,BorderLayout.NORTH);
		pannelloLista.add(listScroller,BorderLayout.CENTER);
		pannelloLista.add(pannelloTesto,BorderLayout.SOUTH);

		pannelloPrincipale.add(pannelloImportazione,BorderLayout.NORTH);
		pannelloPrincipale.add(pannelloLista,BorderLayout.CENTER);
		pannelloPrincipale.add(pannelloBottoni,BorderLayout.SOUTH);

		// This fills the parameter combos and labels for type 0 explicitly, matching the selection
		// made above.
		setTipoMoto(0);

		this.pack();
		this.setSize(new Dimension(750, 600));
		//******************************************************************************************************

		elencoSettaggi = new Vector<SettaggioCurva>();

		// Without a default lap the dialog is still built and shown, but the distance conversions
		// below return 0 and the map functions refuse to run.
		if(DanasDataStructure.getInstance().getDefaultLap()==null){
			JOptionPane.showMessageDialog(null, Language.string("Nessun giro di default presente"),                   		
					Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
			return;
		}


		double spazio = DanasDataStructure.getInstance().getDefaultLap().getDistanceCovered(DataType.GPS);
		spazio= DanasDataStructure.getInstance().getDefaultLap().getDistanceCovered(DataType.VALUE);
		
		
	}//costruttore

	/**
	 * Attiva o disattiva la colorazione della mappa secondo il canale DDS.
	 * 
	 * @param ddsOn
	 */
	public void configuraMappaDDS(boolean ddsOn) {

		// With `ddsOn` true, the map is switched to colour mode 1 on the DDS channel; otherwise it
		// goes back to mode 0 and its tracks are redrawn.
		Mappa2D mappa = DanasDataStructure.getInstance().getMainFrame().getMappa();

		if(ddsOn) {

			// Colouring needs exactly one visible track, a display mode other than 1, and a
			// default lap; if any of these fails, the selection is reset so the buttons and map
			// state agree.
			if(mappa.getNumeroTracciati()!=1 || mappa.getModoVisualizzazioni()==1 ||                                                                      
					DanasDataStructure.getInstance().getDefaultLap()==null) {

				JOptionPane.showMessageDialog(null, Language.string("Funzione mappa disponibile solo in modalità giri e con solo il giro di default visualizzato."),                   		
						Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);

				mostraAttuale = -1;
				this.aggiornaPulsanti();
				mappa.setModoColore(0);
				mappa.aggiornaTracciati();
				return;
			}
			mappa.setCanale(ValueType.DDS.ordinal());
			mappa.setModoColore(1);
			// This runs after the channel and mode are set, so the visible laps are redrawn using
			// the DDS colouring.
			mappa.scegliGiriVisibili();
		} else {
			mappa.setModoColore(0);
			mappa.aggiornaTracciati();

		}


	}

	/**
	 * Aggiorna la mappa dinamica.
	 *
	 */
	private void aggiornaDdsMappa() {

		// If no parameter is shown, nothing is written to the DDS channel.
		if(mostraAttuale==-1)
			return;

		Mappa2D mappa = DanasDataStructure.getInstance().getMainFrame().getMappa();

		// The same preconditions as in `configuraMappaDDS` are checked again, because the map can
		// change while the dialog is open.
		if(mappa.getNumeroTracciati()!=1 || mappa.getModoVisualizzazioni()==1 ||                
				DanasDataStructure.getInstance().getDefaultLap()==null) {
			JOptionPane.showMessageDialog(null, Language.string("Funzione mappa disponibile solo in modalità giri e con solo il giro di default visualizzato."),
					Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);

			mostraAttuale = -1;
			this.aggiornaPulsanti();
			mappa.setModoColore(0);
			mappa.aggiornaTracciati();
			return;
		} else {

			//Recupero il giro default.
			DanasLap l = DanasDataStructure.getInstance().getDefaultLap();
			DanasSession session = l.getSession();

			//Trovo gli indici di inizio e fine del giro sui dati di velocita'.
			int indiceInizioGps = session.getIndiceAtTime(ValueType.VEL_GPS, l.getStart(), BoundLap.NEXT);
			int indiceFineGps = session.getIndiceAtTime(ValueType.VEL_GPS, l.getEnd(), BoundLap.PREVIOUS);
			//Dimensione del vettore
			int dimensione = indiceFineGps-indiceInizioGps+1;

			// A lap covering one GPS sample or fewer leaves the DDS channel and the map untouched.
			if(dimensione<=1)
				return;

			//Scorro i punti del giro.
			double tempo, spazio;
			for(int i=0;i<dimensione;i++) {

				// The time of sample k is the channel start time plus k·100/frequency, the same
				// time base used by `getIndiceAtTime`.
				tempo = session.getTempoIniziale(ValueType.VEL_GPS)+
						(indiceInizioGps+i)*100/session.getFrequenzaCanale(ValueType.VEL_GPS);
				//Trovo lo spazio dell'i-esimo punto nel giro.
				spazio = l.getSpazioAtTime(tempo, BoundLap.NEAREST);

				//caso spazio minore del primo.

				/**********************************************************************************************/
				//APPLICO SU TUTTO IL DDS GIRO UNA VOLTA PER TUTTE
				/**********************************************************************************************/
				//SETTAGGIO X IN MAPPA
				if((elencoSettaggi.size()>=1)&&(spazio<elencoSettaggi.get(0).getSpazioGps())){
					// This is the last index after sorting; this branch runs only when the list is
					// not empty.
					int ultimo = elencoSettaggi.size()-1;

					switch(mostraAttuale){
					case 0:
						session.scriviDDS(getValoreParametro(1,elencoSettaggi.get(ultimo).getParametroUno()), indiceInizioGps+i);
						break;
					case 1:
						session.scriviDDS(getValoreParametro(2,elencoSettaggi.get(ultimo).getParametroDue()), indiceInizioGps+i);
						break;
					case 2:
						session.scriviDDS(getValoreParametro(3,elencoSettaggi.get(ultimo).getParametroTre()), indiceInizioGps+i);
						break;
					case 3:
						session.scriviDDS(getValoreParametro(4,elencoSettaggi.get(ultimo).getParametroQuattro()), indiceInizioGps+i);
						break;
					case 4:
						session.scriviDDS(getValoreParametro(5,elencoSettaggi.get(ultimo).getParametroCinque()), indiceInizioGps+i);
						break;
					}

				}

				//caso spazio compreso / maggiore del primo.

				/***************************************************************************************************************************/
				//TRANNE SE C'E' UN VALORE X IN QUEGLI INDICI PRECIS E NEL CASO LO SOVRASCRIVERE INVECE DI APPLICARE VALORE GLOBALE
				/***************************************************************************************************************************/

				//cerco tra i settaggi quello corrente

				for(int j =0; j< elencoSettaggi.size();j++){
					if(spazio>= elencoSettaggi.get(j).getSpazioGps()){
						//VALUTA I PARAMETRI DI QUEL SETTAGGIO E USA QUELLI IN SESSIONE

						switch(mostraAttuale){
						case 0:
							session.scriviDDS(getValoreParametro(1,elencoSettaggi.get(j).getParametroUno()), indiceInizioGps+i);
							break;
						case 1:
							session.scriviDDS(getValoreParametro(2,elencoSettaggi.get(j).getParametroDue()), indiceInizioGps+i);
							break;
						case 2:
							session.scriviDDS(getValoreParametro(3,elencoSettaggi.get(j).getParametroTre()), indiceInizioGps+i);
							break;
						case 3:
							session.scriviDDS(getValoreParametro(4,elencoSettaggi.get(j).getParametroQuattro()), indiceInizioGps+i);
							break;
						case 4:
							session.scriviDDS(getValoreParametro(5,elencoSettaggi.get(j).getParametroCinque()), indiceInizioGps+i);
							break;
						}
						
					}
				}


			}

			// This redraws with the DDS values just written; it runs only when at least one sample
			// was processed.
			mappa.scegliGiriVisibili();

		}

	}

	/**
	 * Calcola la distanza in metri in base ai dati di Velocita1.
	 * @param tempo
	 * @return
	 */
	private double calcolaSpazioVel1(double tempo) {
		// Turns a cursor time into metres by integrating SPEED1 over the default lap; it returns 0
		// when there is no lap, no SPEED1 frequency, a lap of one sample or fewer, or a negative
		// time.
		if(DanasDataStructure.getInstance().getDefaultLap()==null)
			return 0;

		//Recupero il giro default.
		DanasLap l = DanasDataStructure.getInstance().getDefaultLap();
		DanasSession session = l.getSession();

		if(session.getFrequenzaCanale(ValueType.SPEED1)==0)
			return 0;

		//Trovo gli indici di inizio e fine del giro sui dati di velocita'.
		int indiceInizioSpeed = session.getIndiceAtTime(ValueType.SPEED1, l.getStart(), BoundLap.NEXT);
		int indiceFineSpeed = session.getIndiceAtTime(ValueType.SPEED1, l.getEnd(), BoundLap.PREVIOUS);
		//Dimensione del vettore
		int dimensione = indiceFineSpeed-indiceInizioSpeed+1;

		if(dimensione<=1)
			return 0;

		if(tempo<0)
			return 0;

		//Scorro i punti del giro.
		double tempoSpeed, vel, spazio;
		// Each sample adds (km/h ÷ 3.6)·deltaT/100 metres, which equals (m/s)/frequency. Example:
		// 10 Hz and 36 km/h give deltaT = 10, so 10·10/100 = 1 m per sample.
		double distanza=0, deltaT = 100/session.getFrequenzaCanale(ValueType.SPEED1);

		//Scorro i punti del giro.
		for(int i=0;i<dimensione;i++) {

			tempoSpeed = session.getTempoIniziale(ValueType.SPEED1)+
					(indiceInizioSpeed+i)*100/session.getFrequenzaCanale(ValueType.SPEED1);

			//Trovo la velocita dell'i-esimo punto nel giro.
			vel = session.getDatoAtTime(ValueType.SPEED1, tempoSpeed, BoundLap.NEAREST, true);
			//Calcolo gli spazi
			vel = vel/3.6;
			// If the target time lies beyond the lap's end, the loop ends with the whole lap's
			// distance.
			spazio = deltaT*vel/100;
			distanza+=spazio;

			
			// tempo is taken relative to the lap start in lap view and relative to the telemetry
			// start in graph view. The sample that reaches it is counted before stopping, so the
			// result can overshoot by one step.
			if (tempoSpeed>=tempo+(DanasDataStructure.getInstance().getMainFrame().getVisualizzazioneGrafico() ? session.getStartTelemetryTime() : l.getStart()))
				break;
		}

		return distanza;

	}


	/**
	 * Imposta il cursore a una certa distanza.
	 * 
	 * @param metri
	 */
	public void impostaCursore(int metri) {

		// Works as the inverse of `calcolaSpazioVel1`: it integrates SPEED1 until the target
		// distance is reached and moves the shared cursor to that sample's time.
		if(DanasDataStructure.getInstance().getDefaultLap()==null)
			return;

		//Recupero il giro default.
		DanasLap l = DanasDataStructure.getInstance().getDefaultLap();
		DanasSession session = l.getSession();

		if(session.getFrequenzaCanale(ValueType.SPEED1)==0)
			return;

		//Trovo gli indici di inizio e fine del giro sui dati di velocita'.
		int indiceInizioSpeed = session.getIndiceAtTime(ValueType.SPEED1, l.getStart(), BoundLap.NEXT);
		int indiceFineSpeed = session.getIndiceAtTime(ValueType.SPEED1, l.getEnd(), BoundLap.PREVIOUS);
		//Dimensione del vettore
		int dimensione = indiceFineSpeed-indiceInizioSpeed+1;

		if(dimensione<=1)
			return;

		//Scorro i punti del giro.
		double tempoSpeed, vel, spazio;
		// `tempo` stays 0 if the distance is never reached, so a target beyond the lap length
		// moves the cursor to time 0.
		double distanza=0, deltaT = 100/session.getFrequenzaCanale(ValueType.SPEED1);
		double tempo = 0;
		//Scorro i punti del giro.
		for(int i=0;i<dimensione;i++) {

			tempoSpeed = session.getTempoIniziale(ValueType.SPEED1)+
					(indiceInizioSpeed+i)*100/session.getFrequenzaCanale(ValueType.SPEED1);

			//Trovo la velocita dell'i-esimo punto nel giro.
			vel = session.getDatoAtTime(ValueType.SPEED1, tempoSpeed, BoundLap.NEAREST, true);
			//Calcolo gli spazi
			vel = vel/3.6;
			spazio = deltaT*vel/100;
			distanza+=spazio;

			
			// The time is measured from the lap start in lap view and from the telemetry start in
			// graph view, the same base `calcolaSpazioVel1` adds back.
			if (distanza>=metri){
				if(!DanasDataStructure.getInstance().getMainFrame().getVisualizzazioneGrafico())
					tempo = tempoSpeed-l.getStart(); 
				else 
					tempo = tempoSpeed-session.getStartTelemetryTime();
				
				break;
				}


		}//Fine of For

		// The time is cut to an int before being handed to the synchronizer. Setting the update
		// flag makes the synchronizer propagate the new position.
		multiSincro.setPosizioneCursore((int)tempo);
		multiSincro.setAggiornaPosizioneCursore(true);
	}


	/**
	 * Collega il sincronizzatore e verifica che la mappa sia in una modalita' compatibile.
	 */
	public void setMultisincro(SincronizzatoreMappaGraficoVideo multi) {
		// Registering here makes `stateChanged` receive cursor moves; this also stores the
		// reference needed by `impostaCursore`.
		multiSincro = multi;
		multiSincro.addChangeListener(this);
		Mappa2D mappa = DanasDataStructure.getInstance().getMainFrame().getMappa();
		// If the map is not in single-lap mode with a default lap, the dialog is disposed right
		// after the listener is registered.
		if(mappa.getNumeroTracciati()!=1 || mappa.getModoVisualizzazioni()==1 ||                
				DanasDataStructure.getInstance().getDefaultLap()==null) {
			JOptionPane.showMessageDialog(null, Language.string("Funzione disponibile solo in modalità giri e con solo il giro di default visualizzato."),
					Language.string("Attenzione"),JOptionPane.WARNING_MESSAGE);
			this.dispose();

		}

	}


	/**
	 * Imposta il parametro attualmente visualizzato sulla mappa dinamica
	 * 
	 * @param pulsante
	 */
	private void setMostraAttuale(int pulsante) {

		// -1 clears the selection; the switch below has no case for it, so the value stays -1.
		if(pulsante == -1)
			mostraAttuale = -1;

		switch(pulsante) {
		/*************************************************************************************************************/
		//RAGGRUPPA TUTTI I 5 ELEMENTI POSSIBILI
		/*************************************************************************************************************/
		case 0:
			// Pressing the button that is already active turns it off, so each button toggles.
			// Example: `mostraAttuale` 0 and button 0 → -1; `mostraAttuale` 2 and button 0 → 0.
			if(mostraAttuale == 0)
				mostraAttuale = -1;
			else
				mostraAttuale = 0;

			break;

		case 1:
			if(mostraAttuale == 1)
				mostraAttuale = -1;
			else
				mostraAttuale = 1;
			break;

		case 2:
			if(mostraAttuale == 2)
				mostraAttuale = -1;
			else
				mostraAttuale = 2;
			break;

		case 3:
			if(mostraAttuale == 3)
				mostraAttuale = -1;
			else
				mostraAttuale = 3;
			break;
		case 4:
			if(mostraAttuale == 4)
				mostraAttuale = -1;
			else
				mostraAttuale = 4;
			break;

		}

		// Map colouring follows the new state, and if the map check fails, `configuraMappaDDS`
		// itself resets `mostraAttuale` to -1.
		if(mostraAttuale!=-1)
			configuraMappaDDS(true);
		else
			configuraMappaDDS(false);

		aggiornaPulsanti();

	}


	/**
	 * Aggiorna il pulsante attivo nel pannello mappa.
	 */
	public void aggiornaPulsanti() {
		// All five buttons are cleared first, so that at most one is highlighted afterwards.
		parameter1B.setSelected(false);
		parameter2B.setSelected(false);
		parameter3B.setSelected(false);
		parameter4B.setSelected(false);
		parameter5B.setSelected(false);
		parameter1B.setBackground(null);
		parameter2B.setBackground(null);
		parameter3B.setBackground(null);
		parameter4B.setBackground(null);
		parameter5B.setBackground(null);
		
		/*************************************************************************************************************/
		//RAGGRUPPA TUTTI I 5 ELEMENTI POSSIBILI
		/*************************************************************************************************************/

		switch(mostraAttuale) {

		case 0:
			parameter1B.setSelected(true);
			parameter1B.setBackground(new Color(0.52f, 0.61f, 0.69f, 1.0f));
			break;
		case 1:
			parameter2B.setSelected(true);
			parameter2B.setBackground(new Color(0.52f, 0.61f, 0.69f, 1.0f));
			break;
		case 2:
			parameter3B.setSelected(true);
			parameter3B.setBackground(new Color(0.52f, 0.61f, 0.69f, 1.0f));
			break;
		case 3:
			parameter4B.setSelected(true);
			parameter4B.setBackground(new Color(0.52f, 0.61f, 0.69f, 1.0f));
			break;
		case 4:
			parameter5B.setSelected(true);
			parameter5B.setBackground(new Color(0.52f, 0.61f, 0.69f, 1.0f));
			break;

		}
	}

	
	

	//FUNZIONE DI ESPORTAZIONE********************************************************************************************************
	
	public void esporta() {
		// Writes to a fixed file name, `dynamicMap.dds`, inside a folder the user picks, not to a
		// file chosen by name.
		int result = 0;

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		//Recupero l'ultima cartella cui ho salvato un file dds.
		String s = DanasPreferences.getPrefDirectory(DanasPreferences.EXPORTDDS);
		if(s !=null)
			fileChooser.setCurrentDirectory(new File(s));

		result = fileChooser.showSaveDialog(this);

		if (result == JFileChooser.APPROVE_OPTION) {

			// `toString` of the chosen folder is used as the parent path, and the path is made
			// absolute before the checks below.
			File f = new File(fileChooser.getSelectedFile().toString(),"dynamicMap.dds");
			if(!f.isAbsolute())
				f = new File(f.getAbsolutePath());

			//Se il file e' esistente chiede se sovrascrivere.
			if(f.exists() && f.canWrite()) {
				int resultSovrascrivo = JOptionPane.showConfirmDialog(this, Language.string("Sovrascrivere il file esistente?"), 
						Language.string("ATTENZIONE"), JOptionPane.YES_NO_OPTION);

				if(resultSovrascrivo == JOptionPane.CLOSED_OPTION || resultSovrascrivo == JOptionPane.NO_OPTION)
					return;

			} else if(f.exists() || !f.getParentFile().exists() || !f.getParentFile().isDirectory() || !f.getParentFile().canWrite()) {
				JOptionPane.showMessageDialog(this, Language.string("Nome del file o percorso non valido"), 
						Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
				return;
			} 



			try {

				PrintWriter out = 
					new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));

				// File layout: a name line, then a type line, then one line per setting in list
				// order; `importa` reads each kind by its prefix.
				out.println("DDS_N,"+nomeTF.getText()+",");

				//TIPO DI MOTO
				out.println("DDS_T,"+comboMoto.getSelectedIndex()+",");


				for(int i=0;i<elencoSettaggi.size();i++)
					out.println(elencoSettaggi.get(i).getStringa());


				// The writer is closed only on this path; the success message follows.
				out.close();
				JOptionPane.showMessageDialog(this, Language.string("Mappa dinamica salvata correttamente"),Language.string("INFO"), JOptionPane.INFORMATION_MESSAGE);

			} catch  (IOException ex) {

				JOptionPane.showMessageDialog(this, Language.string( "Percorso non valido" ),Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}

		}

	}

	//**********************************************************************************************************************************

	/**
	 * Metodo collegato a JList, riporta nei campi di input il settaggio selezionato
	 * e sposta il cursore alla sua posizione.
	 *@param index indice del settaggio nella lista.
	 */
	public void modificaSettaggio(int index) {

		// An index of -1 means no selection and changes nothing.
		if(index==-1)
			return;
		//convertto il corrispente indice contenuto in un vettore;
		String s=""+elencoSettaggi.get(index).getSpazio();

		//Seto il valore nel campo
		spazioTF.setText(s);
		try{

			/*************************************************************************************************************/
			//RAGGRUPPA TUTTI I 5 ELEMENTI POSSIBILI 
			/*************************************************************************************************************/

			if(comboMoto.getSelectedIndex()==1){
				
				// For type 1 the combo lists -7…7, so the stored value is shifted back by 7 to get
				// the item index. Example: stored -3 → index 4, shown as "-3".
				comboParameter1.setSelectedIndex((elencoSettaggi.get(index).getParametroUno()+7));
				 
			}else{
				comboParameter1.setSelectedIndex(elencoSettaggi.get(index).getParametroUno());
			}
			
			comboParameter2.setSelectedIndex(elencoSettaggi.get(index).getParametroDue());
			comboParameter3.setSelectedIndex(elencoSettaggi.get(index).getParametroTre());
			comboParameter4.setSelectedIndex(elencoSettaggi.get(index).getParametroQuattro());
			comboParameter5.setSelectedIndex(elencoSettaggi.get(index).getParametroCinque());
		}catch(Exception e){

		}
		// If a stored index does not fit the current combos, the exception above is dropped, and
		// this cursor move still runs.
		impostaCursore(elencoSettaggi.get(index).getSpazio());

	}




	/**
	 * Aggiunge un nuovo settaggio nella lista principale e riordina correttamente la lista.
	 */
	public void aggiungiSettaggio() {


		// `spazio` is the typed metres; `spazioGps` is the GPS-based distance at the point where
		// integrated SPEED1 distance reaches that value.
		int spazio=0, spazioGps=0;
		int p1=0, p2=0, p3=0,p4=0,p5=0;

		// This requires integer text; the formatted field's settings keep its value in that form.
		spazio = Integer.valueOf(spazioTF.getText());
		spazioGps = (int)(calcolaSpazioGps(Double.valueOf(spazioTF.getText())));


		// A setting at the same typed distance is removed before adding, so one distance holds
		// only the newest setting.
		for(int i=0;i<elencoSettaggi.size();i++){
			//Se ho due valori uguali cancello il vecchio e inserisco il nuovo
			if(elencoSettaggi.get(i).getSpazio()==spazio){
				rimuoviSettaggio(i);
			}
		}


		p1=comboParameter1.getSelectedIndex();
		p2=comboParameter2.getSelectedIndex();
		p3=comboParameter3.getSelectedIndex();
		p4=comboParameter4.getSelectedIndex();
		p5=comboParameter5.getSelectedIndex();

		// For type 1 the combo index 0–14 is stored as the value -7…7, the inverse of the shift in
		// `modificaSettaggio`.
		if(comboMoto.getSelectedIndex()==1){
			p1-=7;
		}

		//ISTANZIO L'OGGETTO CHE RAPPRESENTA UNA ENTRATA
		SettaggioCurva set = new SettaggioCurva(spazio, spazioGps, p1, p2, p3, p4, p5);

		//Aggiungo l'oggetto al vettore che tiene traccia degli elementi che devono popolare la lista
		elencoSettaggi.add(set);

		//Con l'ausilio di un comparatore che ho creato nell'oggetto, ordino gli elementi della lista.
		Collections.sort(elencoSettaggi);

		//Pulisco la lista
		elencoSettoriLM.clear();

		//Aggiungo ordinatamente gli elementi nella mia lista.
		for(int i=0;i<elencoSettaggi.size();i++){

			// The list model is rebuilt after sorting, so list rows and vector indices match
			// again.
			elencoSettoriLM.addElement(getStringaSettaggio(elencoSettaggi.get(i)));
		}

	}





	/**
	 * rimuove un settaggio.
	 * @param index
	 */
	public void rimuoviSettaggio(int index) {

		if(index!=-1){
			// The index comes straight from the list selection, which matches the vector order
			// because both are rebuilt together.
			elencoSettaggi.remove(index);
			Collections.sort(elencoSettaggi);
			
			
			
			//Pulisco la lista
			elencoSettoriLM.clear();
			
			for(int i=0; i< elencoSettaggi.size();i++)
				elencoSettoriLM.addElement(getStringaSettaggio(elencoSettaggi.get(i)));
		}

	}

	/**
	 * Mi costruisce la stringa associata da inserire nella lista.
	 * 
	 * @return elemento da inserire nella lista.
	 */
	public String getStringaSettaggio(SettaggioCurva set) {

		// One row holds the padded typed and GPS distances, then five parameter texts for the
		// current bike type.
		String s=" Spazio:" + getStringaSpazio(set.getSpazio()) + "   Spazio Gps:" + getStringaSpazio(set.getSpazioGps()) + getStringParametro(1,set.getParametroUno()) +
		getStringParametro(2, set.getParametroDue()) + getStringParametro(3, set.getParametroTre()) +
		getStringParametro(4, set.getParametroQuattro()) + getStringParametro(5, set.getParametroCinque());

		return s;


	}





	/**
	 * IMPORTA UN FILE
	 */
	public void importa() {

		JFileChooser fileChooser = new JFileChooser();
		//Recupero l'ultima cartella cui ho salvato un file dds.
		String s = DanasPreferences.getPrefDirectory(DanasPreferences.IMPORTDDS);
		if(s !=null)
			fileChooser.setCurrentDirectory(new File(s));

		// Reading replaces the current settings only after the user approves a file; the name
		// field and bike type are updated from their lines as well.
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			try {f.setReadable(true);} catch (Exception e) {}          
			try {

				BufferedReader in =
					new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				try {
				String line="";
				// Cleared before reading, so the file's settings replace the old ones instead of
				// being merged with them.
				elencoSettaggi.removeAllElements();
				while((line=in.readLine())!=null) {
					// The second comma-separated token is the bike index; changing the selection
					// runs the bike-change branch of `actionPerformed`, which also rebuilds the
					// combos.
					if(line.startsWith("DDS_T,")){
						StringTokenizer st = new StringTokenizer(line,",");
						String t = st.nextToken();
						t=st.nextToken();
						comboMoto.setSelectedIndex(Integer.parseInt(t));


					}

					if(line.startsWith("DDS_S,")){
					/*************************************************************************************************************/
					//COORDINARE CON LA CLASSE settaggioCurva.java
					/*************************************************************************************************************/

						SettaggioCurva set = new SettaggioCurva(line);
						elencoSettaggi.add(set);


					}
					if(line.startsWith("DDS_N,")){
						StringTokenizer st = new StringTokenizer(line,",");
						String t = st.nextToken();
						// A name line with nothing after the comma sets an empty name instead of
						// failing.
						t=st.hasMoreTokens() ? st.nextToken() : "";
						nomeTF.setText(t);
					}
				}
				} finally {
					// The `finally` closes the reader even if parsing throws; an `IOException`
					// then reaches the outer catch and is only printed.
					in.close();
				}
				//Ordino nel modo adeguato il vettore appena passato
				Collections.sort(elencoSettaggi);
				//Pulisco la lista in modo da inserire quelli del nuovo settaggio
				elencoSettoriLM.clear();
				//riscrivo ordinatamente la lita
				for(int i=0; i<elencoSettaggi.size();i++)
					elencoSettoriLM.addElement(getStringaSettaggio(elencoSettaggi.get(i)));

			} catch  (IOException ex) {
				ex.printStackTrace();
			}
		}


	}



	/**
	 * Crea una opportuna stringa che rappresenta lo spazio
	 * 
	 * @return elemento da inserire in interfaccia
	 */
	public String getStringaSpazio(int space) {

		// Pads with leading spaces to width 5 up to 9999, so the fixed-width list font lines up.
		// Example: 42 → "   42", 1500 → " 1500".
		if(space < 10){
			String s = "    " + space;
			return s;
		}else if(space< 100){
			String s = "   " + space;
			return s;
		}else if(space<1000){
			String s = "  " + space;
			return s;
		}else{
			String s = " " + space;
			return s;
		}

	}
	
	/**
	 * Turns a combo index into row text for the current bike type. Parameters a type does not use
	 * give " ", and an unknown index gives "".
	 */
	public String getStringParametro(int parametro, int valore) {
		String s ="";
		
		
		// These cases follow the order of the items in `comboMoto`.
		switch(comboMoto.getSelectedIndex()){
		case(0):
			//ZX10R 2016
			switch(parametro) {
			case 1:
				if(valore==0) s = "   Map:F   ";
				if(valore==1) s = "   Map:M   ";
				if(valore==2) s = "   Map:L   ";
				if(valore==3) s = "   Map:Man.";
				return s;
			case 2:
				// Items 1–5 map to their own number, index 5 is OFF and index 6 is Manual.
				// Example: index 2 → value 3 → "3"; index 5 → 6 → OFF.
				int value = valore+1;
				if(value==6)
					s = "   S-KTRC:OFF";
				else
					if(value==7)
						s = "   S-KTRC:Man.";
					else
						s  = "   S-KTRC:"+value+"   ";
				return s;
			case 3:
				if(valore==0) s = "   KEBC:OFF";
				if(valore==1) s = "   KEBC:L";
				if(valore==2) s = "   KEBC:Man.";
				return s;
			case 4:
				return " ";
			case 5:
				return " ";
			
			}
			break;
			
		case(1):
			//BMW
			switch(parametro){
			case 1:
				// Type 1 stores the signed value -7…7 directly, so no offset is needed here.
				return "   TC="+valore;
			case 2:
				return " ";
			case 3:
				return " ";
			case 4:
				return " ";
			case 5:
				return " ";
			}
			break;
			
		case(2):
			//YAMAHA 15-19
			switch(parametro){
			case 1:
				return "   PWR="+(valore+1);
			case 2:
				return "   TCS="+(valore+1);
			case 3:
				// Index 3 is the OFF entry in the type 2 combos for parameters 3 and 4; other
				// indices show as index + 1.
				if(valore==3) return "   SCS=OFF";
				else return "   SCS="+(valore+1)+"  ";
			case 4:
				if(valore==3) return "   LIF=OFF";
				else return "   LIF="+(valore+1);
			case 5:
				return " ";
			}
			break;
		
			//YAMAHA 2020
		case(3):
			switch(parametro){
			case 1:
				return "   PWR="+(valore+1);
			case 2:
				return "   TCS="+(valore+1);
			case 3:
				if(valore==3) return "   SCS=OFF";
				else return "   SCS="+(valore+1)+"  ";
			case 4:
				if(valore==3) return "   LIF=OFF";
				else return "   LIF="+(valore+1)+"  ";
			case 5:
				return "   EBM="+(valore+1);
			}
			break;
			
			//HONDA 2020
		case(4):
			switch(parametro){
			case 1:
				return "   P="+(valore+1);
			case 2:
				// Here index 0 is OFF, and every other index equals its shown number because the
				// combo begins with OFF.
				if(valore==0) return "   TC=OFF";
				else return "   TC="+valore+"  ";
			case 3:
				return "   EB="+(valore+1);
			case 4:
				if(valore==0) return "   W=OFF";
				else return "   W="+valore+"  ";
			case 5:
				return " ";
			}
			break;
		//DUCATI V4
		case(5):
			switch(parametro){
			case 1:
				if(valore==0) return "   TC=OFF";
				else return "   TC="+valore+"  ";
			case 2:
				return "   EB="+(valore+1);
			case 3:
				if(valore==0) return "   DWC=OFF";
				else return "   DWC="+valore+"  ";
			case 4:
				if(valore==0) return "   DSC=OFF";
				else return "   DSC="+valore+"  ";
			case 5:
				return " ";
			}
			break;

		}
		// This is reached only for an unknown bike index or a type 0 index with no matching text.
		return s;
	}
	
	/**
	 * Turns a stored index into the number written to the DDS channel. Only type 0 is remapped;
	 * every other type writes the stored value as is, so type 1 writes -7…7.
	 */
	public int getValoreParametro(int parametro, int valore){
		int res=0;
		switch(comboMoto.getSelectedIndex()){
		case(0):
			//ZX10R 2016
			switch(parametro){
			case 1:
				// Map indices 0–2 give 1–3; index 3 ("Manual") keeps `res` at 0.
				if(valore==0) res = 1;
				if(valore==1) res = 2;
				if(valore==2) res = 3;
				return res;
			case 2:
				// Index 5 (OFF) becomes 0; index 6 ("Manual") becomes 7; the rest give index + 1.
				res = valore+1;
				if(res==6)
					res = 0;
				return res;
			case 3:
				return valore;
				
			}
			break;
			
		// For type 0, parameters 4 and 5 fall out of the inner switch and reach the final `return
		// 0`.
		case(1):
			//BMW
			return valore;
			
		case(2):
			//YAMAHA 15-19
			return valore;
		
		case(3):
			return valore;
			
		case(4):
			return valore;
			
		case(5):
			return valore;
		}
		return 0;
	}

	/**
	 * Rewrites the five labels, the button texts and the combo items for a bike type. The item
	 * order here defines the indices every other method relies on.
	 */
	private void setTipoMoto(int tipo) {

		switch(tipo) {
		case 0:
			parametro1Label.setText("    Map:");
			parametro2Label.setText("    S-KTRC:");
			parametro3Label.setText("    KEBC:");
			parametro4Label.setText("    ");
			parametro5Label.setText("    ");

			parameter1B.setText("Map:");
			parameter2B.setText("S-KTRC:");
			parameter3B.setText("KEBC:");
			parameter4B.setText("");
			parameter5B.setText("");


			// All five combos are emptied, so parameters a type does not use end up with no items
			// and return index -1.
			comboParameter1.removeAllItems();
			comboParameter2.removeAllItems();
			comboParameter3.removeAllItems();
			comboParameter4.removeAllItems();
			comboParameter5.removeAllItems();

			comboParameter1.addItem("F");
			comboParameter1.addItem("M");
			comboParameter1.addItem("L");
			comboParameter1.addItem("Manual");

			comboParameter2.addItem("1");
			comboParameter2.addItem("2");
			comboParameter2.addItem("3");
			comboParameter2.addItem("4");
			comboParameter2.addItem("5");
			comboParameter2.addItem("OFF");
			comboParameter2.addItem("Manual");

			comboParameter3.addItem("OFF");
			comboParameter3.addItem("L");
			comboParameter3.addItem("Manual");
			break;

		case 1:
			parametro1Label.setText("    TC:");
			parametro2Label.setText("        ");
			parametro3Label.setText("        ");
			parametro4Label.setText("        ");
			parametro5Label.setText("        ");

			parameter1B.setText("TC:");
			parameter2B.setText(" ");
			parameter3B.setText(" ");
			parameter4B.setText(" ");
			parameter5B.setText(" ");

			comboParameter1.removeAllItems();
			comboParameter2.removeAllItems();
			comboParameter3.removeAllItems();
			comboParameter4.removeAllItems();
			comboParameter5.removeAllItems();

			// The 15 items make index = value + 7, which is the offset used in `aggiungiSettaggio`
			// and `modificaSettaggio`.
			comboParameter1.addItem("-7");
			comboParameter1.addItem("-6");
			comboParameter1.addItem("-5");
			comboParameter1.addItem("-4");
			comboParameter1.addItem("-3");
			comboParameter1.addItem("-2");
			comboParameter1.addItem("-1");
			comboParameter1.addItem("0");
			comboParameter1.addItem("1");
			comboParameter1.addItem("2");
			comboParameter1.addItem("3");
			comboParameter1.addItem("4");
			comboParameter1.addItem("5");
			comboParameter1.addItem("6");
			comboParameter1.addItem("7");

			break;
			//Pulisco tutto prima di scrivere i campi riferiti a yamaha 15-19
		case 2:
			parametro1Label.setText("    PWR:");
			parametro2Label.setText("    TCS:");
			parametro3Label.setText("    SCS:");
			parametro4Label.setText("    LIF:");
			parametro5Label.setText("        ");

			parameter1B.setText("PWR:");
			parameter2B.setText("TCS:");
			parameter3B.setText("SCS:");
			parameter4B.setText("LIF");
			parameter5B.setText(" ");

			comboParameter1.removeAllItems();
			comboParameter2.removeAllItems();
			comboParameter3.removeAllItems();
			comboParameter4.removeAllItems();
			comboParameter5.removeAllItems();

			comboParameter1.addItem("1");
			comboParameter1.addItem("2");
			comboParameter1.addItem("3");
			comboParameter1.addItem("4");

			comboParameter2.addItem("1");
			comboParameter2.addItem("2");
			comboParameter2.addItem("3");
			comboParameter2.addItem("4");
			comboParameter2.addItem("5");
			comboParameter2.addItem("6");
			comboParameter2.addItem("7");
			comboParameter2.addItem("8");
			comboParameter2.addItem("9");

			comboParameter3.addItem("1");
			comboParameter3.addItem("2");
			comboParameter3.addItem("3");
			comboParameter3.addItem("OFF");

			comboParameter4.addItem("1");
			comboParameter4.addItem("2");
			comboParameter4.addItem("3");
			comboParameter4.addItem("OFF");

			break;

			//Compilo i campi riferiti a Yamaha 2020
		case 3:
			parametro1Label.setText("    PWR:");
			parametro2Label.setText("    TCS:");
			parametro3Label.setText("    SCS:");
			parametro4Label.setText("    LIF:");
			parametro5Label.setText("    EBM:");

			parameter1B.setText("PWR:");
			parameter2B.setText("TCS:");
			parameter3B.setText("SCS:");
			parameter4B.setText("LIF");
			parameter5B.setText("EBM");

			comboParameter1.removeAllItems();
			comboParameter2.removeAllItems();
			comboParameter3.removeAllItems();
			comboParameter4.removeAllItems();
			comboParameter5.removeAllItems();

			comboParameter1.addItem("1");
			comboParameter1.addItem("2");
			comboParameter1.addItem("3");
			comboParameter1.addItem("4");

			comboParameter2.addItem("1");
			comboParameter2.addItem("2");
			comboParameter2.addItem("3");
			comboParameter2.addItem("4");
			comboParameter2.addItem("5");
			comboParameter2.addItem("6");
			comboParameter2.addItem("7");
			comboParameter2.addItem("8");
			comboParameter2.addItem("9");

			comboParameter3.addItem("1");
			comboParameter3.addItem("2");
			comboParameter3.addItem("3");
			comboParameter3.addItem("OFF");

			comboParameter4.addItem("1");
			comboParameter4.addItem("2");
			comboParameter4.addItem("3");
			comboParameter4.addItem("OFF");

			comboParameter5.addItem("1");
			comboParameter5.addItem("2");
			comboParameter5.addItem("3");

			break;
			
			//Honda 2020
			
		case 4:
			
			parametro1Label.setText("    P:");
			parametro2Label.setText("    T:");
			parametro3Label.setText("    EB:");
			parametro4Label.setText("    W:");
			parametro5Label.setText(" ");

			parameter1B.setText("P:");
			parameter2B.setText("T:");
			parameter3B.setText("EB:");
			parameter4B.setText("W");
			parameter5B.setText(" ");
			

			comboParameter1.removeAllItems();
			comboParameter2.removeAllItems();
			comboParameter3.removeAllItems();
			comboParameter4.removeAllItems();
			comboParameter5.removeAllItems();

			comboParameter1.addItem("1");
			comboParameter1.addItem("2");
			comboParameter1.addItem("3");
			comboParameter1.addItem("4");
			comboParameter1.addItem("5");

			comboParameter2.addItem("OFF");
			comboParameter2.addItem("1");
			comboParameter2.addItem("2");
			comboParameter2.addItem("3");
			comboParameter2.addItem("4");
			comboParameter2.addItem("5");
			comboParameter2.addItem("6");
			comboParameter2.addItem("7");
			comboParameter2.addItem("8");
			comboParameter2.addItem("9");

			comboParameter3.addItem("1");
			comboParameter3.addItem("2");
			comboParameter3.addItem("3");
			
			comboParameter4.addItem("OFF");
			comboParameter4.addItem("1");
			comboParameter4.addItem("2");
			comboParameter4.addItem("3");
			break;
			
			//DUCATI V4
		case 5:
			parametro1Label.setText("    TC:");
			parametro2Label.setText("    EB:");
			parametro3Label.setText("    DWC:");
			parametro4Label.setText("    DSC:");

			parameter1B.setText("TC:");
			parameter2B.setText("EB:");
			parameter3B.setText("DWC:");
			parameter4B.setText("DSC:");
			parameter5B.setText(" ");

			comboParameter1.removeAllItems();
			comboParameter2.removeAllItems();
			comboParameter3.removeAllItems();
			comboParameter4.removeAllItems();
			comboParameter5.removeAllItems();

			// OFF is at index 0, so this combo's index equals the shown level, as
			// `getStringParametro` expects.
			comboParameter1.addItem("OFF");
			comboParameter1.addItem("1");
			comboParameter1.addItem("2");
			comboParameter1.addItem("3");
			comboParameter1.addItem("4");
			comboParameter1.addItem("5");
			comboParameter1.addItem("6");
			comboParameter1.addItem("7");
			comboParameter1.addItem("8");

			comboParameter2.addItem("1");
			comboParameter2.addItem("2");
			comboParameter2.addItem("3");
			
			comboParameter3.addItem("OFF");
			comboParameter3.addItem("1");
			comboParameter3.addItem("2");
			comboParameter3.addItem("3");
			comboParameter3.addItem("4");
			comboParameter3.addItem("5");
			comboParameter3.addItem("6");
			comboParameter3.addItem("7");
			comboParameter3.addItem("8");
			
			comboParameter4.addItem("OFF");
			comboParameter4.addItem("1");
			comboParameter4.addItem("2");
			break;
		}
	}

	//**************************************************************************************************************
	//**************************************************************************************************************
	/**
	 * Calcola la distanza in metri in base ai dati dei GPS.
	 * @param d
	 * @return
	 */
	private double calcolaSpazioGps(double d) {

		// Converts typed metres, measured by integrating SPEED1, into the lap's GPS-based distance
		// at the same moment; it returns 0 in the same edge cases as `calcolaSpazioVel1`.
		if(DanasDataStructure.getInstance().getDefaultLap()==null)
			return 0;

		//Recupero il giro default.
		DanasLap l = DanasDataStructure.getInstance().getDefaultLap();
		DanasSession session = l.getSession();

		if(session.getFrequenzaCanale(ValueType.SPEED1)==0)
			return 0;

		//Trovo gli indici di inizio e fine del giro sui dati di velocita'.
		int indiceInizioSpeed = session.getIndiceAtTime(ValueType.SPEED1, l.getStart(), BoundLap.NEXT);
		int indiceFineSpeed = session.getIndiceAtTime(ValueType.SPEED1, l.getEnd(), BoundLap.PREVIOUS);
		//Dimensione del vettore
		int dimensione = indiceFineSpeed-indiceInizioSpeed+1;

		if(dimensione<=1)
			return 0;

		//Scorro i punti del giro.
		double tempoSpeed, vel, spazio;
		// The per-sample step is the same as in `calcolaSpazioVel1`: (m/s)/frequency metres.
		double distanza=0, deltaT = 100/session.getFrequenzaCanale(ValueType.SPEED1);

		//Scorro i punti del giro.
		for(int i=0;i<dimensione;i++) {

			tempoSpeed = session.getTempoIniziale(ValueType.SPEED1)+
					(indiceInizioSpeed+i)*100/session.getFrequenzaCanale(ValueType.SPEED1);

			//Trovo la velocita dell'i-esimo punto nel giro.
			vel = session.getDatoAtTime(ValueType.SPEED1, tempoSpeed, BoundLap.NEAREST, true);
			//Calcolo gli spazi
			vel = vel/3.6;
			spazio = deltaT*vel/100;
			distanza+=spazio;

			// Returns the GPS distance at the first SPEED1 sample whose running total reaches `d`.
			// Example: at 1 m per sample, `d` = 5 stops at the fifth sample.
			if(distanza >= d)
				return 	l.getSpazioAtTime(tempoSpeed, BoundLap.PREVIOUS);
			
		}

		// Reached when the lap's integrated length is below `d`: the GPS distance at the lap end
		// is used.
		return 	l.getSpazioAtTime(l.getEnd(), BoundLap.PREVIOUS);
	}

	//**************************************************************************************************************
	//**************************************************************************************************************

	@Override
	public void actionPerformed(ActionEvent e) {

		//aggiunge un nuovo settaggio
		if (e.getSource().equals(addB)){
			// The DDS channel is rewritten after every add, so an active map view shows the new
			// setting at once.
			aggiungiSettaggio();
			aggiornaDdsMappa();
		}
		//Azzeramento settaggi nel cambio moto
		if (e.getSource().equals(comboMoto)){

			// -1 appears when the combo has no selection; doing nothing then leaves the current
			// combos in place.
			if(comboMoto.getSelectedIndex()==-1)
				return;

			// Indices are only meaningful for one bike type, so the combos are rebuilt and all
			// existing settings are dropped.
			this.setTipoMoto(comboMoto.getSelectedIndex());
			if(elencoSettaggi != null){
				elencoSettaggi.clear();
			}
			if(elencoSettoriLM != null){
				elencoSettoriLM.clear();
			}
			// `setMostraAttuale(-1)` already calls `aggiornaPulsanti`, and it switches the map
			// colouring off.
			this.setMostraAttuale(-1);
			aggiornaPulsanti();
		}
		//rimuovi il settaggio
		if(e.getSource().equals(rimuoviB)){
			// With no selection the index is -1, and `rimuoviSettaggio` ignores it.
			rimuoviSettaggio(list.getSelectedIndex());
			aggiornaDdsMappa();
		}
		//Esci
		if(e.getSource().equals(esciB)){

			// Clearing the selection first turns the map colouring off; `aggiornaDdsMappa` then
			// returns at once because nothing is shown.
			setMostraAttuale(-1);

			aggiornaDdsMappa();
			this.dispose();
		}
		//Esporta
		if(e.getSource().equals(esportaB)){

			esporta();

		}
		//Importa
		if(e.getSource().equals(importaB)){
			importa();


		}

		//mostra sulla mappa i valori tracciati
		/*************************************************************************************************************/
		//RAGGRUPPA TUTTI I 5 ELEMENTI POSSIBILI
		/*************************************************************************************************************/

		if (e.getSource().equals(parameter1B)) {

			// Each parameter button toggles its index, and the DDS channel is recomputed for the
			// new choice.
			setMostraAttuale(0);
			aggiornaDdsMappa();

		}
		if(e.getSource().equals(parameter2B)) {

			setMostraAttuale(1);
			aggiornaDdsMappa();
		}
		if(e.getSource().equals(parameter3B)) {

			setMostraAttuale(2);
			aggiornaDdsMappa();
		}
		if(e.getSource().equals(parameter4B)) {

			setMostraAttuale(3);
			aggiornaDdsMappa();
		}
		if(e.getSource().equals(parameter5B)) {

			setMostraAttuale(4);
			aggiornaDdsMappa();
		}

	}


	/**
	 * Builds the dialog with no owner, so `setMultisincro` is never called in this path.
	 */
	public static void main(String[] args) {
		CurvaCurvaDialog t = new CurvaCurvaDialog(null);
		t.setVisible(true);
	}

	@Override
	public void stateChanged(ChangeEvent evento) {

		// Only events from the linked synchronizer are handled; the flag lets it skip cursor moves
		// that should not update the map and graph.
		if(evento.getSource().equals(multiSincro)) {

			if(!multiSincro.getAggionrnaMappaGrafico())
				return;

			// The cursor position is used as a time in the same base impostaCursore sets, and
			// shown as whole metres.
			spazioTF.setText(""+(int)calcolaSpazioVel1(multiSincro.getPosizioneCursore()));

		}

	}

	@Override
	public void valueChanged(ListSelectionEvent evento) {

		// Each new single selection loads the setting into the inputs, moves the cursor to its
		// distance and refreshes the DDS map.
		if (list.getSelectedIndex() != -1){

			modificaSettaggio(list.getSelectedIndex());
			aggiornaDdsMappa();
		}

	}

}//class
