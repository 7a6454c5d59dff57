package i2m.Dialog;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasIRData;
import i2m.Language;
import i2m.MainFrame;
import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.grafico.Grafico2D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for entering manual lap marks. Times in elencoTempi are hundredths of a second, kept
 * ascending, and elencoGiriLM shows them at the same indices. Applica writes them into the default
 * session.
 */
@SuppressWarnings({ "rawtypes",  "unchecked" })
/**
 * Dialog gestione dei tempi manuali
 *
 */
public class TraguardiManualiDialog extends JDialog implements ActionListener, ChangeListener{

	public enum KindOfBike { ZX10R_2016 };
	
	private static final long serialVersionUID = 1L;

	JButton addB;
	JButton esciB;
	JButton applicaB;
	JButton rimuoviB;
	JButton giroPosizioneB;
	DefaultListModel elencoGiriLM;
	// Refilled from elencoTempi after every add or remove.
	List<Double> listaGiri=new ArrayList<Double>();
	JTextField tempo;
	Vector<Double> elencoTempi;
	// true: the typed value is an absolute position. false: it is a lap duration added to
	// ultimoTempo. Lap mode can only be entered with at least one lap listed, and removing the
	// last lap switches back.
	boolean modPosizione=true;
	SincronizzatoreMappaGraficoVideo multiSincro;
	// The last entered time in hundredths. After a removal it is the largest remaining time, or 0
	// when the list is empty.
	double ultimoTempo=0;
	MainFrame padre;
	
	JList<?> list;
	
	public TraguardiManualiDialog(MainFrame owner) {
		super(owner, Language.string(Language.string("Inserisci giri manualmente")), false);
		// The title-bar close button does nothing here; only Esci disposes the dialog.
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE);
		padre = owner;

		elencoGiriLM = new DefaultListModel<String>();
		elencoGiriLM.clear();
		
		// Dichiarazione Pannello Pricipale della Dialog
		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		setContentPane(pannelloPrincipale);
		
		// Dichiarazione Bottoni
		addB = new JButton(Language.string("Aggiungi"));
		addB.addActionListener(this);
		esciB = new JButton(Language.string("Esci"));
		esciB.addActionListener(this);	
		applicaB = new JButton(Language.string("Applica"));
		applicaB.addActionListener(this);
		rimuoviB = new JButton(Language.string("Rimuovi"));
		rimuoviB.addActionListener(this);
		giroPosizioneB = new JButton(Language.string("Posizione (s):"));
		giroPosizioneB.addActionListener(this);
		tempo = new JTextField(13);
		tempo.setHorizontalAlignment(JTextField.RIGHT);
		
		// Dichiarazione Panelli di contenimento
		JPanel pannelloBottoni = new JPanel();
		JPanel pannelloTesto = new JPanel();
		
		// Setto il pannello in basso
		pannelloBottoni.add(addB);
		pannelloBottoni.add(rimuoviB);
		pannelloBottoni.add(esciB);
		pannelloBottoni.add(applicaB);
		pannelloBottoni.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		
		// Inserisco il bottone e la casella di testo corrispondente
		pannelloTesto.add(giroPosizioneB);
		pannelloTesto.add(tempo);
		
		// Aggiungo al pannello principale
		pannelloPrincipale.add( pannelloBottoni, BorderLayout.SOUTH);
		
