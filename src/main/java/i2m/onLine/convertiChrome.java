/*
 * Rewrites a binary "$CHROME" session file in place as text sentences. The constructor checks the
 * first line, then streams the file through a char window refilled from the input. It repeatedly
 * finds a '$', recognises VAL, GPS, DATE or NEW SESSION sentences of fixed length, and decodes
 * them from little-endian byte fields into formatted "$VALUE", "$GPS", date and "$NEW SESSION"
 * lines in a temporary file. That file finally replaces the original. The fields data,
 * posizioneAttuale, posizioneFineBuffer, c and in are shared by all the buffer and parsing
 * methods.
 */
package i2m.onLine;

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

public class convertiChrome {
	
	
	private enum SentenceType {DATE, NEW_SESS, VALUE,GPS};
	/**
	 * Sliding window over the file. Each char holds one byte from 0 to 255.
	 */
	private char[] data;
	/**
	 * Index of the last valid char in data, not a count.
	 */
	private int posizioneFineBuffer = 0;
	InputStream in;
	/**
	 * Last value returned by in.read(). -1 means the file is exhausted, and every loop uses it
	 * together with the positions to decide whether more input exists.
	 */
	int c = 0;
	int posizioneAttuale = 0;
	PrintWriter outputStream = null;
	
	/**
	 * Fixed sentence lengths, counting the leading '$'. LUNGHEZZA_VALUE, the longest at 35, is the
	 * minimum lookahead that identificaFrase asks the buffer to provide.
	 */
	private final int LUNGHEZZA_MAX = 35;
	private final int DIMENSIONE_BUFFER = 100000;
	private final int LUNGHEZZA_DATE = 13;
	private final int LUNGHEZZA_NEW_SESS = 8;
	private final int LUNGHEZZA_VALUE = 35;
	private final int LUNGHEZZA_GPS = 28;
	
	
	/**
	 * A file whose first line lacks "$CHROME" makes the constructor return without opening streams
	 * or touching the file.
	 */
	public convertiChrome(String fileName) throws IOException
	{
				
		data=new char[DIMENSIONE_BUFFER];
		System.out.println("Chiamata la Converti Chrome su:"+fileName);
		if (!isFileChrome(fileName))
		{
			//File non valido.
			return;//Esci.		
		}
		
		System.out.println("File valido:converto.");
		File lettura= new File(fileName);
		File temporaneo= new File(File.createTempFile("danas_conv_", ".tmp").getAbsolutePath());
		outputStream =new PrintWriter(new FileWriter(temporaneo));
		
		inizializzaBuffer(fileName);
		
		// Runs while unread chars remain in the window or the stream still has data. Each pass
		// either refills, skips to the next '$', or consumes one sentence or one char.
		while(posizioneAttuale<=posizioneFineBuffer || c!=-1)
		{
			
			if(posizioneAttuale==posizioneFineBuffer && c!=-1){
				aggiornaBuffer(posizioneAttuale);
			}
				
			int inizioFrase=cercaInizioFrase();
			if(inizioFrase!=-1)
				identificaFrase();

		}
		
		in.close();
		outputStream.close();		
		
		// The original is deleted and rebuilt from the temp copy, so after this step the file
		// holds only the converted sentences.
		lettura.delete();
		copy(temporaneo, lettura);
		temporaneo.delete();
	}
	
	/**
	 * Copies byte by byte in 1 KB chunks. dst is created or truncated by FileOutputStream.
	 */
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
	
	/**
	 * True only when the first text line begins with "$CHROME". An empty file returns false.
	 */
	static public boolean isFileChrome(String fileName) throws IOException{
		
		BufferedReader in = new BufferedReader(new FileReader(new File(fileName)));
		String l = in.readLine();
		if(l==null)
		{
			in.close();
			return false;
		}
		
		boolean res;
		if(l.length() >= 7 && l.substring(0, 7).equals("$CHROME"))
			res = true;
		else
			res = false;

		in.close();
		return res;
	}	

	/**
	 * DATE sentences are printed unchanged, while NEW_SESS input of any content becomes a fixed
	 * "$NEW SESSION" line.
	 */
	private void converti(char[] frase,SentenceType tipo) {
		switch(tipo)
		{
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
		default:	
				break;
		}
	}
	
