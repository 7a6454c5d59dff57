package i2m.export;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.Language;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

public class CSVExport_Filled implements DanasExportModule {

	private JPanel panel;
	
	/**Variabile che stabilisce se esportare solo le sessioni o i giri selezionati
	 */
	private boolean only_selected_stuff=false;
	
	/**Writer globale utilizzato per la scrittura del file
	 */
	private BufferedWriter writer=null;
	
	/**ProgressDialog
	 */
	private DanasExportDialog parent=null;
	
	/**Numero di punti totali da scrivere
	 */
	private int total_progress=0;
	
	public int export(DanasExportDialog parent,int data_mode,boolean only_selected_stuff) {
	
		this.only_selected_stuff=only_selected_stuff;
		this.parent=parent;
		// init file CSV
		this.parent=parent;
		try{
			System.out.println("Export:inizializzo CSV filled");
			int res=initCSVFile();
			if (res!=0)
				return res;
		}catch (Exception e){
			JOptionPane.showMessageDialog(parent.getDialog(),e.getMessage(),"Error opening file",JOptionPane.ERROR_MESSAGE);
		}
		if (writer==null){
			System.out.println("writer=null");
			// -1 equals DanasExportDialog.CANCEL, so the dialog shows no message for it.
			return DanasExportDialog.CANCEL;
		}
		// init header
		System.out.println("Export:creo header");
		createCSVHeader();
		int res=-1;
		total_progress=calculateTotalProgress();
		// Progress runs from 0 to 100 because setProgress receives a percentage, not a step count.
		parent.initProgress(100);
		//export data
		res=exportSessions();
		System.out.println("Export:esportati");
		//close
		this.parent.closeProgress();
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			res=DanasExportDialog.ERROR;
		}
		return res;
	}

	
	/**
	 * Number of steps across the sessions to export. Example: start 0, end 1000,
	 * resolution 10 gives 100.
	 */
	public int calculateTotalProgress(){
		int numeroPunti=0;
		// aggiorno la ProgressBar
		for (int en=1;en<=DanasDataStructure.getInstance().getNSessions();en++) {
			DanasSession sess=DanasDataStructure.getInstance().getSession(en);
			if (!(sess.isSelected()||!only_selected_stuff))
				continue;
			numeroPunti+=(int)((sess.getEndTelemetryTime()-sess.getStartTelemetryTime())/sess.getRisoluzioneTemporale());
		}
		return numeroPunti;
	}

	
	/**Inizializza il file Csv
	 * La filechooser e' in modalita' SAVE e controlla se il file deve essere sovrascritto o no.
	 * Inizializza il writer.
	 * @return 0 se il file e' pronto, -1 se l'utente ha annullato
	 */
	private int initCSVFile() {
		
		// il file da ritornare
		int ch=1;
		File f=null;
		
		// la choose che contiene il file
		JFileChooser fileChooser=new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("Csv files","csv"));
		
		// imposto il path preferito
		String s=DanasPreferences.getPrefDirectory("saveEsporta");
		if (s!=null) {
			File cdir=new File(s);
			fileChooser.setCurrentDirectory(cdir);
		}
		
		// la eseguo e se il file esiste chiedo di sovrascrivere
		int res=fileChooser.showSaveDialog(parent.getDialog());
		if (res==JFileChooser.APPROVE_OPTION) {
			
			// seleziono la directory
			DanasPreferences.setPrefDirectory("saveEsporta",fileChooser.getCurrentDirectory().toString());
			
			// seleziono il file
			f=fileChooser.getSelectedFile();
			if (f==null)
				return DanasExportDialog.CANCEL;
			
			// se non termina in .csv glielo appiccico
			String fname=f.getName();
			// The check is case-sensitive, so "data.CSV" becomes "data.CSV.csv".
			if (!fname.endsWith(".csv")) {
				try {
					// If this fails, f keeps the name without the extension.
					f=new File(f.getCanonicalPath()+".csv");
				}catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			
			//controllo se il file esiste e e' da sovrascrivere
			if (f.exists()){
				ch=JOptionPane.showConfirmDialog(parent,Language.string("Sovrascrivere il file esistente?"),Language.string("ATTENZIONE"),JOptionPane.YES_NO_CANCEL_OPTION);
				// Any answer but Yes aborts without touching the file.
				if (ch!=JOptionPane.YES_OPTION)
					return DanasExportDialog.CANCEL;
			}
		} else
			return DanasExportDialog.CANCEL;
		
		// creo il buffered writer
		writer=null;
		try {
			// FileWriter truncates an existing file. On failure the error is shown and OK is still
			// returned, and export() then decides by the writer.
			writer=new BufferedWriter(new FileWriter(f));
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(parent,ioe.getMessage(),"Error opening file to write",JOptionPane.ERROR_MESSAGE);
		}
		return DanasExportDialog.OK;
	}
	
	
	
	/**Scrive l'header del file CSV con i tipi di variabile prese dalla DanasDataStructure.
	 */
	private void createCSVHeader() {
		
		// la stringa da scrivere
		String head="Channel name: ;Time [s];";
		
		// ciclo tutti i campi
		for (int i=0;i<ValueType.values().length;i++){
			// Column order follows ValueType.values(). The session rows and the data rows use the
			// same order, so the columns stay aligned.
			head=head+DanasDataStructure.getInstance().getNomeTipo(ValueType.values()[i])+";";
		}
		
		// scivo
		try {
			writer.write(head+"\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void createInitSession(DanasSession sess) {
		
		// frequenza
		String frequenze="Channel frequency: ;;";
		for (int i=0;i<ValueType.values().length;i++) {
			frequenze=frequenze+sess.getFrequenzaCanale(ValueType.values()[i])+";";
		}
		
		// tempi iniziali
		String tempiInizio="";
		double primoTempo=sess.getTempoPrimoDato();
		// The leading ";;" fills the label and time columns.
		tempiInizio="Time of first data [s]: ;;";
		for (int i=0;i<ValueType.values().length;i++){
			if (sess.getFrequenzaCanale(ValueType.values()[i])!=0){
				// Offset of the channel's first sample from the session's first data, in seconds:
				// 250 gives 2.50. The default locale may print a comma decimal mark, which ';'
				// separators do not split.
				tempiInizio=tempiInizio+String.format("%.2f", (sess.getTempoIniziale(ValueType.values()[i])-primoTempo)/100.0)+";";
			}
			else 
				tempiInizio=tempiInizio+";";
		}
		
		// scrivo
		try {
			writer.write("\n");
			writer.write("Sessione "+sess.getSessionID()+":\n");
			writer.write(frequenze+"\n");
			writer.write(tempiInizio+"\n");
			writer.write("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: 27000000 gives 45.0.
	 */
	private double convertiCoordinate(double valore) {
		return valore/600000.0;
	}
	
	/** Esporta le sessioni. 
	 * Quando trova un buco riempie con l'ultimo valore conosciuto.
	 * Quando la sessione inizia e non ci sono dati riempie con il primo valore disponibile.
	 * @return 0, or ERROR when a write fails
	 */
	private int exportSessions() {
		
		// gestione del tempo
		int percentuale=0;
		// Counts every step, including dropped rows, to match calculateTotalProgress.
		int counter=0;
		double primoTempoScritto=0;
		boolean primoTempoTrovato=false;
		
		// cicla in sessioni
		for (int en=1;en<=DanasDataStructure.getInstance().getNSessions();en++) {

			//prendo la sessione
			DanasSession session=DanasDataStructure.getInstance().getSession(en);
			// Unselected sessions are skipped only when only_selected_stuff is set.
			if (!(session.isSelected()||!only_selected_stuff))
				continue;

			// inizializza sessione e scrivi l'header
			createInitSession(session);
			
			// l'indice dell'ultimo dato ritornato dal getIndiceAtTime
			// Ogni valor[] ha l'indice con il suo ritorno
			int [] elencoUltimiIndici=new int[ValueType.values().length];
			// l'ultimo valore ritornato dal getDatoAtTime.
			// viene posto nei buchi
			double[] elencoUltimiValori=new double[ValueType.values().length];
			// An index of -1 means no sample has been consumed yet. Each value is prefilled with
			// the sample nearest time 0, so cells before a channel starts show its first available
			// value. Channels with frequency 0 keep 0 here but are always written as empty cells.
			for (int i=0;i<elencoUltimiIndici.length;i++){
				elencoUltimiIndici[i]=-1;
				ValueType vt=ValueType.values()[i];
				elencoUltimiValori[i]=0;
				// setto il primo valore
				// se non ce l'ha lo salvo a 0
				if (session.getFrequenzaCanale(vt)!=0){
					elencoUltimiValori[i]=session.getDatoAtTime(vt,0,BoundLap.NEAREST,false);
					//it's a coordinate, it has to be converted
					if (vt==ValueType.LAT||vt==ValueType.LONG){
						elencoUltimiValori[i]=convertiCoordinate(elencoUltimiValori[i]);
					}
				}
			}
		
			// scrivi timestamp
			for (double time=session.getStartTelemetryTime();time<session.getEndTelemetryTime();time+=session.getRisoluzioneTemporale()) {
				counter++;
				if (!primoTempoTrovato)
					primoTempoScritto=time-session.getTempoPrimoDato();
				// The time column is zero at the first row written and stays on that offset for
				// every later session. Example: start 1200, first data at 1000, first row written
				// at 1200 gives an offset of 200, so a row at 1450 prints 2.5000. Times are
				// divided by 100 to give seconds.
				String lineaTempo=";"+String.format("%.4f", (time-session.getTempoPrimoDato()-primoTempoScritto)/100.0)+";";
				// cicla i campi per ogni tempo
				boolean vuota=true;
				for (int i=0;i<ValueType.values().length;i++) {
					// prendo il campo selezionato
					ValueType vt=ValueType.values()[i];
					// se la frequenza e' 0 ci metto un ; vuoto
					if (session.getFrequenzaCanale(vt)==0)
						lineaTempo=lineaTempo+";";
					else {
						int indice=session.getIndiceAtTime(vt, time, BoundLap.PREVIOUS);
						// se l'indice e' uguale all'ultimo valore metto un dato che si ripete
						if (indice==elencoUltimiIndici[i])
							lineaTempo=lineaTempo+String.format("%f",elencoUltimiValori[i])+";";
						// se l'indice e' -1 e il tempo e' minore del tempo iniziale
						// ci piazzo il primo tempo
						else if (elencoUltimiIndici[i]==-1 && time<=session.getTempoIniziale(vt)){
							lineaTempo=lineaTempo+String.format("%f",elencoUltimiValori[i])+";";
						} else {
							elencoUltimiIndici[i]=indice;
							// se il tempo e' minore del tempo iniziale ci metto il primo dato disponibile
							if (time<=session.getTempoIniziale(vt))
								lineaTempo=lineaTempo+String.format("%f",elencoUltimiValori[i])+";";
							// altrimenti prendo il dato
							else {
								// latitudine e longitudine vengono convertite in gradi
								if (vt==ValueType.LAT||vt==ValueType.LONG){
									String s=String.format("%f", Double.valueOf(convertiCoordinate(session.getDatoAtTime(vt, time, BoundLap.NEAREST, false))))+";";
									lineaTempo=lineaTempo+s;
									// Console trace limited to the first 1500 steps.
									if (counter<1500){
										System.out.println("s="+s);
										if (vt==ValueType.LONG)
											System.out.println(" linea="+lineaTempo+"\n");
									}
								}
								else
									lineaTempo=lineaTempo+String.format("%f", Double.valueOf(session.getDatoAtTime(vt, time, BoundLap.NEAREST, false)))+";";
								// The cache holds the value as printed, in degrees for LAT and
								// LONG, so repeated cells match the row that introduced them.
								elencoUltimiValori[i]=session.getDatoAtTime(vt, time, BoundLap.NEAREST, false);
								if (vt==ValueType.LAT||vt==ValueType.LONG){
									elencoUltimiValori[i]=convertiCoordinate(elencoUltimiValori[i]);
								}
							}
							vuota=false;
						}
					}
				}
				// se la linea era vuota 
				try {
					// A row is written only if at least one channel took a new sample at this
					// step. Steps where every cell is a repeat or a leading fill are dropped, so
					// rows follow the sample times rather than every step.
					if (!vuota){
						writer.write(lineaTempo+"\n");
						if (!primoTempoTrovato){
							primoTempoTrovato=true;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return DanasExportDialog.ERROR;
				}
				// calcolo la percentuale
				int percentualeAttuale=(int)((float)counter/total_progress*100.0f);
				if (percentuale!=percentualeAttuale)
					parent.setProgress(percentualeAttuale);
				percentuale=percentualeAttuale;
			}	
		}
		return DanasExportDialog.OK;
	}
	
	public String getAuthor() {
		return "Example Soft";
	}

	public String getDescription() {
		return "Export selected values to a CSV file filling the blank cells with the previous data to simplify the import by overlay softwares." +
		"<br> At session begin data will be filled with the first available value." +
		" <b>CSV files contains values separeted by a semicolon (;).</b>" +
		" Such files can be opened with Excel(c) like programs, just be careful with the data format." +
		"<br><br>" +
		" -Latitude and Longitude has Degrees unit<br>" +
		" -Time unit is in [s]<br>" +
		" -GPS_TIME is the GMT time in 1/100s unit<br>";
	}

	public String getName() {
		return "Comma Separated Values with filled cells";
	}

	public JPanel getPanel() {
		// Built once and reused on later calls.
		if (panel == null) {
			
			// panel inizializzazione
			panel = new JPanel(new GridBagLayout());
			panel.setBackground(Color.WHITE);
			
			// label
			JLabel label = new JLabel();
			label.setHorizontalAlignment(SwingConstants.CENTER);
			
			// icona logo
			ImageIcon logo = new ImageIcon(getClass().getResource("/pix/csv_icon.gif"));
			label.setIcon(logo);
			
			// add label
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.fill = GridBagConstraints.BOTH;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(5, 5, 5, 5);
			panel.add(label, gc);
		}
		return panel;
	}

	public String getVersion() {
		
		return "3.0";
	}

}
