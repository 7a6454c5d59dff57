package i2m.export;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.Language;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

 /**
  * Writes sessions as semicolon-separated rows. Internal times are hundredths of a second and are
  * printed in seconds.
  */
 public class CSVExport implements DanasExportModule{
	
	private JPanel panel;
	private boolean only_selected_stuff = false;
	private BufferedWriter writer = null;
	private DanasExportDialog parent = null;
	private int total_progress = 0;
	
	/**
	 * Returns initCSVFile's code when the file step aborts, -1 when no writer exists, otherwise
	 * exportSessions' result.
	 */
	public int export(DanasExportDialog parent,int data_mode,boolean only_selected_stuff ) {
		
		this.only_selected_stuff = only_selected_stuff;
		this.parent=parent;
		
		this.parent = parent;

		try 
		{ 
			System.out.println("Export:inizializzo CSV");
			int res = initCSVFile();
			if ( res != 0 ) return res;
		}
		catch (Exception e) 
		{ 
			javax.swing.JOptionPane.showMessageDialog( parent.getDialog(), 
					e.getMessage() , "Error opening file", 
					javax.swing.JOptionPane.ERROR_MESSAGE); 
		}
	
		// initCSVFile returns 0 even when the FileWriter cannot be opened, so this check is what
		// stops the export then.
		if ( writer == null ) {
			System.out.println("writer=null");
			return DanasExportDialog.CANCEL;
		}
		
		System.out.println("Export:creo header");
		createCSVHeader();
		int res = -1;
		
		// calcola il numero totale di steps (numero di dati)
		this.total_progress=calculateTotalProgress();
		
		// The bar runs 0..100; exportSessions reports percentages, not steps.
		parent.initProgress( 100 );
		
		res=exportSessions();
		
		System.out.println("Export:esportati");
		// chiude la progress bar
		this.parent.closeProgress();

		// Chiude il writer
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			res=DanasExportDialog.ERROR;
		}
		
		return res;
	}
	
	/**
	 * Inizia a calcolare il numero totale di tutti i dati che devono essere convertiti
	 * @return numero totale di punti da esportare
	 */
	public int calculateTotalProgress() {
		
		int numeroPunti=0;
		
		// Sessions are numbered from 1 to getNSessions() inclusive. Unselected sessions are
		// skipped when only selected data is exported.
		for ( int en=1; en <= DanasDataStructure.getInstance().getNSessions(); en++ ) {

			DanasSession sess = DanasDataStructure.getInstance().getSession( en );
			if ( only_selected_stuff && !sess.isSelected() ) continue;
			// Truncated step count, e.g. (60000 - 0) / 10 = 6000.
			numeroPunti+=(int)((sess.getEndTelemetryTime()-sess.getStartTelemetryTime())/sess.getRisoluzioneTemporale());
		}

		return numeroPunti;
	}
	
	
	/**
	 * Prepara il file CSV
	 * @return 0 se il file e' pronto, -1 altrimenti
	 */
	private int initCSVFile() {
		
		int ch=1;
		File f = null;
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter( new 
				FileNameExtensionFilter( "Csv files", "csv" ) );
		String s = DanasPreferences.getPrefDirectory("saveEsporta");
		if ( s != null ) fileChooser.setCurrentDirectory( new File( s ) );
		
		
		// On cancel f stays null and the method returns -1.
		int res = fileChooser.showSaveDialog( parent.getDialog() );
		if ( res == JFileChooser.APPROVE_OPTION ) {
			
			DanasPreferences.setPrefDirectory("saveEsporta", fileChooser.getCurrentDirectory().toString() );
			
			f = fileChooser.getSelectedFile();
			if ( f == null ) return DanasExportDialog.CANCEL;
			
			String fname = f.getName();
			
			// Case-sensitive, so "data.CSV" becomes "data.CSV.csv". If the canonical path fails,
			// the name is kept unchanged.
			if ( !fname.endsWith(".csv") ) {
				try {
					f = new File(f.getCanonicalPath()+".csv");
				}
				catch ( IOException ioe ) {
					ioe.printStackTrace();
				}
			}
			
			if ( f.exists() ) {
				//Sovrascrivo il file!
				ch = JOptionPane.showConfirmDialog( parent, Language.string("Sovrascrivere il file esistente?") , Language.string("ATTENZIONE"), JOptionPane.YES_NO_CANCEL_OPTION );
				// Any answer but Yes aborts without touching the file.
				if ( ch != JOptionPane.YES_OPTION ) return DanasExportDialog.CANCEL;
			}
		}
		
		// Nessun file scelto
		if ( f == null ) return DanasExportDialog.CANCEL;
		
		try {
			writer = new BufferedWriter( new FileWriter(f) );
		}
		catch ( IOException ioe ) {
			writer = null;
			JOptionPane.showMessageDialog( parent, ioe.getMessage() , "Error opening file to write", JOptionPane.ERROR_MESSAGE);
		}
		
		return 0;
	}
	
	
	/**
	 * Crea l'header del csv
	 */
	private void createCSVHeader() {	

		// One column per ValueType in enum order, after the label and Time columns. Every row
		// below must follow this order.
		String head = "Channel name: ;Time [s];";
		
		for ( int i=0; 
			i<DanasDataStructureConstants.ValueType.values().length; 
			i++ ) {
			
				head +=
					DanasDataStructure.getInstance().
						getNomeTipo(DanasDataStructureConstants.ValueType.values()[i])+
						";";
		}
				
		try {
			writer.write(head+"\n");
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Crea l'intestazione della sessione con le frequenze ed i tempi iniziali dei canali
	 * @param sess
	 */
	private void createInitSession( DanasSession sess ) {
		
		// Crea la stringa con la frequenza channel
		String frequenze = "Channel frequency: ;;";
		
		// The two leading empty cells align the values under the channel columns.
		for( int i=0; i < DanasDataStructureConstants.ValueType.values().length; i++ )
			frequenze+=sess.getFrequenzaCanale( DanasDataStructureConstants.ValueType.values()[i] )+";";

										
		// Crea la stringa con il tempo iniziale
		String tempiInizio = "Time of first data [s]: ;;";									
		
		// Channel start offsets are relative to this, e.g. 12350 - 12000 = 350 gives "3.50".
		// Channels with frequency 0 get an empty cell.
		double primoTempo = sess.getTempoPrimoDato();
		
		for( int i=0; i < DanasDataStructureConstants.ValueType.values().length; i++ )
			if( sess.getFrequenzaCanale( DanasDataStructureConstants.ValueType.values()[i]) != 0 )
				tempiInizio += String.format("%.2f", ( sess.getTempoIniziale(DanasDataStructureConstants.ValueType.values()[i])-primoTempo )/100.0 )+";";
			else
				tempiInizio+= ";";
		
		try {
			// Scrive l'intestazione della sessione
			writer.write("\n");
			writer.write("Sessione "+sess.getSessionID()+":\n");
			writer.write(frequenze+"\n");
			writer.write(tempiInizio+"\n");
			writer.write("\n");					
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Converte le coordinate per passare in gradi sessadecimali
	 * @param valore
	 * @return
	 */
	private double convertiCoordinate(double valore) {
		// Example: 27000000 gives 45.0.
		return valore/600000;
	}
	
	/**
	 * Esporta i valori delle sessioni facendo avanzare il tempo con la risoluzione temporale della sessione
	 * @return success code
	 */
	private int exportSessions() {
		
		int percentuale=0;
		
		// counter per la percentuale dei dati esportati
		int counter=0;
		
		// Updated on every step until the first non-empty row is written, so that row reads
		// 0.0000. Later rows of all sessions are shifted by the same amount.
		double primoTempoScritto=0;
		boolean primoTempoTrovato=false;
		
		for ( int en=1; en <= DanasDataStructure.getInstance().getNSessions(); en++ ) {

			DanasSession session = DanasDataStructure.getInstance().getSession(en);
			
			// salta la sessione se non e' selezionata e si esportano solo i dati selezionati
			if( session.isSelected() || !only_selected_stuff ) {
				
				// Crea le info per questa sessione: tipo i tempi iniziali e le frequeze
				createInitSession(session);
				
				// Crea l'elenco degli ultimi indici letti usato per verificare se l'indice cambia
				int[] elencoUltimiIndici = new int[DanasDataStructureConstants.ValueType.values().length];
				// -1 marks that no sample of this channel has been written yet.
				for( int i = 0; i < elencoUltimiIndici.length; i++ )
					elencoUltimiIndici[i] = -1;
				
				// Scorre il tempo con la risoluzione temporale della sessione
				for( double time = session.getStartTelemetryTime(); time < session.getEndTelemetryTime(); time += session.getRisoluzioneTemporale() ) {
					// Incrementa conta passi
					counter++;
					
					// Row time, e.g. time 12500 with first data at 12000 and no shift gives
					// "5.0000".
					if(!primoTempoTrovato)
						primoTempoScritto=time-session.getTempoPrimoDato();
						
					// string contenente la riga del tempo successivo
					String lineaTempo = ";"+String.format("%.4f", ( time-session.getTempoPrimoDato()-primoTempoScritto )/100.0)+";";
					
					boolean vuota=true;
					
					// Aggiunge al string il valore degli indici in esame
					for( int i = 0; i < DanasDataStructureConstants.ValueType.values().length; i++ ) {

						// The index is found with PREVIOUS, so a sample is written only at the
						// first step that reaches it; repeated indices leave the cell empty. The
						// value itself is read with NEAREST.
						int indice;
						DanasDataStructureConstants.ValueType vt = DanasDataStructureConstants.ValueType.values()[i]; 
						
						// mette in elenco vuoto se la frequenza e' 0
						if( session.getFrequenzaCanale(vt) == 0 )				
							lineaTempo+=";";
						
						else {
							// Corrente indice
							indice = session.getIndiceAtTime(vt, time, DanasDataStructureConstants.BoundLap.PREVIOUS);
							
							// Se l'indice e' uguale a quello piu' recente, segna vuoto
							if( indice == elencoUltimiIndici[i] )
								lineaTempo+=";";								
														
							//se l'indice e' -1, il tempo corrente e' minore al tempo di inizio vero e proprio del canale d'acquisizione
							// quindi scrive vuoto sul tempo piu'recente
							else if( elencoUltimiIndici[i] == -1 && time <= session.getTempoIniziale(vt) )
								lineaTempo+=";";									
							
							// Segna il nuovo valore come il piu'recente e stampa il valore trovato
							else {
								// Recorded even when the cell below stays empty at the channel's
								// start time, so that sample is never written later.
								elencoUltimiIndici[i] = indice;
								
								if( time <= session.getTempoIniziale(vt)) lineaTempo+=String.format(";");
								
								// Converte le coordinate in gradi
								else if ( vt == DanasDataStructureConstants.ValueType.LAT || vt == DanasDataStructureConstants.ValueType.LONG )
									lineaTempo+=String.format("%f", convertiCoordinate(session.getDatoAtTime(vt, time, DanasDataStructureConstants.BoundLap.NEAREST, false)))+";";
								else
									lineaTempo+=String.format("%f", session.getDatoAtTime(vt, time, DanasDataStructureConstants.BoundLap.NEAREST, false))+";";
								
								vuota=false;
							}
						}
					}
							
					try {
						//Se comunque c'e' qualcosa da scrivere scrive
						if(!vuota) {
							// Rows with every cell empty are skipped, but counter still advances.
							writer.write(lineaTempo+"\n");
							
							if(!primoTempoTrovato)
								primoTempoTrovato=true;
						}
					} 
					catch ( IOException e ) {
						e.printStackTrace();
						return DanasExportDialog.ERROR;
					}

					
					// Float division avoids an integer result of 0 before the end, e.g. 1500 of
					// 6000 gives 25.
					int percentualeAttuale=(int)(((float)counter/(float)total_progress)*100);
					
					// controlla se si e' raggiunto un nuovo valore di percentuale, segna la nuova posizione percentuale e la scrive
					if ( percentuale != percentualeAttuale ) {
						parent.setProgress(percentualeAttuale);							
					}
					
					percentuale = percentualeAttuale;
				}
			}
		}
		
		return 0;
	}

	
	public String getAuthor() {
		return "telemetry.example";
	}
	
	public String getDescription() {
		return "Export selected values to a CSV file. " +
				"<b>CSV files contains values separeted by a semicolon (;).</b> Such files can be opened " +
				"with Excel(c) like programs, just be careful with the data format.<br>" +
				"<br>" +
				" -Latitude and Longitude has Degrees unit<br>" +
				" -Time unit is in [s]<br>" +
				" -GPS_TIME is the GMT time in 1/100s unit<br>";
	}
	
	
	public String getName() {
		return "Comma Separated Values";
	}
	
	
	public JPanel getPanel() {
		
		// Built once and reused on later calls.
		if ( panel == null ) {
			
			panel = new JPanel( new GridBagLayout() );
			panel.setBackground( Color.WHITE );

			JLabel label = new JLabel();
			label.setHorizontalAlignment( SwingConstants.CENTER );
			ImageIcon logo = new ImageIcon( getClass().getResource( "/pix/csv_icon.gif" ) );
			label.setIcon( logo );
		
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx 	= 0;
			gc.gridy 	= 0;
			gc.fill 	= GridBagConstraints.BOTH;
			gc.weightx 	= 1;
			gc.weighty 	= 1;
			gc.insets 	= new java.awt.Insets(5,5,5,5);
			
			panel.add( label, gc );
		}
		
		return panel;
	}
	
	public String getVersion() {
		return "3.0";
	}
}