	/**
	 * Each field is read little-endian at a fixed offset (two bytes for most, four at offsets 31
	 * and 21) and zero-padded. Two literal zeros are inserted after the third five-digit field.
	 */
	private void stampaValue(char[] frase) {
			String stringaOut=null;
			stringaOut="$VALUE,"+String.format("%07d,", getValore(frase,31,4,false));
			stringaOut+=String.format("%04d,", getValore(frase,5,2,false));
			stringaOut+=String.format("%04d,", getValore(frase,7,2,false));
			stringaOut+=String.format("%05d,", getValore(frase,27,2,false));
			stringaOut+=String.format("%05d,", getValore(frase,29,2,false));
			stringaOut+=String.format("%05d,",getValore(frase,25,2,false));
			stringaOut+="0,0,";
			stringaOut+=String.format("%04d,", getValore(frase,9,2,false));
			stringaOut+=String.format("%04d,", getValore(frase,11,2,false));
			stringaOut+=String.format("%04d,", getValore(frase,13,2,false));
			stringaOut+=String.format("%04d,", getValore(frase,15,2,false));
			stringaOut+=String.format("%04d,", getValore(frase,17,2,false));
			stringaOut+=String.format("%04d,", getValore(frase,19,2,false));
			stringaOut+=String.format("%07d,", getValore(frase,21,4,false));
				
			outputStream.println(stringaOut);
	}

	
	/**
	 * Latitude comes from offset 13 and longitude from offset 9, both as signed 4-byte values. A
	 * value of 0 gets 'S' or 'W', because only strictly positive values give 'N' or 'E'.
	 */
	private void stampaGPS(char[] frase) {
			String stringaOut=null;
			stringaOut="$GPS,"+String.format("%07d",getValore(frase,5,4,false))+",A,";
			stringaOut+=stampaLatitudineLongitudine(getValore(frase,13,4,true),true)+",";
			if(getValore(frase,13,4,true)>0)stringaOut+="N,";
			else stringaOut+="S,";
			stringaOut+=stampaLatitudineLongitudine(getValore(frase,9,4,true),false)+",";
			if(getValore(frase,9,4,true)>0)stringaOut+="E,";
			else stringaOut+="W,";
			stringaOut+=stampaVelocita(getValore(frase,21,4,false))+",";
			stringaOut+=stampaOra(getValore(frase,17,4,false))+",";
			outputStream.println(stringaOut);
		}

			
	/**
	 * Splits an integer in hundredths, e.g. 12345 gives "123.45".
	 */
	public String stampaVelocita(int valore){
			int registro2=valore/100;
			int registro1=valore-registro2*100;
			String s=String.format("%03d.%02d",registro2,registro1);
			return s;
	}
	
	/**
	 * Splits an integer in thousandths, e.g. 123456789 gives "123456.789".
	 */
	public String stampaOra(int valore){
		int interi=0;
		int  decimali=0;
		interi=valore/1000;
		decimali=valore- interi*1000;
		String s=String.format("%06d.%03d",interi,decimali);
					
		return s;
	}
		
	/**
	 * The absolute value is taken as minutes times 10000. For example, 27001234 gives temp=2700
	 * and decimillesimi=1234, so gradi=45 and primi=0 and the latitude text is "4500.1234";
	 * longitude pads degrees to three digits.
	 */
	public String stampaLatitudineLongitudine(int valore,boolean latitudine){
			int dato=valore;
			int gradi=0,decimillesimi=0,primi=0,temp=0;
			if(dato<0) dato=-dato;
			temp=dato/10000;
			decimillesimi=dato-temp*10000;
			gradi=temp/60;
			primi=temp-gradi*60;
			if(latitudine)
				return String.format("%02d%02d.%04d",gradi,primi,decimillesimi);
			else
				return String.format("%03d%02d.%04d",gradi,primi,decimillesimi);
				
	}
			
	/**
	 * Assembles numeroByte chars starting at posizioneIniziale little-endian, e.g. 0x34 then 0x12
	 * gives 0x1234 = 4660.
	 */
	private int getValore(char[] frase, int posizioneIniziale, int numeroByte,
			boolean signed) {
		
		int valore=0;
		valore=frase[posizioneIniziale];
		if(numeroByte>1)valore=valore+frase[posizioneIniziale+1]*256;
		if(numeroByte>2) valore=valore+frase[posizioneIniziale+2]*256*256;
		if(numeroByte>3)valore=valore+frase[posizioneIniziale+3]*256*256*256;
		if(signed && valore>(-1)) valore=valore-1-0xffffffff;
		return valore;
	}

	/** Inizializza il buffer riempiendolo con i primi 100.000 caratteri del file */
	private void inizializzaBuffer(String fileName) throws IOException
	{
		in=new BufferedInputStream(new FileInputStream(fileName));
		
		for (int i=0;i<data.length && (c=in.read())!=-1;i++)
		{
			data[i]=(char)c;
			posizioneFineBuffer=i;
		}
		// A file that fits in the first 100000 chars has its stream closed right away, with c left
		// at -1.
		if(c==-1)
		{
			in.close();
		}	
	}
	
