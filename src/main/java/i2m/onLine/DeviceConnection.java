/*
 * Runs a line-oriented command and reply dialogue over a SerialConnection with several logger
 * models, chosen by the integer type codes below, and keeps the connection and background download
 * state. connect opens the port, performs the handshake for the chosen model (each must be
 * answered with a READY line) and caches the pulse settings; later commands check the connected
 * flag, and most also check that no download is running, then clear the serial buffer, write a
 * command and expect READY. Bulk transfers run on a daemon thread started by
 * startDownloadingStoredData or startDownloadSessioni, which writes the device stream to a file,
 * publishes a percentage in downloadProgress and then runs file converters. stopDownloading clears
 * the volatile downloading flag, which the read loops poll, and then joins that thread.
 */
package i2m.onLine;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Dialog.HwDasy6;
import i2m.RiassuntoSessione;
import i2m.traguardi.Circuit;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JProgressBar;

/* gestisce la connessione con il device( DANAS o mini LAP)
 *	
 * 
 * Controlla la connessione e disconnessione. 
 * Legge i settaggi del Dasy 
 * Scarica i dati memorizzati 
 * Scrive i settaggi (solo per Dasy)
 * Formatta il device
 */
public class DeviceConnection {
	/**
	 * Volatile because the download thread reads it in its loop conditions (through isConnected)
	 * while other threads change it in connect and disconnect.
	 */
	private volatile boolean connected; // se un device è connesso 
	/**
	 * Set true by the start methods before the worker thread exists and cleared in the worker's
	 * finally block or by stopDownloading; every byte loop tests it, so clearing it stops a
	 * transfer at the next byte read.
	 */
	private volatile boolean downloading;		// set if download ongoing
    /**
     * Holds 0 to 100 during a transfer and -1 right after an I/O failure, which the failure path
     * may then overwrite with 100 once conversion ends.
     */
    private	volatile int downloadProgress;		// % of download completed
    /**
     * These three pulse counts start at -1 and stay there unless connect reads them from a DASY4
     * or DASY6, or setSettings gets a confirmed write.
     */
    private int impulseSpeed1;
    private int impulseSpeed2;
    private int impulseRpm;
    /**
     * The worker started last; stopDownloading joins it, so it must be set before downloading
     * becomes visible as true to another thread.
     */
    private Thread downloadThread;
    private SerialConnection conn;
    /**
     * Type codes passed to connect and format; the same value is kept in tipoDevice to choose
     * command framing in later calls.
     */
    public static final int DASY4=0;
    public static final int MINILAP=1;
    public static final int DASY6=2;
    public static final int DAE=3;
    public static final int TC=4;
    /**
     * Assigned at the top of connect, before the already-connected check, so a repeated connect
     * call changes the recorded type without a new handshake.
     */
    private int tipoDevice=DASY4;
    /**
     * Cleared only while downloadSessioni runs the converters, so isConversioneFinita reports
     * false during that step.
     */
    private boolean conversioneFinita=true;
    /**
     * These two are filled by LeggiCircuito; until then recording reads as inactive and the
     * minimum DOP as 50.
     */
    private boolean registrazioneAttiva=false;
    private int DopMinima=50;
    /**
     * Set to true in connect when the version reply starts with "$miniLAP2"; no shown code sets it
     * back to false. It chooses the summary command in downloadRiassunto and the per-session
     * transfer routine in downloadSessioni.
     */
    private boolean miniLAP2 = false;
    
    public DeviceConnection( String portName ) {   //costruttore con nome della porta in modo testuale 
			// If the port name is not known, the exception is only printed and conn stays null, so
			// any later use of the connection fails.
			try {
			conn = new SerialConnection(portName);
		} catch (UnknownPortException ex1) {
			ex1.printStackTrace();
		}		
		connected = false;
		downloading = false;
		downloadProgress = 0;
		impulseRpm = -1;
		impulseSpeed2 = -1;
		impulseSpeed1 = -1;
		downloadThread = null;
    }
   
    /**
     * Any failed handshake closes the port and throws before connected becomes true, so a caller
     * can retry connect after an IOException.
     */
    public synchronized void connect(int tipoDispositivo) throws Exception {  //crea la connessione e legge i parametri
    	tipoDevice=tipoDispositivo;	    	
    	if( connected ) {
    		return;
    	}
	
		// Buffer clearing must follow the open so that the first readLine returns the handshake
		// reply and not bytes left over from before.
		conn.open(tipoDispositivo);
		System.out.println("Aperta porta");
		clearSerialIOBuffer();
		System.out.println("pulito buffer");
		// The DASY4 "i" command gives one comma-separated settings line, then READY; fields 3, 4
		// and 5 hold speed 1, speed 2 and rpm, so "x,x,x,10,20,4" yields 10, 20 and 4.
		if (tipoDispositivo==DASY4){
			conn.write( "i\r" );		    	
			String settings = conn.readLine();
			String end = conn.readLine();				
			if( settings == null || settings.length() == 0 ||
					end == null || !end.equals("READY") ) {
				conn.close();
				throw new IOException( "Reading current settings" );
			}
			String[] s = settings.split( "," );
			impulseSpeed1 = Integer.parseInt( s[3] );
			impulseSpeed2 = Integer.parseInt( s[4] );
			impulseRpm = Integer.parseInt( s[5] );
		}
		// The first carriage return only wakes the unit; after a one-second pause its reply is
		// read and dropped, and the second carriage return must be answered with exactly READY.
		if (tipoDispositivo==DASY6){
			System.out.println("Scrivo primo R");
			conn.write("\r");
	    	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	conn.readLine();
			conn.write("\r");
			System.out.println("Connessione:Ho scritto l'invio");
			String end = conn.readLine();
			System.out.println("Connessione:Ho letto:"+end);
			if (end == null || !end.equals("READY") ) {
				conn.close();
				throw new IOException( "Reading current settings" );
			}
			// Set early because leggiSettaggi6 throws "Not connected" when the flag is false.
			connected=true;
			String impost=leggiSettaggi6();
			HwDasy6 hw=new HwDasy6();
			hw.parseImposString6(impost);
			
			// In the parsed DASY6 settings, index 0 is the rpm pulse count and indexes 1 and 2 are
			// the two speed counts.
			impulseSpeed1 = hw.getSetting( 1 );
			impulseSpeed2 = hw.getSetting( 2 );
			impulseRpm = hw.getSetting( 0 );
		}
		// endsWith accepts a READY reply that has leading text on the same line.
		if (tipoDispositivo==DAE){
			conn.write( "$I2MSRLDAE\r" );		    	
			String end = conn.readLine();				
			if(  end == null || !end.endsWith("READY") ) {
				conn.close();
				throw new IOException( "Reading current settings" );
			}
		}
		// After "$DOWNL" is acknowledged, the port is reopened with the MINILAP line settings, but
		// the MINILAP handshake below is skipped because the type value here is still TC.
		if (tipoDispositivo==TC){
			conn.clear();
			System.out.printf("scrivo $DOWNL");
			conn.write( "$DOWNL\r" );
			String end = conn.readLine();				
			System.out.printf("\n\rletto="+end );
			if(   end == null || !end.startsWith("READY") ) {
				conn.close();
				throw new IOException( "Reading current settings" );
			}			
			conn.close();
			conn.open(MINILAP);			
		}
		
		// "S" must be answered with a line ending in READY; then "?" asks for the version, which
		// decides the miniLAP2 flag.
		if (tipoDispositivo==MINILAP){
			conn.write("S\r");
			System.out.println("Invio carattere per connessione a miniLAP");
			String end = conn.readLine();
			System.out.println("miniLAP ha risposto con:"+end);
			if (end == null || !end.endsWith("READY") ) {
				conn.close();
				throw new IOException( "Reading current settings" );
			}
			conn.write("?\r");
			System.out.println("Chiedo la versione del miniLAP");
			end = conn.readLine();
			// A version-2 unit sends a second line after its version string; it is read here and
			// dropped so that it is not taken as the reply to the next command.
			if(end.startsWith("$miniLAP2")){
				miniLAP2=true;
				System.out.println("miniLAP versione2");
				end = conn.readLine();
				
			}else{
				System.out.println("miniLAP versione1");
			}
			
		}
		
		// Reached only when no handshake step threw; a type code that matches no branch just opens
		// the port and is counted as connected.
		connected = true;
    }
    
