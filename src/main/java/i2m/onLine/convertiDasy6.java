/*
 * Converts, in place, a log whose first line starts with $DASY6 or $Last. Its bytes are loaded
 * into a char buffer and scanned for '$', and each recognised fixed-length sentence is written as
 * a text line to a temporary file that finally replaces the original. The constructor does all the
 * work. cercaInizioFrase and identificaFrase share the cursor posizioneAttuale, the end index
 * posizioneFineBuffer and the last read byte c with aggiornaBuffer, which slides unread data to
 * the front and refills it. VALUE and GPS sentences are decoded through getValore and the stampa
 * formatters, while IMPOS and DATE are copied verbatim.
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

public class convertiDasy6 {
  /**
   * Sentence kinds told apart by the letters after '$'; each has a fixed total length in the
   * LUNGHEZZA_ constants.
   */
  private enum SentenceType { IMPOS, DATE, NEW_SESS, VALUE, GPS }

  /**
   * Holds input bytes as chars 0 to 255, one per read(); valid data runs from index 0 up to
   * posizioneFineBuffer inclusive.
   */
  private char[] data=new char[100000];
  private int posizioneFineBuffer=0;
  InputStream in;
  /**
   * Last value returned by in.read(); -1 means the input is exhausted, and after that
   * aggiornaBuffer no longer refills.
   */
  int c=0;
  /**
   * Index of the next char to examine in data; aggiornaBuffer resets it to 0 when it slides the
   * unread data to the front.
   */
  int posizioneAttuale=0;
  
  PrintWriter outputStream = null;
  
  /**
   * Length of the longest sentence (IMPOS); identificaFrase refills when fewer chars than this
   * remain, so a whole sentence is contiguous in data.
   */
  private final int LUNGHEZZA_MAX=97;
  private final int DIMENSIONE_BUFFER=100000;
  /**
   * Each length counts the whole sentence, including the '$' and its tag, and is copied into frase
   * as one block.
   */
  private final int LUNGHEZZA_IMPOS=97;
  private final int LUNGHEZZA_DATE=13;
  private final int LUNGHEZZA_NEW_SESS=8;;
  private final int LUNGHEZZA_VALUE=27;
  private final int LUNGHEZZA_GPS=28;
  
  public convertiDasy6(String fileName) throws IOException {
    System.out.println("Chiamata la Converti Dasy6 su:"+fileName);
    // A file that fails the header check is left untouched.
    if(!isFileDasy6(fileName)) return;  
    System.out.println("Ok converto.");    
    File lettura  = new File(fileName); 
    // Output goes to a temporary file first; the original is replaced only after both streams are
    // closed.
    File temporaneo  = new File(File.createTempFile("danas_conv_", ".tmp").getAbsolutePath());
    outputStream = new PrintWriter(new FileWriter(temporaneo));
    inizializzaBuffer(fileName);  
    // Runs until the buffer is consumed and the stream has reached its end; a refill is forced
    // when the cursor reaches the last valid char.
    while(posizioneAttuale<=posizioneFineBuffer || c!=-1){ // Se ci sono caratteri da leggere
      if((posizioneAttuale==posizioneFineBuffer)&&(c!=-1)){ // Se devo aggiornare il buffer
        aggiornaBuffer(posizioneAttuale);        
      }
      int inizioFrase = cercaInizioFrase();
      if(inizioFrase!=-1){
        identificaFrase();
      }      
    }
    in.close();
    outputStream.close();    
    // Order matters: the writer must be closed and flushed before the copy, which puts the
    // converted text under the original name.
    lettura.delete();
    copy(temporaneo,lettura); 
    temporaneo.delete();
  }
     // Copy file
   void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    } 
  
  /**
   * The length checks keep substring from throwing on short lines; an empty file returns false.
   */
  public static boolean isFileDasy6(String fileName) throws IOException{
    BufferedReader in = new BufferedReader(new FileReader(new File(fileName)));
    String l = in.readLine();
    if(l==null) {in.close();return false;}
    boolean res;
    if((l.length()>=6 && l.substring(0,6).equals("$DASY6"))||(l.length()>=5 && l.substring(0,5).equals("$Last")))
      res=true;
    else res=false;
    in.close();
    return res;
  }

  /**
   * NEW_SESS becomes the fixed text $NEW SESSION, IMPOS and DATE are printed as their raw chars,
   * and VALUE and GPS are decoded.
   */
  private void converti(char[] frase, SentenceType tipo){
    switch  (tipo)   {
      case IMPOS: outputStream.println(frase);
                  break;
      case DATE: outputStream.println(frase);
                 break;            
      case NEW_SESS: outputStream.println("$NEW SESSION");
                     break;
      case VALUE: stampaValue(frase);
                  break;
      case GPS:   stampaGPS(frase);
                  break;
    } 
  
  } 

  /**
   * Builds $VALUE from a 27-char frame: a 4-byte time at offset 23, then 2-byte little-endian
   * fields at offsets 5 to 21 in the order shown. D1 and D2 are always 0, and each number is
   * zero-padded.
   */
  private void stampaValue(char[] frase){
    String stringaOut=null;
    stringaOut="$VALUE,";
    stringaOut=stringaOut+String.format("%07d,",getValore(frase,23,4,false)); //Time
    stringaOut=stringaOut+String.format("%04d,",getValore(frase,5,2,false)); //X
    stringaOut=stringaOut+String.format("%04d,",getValore(frase,7,2,false)); //Y  
    stringaOut=stringaOut+String.format("%05d,",getValore(frase,19,2,false));//PDOP
    stringaOut=stringaOut+String.format("%05d,",getValore(frase,21,2,false)); //EHPE  
    stringaOut=stringaOut+String.format("%05d,",getValore(frase,17,2,false)); //NSats  
    stringaOut=stringaOut+0+","; // D1
    stringaOut=stringaOut+0+","; // D2
    stringaOut=stringaOut+String.format("%04d,",getValore(frase,9,2,false)); // A1
    stringaOut=stringaOut+String.format("%04d,",getValore(frase,11,2,false)); // A2
    stringaOut=stringaOut+String.format("%04d,",getValore(frase,13,2,false));; // A3
    stringaOut=stringaOut+String.format("%04d,",getValore(frase,15,2,false));; // A4  
    outputStream.println(stringaOut);    
  }

  /**
   * Decodes a 28-char frame of 4-byte little-endian fields: time at offset 5, longitude at 9,
   * latitude at 13, a value for stampaOra at 17 and one for stampaVelocita at 21. The status is
   * always A, and a coordinate of exactly zero gets S or W.
   */
  private void stampaGPS(char[] frase){
    String stringaOut=null;
    stringaOut="$GPS,";
    stringaOut=stringaOut+String.format("%07d",getValore(frase,5,4,false)); //Time,
    stringaOut=stringaOut+",A,";
    stringaOut=stringaOut+stampaLatitudineLongitudine(getValore(frase,13,4,true),true)+","; // Latitude
    if(getValore(frase,13,4,true)>0)  stringaOut=stringaOut+"N,";
    else stringaOut=stringaOut+"S,";
    stringaOut=stringaOut+stampaLatitudineLongitudine(getValore(frase,9,4,true),false)+",";
    if(getValore(frase,9,4,true)>0)  stringaOut=stringaOut+"E,";
    else stringaOut=stringaOut+"W,";
    stringaOut=stringaOut+stampaVelocita(getValore(frase,21,4,false))+",";
    stringaOut=stringaOut+stampaOra(getValore(frase,17,4,false))+",";
    outputStream.println(stringaOut);
 
    
  }

  /**
   * Splits hundredths into integer and fraction parts: 1234 gives 012.34.
   */
  public String stampaVelocita(int valore){
    int registro1=0;
    int registro2=0;

    registro2= valore/100;
    registro1= valore - registro2*100;
  
    String s= String.format("%03d.%02d",registro2,registro1);
  
  
    return s;
  }

  /**
   * Splits thousandths: 123456789 gives 123456.789.
   */
  public String stampaOra(int valore){
    int interi=0;
    int decimali=0;
    interi= valore/1000;
    decimali=valore-interi*1000;
    String s= String.format("%06d.%03d",interi,decimali);
   return s;
  }

  /**
   * The input counts ten-thousandths of a minute, and its sign is dropped because callers append
   * the hemisphere letter. Example: 27456789 gives 2745 minutes with remainder 6789, which is 45
   * degrees and 45 minutes, printed as 4545.6789. Longitude uses three degree digits.
   */
  public String stampaLatitudineLongitudine(int valore,boolean latitudine){
    String s;
    int temp=0;
    int gradi=0;
    int primi=0;
    int decimillesimi=0;
    int dato=valore;
    if(dato<0) dato=-dato;
    temp= dato/0x2710;
    //Conversione in gradi
    decimillesimi=dato-temp*0x2710;
    gradi= temp/0x3c;
    primi=temp-gradi*0x3c;
   if(latitudine) s= String.format("%02d%02d.%04d",gradi,primi,decimillesimi);
   else s= String.format("%03d%02d.%04d",gradi,primi,decimillesimi);
   return s; 
  }

  /**
   * Little-endian: the byte at posizioneIniziale is the least significant, so bytes 16 and 39 give
   * 16 + 39*256 = 10000. With four bytes the sum wraps in int arithmetic, so a top byte of 128 or
   * more gives a negative number.
   */
  private int getValore(char[] frase, int posizioneIniziale, int numeroByte,boolean signed){
    int valore=0;
    valore=frase[posizioneIniziale];
    if(numeroByte>1) valore=valore+frase[posizioneIniziale+1]*(256);
    if(numeroByte>2) valore=valore+frase[posizioneIniziale+2]*256*256;
    if(numeroByte>3) valore=valore+frase[posizioneIniziale+3]*256*256*256;
    if((signed)&&(valore>-1)) valore=valore-1-(0xFFFFFFFF);
    return valore;  
  }

  private void inizializzaBuffer(String fileName)throws IOException{
    in = new BufferedInputStream(new FileInputStream(fileName));
    // Reads at most data.length bytes; posizioneFineBuffer ends as the last filled index, and the
    // stream is closed once its end is seen.
    for(int i=0;i<data.length && (c=in.read()) != -1;i++){
      data[i]=(char)c;      
      posizioneFineBuffer=i;
    }
    if(c==-1) in.close();                                                                              
  }  

  /**
   * Slides data[posizionePartenza..] to the front and appends new bytes after it, so the char at
   * posizionePartenza becomes index 0. Example with the 100000-char buffer and start 99990: ten
   * chars move to indices 0 to 9, and up to 99990 new bytes fill from index 10 on.
   */
  private void aggiornaBuffer(int posizionePartenza) throws IOException{
    if(c==-1) return; // Se ho già finito il file non lo aggiorno, evito errori
    char[] dataNew=new char[data.length];
    for(int i=posizionePartenza;i<data.length;i++)
      dataNew[i-posizionePartenza]=data[i];
    // Set before reading, so it is correct even if no new byte arrives.
    posizioneFineBuffer=data.length-posizionePartenza-1;
    for(int i=0;i<posizionePartenza && (c=in.read()) != -1;i++){
      dataNew[i+data.length-posizionePartenza]=(char)c;
      posizioneFineBuffer=i+data.length-posizionePartenza;
    }
    data=dataNew;
    posizioneAttuale=0;
    if(c==-1) in.close();  // Chiudo il file se è terminato.
  }

  /**
   * Advances to the next '$' and returns its index, refilling when the cursor sits on the last
   * valid char and input remains; it returns -1 once everything is consumed.
   */
  private int cercaInizioFrase() throws IOException{
    while(posizioneAttuale<=posizioneFineBuffer || c!=-1){
      if(data[posizioneAttuale]=='$'){ 
       return posizioneAttuale; 
      }    
      else{
        if((posizioneAttuale==posizioneFineBuffer)&&(c!=-1))
          aggiornaBuffer(posizioneAttuale);        
        else posizioneAttuale++;
      }
    }
    return -1;
  }

  private void identificaFrase() throws IOException{
    SentenceType tipo=null;
    int lunghezza=0;
    int byteRimanenti=posizioneFineBuffer-posizioneAttuale;

    // Refills so that, when the input allows, a full longest sentence starting at the '$' is in
    // the buffer.
    if(byteRimanenti<LUNGHEZZA_MAX) aggiornaBuffer(posizioneAttuale);
     // Recomputed because a refill moves the cursor to 0 and changes the end index.
     byteRimanenti=posizioneFineBuffer-posizioneAttuale;

    
    
    // Tags are checked on the chars after '$', and byteRimanenti guards each index; an unknown tag
    // only steps past the '$', so scanning resumes.
    if((byteRimanenti>3)&&(data[posizioneAttuale+1]=='V')&&(data[posizioneAttuale+2]=='A')&&(data[posizioneAttuale+3]=='L'))
      tipo=SentenceType.VALUE;
    else
      if((byteRimanenti>3)&&(data[posizioneAttuale+1]=='G')&&(data[posizioneAttuale+2]=='P')&&(data[posizioneAttuale+3]=='S'))
        tipo=SentenceType.GPS;
      else
        if((byteRimanenti>4)&&(data[posizioneAttuale+1]=='D')&&(data[posizioneAttuale+2]=='A')&&(data[posizioneAttuale+3]=='T')&&(data[posizioneAttuale+4]=='E'))
          tipo=SentenceType.DATE;
        else
          if((byteRimanenti>5)&&(data[posizioneAttuale+1]=='I')&&(data[posizioneAttuale+2]=='M')&&(data[posizioneAttuale+3]=='P')&&(data[posizioneAttuale+4]=='O')&&(data[posizioneAttuale+5]=='S'))
            tipo=SentenceType.IMPOS;
          else 
            if((byteRimanenti>7)&&(data[posizioneAttuale+1]=='S')&&(data[posizioneAttuale+2]=='E')&&(data[posizioneAttuale+3]=='S')&&(data[posizioneAttuale+4]=='S')
               &&(data[posizioneAttuale+5]=='I')&&(data[posizioneAttuale+6]=='O')&&(data[posizioneAttuale+7]=='N'))
              tipo=SentenceType.NEW_SESS;
            else
              posizioneAttuale++ ;   
    if(tipo!=null){    
      switch  (tipo)       {
        case IMPOS: lunghezza=LUNGHEZZA_IMPOS;
                    break;
        case DATE: lunghezza=LUNGHEZZA_DATE;
                   break;            
        case NEW_SESS: lunghezza=LUNGHEZZA_NEW_SESS;
                       break;
        case VALUE: lunghezza=LUNGHEZZA_VALUE;
                    break;
        case GPS:   lunghezza=LUNGHEZZA_GPS;
                    break;
      }
      // byteRimanenti counts the chars after the cursor, so a sentence needs at least lunghezza-1
      // of them; if the input ends short, the '$' is skipped.
      if(byteRimanenti<(lunghezza-1)) {posizioneAttuale++ ; return;}      
      char[] frase=new char[lunghezza];
      for(int i=0;i<lunghezza;i++){
        frase[i]=data[posizioneAttuale+i];
      }
      converti(frase,tipo);
      // Jumps past the whole sentence, so a '$' inside its binary payload is not scanned again.
      posizioneAttuale+=lunghezza;
    }
  }

   /**
    * Keeps reopening the chooser until a conversion finishes without an IOException; cancelling
    * the dialog only shows it again.
    */
   public static void main(String[] args) {
    // Converte sul posto il file Dasy6 scelto dall'utente.
    System.out.println("Test conversione Dasy6");
    
    JFrame fr=new JFrame();
    fr.setVisible(true);
    while (true){
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileFilter(new FileNameExtensionFilter("Sessioni","dat"));
      int res= fileChooser.showOpenDialog(fr);
      if(res==JFileChooser.APPROVE_OPTION){
        File f=fileChooser.getSelectedFile();
        try{
          new convertiDasy6(f.getAbsolutePath());
          break;
        }catch(IOException e){e.printStackTrace();}   
      }
    }
  }
 
  
}