	/**
	 * Moves the unread tail to the front of a new array and fills the rest from the stream, then
	 * resets posizioneAttuale to 0. For example, from 99990 the last 10 chars go to 0..9,
	 * posizioneFineBuffer becomes 9, and up to 99990 further bytes follow.
	 */
	private void aggiornaBuffer(int posizionePartenza) throws IOException {

		if(c==-1) return; //File già finito, esci
		char[] dataNew=new char[data.length];
		for(int i=posizionePartenza;i<data.length;i++){
			dataNew[i-posizionePartenza]=data[i];
		}
		posizioneFineBuffer=data.length-posizionePartenza-1;
		for (int i=0;i<posizionePartenza && ((c=in.read())!=-1);i++){
			dataNew[i+data.length-posizionePartenza]=(char)c;
			posizioneFineBuffer=i+data.length-posizionePartenza;
		}
		
		data=dataNew;
		posizioneAttuale=0;	
		
		if(c==-1){
			in.close();
		}
	}
	
	// La posizioneAttuale è posta all'inizio della frase
	private int cercaInizioFrase() throws IOException{
		
		// Stops on the first '$'. At the window's end with more data it refills instead of
		// advancing, so the same position is checked again after the shift.
		while(posizioneAttuale<=posizioneFineBuffer || c!=-1)
		{
			if(data[posizioneAttuale]=='$') return posizioneAttuale;
			
			if(posizioneAttuale==posizioneFineBuffer && c!=-1){
				aggiornaBuffer(posizioneAttuale);
			}
			else posizioneAttuale++;
		}
		
		return -1; //File terminato senza aver trovato l'inizio di una frase
	}

	/**
	 * Refills first when fewer than 35 chars remain, so the longest sentence can be tested. Type
	 * is chosen from the letters after '$', with VAL checked before GPS, DATE and NEW SESSION.
	 */
	private void identificaFrase() throws IOException{
		SentenceType tipo=null;
		int lunghezza=0;
		
		int byteRimanenti=posizioneFineBuffer-posizioneAttuale;
		if(byteRimanenti<LUNGHEZZA_VALUE) aggiornaBuffer(posizioneAttuale);
		byteRimanenti=posizioneFineBuffer-posizioneAttuale;
		
		if(byteRimanenti>3 &&data[posizioneAttuale+1]=='V' && 
				data[posizioneAttuale+2]=='A' && data[posizioneAttuale+3]=='L'){
			tipo=SentenceType.VALUE;
		}else if(byteRimanenti>3 && data[posizioneAttuale+1]=='G' &&
				data[posizioneAttuale+2]=='P' && data[posizioneAttuale+3]=='S'){
			tipo=SentenceType.GPS;
		}else if(byteRimanenti>4 && data[posizioneAttuale+1]=='D' &&
				data[posizioneAttuale+2]=='A' && data[posizioneAttuale+3]=='T' && data[posizioneAttuale+4]=='E'){
			tipo=SentenceType.DATE;
		}else if(byteRimanenti>11 && data[posizioneAttuale+1]=='N' && data[posizioneAttuale+2]=='E' && data[posizioneAttuale+3]=='W' && data[posizioneAttuale+4]==' ' &&
				data[posizioneAttuale+5]=='S' && data[posizioneAttuale+6]=='E' && data[posizioneAttuale+7]=='S' && data[posizioneAttuale+8]=='S'&&
				data[posizioneAttuale+9]=='I' && data[posizioneAttuale+10]=='O' && data[posizioneAttuale+11]=='N'){
			tipo=SentenceType.NEW_SESS;
		}
		
		if(tipo!=null)
		{
			switch(tipo)
			{
			 	case DATE: lunghezza=LUNGHEZZA_DATE;
			 				break;
				case NEW_SESS: lunghezza=LUNGHEZZA_NEW_SESS;
			 				break;
				case VALUE: lunghezza=LUNGHEZZA_VALUE;
			 				break;
				case GPS: lunghezza=LUNGHEZZA_GPS;
			 				break;
				default: break;
			}
			// Too few chars left for the whole sentence, near the end of file: only the '$' is
			// skipped, and the search continues.
			if (byteRimanenti<lunghezza-1)
			{
				posizioneAttuale++;
			}
			else
			{
				char[] frase=new char[lunghezza];
				for (int i=0;i<lunghezza;i++){
					frase[i]=data[posizioneAttuale+i];
				}
					converti(frase,tipo);
				posizioneAttuale=posizioneAttuale+lunghezza;
			}
			
		} else {
			posizioneAttuale++;	
		}
		
	}
	
	/**
	 * Keeps reopening the chooser until a selected file converts without an IOException.
	 * Cancelling just shows the dialog again.
	 */
	public static void main(String[] args){
		System.out.println("Test conversione file Chrome");
		
		JFrame fr=new JFrame();
		fr.setVisible(true);
		while(true)
		{
			//-seleziona file
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileFilter((new FileNameExtensionFilter("Sessioni", "dat")));
			int res = fileChooser.showOpenDialog(fr);
			if(res==JFileChooser.APPROVE_OPTION)
			{
				File f=fileChooser.getSelectedFile();
				try {
					new convertiChrome(f.getAbsolutePath());
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