		//Create the list and put it in a scroll pane.
        list = new JList<Object>(elencoGiriLM);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.VERTICAL);
        
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(150, 100));
        listScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        JPanel pannelloLista = new JPanel(new BorderLayout());
        pannelloLista.add(listScroller, BorderLayout.CENTER);
        pannelloLista.add(pannelloTesto, BorderLayout.SOUTH);
        
		// Aggiungo al pannello principale
		pannelloPrincipale.add( pannelloLista, BorderLayout.CENTER);
		
		elencoTempi=new Vector<Double>();
		
		// Se esiste la sessione di default recupera i giri precedenti dei tempi manuali
		if(DanasDataStructure.getInstance().getDefaultSession()!=null)
			importaGiri(DanasDataStructure.getInstance().getDefaultSession().getListaTempiManuali());
		
		pack();
		
		// Replaces the size computed by pack().
		setSize(new Dimension(350, 350));
		
	}
	
	// Must be called before Aggiungi or Rimuovi is used, since both move multiSincro's cursor. The
	// field shows the cursor in seconds, e.g. 12345 gives "123.45".
	public void setMultisincro(SincronizzatoreMappaGraficoVideo multi){
		multiSincro=multi;
		multiSincro.addChangeListener(this);
		double letturaMultisincro = multiSincro.getPosizioneCursore();
		tempo.setText(""+letturaMultisincro/100);
	}

	// Replaces the displayed list and elencoTempi with lista, whose elements must be Double
	// hundredths. listaGiri and ultimoTempo are left as they are.
	public void importaGiri(List lista){
		elencoGiriLM.clear();
		elencoTempi.clear();
		// The first entry has no lap time; each later one shows its difference from the previous
		// entry, so lista is expected in ascending order.
		for(int i=0;i<lista.size();i++){
			String s; 
			if(i==0)
				s=" Start lap time: "+((Double)lista.get(i)).doubleValue()/100;
			else						 
				s=" Start lap time: "+((Double)lista.get(i)).doubleValue()/100+"   Lap time: "+Grafico2D.stampaSpazioTempo(((Double)lista.get(i)).doubleValue()-((Double)lista.get(i-1)).doubleValue(), 0);
			System.out.println(s);
			elencoGiriLM.addElement(s);
			elencoTempi.add((Double)lista.get(i));
		}
	}
	
	// The branches are independent ifs, selected by which button fired.
	public void actionPerformed(ActionEvent e) {
		JButton source = (JButton)e.getSource();

		if( source.equals(esciB) ) dispose();

		// Bottone applica
		if( source.equals(applicaB) ) {
			
			
			// Without a default session, Applica does nothing. Otherwise its ID selects the
			// session for every step below.
			int index=0;
			if(DanasDataStructure.getInstance().getDefaultSession()==null)
				return;
			else
				index = DanasDataStructure.getInstance().getDefaultSession().getSessionID();
			
			DanasDataStructure.getInstance().inserisciTempi(index, elencoTempi);
			padre.aggiornaTabellaTempi();
			
			//ORA RENDO DEFINITIVO LE MODIFICHE RIASSOCIANDO
			DanasDataStructure.getInstance().calcolaSpaziPercorsiLap();
			DanasDataStructure.getInstance().ricalcolaValoriGiri();
			// Elimina i dati IR della sessione
			DanasDataStructure.getInstance().getSession(index).getAllIRData().clear();
			// Ricrea i dati IR a partire dai tempi inseriti
			for(int i=0;i<elencoTempi.size();i++){
				DanasIRData irData = new DanasIRData();
				// IR marks use telemetry time, so the session start is added, e.g. start 5000 +
				// lap 12000 = 17000.
				irData.setTelemetry(elencoTempi.get(i)+DanasDataStructure.getInstance().getSession(index).getStartTelemetryTime());
				DanasDataStructure.getInstance().getSession(index).getAllIRData().add(irData);
			}
		
			if(DanasDataStructure.getInstance().getDefaultSession()!=null)
				DanasDataStructure.getInstance().getDefaultSession().setListaTempiManuali(elencoTempi);	
		}
		
		if( source.equals(addB) ) {
			// Recupera dalla JTextField il tempo inserito in secondi e lo converte in centesimi
			double t;
			try {
				// Seconds to hundredths, e.g. "83.5" gives 8350.0.
				t=Double.valueOf(tempo.getText())*100;
			}
			catch (NumberFormatException e1) {
				javax.swing.JOptionPane.showMessageDialog( null, Language.string("Formato testo errato") , Language.string("Error"), javax.swing.JOptionPane.ERROR_MESSAGE); 
				return;
			}
			
			// Se la modalita' è "posizione" aggiugne il tempo diretatamente, altrimenti somma al tempo precedente
			double next;
			// In lap mode, e.g. ultimoTempo 8350 plus 90.2 s gives 17370.
			if(!modPosizione)
				next=ultimoTempo+t;
			else
				next=t;
			
			// Controllo che il tempo non sia uguale ad uno precedente
			boolean uguale=false;
			// Exact double equality. A duplicate is rejected before any state changes.
			for(int i=0;i<elencoTempi.size();i++){
				if(next==(elencoTempi.get(i)).doubleValue())
					uguale=true;
			}
			if(uguale){
				javax.swing.JOptionPane.showMessageDialog( null, Language.string("ATTENZIONE: Tempo uguale ad uno precedente") , Language.string("Error"), javax.swing.JOptionPane.ERROR_MESSAGE);				
				return;
			}
			
			// Aggiunge il nuovo giro manuale nella lista
			ultimoTempo=next;
			
			// Muovo la videocamera alla posizione del tempo inserito
			multiSincro.setPosizioneCursore(ultimoTempo);
			multiSincro.setAggiornaPosizioneCursore(true);
			
			// Sorting after the add keeps lap times non-negative. ultimoTempo stays the value just
			// entered, even if it sorts into the middle, so the next lap-mode entry builds on it.
			elencoTempi.add(next);
			Collections.sort(elencoTempi);
			
			// Ripristina la visualizzazzione facendo un refresh dei tempi
			elencoGiriLM.clear();
			listaGiri.clear();
			for(int i=0;i<elencoTempi.size();i++){
				String s; 
				if(i==0)
					s=" Start lap time: "+(elencoTempi.get(i)).doubleValue()/100;
				else
					s=" Start lap time: "+(elencoTempi.get(i)).doubleValue()/100+"   Lap time: "+Grafico2D.stampaSpazioTempo((elencoTempi.get(i)).doubleValue()-(elencoTempi.get(i-1)).doubleValue(), 0);
				elencoGiriLM.addElement(s);
				listaGiri.add(elencoTempi.get(i));
					
			}
		}
		
		// Bottone rimuovi, solo se e' stato selezionato un giro
		if( source.equals( rimuoviB ) && list.getSelectedIndex() != -1 ) {
			
            // Valid because elencoGiriLM is always rebuilt from the sorted elencoTempi, so both
            // share indices.
            int index = list.getSelectedIndex();
            elencoGiriLM.remove(index);
            elencoTempi.remove(index);
            
    		Collections.sort(elencoTempi);
    		
    		// Ripristina la visualizzazzione facendo un refresh dei tempi
    		elencoGiriLM.clear();
    		listaGiri.clear();
    		for(int i=0;i<elencoTempi.size();i++){
    			String s; 
    			if(i==0)
    				s=" Start lap time: "+(elencoTempi.get(i)).doubleValue()/100;
    			else						 
    				s=" Start lap time: "+(elencoTempi.get(i)).doubleValue()/100+"   Lap time: "+Grafico2D.stampaSpazioTempo((elencoTempi.get(i)).doubleValue()-(elencoTempi.get(i-1)).doubleValue(), 0);
    			elencoGiriLM.addElement(s);
    			listaGiri.add(elencoTempi.get(i));
    		}
    		
    		// The largest remaining time becomes the base for lap mode.
    		if(elencoTempi.size()!=0)
    			ultimoTempo=(elencoTempi.get(elencoTempi.size()-1)).doubleValue();
    		else
    			ultimoTempo=0;
    		
    		// Lap mode has no base once the list is empty.
    		if(elencoGiriLM.size()==0&&!modPosizione){
    			modPosizione=true;
    			giroPosizioneB.setText(Language.string("Posizione (s):"));
    		}
    		
			// Muovo la videocamera alla posizione del tempo inserito
			multiSincro.setPosizioneCursore(ultimoTempo);
			multiSincro.setAggiornaPosizioneCursore(true);
		}
		
		// Bottone Posizione
		if( source.equals( giroPosizioneB ) ){
			// Lap mode is refused while no lap exists; any other press returns to position mode.
			if(modPosizione&&elencoGiriLM.size()!=0){
				modPosizione=false;
				giroPosizioneB.setText(Language.string("Lap Time  (s):"));
			}
			else{
				modPosizione=true;
				giroPosizioneB.setText(Language.string("Posizione (s):"));
			}
		}
		
	}

	// Mirrors the shared cursor into the text field, only when multiSincro asks for the chart to
	// follow.
	public void stateChanged(ChangeEvent arg0) {
		if(arg0.getSource().equals(multiSincro)) {
			// verifica se e' richiesto di aggiornare il cursore del grafico
			if( !multiSincro.getAggionrnaMappaGrafico() ) return;
			
			if(!modPosizione){
				double letturaMultisincro = multiSincro.getPosizioneCursore();
				if(elencoTempi.size()==0)
					return;

				// Offset from ultimoTempo, the base Aggiungi uses in lap mode, e.g. cursor 20000
				// and ultimoTempo 17370 give "26.3".
				tempo.setText(""+(letturaMultisincro-ultimoTempo)/100);
			}
			else{
				double letturaMultisincro = multiSincro.getPosizioneCursore();
				tempo.setText(""+letturaMultisincro/100);
			}
		}
	}
}
