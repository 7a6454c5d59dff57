package i2m.onLine;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Dialog.HwDasy6;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ConvertiDasyX {

	private char[]data;
	/**
	 * Index of the last valid char, inclusive, not a count.
	 */
	private int posizioneFineBuffer=0;
	InputStream in;
	/**
	 * Last result of read(); -1 means the stream is drained and already closed.
	 */
	int c=0;
	int posizioneAttuale=0;
	
	PrintWriter outputStream = null;
	
	//enumerazione che definisce i tipi di frase
	private enum SentenceType {IMPOS,DATE,NEW_SESS,VALUE,GPS,SETTINGS};

	
	private final int LUNGHEZZA_MAX=35;

	//dimensioni in byte dei vari tipi di sentenza
	private final int DIMENSIONE_BUFFER=100000;
	private final int LUNGHEZZA_DATE=13;
	private final int LUNGHEZZA_NEW_SESS=8;
	private final int LUNGHEZZA_VALUE=35;
	private final int LUNGHEZZA_GPS=28;
	private final int LUNGHEZZA_IMPOS=103;
	private final int LUNGHEZZA_SETTNGS=500;

	private int tipoMoto;
	
	
	/**
	 * 
	 * @param nomeFile file da convertire; viene sovrascritto con il risultato della conversione.
	 * @throws IOException 
	 */	
	public ConvertiDasyX(String nomeFile) throws IOException {
				
		data=new char[DIMENSIONE_BUFFER];
		System.out.println("Chiamata la Converti DasyX su:"+nomeFile);
		//prima controllo che sia un file DasyX
		if (!isFileDasyX(nomeFile)) return;
			
		System.out.println("File valido:converto.");
		
		File lettura=new File(nomeFile);
		File temporaneo =new File(File.createTempFile("danas_conv_", ".tmp").getAbsolutePath());

		outputStream=new PrintWriter(new FileWriter(temporaneo));
		
		inizializzaBuffer(nomeFile); //riempio il buffer iniziale
			
		// Runs while buffered chars remain or the stream still has data.
		while (posizioneAttuale<=posizioneFineBuffer || c!=-1){
			
			if (posizioneAttuale==posizioneFineBuffer && c!=-1){
				aggiornaBuffer(posizioneAttuale);
			}
			
			int inizioFrase=cercaInizioFrase();
			if (inizioFrase!=-1){
				
				//ora identifico che frase e'
				identificaFrase();
			}		
		}
		
		in.close();
		outputStream.close();
		// The original is replaced only after the whole temporary output is written and closed.
		lettura.delete();
		copy(temporaneo, lettura);
		temporaneo.delete();

	}
		
	void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	   
	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	

	public static boolean isFileDasyX(String nomeFile) throws IOException {
		BufferedReader in=new BufferedReader(new FileReader(new File(nomeFile)));
		String l=in.readLine();
		boolean res;
		// An empty file is not DasyX.
		if (l==null) {
			in.close();
			return false;
			}
		if ((l.length()>=7 && l.substring(0, 7).equals("$DASY-X"))
				|| (l.length()>=5 && l.substring(0, 5).equals("$Past")))
			res=true;
		else
			res=false;
		in.close();
		return res;
	}
	
	private void estraiTipoMoto(char[] frase) {
		DanasDataStructure.impostazioni6=new HwDasy6();
		String fraseImpos=new String(frase);
		try {
			DanasDataStructure.impostazioni6.parseImposString6(fraseImpos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Setting 17 gives the bike type used by the speed and RPM conversions.
		tipoMoto = DanasDataStructure.impostazioni6.getSetting(17);
		System.out.println("Tipo moto DasyX="+tipoMoto);
	}

	/**
	 * 
	 * Stampa la frase nel file di output.
	 * @param frase seguenza d char che rappresenta la frase
	 * @param tipo tipo di quest'ultima
	 */
	private void converti(char[] frase,SentenceType tipo){
		
		//posso stampare l'intera frase ma me ne serve solo una parte a seconda del suo tipo
		
		switch (tipo){
			case SETTINGS:
				outputStream.println(frase);
				break;
		
			case IMPOS:
				outputStream.println(frase);
				// tipoMoto stays 0 until an IMPOS sentence is seen; VALUE sentences before it
				// convert speed and RPM with 0.
				estraiTipoMoto(frase);
				break;
	
			case DATE:
				outputStream.println(frase);
				break;
	
			case NEW_SESS:				
				outputStream.println("$NEW SESSION");
				break;
	
			case VALUE:
				stampaValue(frase);
				break;
			case GPS:
				stampaGPS(frase);
				break;
		}
		
	}
	
		
	/**
	 * 
	 * Stampa una sentenza Value
	 *
	 */
	private void stampaValue(char[] frase){
		String stringaOut=null;
		stringaOut="$VALUE,"
				   +String.format("%07d,",getValore(frase,31,4,false)) //timer valore 31 lunghezza 4 unsigned
		           +String.format("%04d,",getValore(frase,5,2,false)) //lambda valore 5 lunghezza 2 unsigned
		           +String.format("%04d,",getValore(frase,7,2,false)) //afr valore 7 lungh 2 unsigned
				   +String.format("%05d,",MeasuresUtil.convertiValoreSpeedCan(getValore(frase,27,2,false),1,tipoMoto)) //Marcia1
				   +String.format("%05d,",MeasuresUtil.convertiValoreSpeedCan(getValore(frase,29,2,false),2,tipoMoto)) //Marcia2
				   +String.format("%05d,",MeasuresUtil.convertiValoreRpmCan(getValore(frase,25,2,false),tipoMoto)) //Giri motore RPM
				   +"0,0,"
			       +String.format("%04d,",getValore(frase,9,2,false)) //temp cilindro e motore valore 9 lungh 2 unsigned
				   +String.format("%04d,",getValore(frase,11,2,false)) //tps
				   +String.format("%04d,",getValore(frase,13,2,false)) //Pressione liquido freno
				   +String.format("%04d,",getValore(frase,15,2,false)) //acc trasv
				   +String.format("%04d,",getValore(frase,17,2,false)) //angolo di rollio
				   +String.format("%04d,",getValore(frase,19,2,false)) //freni attivi
				   +String.format("%07d,",getValore(frase,21,4,false)); //timer can
		
		outputStream.println(stringaOut);
	}
	
	/**
	 * 
	 * Stampa la stringa in fomrato $GPS
	 * @param frase
	 */
	private void stampaGPS(char[] frase){
		String stringaOut=null;
		stringaOut="$GPS,"+String.format("%07d",getValore(frase,5,4,false))+",A,"  //timer dasy-x
					+stampaLatitudineLongitudine(getValore(frase,13,4,true),true)+","; //latitudine
		
		// Zero prints as S, and likewise W below.
		if (getValore(frase,13,4,true)>0){
			stringaOut+="N,";
		}
		else
		{
			stringaOut+="S,";
		}
		
		stringaOut+=stampaLatitudineLongitudine(getValore(frase,9,4,true),false)+","; //longitudine
		
		if (getValore(frase,9,4,true)>0){
			stringaOut+="E,";
		}
		else
		{
			stringaOut+="W,";
		}
		
		stringaOut+=stampaVelocita(getValore(frase,21,4,false))+","; //1/100 km/h
		stringaOut+=stampaOra(getValore(frase,17,4,false))+","; //1/1000 di sec da mezzanotte GMT
		
		outputStream.println(stringaOut);

	}
	
	
	
	public String stampaVelocita(int valore){
		
		int registro2=valore/100;
		int registro1;
		String s;
		registro1=valore-registro2*100;
		
		// Hundredths: 12345 gives "123.45".
		s=String.format("%03d.%02d",registro2,registro1);
		
		return s;
	}
	
	
	public String stampaOra(int valore){
	
		int decimali=0;
		int interi=valore/1000;
		decimali=valore-interi*1000;
				
		// Thousandths split: 45296789 gives "045296.789".
		String s1=String.format("%06d.%03d",interi,decimali);
	
		return s1;
	}

	public String stampaLatitudineLongitudine(int valore,boolean latitudine){
		
		int dato=valore;
		// The sign is dropped here; the N/S or E/W letter carries it. Value in 1/10000 minute:
		// 27345678 gives 2734 minutes, 5678, so 45 degrees 34 minutes: "4534.5678" for latitude,
		// "04534.5678" for longitude.
		if (dato<0) dato=-dato;
		
		int temp=dato/10000;
		int decimillesimi=dato-temp*10000;
		int gradi=temp/60;
		int primi=temp-gradi*60;
				
		if (latitudine)
			return (String.format("%02d%02d.%04d",gradi,primi,decimillesimi));
		else
			return (String.format("%03d%02d.%04d",gradi,primi,decimillesimi));
	}
	
	
	/**
	 * Ritorna un intero nella frase, partendo dalla posizione iniziale e prendendo un
	 * numero di byte pari a numeroByte.
	 * @param frase la sentenza
	 * @param posizioneIniziale byte di partenza nella sentenza
	 * @param numeroByte numero di byte da considerare
	 * @param segnato true se il valore è segnato
	 * @return il valore letto
	 */
	private int getValore(char[]frase, int posizioneIniziale, int numeroByte, boolean segnato){
	
		int valore=0;
		// Fields are little-endian, low byte first; each char holds one byte, 0 to 255. Bytes
		// 0x10,0x27 give 0x2710 = 10000. With four bytes, a top byte of 0x80 or more overflows int
		// and gives a negative value, which is how signed coordinates come out.
		valore=frase[posizioneIniziale];
		if (numeroByte>1)
			valore+=frase[posizioneIniziale+1]*256;
		if (numeroByte>2)
			valore+=frase[posizioneIniziale+2]*256*256;
		if (numeroByte>3)
			valore+=frase[posizioneIniziale+3]*256*256*256;

		if (segnato){
			if (valore>-1){ 
				//lascia il valore invariato
				valore=valore-1-0xFFFFFFFF;
			}
		}
		
		return valore;
		
	}
	
		
	/**
	 * Inizializza il buffer di lettura, che conterra una parte di file dasyx
	 * @param inputFile file di input
	 * @throws IOException 
	 */
	private void inizializzaBuffer(String inputFile) throws IOException{
		
			in = new BufferedInputStream(new FileInputStream(inputFile));
	        for (int i=0;i<data.length && (c=in.read())!=-1;i++){
					data[i]=(char)c;
					posizioneFineBuffer=i;
				}
	        
	        if (c==-1)
				in.close();

	}

	
	/**
	 * Aggiorna il buffer di lettura, mantenendo i byte successivi al punto di restart.
	 * Inserisce in coda i byte mancanti per arrivare a DIMENSIONE_BUFFER
	 * @param posizionePartenza posizione dove inizia il nuovo buffer
	 * @throws IOException in caso di errore di lettura
	 */
	private void aggiornaBuffer(int posizionePartenza) throws IOException{
	
		// Shifts the unread tail, from posizionePartenza to the end of the array, to the front and
		// refills the freed space. With posizionePartenza 99990, ten chars land at 0..9 and up to
		// 99990 new ones are read from index 10.
		if (c==-1) return;
		
		//sposto in coda i byte rimasti
		char[]dataNew;
		dataNew=new char[data.length];
		
		for (int i=posizionePartenza;i<data.length;i++){
			dataNew[i-posizionePartenza]=data[i];
		}
		
		//aggiorno la posizione di fine buffer per non far vedere i byte non ancora aggiornati
		posizioneFineBuffer=data.length-posizionePartenza-1;
		
		//aggiungo altri byte
        for (int i=0;i<posizionePartenza && (c=in.read())!=-1;i++){
        	dataNew[i+data.length-posizionePartenza]=(char)c;
        	posizioneFineBuffer=i+data.length-posizionePartenza;
		}
			
		data=dataNew;
		// Callers keep indexes relative to posizioneAttuale, so it must restart at 0 after the
		// shift.
		posizioneAttuale=0;

		if (c==-1)
			in.close();
	}

	
	/**
	 * Restituisce la posizione attuale nel file del carattere '$' che identifica un inizio frase.
	 *  
	 * @return Se trovato ritorna la posizione in cui si trova '$' nel buffer attuale, -1 altrimenti.
	 * @throws IOException
	 */
	private int cercaInizioFrase() throws IOException{
		
		while (posizioneAttuale<=posizioneFineBuffer || c!=-1){
		
			if (data[posizioneAttuale]=='$'){
								
				return posizioneAttuale;
			}
			else
			{
				// At the last valid char, refill instead of advancing, so the scan continues into
				// the new data from the same position.
				if (posizioneAttuale==posizioneFineBuffer && c!=-1){
					aggiornaBuffer(posizioneAttuale);
				}
				else
					posizioneAttuale++;	
			}
		}
		return -1;
	}	
	
	
	/**
	 * 
	 * Identifica la frase dalla posizione attuale del buffer.
	 * Non deve identificare la posizione del primo carattere
	 * <p> $DATE<br>
	 * $VALUE<br>
	 * $NEW SESSION<br>
	 * $SETTINGS<br>
	 * $GPS<br>
	 * $IMPOS
	 * </p>
	 */
	private void identificaFrase() throws IOException{

		SentenceType tipo=null;
		int lunghezza = 0;
		//controllo che i byte che mi rimangono permettano di
		//copiare almeno la LUNGHEZZA_MAX di sentenza piu' lunga
		int byteRimanenti=posizioneFineBuffer-posizioneAttuale;
		// Enough chars for the longest sentence, SETTINGS (500), are ensured here, so IMPOS (103)
		// and SETTINGS pass the length check below unless the input ends first.
		if (byteRimanenti<LUNGHEZZA_SETTNGS){
			//li copio
			aggiornaBuffer(posizioneAttuale);
		}
		
		byteRimanenti=posizioneFineBuffer-posizioneAttuale;

		//evito di contare il '$' iniziale
		if (byteRimanenti>3 && data[posizioneAttuale+1]=='V' && data[posizioneAttuale+2]=='A' && data[posizioneAttuale+3]=='L'){
			tipo=SentenceType.VALUE;
		}
		else
		if (byteRimanenti>3 && data[posizioneAttuale+1]=='G' && data[posizioneAttuale+2]=='P' && data[posizioneAttuale+3]=='S'){
				tipo=SentenceType.GPS;
		}
		else
		if (byteRimanenti>5 && data[posizioneAttuale+1]=='I' && data[posizioneAttuale+2]=='M' && data[posizioneAttuale+3]=='P' && data[posizioneAttuale+4]=='O' && data[posizioneAttuale+5]=='S' ){
				tipo=SentenceType.IMPOS;
		}
		else
		if (byteRimanenti>5 && data[posizioneAttuale+1]=='S' && data[posizioneAttuale+2]=='E' && data[posizioneAttuale+3]=='T' && data[posizioneAttuale+4]=='T' && data[posizioneAttuale+5]=='I'){
				tipo=SentenceType.SETTINGS;
		}
		else
		if (byteRimanenti>4 && data[posizioneAttuale+1]=='D' && data[posizioneAttuale+2]=='A' && data[posizioneAttuale+3]=='T' && data[posizioneAttuale+4]=='E'){
				tipo=SentenceType.DATE;
		}
		else
		if (byteRimanenti>11 && data[posizioneAttuale+1]=='N' && data[posizioneAttuale+2]=='E' && data[posizioneAttuale+3]=='W' && data[posizioneAttuale+4]==' ' && data[posizioneAttuale+5]=='S' && data[posizioneAttuale+6]=='E' &&  data[posizioneAttuale+7]=='S' && data[posizioneAttuale+8]=='S' && data[posizioneAttuale+9]=='I' && data[posizioneAttuale+10]=='O' && data[posizioneAttuale+11]=='N' ){
				tipo=SentenceType.NEW_SESS;
		}
	
		if (tipo!=null){
			//do' la lunghezza secondo il tipo
			switch (tipo){
			case SETTINGS:
				lunghezza=LUNGHEZZA_SETTNGS;
				break;
		
			case IMPOS:
				lunghezza=LUNGHEZZA_IMPOS;
				break;
	
			case DATE:
				lunghezza=LUNGHEZZA_DATE;
				break;
	
			case NEW_SESS:				
				lunghezza=LUNGHEZZA_NEW_SESS;
				break;
	
			case VALUE:
				lunghezza=LUNGHEZZA_VALUE;
				break;
			case GPS:
				lunghezza=LUNGHEZZA_GPS;
				break;
			}
		}
		else
		{
			//allora e' falsa sentenza
			posizioneAttuale++;
			return;
		}
		
		//se arrivo qui ho una sentenza
		
		//controllo che i byte che mi rimangono permettano di copiare la lunghezza della frase
		if (byteRimanenti<lunghezza-1){
			//frase incompleta - non intraprendo altre azioni
			posizioneAttuale++;
			return;
		}
		
		
		char[]frase=new char[lunghezza];

		for (int i=0;i<lunghezza;i++){
			frase[i]=data[posizioneAttuale+i];
		}
		
		converti(frase,tipo);
		// Jumping the whole fixed length means a '$' byte inside the binary payload is never taken
		// for a new sentence.
		posizioneAttuale+=lunghezza;
	}

	
	/**
	 * Per test di conversione
	 * @param args
	 */
	public static void main(String[] args){
		
		System.out.println("Test conversione file DasyX");
		
		JFrame fr=new JFrame();
		fr.setVisible(true);
		
		// Reopens the chooser after a cancel or a failed conversion; only a successful conversion
		// ends the loop.
		while (true){
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new FileNameExtensionFilter("Sessioni", "dat"));
			int res=fileChooser.showOpenDialog(fr);
			if (res==JFileChooser.APPROVE_OPTION){
				File f = fileChooser.getSelectedFile();
				try {
					new ConvertiDasyX(f.getAbsolutePath());
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