    public boolean isMinilap2(){
    	return miniLAP2;
    }
   
    /**
     * Does nothing when already disconnected, so repeated calls do no harm; the download routines
     * also call it once their work is done.
     */
    public synchronized void disconnect() throws IOException {  //disconnette la seriale
		if( !connected ) {
			return;			
		}
		System.out.println("chiamata disconnect device");
		conn.close();
		connected = false;
    }
    
    public synchronized void disconnectTc() throws IOException {  //disconnette la seriale e RIPRISTINA A 9600 BAUD
		if( !connected ) {
			return;			
		}
		// The command is written and the port closed at once, without waiting for any reply.
		conn.write("e\r");
		System.out.println("Scrivo la E per cambiare baudrate");
		//il riduco e mi disconnetto
		
		conn.close();
		connected = false;
    }
    
    public synchronized boolean isConnected() {  //legge se la porta seriale è aperta o no
		return connected;
    }
    
    /**
     * Two-step erase: send 'c', check the model's confirmation prompt, and only then send 's'; if
     * the prompt text differs, the method throws before 's' is sent, so nothing is erased.
     */
    public synchronized void format(int tipoDispositivo) throws IOException {  //formatta l'sd card
		if( !connected ) {
			throw new IOException( "Not connected" );
		}
		if( downloading ) {
			throw new IOException( "Downloading" );
		}

		clearSerialIOBuffer();
	    // DASY6 needs a carriage return after the command letter, while the others act on the bare
	    // character.
	    conn.write( 'c' );  //scrivo senza a capo ed attendo la risposta
	    if(tipoDispositivo==DASY6){
		    conn.write('\r');
	    }
	    // The DAE and TC types match no prompt check below, so for them any reply line is accepted
	    // as the prompt.
	    String line = conn.readLine();
	    if (tipoDispositivo==DASY4){
		    if( line == null || !line.equals( "Formattare SD? S/N" )) {
				throw new IOException( "Waiting for the confirmation message" );
		    }
	    }
	    if(tipoDispositivo==DASY6){
	    	if( line == null || !line.equals( "Formattare Memoria? S/N" )) {
				throw new IOException( "Waiting for the confirmation message" );
	    	}	    		    		    	
	    }
	    if(tipoDispositivo==MINILAP){
	    	if( line == null || !line.equals( "Cancellare tutti i dati? S/N" )) {
	    		throw new IOException( "Waiting for the confirmation message" );
	    	}	    		    	
	    }
	    // miniLAP sends one extra line after the confirmation, which is read and dropped.
	    conn.write('s');  //scrivo senza a capo il si
	    if (tipoDispositivo==MINILAP){				
	    	conn.readLine();  //sasso deve restituire la prima riga
	    }

	    // DASY6 needs a carriage return and then a ten-second pause for the erase to finish before
	    // the closing lines are read.
	    if(tipoDispositivo==DASY6){
			conn.write('\r');
	    	try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }	   
		// One echo line is dropped, and the line after it must be exactly READY for the format to
		// count as done.
		conn.readLine();  //eco
		
	    line = conn.readLine();		    	    
		if( line != null && line.equals("READY") ) {
			return;			
		}				
		throw new IOException( "Waiting for the READY message at the end of format" );
    }

    /**
     * The cached pulse fields change only after the device confirms the write, so on any failure
     * the getters still return the old values.
     */
    public synchronized void setSettings(int impulseSpeed1, int impulseSpeed2, int impulseRpm) throws IOException {  //scrive i settaggi della SD
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
	    	throw new IOException( "Downloading" );
		}
		clearSerialIOBuffer();
		
		// The three empty leading fields put the values at positions 3 to 5, the same layout
		// connect parses; (10, 20, 4) is sent as "IMPOS,,,10,20,4,".
		if (tipoDevice==DASY4){
			conn.write( "IMPOS,,," + impulseSpeed1 + "," + impulseSpeed2 + "," + impulseRpm + ",\r" );
			conn.readLine();   //dovrebbe essere l'echo
		    String line = conn.readLine();   //dovrebbe essere ready
		    if( line == null || !line.equals("READY")){
		    	throw new IOException("Waiting the READY msg that confirms settings have been changed" );
		    }
		    this.impulseSpeed1 = impulseSpeed1;
		    this.impulseSpeed2 = impulseSpeed2;
		    this.impulseRpm = impulseRpm;
		}else{  //sono in battentario
			// Every type other than DASY4 takes this branch: it reads the full settings string,
			// changes only the three pulse values and writes the whole string back through
			// impostaSettaggi6.
			String impost=leggiSettaggi6();
			HwDasy6 hw=new HwDasy6();
			try {
				hw.parseImposString6(impost);
			
				DanasDataStructure.getInstance();
				// hw is placed in DanasDataStructure.impostazioni6 before the static
				// createImposString6 call. Any exception in this branch is passed on as an
				// IOException, and the cached values then stay unchanged.
				DanasDataStructure.impostazioni6=hw;  //reimposto i settaggi
				hw.setSettingsBase(impulseSpeed1, impulseSpeed2, impulseRpm);
				String s=HwDasy6.createImposString6();
				impostaSettaggi6(s);
				
			
				this.impulseSpeed1 = impulseSpeed1;
				this.impulseSpeed2 = impulseSpeed2;
				this.impulseRpm = impulseRpm;
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage(), e);
			}
		
		}
    }
  
    /**
     * Always sends exactly 30 waypoint records (index 0 for the start and 1 to 29 for splits),
     * then the recording flag, the DOP threshold and "e"; READY must follow. A 100 ms pause after
     * each record paces the device.
     */
    public synchronized void inviaCircuito(Circuit circuito,boolean attiva,int dopMinima, JProgressBar barra) throws IOException, InterruptedException {  //scrive il circuito sullo sd
		
		String line=null;
		
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		clearSerialIOBuffer();
		setDownloadProgress(0);
		// The first crossing is built with -1 and the others with 1, so that the device gets one
		// start record and then split records.
		if (circuito!=null){
			int numeroAttraversamenti=circuito.numeroAttraversamenti();
			for (int i=0;i<numeroAttraversamenti;i++){
				String s;
				if (i==0){
				//il primo	
					 s=circuito.getMinilapString(-1, i);
				}else{
				//il resto	 
					 s=circuito.getMinilapString(1,i);
				}
				conn.write(s+"\r");
				System.out.println("Scrivo su Dasy:"+s);
				// Progress is i out of 30, for example i = 15 gives 50 and the last record, i =
				// 29, gives 97; 100 is never set here.
				setDownloadProgress(Math.round((i*100.0f)/30.0f));
				Thread.sleep(100);
			}
			// Free slots up to index 29 are padded with placeholder records whose name field
			// starts with NULLO, which caricaDaFile skips when reading. A circuit with 30 or more
			// crossings gets no padding.
			for (int i=numeroAttraversamenti;i<30;i++){
				conn.write( "s,"+i+",NULLO   ,0000.0000,N,00000.0000,E,000,0,0,00,\r");
				System.out.println("Scrivo su Dasy:"+"s,"+i+",NULLO   ,0000.0000,N,00000.0000,E,000,0,0,00,");
				setDownloadProgress(Math.round((i*100.0f)/30.0f));
				Thread.sleep(100);
			}
		}else{   //mando 30 righe vuote
			// With no circuit, slot 0 is a placeholder start record; the JProgressBar is updated
			// only in this branch, so it must be non-null when circuito is null.
			conn.write( "t,0,NULLO   ,0000.0000,N,00000.0000,E,000,0,0,00,\r");
			System.out.println("Scrivo su Dasy:"+"t,0,NULLO   ,0000.0000,N,00000.0000,E,000,0,0,00,");
			Thread.sleep(100);
			for (int i=1;i<30;i++){
				conn.write( "s,"+i+",NULLO   ,0000.0000,N,00000.0000,E,000,0,0,00,\r");
				System.out.println("Scrivo su Dasy:"+"s,"+i+",NULLO   ,0000.0000,N,00000.0000,E,000,0,0,00,");
				setDownloadProgress(Math.round((i*100.0f)/30.0f));
				barra.setValue(Math.round((i*100.0f)/30.0f));
				Thread.sleep(100);
			}
		}
				
		// The recording flag is a single letter with no line end, and the DOP command that follows
		// carries the carriage return.
		if (attiva) conn.write("A");
		else conn.write("V");
		// The DOP is zero-padded to three digits, so 50 is sent as "P050".
		conn.write(String.format("P%03d\r",dopMinima));
		System.out.println("scritta DOP="+dopMinima);
		conn.write("e\r");
		line=conn.readLine();
		System.out.println(line);
		
		if( line != null && line.equals("READY") ) {
			return;			
		}		
		
		System.out.println("Non ho ricevuto il READY,ho ricecuto:"+line);
		throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
    }
    
    public boolean isRegistrazioneAttiva() {
	    return registrazioneAttiva;
    }

    
    public int getDopMinima() {
	    return DopMinima;
    }


    
    /**
     * Copies the circuit lines ("l") to a temporary file, reads the recording state ("M") and the
     * minimum DOP ("O"), sends "e", then parses the file with caricaDaFile.
     */
    public synchronized Circuit LeggiCircuito() throws IOException {   //scarica il circuito dal mLap
    	Circuit c=new Circuit("t,01,        ,0000.0000,N,00000.0000,E,000,0,0,00,");
    	if( !connected ) {
    		    throw new IOException( "Not connected" );
    	}		
	    if( downloading ) {
	    	throw new IOException( "Downloading" );
	    }
	    File f=null;      
	    PrintWriter out=null;
	    try{			
			System.out.println("Creo un file temporaneo");
			// On an I/O error the writer is closed and the partly written file is still parsed, so
			// the result can hold only part of the circuit.
			f=File.createTempFile("danas_dload_Preview",".tmp");
			
			out = new PrintWriter( new FileWriter(f));
		    clearSerialIOBuffer();
		    conn.write( "l\r" );
		    String line;
		    while( ((line = conn.readLine()) != null) && !line.equals("READY")){ 
		    	System.out.println("Linea letta="+line );
		    	out.println( line );
		    }
		    System.out.println("Termine lettura");
		    out.close();
		    clearSerialIOBuffer();
		    // Only the exact reply ATTIVA sets recording to active; any other text sets it to
		    // inactive.
		    conn.write( "M" );
		    line = conn.readLine(); //stato di REC
		    System.out.printf("Registrazione="+line );
		    if (line.equals("ATTIVA")) registrazioneAttiva=true;
		    else registrazioneAttiva=false;
		    conn.clear();
		    conn.write( "O" );
		    line = conn.readLine(); //dop minima
		    System.out.println("letto dopo la o:"+line);
		    // Integer.valueOf throws NumberFormatException, which is not an IOException, when the
		    // reply is not a plain integer; that exception leaves this method.
		    DopMinima=Integer.valueOf(line);
		    conn.write("e\r");  //riporto a 9600
		    
		}catch ( IOException ex ) {
		    out.close();
		}
		c=caricaDaFile(f);
    	return c;
    }
    
    /**
     * Reads circuit lines in either letter case; each start line ("T," or "t,") replaces the whole
     * circuit, so splits read before a later start line are lost.
     */
    public Circuit caricaDaFile(File f){
    	Circuit c=new Circuit("t,01,        ,0000.0000,N,00000.0000,E,000,0,0,00,");
    	try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))){
    		String line;
    		while ((line=in.readLine())!=null){
    			if (line.startsWith("T,")||line.startsWith("t,"))	c=new Circuit(line);
    			// The third comma-separated field is the name; a record whose name starts with
    			// NULLO is padding from inviaCircuito and is not added.
    			if (line.startsWith("S,")||line.startsWith("s,")){
    				StringTokenizer st=new StringTokenizer(line,",");
    				st.nextElement(); //salto il tipo
    				st.nextElement(); //salto l'indice
    				// StringTokenizer skips empty fields, so a record with an empty name yields
    				// the next field here.
    				String s=st.nextToken();
    				if (!s.startsWith("NULLO"))	c.aggiungiSplit(line);
    			}
    		}
    	}catch( IOException ex ) {
    		// Errors are only printed; the circuit built up to that point, or the blank default,
    		// is returned.
    		ex.printStackTrace();
    	}
    	return c;
    }
    
    
    /**
     * Sends "i" and then the full settings string; one echo line is dropped and the next must be
     * READY.
     */
    public synchronized void impostaSettaggi6(String stringaImpos) throws IOException {  //scrive le impos dasy 6
		if( !connected ) {
			    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		clearSerialIOBuffer();
		conn.write( "i\r" );  //se non funziona provare a scrivere il R
		conn.write( stringaImpos+"\r" );
		System.out.println("Scrivo le impos:"+stringaImpos);		    

		String line = conn.readLine();   //eco
		System.out.println("ho ricecuto:"+line);
		line = conn.readLine();
		if( line != null && line.equals("READY") ) {
			return;			
		}		
		System.out.println("Non ho ricevuto il READY,ho ricecuto:"+line);
		throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
    }
    
    /**
     * Sends "v", drops the echo and returns the next line; only a missing line is rejected, and
     * the buffer is cleared afterwards so that the trailing READY does not answer a later command.
     */
    public synchronized String leggiVersione() throws IOException {  //legge la versione del programma
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		clearSerialIOBuffer();
		conn.write( "v\r" );  //se non funziona provare a scrivere il R
		conn.readLine();   //eco    
		String vers= conn.readLine();   //versione
		System.out.println("Versione letta:"+vers);
	    if( vers == null ) {
			System.out.println("Non ho ricevuto nulla ");
			throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
	    }
	    clearSerialIOBuffer();
	    return vers;
    }
    
    /**
     * "j" plus an extra carriage return makes the device print its internal settings line, which
     * is returned as is; the clear at the end drops anything that follows it.
     */
    public synchronized String leggiInternalSettings() throws IOException {  //legge le impostazioni interne
	
    	if( !connected ) {
		    throw new IOException( "Not connected" );
		}
    	if( downloading ) {
    		throw new IOException( "Downloading" );
    	}
    	clearSerialIOBuffer();
    	conn.write( "j\r" );  
    	
    	conn.write ("\r");  //provo ad inviare due return..questo dovrebbe terminare la lettura
    	

    	String vers= conn.readLine();   //impostzioni
    	if( vers == null ) {
    		System.out.println("Non ho ricevuto nulla ");
    		throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
    	}

	    clearSerialIOBuffer();
	    return vers;
    }

    /**
     * Same echo-then-READY exchange as impostaSettaggi6, but sent with the "j" command.
     */
    public synchronized void scriviInternalSettings(String stringaSett) throws IOException {  
    	//scrive le impostzioni interne
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		System.out.println("Pulisco buffer");
		clearSerialIOBuffer();
		System.out.println("Preparo settings");
		conn.write( "j\r" );  
		
		conn.write( stringaSett+"\r" );  
		System.out.println("Scrivo i settaggi:"+stringaSett);
		
		String line = conn.readLine();   //eco
		System.out.println("ho ricecuto:"+line);
		line = conn.readLine();
		if( line != null && line.equals("READY") ) {
			return;			
		}		
		System.out.println("Non ho ricevuto il READY,ho ricecuto:"+line);
		throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
    }
    
    public synchronized void scriviTestLap() throws IOException {
    	
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		clearSerialIOBuffer();
		
		// Unlike the settings writes, no echo line is expected: the first reply must already be
		// READY.
		conn.write( "x\r" );  
		System.out.println("Scrivo X per test Lap");
		
		
		String line = conn.readLine();
		System.out.println("ho ricecuto:"+line);
		if( line != null && line.equals("READY") ) {
			return;			
		}		
		System.out.println("Non ho ricevuto il READY,ho ricecuto:"+line);
		throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
    }

	
    /**
     * Used by connect and setSettings; the settings line is accepted only when READY follows it
     * and the line starts with "$IMPOS", otherwise an IOException is thrown.
     */
    public synchronized String leggiSettaggi6() throws IOException {  //legge le impos dasy 6
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		clearSerialIOBuffer();
		// The second carriage return ends the device's listing so that exactly one settings line
		// and then READY come back.
		conn.write( "i\r" );  //se non funziona provare a scrivere il R
		conn.write ("\r");  //provo ad inviare due return..questo dovrebbe terminare la lettura
		
		String impostazioni=conn.readLine();
		System.out.println("Lette impos:"+impostazioni);		    

		String line = conn.readLine(); 
		if( line != null && line.equals("READY") ) {
			if (impostazioni.startsWith("$IMPOS")) return impostazioni;
			else{
				System.out.println("Non ho ricevuto una stringa IMPOS");
				throw new IOException( "Stringa impostazioni corrotta" );
			}
		}		
		System.out.println("Non ho ricevuto il READY,ho ricecuto:"+line);
		throw new IOException( "Waiting the READY msg that confirms settings have been changed" );
    }
    
    //comunicazioni con il DAE
    
    public synchronized void setDaeSettings(int numeroRPM,int numeroVel,int numeroAnalog,int impulsiRpm,int impulsiVel1,int impulsiVel2) throws IOException {
    	//scrive i settaggi per il daE
		if( !connected ) {
		    // The DAE methods check only the connected flag, not the downloading flag.
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		// The six values are sent in argument order after "$IMPOSDAE"; an echo line is dropped and
		// READY must follow.
		conn.write( "$IMPOSDAE,"+numeroRPM+","+numeroVel+","+numeroAnalog+","+impulsiRpm+","+impulsiVel1+","+impulsiVel2+",\r" );
		conn.readLine();   //dovrebbe essere l'echo
	    String line = conn.readLine();   //dovrebbe essere ready
	    if( line == null || !line.equals("READY")){
	    	throw new IOException("Waiting the READY msg that confirms settings have been changed" );
	    }
	}
    
    /**
     * true selects 10 Hz and false selects 5 Hz; READY must be the first reply line, with no echo.
     */
    public synchronized void setDaeFrequency10Hz(boolean freq) throws IOException {
    	//scrive i settaggi per il daE con i 10 Hz
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		if (freq){
			conn.write( "$FREQ10HZ\r" );
		}
		else{
			conn.write( "$FREQ05HZ\r" );
		}
		
		
	    String line = conn.readLine();   //dovrebbe essere ready
	    if( line == null || !line.equals("READY")){
	    	throw new IOException("Waiting the READY msg that confirms settings have been changed" );
	    }
	}

    /**
     * Each DAE getter sends its own query and reads a settings line plus READY, so reading all six
     * values costs six round trips; on a bad reply the port is closed before the exception is
     * thrown.
     */
    public synchronized int getDaeRpm()throws IOException {
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		// This getter ends its query with a line feed before the carriage return, while the other
		// DAE getters send only the carriage return.
		conn.write( "$IMPOSDAE\n\r" );  //se non funziona provare a scrivere il R
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		// Field 1 is returned; fields 1 to 6 follow the argument order of setDaeSettings (rpm
		// count, speed count, analog count, then the three pulse values).
		String[] s = settings.split( "," );
		return Integer.parseInt( s[1]);
    }
    
    public synchronized boolean isDaeFrequency5Hz() throws IOException{
    	if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		conn.write( "$FREQ,\r" );  
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		// Only the exact reply "$FREQ05HZ" returns true; any other settings text, including a 10
		// Hz reply, returns false.
		if (settings.equals("$FREQ05HZ")) return true;  //5 Hz
		else return false;
    }
    
    /**
     * Returns field 2, the speed count.
     */
    public synchronized int getDaeVel() throws IOException{
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		conn.write( "$IMPOSDAE\r" );  //se non funziona provare a scrivere il R
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		String[] s = settings.split( "," );
		return Integer.parseInt( s[2]);
    }
    
    /**
     * Returns field 3, the analog count.
     */
    public synchronized int getDaeAnalog() throws IOException{
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		conn.write( "$IMPOSDAE\r" );  //se non funziona provare a scrivere il R
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		String[] s = settings.split( "," );
		return Integer.parseInt( s[3]);
}
	  /**
	   * Returns field 4, the rpm pulse value.
	   */
	  public synchronized int getDaeImpulsiRpm() throws IOException{
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		conn.write( "$IMPOSDAE\r" );  //se non funziona provare a scrivere il R
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		String[] s = settings.split( "," );
		return Integer.parseInt( s[4]);
  }
	  /**
	   * Returns field 5, the first speed pulse value.
	   */
	  public synchronized int getDaeImpulsiVel1() throws IOException{
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		conn.write( "$IMPOSDAE\r" );  //se non funziona provare a scrivere il R
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		String[] s = settings.split( "," );
		return Integer.parseInt( s[5]);
}

	  /**
	   * Returns field 6, the second speed pulse value.
	   */
	  public synchronized int getDaeImpulsiVel2() throws IOException{
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		clearSerialIOBuffer();
		conn.write( "$IMPOSDAE\r" );  //se non funziona provare a scrivere il R
		String settings = conn.readLine();  //settings
		String end = conn.readLine();  //ready
		if( settings == null || settings.length() == 0 ||
				end == null || !end.equals("READY") ) {
			disconnect();
			throw new IOException( "Reading current settings" );
		}
		String[] s = settings.split( "," );
		return Integer.parseInt( s[6]);
}

    /**
     * These getters do no I/O; they return the cached values, which stay -1 for types whose
     * settings connect never read (DAE, MINILAP, TC).
     */
    public synchronized int getImpulseRpm() throws IOException {  //dasy4
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
			throw new IOException( "Downloading" );
		}
		return impulseRpm;
    }

    public synchronized int getImpulseSpeed1() throws IOException {  //dasy4
	    if( !connected ) {
	    	throw new IOException( "Not connected" );
	    }	
	    if( downloading ) {
	    	throw new IOException( "Downloading" );
	    }
	    return impulseSpeed1;
    }

    public synchronized int getImpulseSpeed2() throws IOException {   //dasy4
		if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
		if( downloading ) {
		    throw new IOException( "Downloading" );
		}
		return impulseSpeed2;
    }

   //comunicazioni con tutti i device
    public synchronized String readOnLineData() throws IOException {  //a
	
    	// Asks for one live data line and expects it to be followed by READY; the data line is
    	// returned without parsing.
    	if( !connected ) {
		    throw new IOException( "Not connected" );
		}		
	    if( downloading ) {
	    	throw new IOException( "Downloading" );
	    }
	    
	    clearSerialIOBuffer();
	    // DASY6 needs "a" followed by a carriage return, while the other models take the bare
	    // character.
	    if (tipoDevice==DASY6){
	    	conn.write( "a\r" );  //se non funziona provare a scrivere il R
	    }
	    else{
	    	conn.write( 'a' );  //scrivo senza a capo ed attendo la risposta
	    }
	    String line = conn.readLine();  //dati
	    String end = conn.readLine(); //ready
	    	    
	    if( line == null || line.length() == 0 ||
	    		end == null || !end.equals("READY") ) {
	    	//se non funziona provo a scrivere ancora a senza return
	    	clearSerialIOBuffer();
	    	conn.write( 'a' );  //scrivo senza a capo ed attendo la risposta
		    line = conn.readLine();  //dati
		    end = conn.readLine(); //ready
		    
	    	throw new IOException( "No answer from Dasy" );
	    }
	    return line;
    }

    /**
     * Returns at once; callers follow the transfer through getDownloadProgress and stop it with
     * stopDownloading.
     */
    public synchronized void startDownloadingStoredData( final String filePath ) throws IOException {  //scarica i dati
	
    	if( !connected ) {
			    throw new IOException( "Not connected" );
	    }		
	    if( downloading ) {
			throw new IOException( "Already downloading" );
	    }
	    
	    setDownloadProgress(0);
	    // Set before the thread starts, so a second start call fails with "Already downloading"
	    // and the worker's loops begin in a running state.
	    downloading = true;
	    
	    downloadThread = new Thread() {
			@Override
			public void run() {
				download( filePath );
			}
	    };
	    // Daemon, so an unfinished transfer does not keep the JVM alive when the application
	    // exits.
	    downloadThread.setDaemon( true );
	    downloadThread.start();
    }
   
    /**
     * lista must hold RiassuntoSessione entries; if tutte is false, selezionate gives the indexes
     * into lista of the sessions to download.
     */
    public synchronized void startDownloadSessioni( final String filePath,final int[] selezionate,final DefaultListModel lista,final boolean tutte) throws IOException {  //legge i dati della sessione selezionata, la casella sessioni deve contenere le eentuali sessioni
	
    	if( !connected ) {
			    throw new IOException( "Not connected" );
	    }		
	    if( downloading ) {
			throw new IOException( "Already downloading" );
	    }
	    
	    setDownloadProgress(0);
	    downloading = true;
	    
	    downloadThread = new Thread() {
			@Override
			public void run() {
				downloadSessioni( filePath,selezionate,lista,tutte);
			}
	    };
	    downloadThread.setDaemon( true );
	    downloadThread.start();
    }
    
    /**
     * Writes all chosen sessions, one after another, into one file; in the finally block, if the
     * transfer was not cancelled, it runs the three converters on the file and then disconnects.
     */
    private void downloadSessioni(final String filePath,int[]selezionate,DefaultListModel lista,boolean tutte) {
    	//scarica i dati
   
    	File f=null;
    	OutputStream out =null;
    	// Two passes: the first sums each session's memory span so that progress can cover the
    	// whole batch, for example spans 0-1000 and 1000-3000 give 3000 bytes in total.
    	int byteTotali=0;  //numero totale di byte
    	int byteInizio=0;
    	try{
    		f=new File(filePath);
    		out=new BufferedOutputStream(new FileOutputStream(f));
    		clearSerialIOBuffer();

    		RiassuntoSessione sess=null;
    		int numeroSessioni;
    		if (tutte) numeroSessioni=lista.size();
    		else numeroSessioni=selezionate.length;
    		System.out.println("Devo scaricare "+numeroSessioni+" Sessioni");
    		for (int i=0;i<numeroSessioni;i++){  //calcolo byte totrali
    			if (tutte){
    				sess=(RiassuntoSessione)lista.elementAt(i);
    			}
    			else{ 
    				sess=(RiassuntoSessione)lista.elementAt(selezionate[i]);
    			}

    			byteTotali+=sess.getFineMemoriaDasy()-sess.getInizioMemoriaDasy();
    		}
    		System.out.println("Byte totali da leggere="+byteTotali);
    		
    		// The loop also ends when downloading is cleared; a session that fails is printed and
    		// skipped, and the next one is still tried.
    		for (int i=0;i<numeroSessioni&&downloading;i++){
    			if (tutte){
    				sess=(RiassuntoSessione)lista.elementAt(i);
    			}
    			else{ 
    				sess=(RiassuntoSessione)lista.elementAt(selezionate[i]);
    			}
    			
    			System.out.println("Byte letti sino ad ora="+byteInizio);
    			try {
    				System.out.println("Scarica da Inizio="+byteInizio+" fino a="+byteTotali);
    					// Version-2 miniLAP units are asked for a session by its number, while the
    					// others are asked for a memory address range.
    					if (!miniLAP2){
    						scaricaDati(sess,out,byteInizio,byteTotali);
    					}
    					else{
    						scaricaDatiMini(sess,out,byteInizio,byteTotali);
    					}
    				
				} catch (IOException e) {
					e.printStackTrace();
				}
    			// Cumulative byte offset passed to the next session, so in the example above the
    			// second session starts its progress at 1000 of 3000.
    			byteInizio=byteInizio+sess.getFineMemoriaDasy()-sess.getInizioMemoriaDasy();
    		}
    		
    		// Set whether or not every session succeeded, since failures inside the loop are only
    		// printed.
    		setDownloadProgress(100);
    		System.out.println("Finito il download dei dati delle sessioni");
    	}
    	catch ( IOException ex ) {
    		ex.printStackTrace();
    		setDownloadProgress(-1);
			try {
				if (out!=null) out.close();
				if (downloading){
		    		conversioneFinita=false;
		    		new convertiDasy6(filePath);
		    		new convertiChrome(filePath);
		    		new ConvertiDasyX(filePath);
		    		conversioneFinita=true;
				}
				setDownloadProgress(100);
    		} catch (IOException e) {
				e.printStackTrace();
			}
    	}finally {
    		try {
				if (out!=null) out.close();
				// Converters run only when the transfer was not cancelled; downloading is cleared
				// after them, so the start methods stay blocked while conversion runs.
				if (downloading){
		    		conversioneFinita=false;
		    		new convertiDasy6(filePath);
		    		new convertiChrome(filePath);
		    		new ConvertiDasyX(filePath);
		    		conversioneFinita=true;
		    		disconnect();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			downloading = false;
		}
    }
    
    /**
     * Not synchronized; it only reads the flag set during session conversion.
     */
    public boolean isConversioneFinita(){
    	return conversioneFinita;
    }
    
    private void scaricaDati(RiassuntoSessione sess,OutputStream out,int byteInizio,int byteTotali)throws IOException {
    	//scarica i dati nel formato del this device(mini3 nel miniLAP o il normale formato di danas)
    	//scrive da inizio a fine sul file
    	
    	conn.write("p\n\r"+sess.getInizioMemoriaDasy()+"\n\r"+sess.getFineMemoriaDasy()+"\n\r");
		// The first reply line gives the byte count; the number starts at character 15 and ends at
		// the next space, so a line whose text from index 15 is "2048 bytes" gives 2048.
		String line = conn.readLine();  //riga con il numero di byte da leggere
		System.out.println("Linea byte da leggere="+line);
	    if( line == null ) {
		    throw new IOException( "Reading data" );
	    }
	    line = line.substring( 15 );
	    line = line.substring(0,line.indexOf(' '));
	    int byteDaLeggere = Integer.parseInt(line);
	    int data=-1;
	    int byteLetti=0;
	    // Bytes before the first '$' are dropped; that '$' is written and counts as byte 1, so the
	    // file always starts at a record marker.
	    while( isConnected() && downloading && byteLetti < byteDaLeggere ) {
	    	data = conn.read();
	    	if( data == -1 ) {
	    		throw new IOException( "Reading data" );
	    	}
	    	if( data == '$'){
	    		out.write( data );
	    		byteLetti = 1;
	    		break;
	    	}
	    }
	    while(isConnected() && downloading  && byteLetti < byteDaLeggere) {
	    	data = conn.read();
	    	if( data == -1 ) {
	    		throw new IOException( "Reading data" );
	    	}
	    	out.write( data );
	    	byteLetti++;
	    	// Progress is (bytes read + session offset) * 100 / batch total, for example (500 +
	    	// 1000) * 100 / 3000 = 50; values that round to 100 are not written, so 100 is left to
	    	// the caller.
	    	if( Math.round(((byteLetti+byteInizio)*100.0f)/byteTotali) < 100 ) {
	    		setDownloadProgress(Math.round(((byteLetti+byteInizio)*100.0f)/byteTotali));
	    	}
	    }
	    System.out.println("Finito di leggere i byte della sessione");
	    // The closing line is read only to consume it; its content is not checked.
	    line = conn.readLine();
	    System.out.println("Linea READY da leggere="+line);
	    
    	
    }
    
    /**
     * Same transfer as scaricaDati, but the session is chosen by number with "p,<n>," and progress
     * is driven by counting line feeds instead of bytes.
     */
    private void scaricaDatiMini(RiassuntoSessione sess,OutputStream out,int byteInizio,int byteTotali)throws IOException {
    	//scarica i dati nel formato mini2 nel miniLAP2
    	//scrive da inizio a fine sul file
    	
    	int lineeLette=0;
    	conn.write("p,"+sess.getNumeroSessioniMini()+",\n\r");
		System.out.println("p,"+sess.getNumeroSessioniMini()+",\n\r");
		String line = conn.readLine();  //riga con il numero di byte da leggere
		System.out.println("Linea byte da leggere="+line);
	    if( line == null ) {
		    throw new IOException( "Reading data" );
	    }
	    line = line.substring( 15 );
	    line = line.substring(0,line.indexOf(' '));
	    int byteDaLeggere = Integer.parseInt(line);
	    System.out.println("Byte da leggere="+byteDaLeggere);
	    int data=-1;
	    int byteLetti=0;
	    while( isConnected() && downloading && byteLetti < byteDaLeggere ) {
	    	data = conn.read();
	    	if( data == -1 ) {
	    		throw new IOException( "Reading data" );
	    	}
	    	if( data == '$'){
	    		out.write( data );
	    		byteLetti = 1;
	    		break;
	    	}
	    }
	    while(isConnected() && downloading  && byteLetti < byteDaLeggere) {
	    	data = conn.read();
	    	if( data == -1 ) {
	    		System.out.println("Byte letti="+byteLetti);
	    		throw new IOException( "Reading data" );
	    	}
	    	// Line feeds are counted for progress only; every byte, including the line feed, is
	    	// still written to the file.
	    	if (data=='\n'){
	    		lineeLette++;  //conto le righe
	    		System.out.println("lineeLette="+lineeLette);
	    	}
	    	out.write( data );
	    	byteLetti=byteLetti+1;
	    	if( Math.round(((lineeLette+byteInizio)*100.0f)/byteTotali) < 100 ) {
	    		setDownloadProgress(Math.round(((lineeLette+byteInizio)*100.0f)/byteTotali));
	    	}
	    }
	    System.out.println("Finito di leggere i byte della sessione");
	    line = conn.readLine();
	    System.out.println("Linea READY da leggere="+line);
	    
    	
    }
    /**
     * Not synchronized, so it can be called while the worker uses synchronized helpers; it clears
     * the flag and then waits for the worker, including any conversion it has started.
     */
    public void stopDownloading() {   //termina download
		if( !downloading ) {
			return;
		}
		// If called from inside the download thread itself, the join below would wait on its own
		// thread.
		downloading = false;
		System.out.println("downloading=false");
		try {
		    downloadThread.join();
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}
    }

    // Not synchronized, so the progress window can read it while inviaCircuito holds the monitor.
    public int getDownloadProgress() { //barra di download
		return downloadProgress;
    }

    /**
     * Synchronized, so a progress update from the worker waits while another thread is inside a
     * synchronized command; calls from inviaCircuito get through because the monitor is reentrant.
     */
    public synchronized void setDownloadProgress( int downloadProgress ) {  
		this.downloadProgress = downloadProgress;
    }

    
    /**
     * Two passes over the downloaded file: the first checks for any $VALUE line, and the second,
     * run only when the first line starts with $MINILAP, writes a filtered copy; the original is
     * then replaced by that copy.
     */
    private void convertiMinilap(String fileIn)throws IOException{  //se minilap copia in una posizione temporanea del file fileIn aggiungendo le linee di value che hanno tempo 000 se non esistono
    	boolean minilap=false;
    	boolean stampaValue=true;
    	String tempo="000";
        BufferedReader inputStream = null;
       
        PrintWriter outputStream = null;     
    
        
        File temporaneo=null;
        temporaneo=new File(File.createTempFile("danas_conv_",".tmp").getAbsolutePath());
        File lettura=new File(fileIn);
		
        try {
        	inputStream = new BufferedReader(new FileReader(lettura));
			outputStream = new PrintWriter(new FileWriter(temporaneo));
			String l;
			while ((l=inputStream.readLine())!=null){
				// A single $VALUE line anywhere in the file turns off the synthetic rows, so
				// existing value data is never mixed with generated rows.
				if (l.length()>5&&l.substring(0,6).equals("$VALUE")) {  //c'è già una riga di value
					stampaValue=false;
					break;
				}
			}
			inputStream.close();
			// The file is opened again because the first pass may have stopped partway through
			// reading.
			inputStream = new BufferedReader(new FileReader(lettura));
			
			l=inputStream.readLine(); //la prima riga deve essere lo header
			// For a non-miniLAP file nothing is written to the original, and only the temporary
			// file is deleted at the end.
			if (l.substring(0,8).equals("$MINILAP")){
				minilap=true;
				outputStream.println(l);
				while ((l=inputStream.readLine())!=null){
					if (l.length()>5&&l.substring(0,6).equals("$VALUE")) {
						outputStream.println(l);
					}
					if (l.length()>11&&l.substring(0,12).equals("$NEW SESSION")) {
						outputStream.println(l);
					}
					// Only the header, $VALUE, "$NEW SESSION" and $GPS lines are copied; all other
					// lines are dropped from the converted file.
					if (l.length()>3&&l.substring(0,4).equals("$GPS")){
						// The time is the seven characters starting at index 5, so
						// "$GPS,1234567,..." gives "1234567".
						tempo=l.substring(5,12);
						outputStream.println(l);
						// Each GPS fix gets a matching value row with zeroed channels and the
						// three middle fields set to 65535.
						if (stampaValue)	outputStream.println("$VALUE,"+tempo+",0,0,65535,65535,65535,0,0,0,0,\n\r");
					}
				}
			}
			
        }finally{
        	if (inputStream!=null)inputStream.close();
	        if (outputStream!=null)outputStream.close();
        }
        
        if (minilap){
        	lettura.delete();
        	copy(temporaneo,lettura);
        }
        // Always deleted, whether or not the original was replaced.
        temporaneo.delete();
    }
    
    
    
    
    /**
     * Not synchronized and does not check the connected or downloading flags; the summary lines up
     * to READY are written to a temporary file, which is returned for the caller to parse.
     */
    public File downloadRiassunto() { //scarica il riassunto delle sessioni senza gliu altri dati
		File f=null;
		PrintWriter out=null;
		try{			
			System.out.println("Creo un file temporaneo");
			f=File.createTempFile("danas_dload_Preview",".tmp");
			out = new PrintWriter( new FileWriter(f));
		    clearSerialIOBuffer();
		    System.out.println("Ho pultito il buffer");
		    // Version-2 miniLAP units are asked with "r", all others with "s".
		    if (!miniLAP2){
		    	conn.write( "s\n\r" );
		    	System.out.println("Ho scritto s");
		    }
		    else{
		    	conn.write( "r\n\r" );
		    	System.out.println("Ho scritto r");
		    	
		    }
		    String line;
		    while( ((line = conn.readLine()) != null) && !line.equals("READY")){ 
		    	System.out.println("Linea letta="+line );
		    	out.println( line );
		    }
		    System.out.println("Termine lettura");
		    out.close();
		    
		}catch ( IOException ex ) {
		    out.close();
		}
		// On an I/O error the returned file holds only the lines received before the failure.
		return f;
    }
    
    /**
     * Copies in 1 KB blocks until read returns no more bytes; the destination is overwritten.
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
     * Single-block transfer of all stored data; it parses the announced byte count, strips the
     * bytes before the first '$', writes the rest and then converts the file unless the transfer
     * was cancelled.
     */
    private void download(String filePath) {  //scrive i dati nel file e ne esegue la conversione
		File f=null;
		OutputStream out =null;
		try{
			f=new File(filePath);
			out=new BufferedOutputStream(new FileOutputStream(f));
		    clearSerialIOBuffer();
		    // DASY6 needs "d" followed by a line end; the other models take the bare character.
		    if (tipoDevice!=DASY6){
		    	conn.write( 'd' );
		    }
		    else{
		    	conn.write("d\n\r");
		    }
		    String line = conn.readLine();
		    if( line == null ) {
		    	
			    throw new IOException( "Reading data" );
			}
		    // Same byte-count format as in scaricaDati: the number starts at index 15 and ends at
		    // the next space.
		    line = line.substring( 15 );
		    line = line.substring(0,line.indexOf(' '));
		    int byteDaLeggere = Integer.parseInt(line);
		    int data=-1;
		    int byteLetti=0;
		    while( isConnected() && downloading && byteLetti < byteDaLeggere ) {
		    	data = conn.read();
		    	if( data == -1 ) {
		    		out.close();
		    		throw new IOException( "Reading data" );
		    	}
		    	// The first '$' starts the data and counts as byte 1 of the announced total.
		    	if( data == '$'){
		    		out.write( data );
		    		byteLetti = 1;
		    		break;
		    	}
		    }
		    while(isConnected() && downloading  && byteLetti < byteDaLeggere) {
		    	data = conn.read();
		    	if( data == -1 ) {
		    		out.close();
		    		throw new IOException( "Reading data" );
		    	}
		    	out.write( data );
		    	byteLetti++;
		    	// Progress is bytes read out of the announced total and is capped below 100, for
		    	// example 1990 of 2000 rounds to 100 and is skipped, so the value stays at most 99
		    	// until set to 100 below.
		    	if( Math.round((byteLetti*100.0f)/byteDaLeggere) < 100 ) {
		    		setDownloadProgress(Math.round((byteLetti*100.0f)/byteDaLeggere));
		    	}
		    }
		    System.out.println("Termine lettura");
		    out.close();
		    //se finito deduco file debug, posizioni GPS e conversione minilap
		    if (downloading){
		    	new convertiDasy6(filePath);
		    	new convertiChrome(filePath);
		    	new ConvertiDasyX(filePath);
		    	convertiMinilap(filePath);
		    }
		    setDownloadProgress(100);
		    // After a complete transfer the device must send READY; after a cancel or a disconnect
		    // a line end is sent instead of waiting for it.
		    if( isConnected() && downloading ) {
			    line = conn.readLine();
			    if( line == null || !line.equals("READY") ) {
					throw new IOException( "Waiting the READY msg that ends the data" );
			    }
		    } else { //manda un new line
		    	System.out.println("Invio tttttttt");
		    	conn.write("\n\r");
		    }
		}catch ( IOException ex ) {
			ex.printStackTrace();
			// The -1 is visible only briefly: the partial file is still converted if not
			// cancelled, and progress then becomes 100.
			setDownloadProgress(-1);
			try {
				out.close();
				if (downloading){
					new convertiDasy6(filePath);
					new convertiChrome(filePath);
					new ConvertiDasyX(filePath);
					convertiMinilap(filePath);
				}
				setDownloadProgress(100);
			} catch (IOException e) {
				e.printStackTrace();
			}  
		} finally {
			// Cleared on every exit path, so the start methods accept a new transfer afterwards.
			downloading = false;
		}
		System.out.println("fine");
    }
    
    
    /**
     * Package-private and not synchronized; it is also called from the download thread and drops
     * any unread input so that the next reply lines up with the next command.
     */
    void clearSerialIOBuffer() throws IOException {  //pulisce il buffer della seriale
    	conn.clear();
    }
    
}
