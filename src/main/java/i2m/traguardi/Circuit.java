/*
 * Holds one circuit as an ordered list of line crossings: element 0 is the start/finish line and
 * elements 1 and up are splits. Crossings come either from explicit values or from comma-separated
 * file records. estraiInfo parses each record into the scalar fields before an Attraversamento is
 * built from them, so those fields hold the last record parsed. The class compares circuits by
 * their crossings, renumbers split names, and writes the circuit out in two text layouts: a
 * semicolon one (getChromeString) and a comma one (getMinilapString). Circuits sort
 * case-insensitively by the first crossing's name.
 */
package i2m.traguardi;

import java.util.StringTokenizer;

import javax.swing.DefaultListModel;

public class Circuit implements Comparable<Circuit>{
  /**
   * Scratch values filled by estraiInfo and read right after it to build a crossing; setNome and
   * the list edits do not update them.
   */
  private String nome;
  private float latitudine;
  private float longitudine;
  private String emisfero;
  private String verso;
  private int direzione;
  private int usaDirezione;
  private DefaultListModel attraversamentiLM;
  private int sensibilita;
  /**
   * Minimum time, written by getMinilapString with no decimals; set only from a lowercase "t,"
   * record, by copiaCircuito or by setTempoMinimo.
   */
  private double tempoMinimo = 0.0;
  
  /**
   * Builds a one-crossing circuit straight from the given values with sensitivity 0; the scalar
   * fields and tempoMinimo keep their defaults.
   */
  public Circuit(String nomeCircuito, float latitudineTraguardo, String emisferoTraguardo, float longitudineTraguardo, String versoTraguardo, int direzioneTraguardo, int direzioneValida) {
	  Attraversamento att;
	  att= new Attraversamento(nomeCircuito,latitudineTraguardo,emisferoTraguardo,longitudineTraguardo,versoTraguardo,direzioneTraguardo,direzioneValida,0);
	  attraversamentiLM =new DefaultListModel();
      attraversamentiLM.addElement(att);
	}
  
  /**
   * Parses a start/finish record and makes it the only crossing; tempoMinimo is read too when the
   * record starts with lowercase "t,".
   */
  public Circuit(String line) {
	  	Attraversamento att;
	    estraiInfo(line);
	    att= new Attraversamento(nome,latitudine,emisfero,longitudine,verso,direzione,usaDirezione,sensibilita);
	    
		attraversamentiLM =new DefaultListModel();
	    attraversamentiLM.addElement(att);
	}
  
  /**
   *  Sostituisce il contenuto dell'oggetto su cui e' chiamato con una copia di origine 
   */
 
  public void copiaCircuito(Circuit origine) {
    Attraversamento at;
    // Clearing first means crossings already here are dropped rather than merged. Each source
    // crossing goes into a fresh Attraversamento, so adding or removing entries in one circuit's
    // list does not affect the other.
    attraversamentiLM.clear();
    for (int i=0;i<origine.numeroAttraversamenti();i++) {
      at=new Attraversamento();
      at.copia(origine.getAttraversamento(i));
      attraversamentiLM.addElement(at);
    }
    // Only the crossings and tempoMinimo are copied; the parsed scalar fields keep this object's
    // own values.
    tempoMinimo=origine.getTempoMinimo();
  }
  
  public double getTempoMinimo() {
    return tempoMinimo;
  }
  
  public void setTempoMinimo(double tempo) {
    tempoMinimo=tempo;
  }
  
  /**
   * False only when both coordinates are exactly 0, which is what estraiInfo stores when neither
   * parses. It reflects the last record parsed, including one passed to aggiungiSplit or
   * versoValido.
   */
  public boolean isCircuitValid() {
    if ((latitudine == 0.0F) && (longitudine == 0.0F)) return false;
    return true;
  }
  
  /**
   * Token order: record type and number (both skipped), name, latitude, hemisphere, longitude,
   * side, direction, direction flag, sensitivity, then an optional minimum time. StringTokenizer
   * merges consecutive commas, so an empty field shifts every later value one place left.
   */
  private void estraiInfo(String line) {
    boolean eccezione = false;
    StringTokenizer st = new StringTokenizer( line,",");
    st.nextElement();
    st.nextElement();
    // Name, hemisphere and side have no try: a missing token here throws NoSuchElementException to
    // the caller, whereas missing numeric tokens fall back to their defaults.
    nome=st.nextToken();
      try{latitudine=Float.valueOf(st.nextToken()).floatValue();}
      catch (Exception e) {latitudine=0.0F;}
      emisfero=st.nextElement().toString();
      try {longitudine=Float.valueOf(st.nextToken()).floatValue();}
      catch (Exception e) {longitudine=0.0F;}
      verso=st.nextElement().toString();
      
      try{direzione=Integer.parseInt(st.nextToken());}
      catch(Exception e){direzione=0;eccezione=true;}
      try{usaDirezione=Integer.parseInt(st.nextToken());}
      catch (Exception e) {usaDirezione=1;}
      // An unparseable direction forces the flag to 0 even if the flag token read 1. A missing
      // flag with a valid direction defaults to 1. Example: "...,abc,1,..." gives direzione 0 and
      // usaDirezione 0.
      if (eccezione) usaDirezione=0;
      try {sensibilita=Integer.parseInt(st.nextToken());}
      catch (Exception e) {sensibilita=0;}
      
      // Only lowercase "t," records carry the time; an uppercase "T," record leaves tempoMinimo
      // unchanged. The value must parse as an integer, so "95.5" falls back to 0.0.
      if(line.startsWith("t,") && st.hasMoreTokens()){
      try {
        tempoMinimo=Integer.parseInt(st.nextToken());
      }
      catch (Exception e) {
        tempoMinimo=0.0;
      }    
    }
  }
  
    public void aggiungiSplit(int numero,float latitudineTraguardo,String emisferoTraguardo,float longitudineTraguardo,String versoTraguardo,int direzioneTraguardo,int direzioneValida,int sensibilita){
	  Attraversamento att;
	  // Example: numero 2 gives the name SPLIT2. The number is not matched against the list
	  // position; riordinaNomiSplit can realign the names later.
	  String nomeSplit="SPLIT"+Integer.valueOf(numero).toString();
	  att=new Attraversamento(nomeSplit,latitudineTraguardo,emisferoTraguardo,longitudineTraguardo,versoTraguardo,direzioneTraguardo,direzioneValida,sensibilita);
	  attraversamentiLM.addElement(att);
	}
  
  /**
   * Parses a split record, overwriting the scalar fields, and appends it as the next crossing
   * under the name given in the record.
   */
  public void aggiungiSplit(String line) {
	Attraversamento att;
    estraiInfo(line);
    att= new Attraversamento(nome,latitudine,emisfero,longitudine,verso,direzione,usaDirezione,sensibilita);
    attraversamentiLM.addElement(att);
  }
  
  /**
   * Overwrites every parsed field with this line's values as a side effect. Returns true only when
   * the flag is exactly 1.
   */
  public boolean versoValido(String line) {
    estraiInfo(line);
    return (usaDirezione == 1);
  }
  
  public Attraversamento getAttraversamento(int index) {
    // Returns null past the end; a negative index still reaches elementAt and throws.
    if (index>=attraversamentiLM.size()) return null;
	  return (Attraversamento)attraversamentiLM.elementAt(index);
  }
  
  public void rimuoviSplit(int index) {
    // Index 0, the start/finish line, is never removed, and out-of-range indices are ignored, so
    // this method alone cannot empty the list.
    if ((index != 0) && (index < attraversamentiLM.size()))
      attraversamentiLM.remove(index);
  }
  
  /**
   * With no crossings this returns true. Splits are checked only where this circuit has them; if c
   * has fewer crossings, its missing entry comes back as null and is passed to uguale.
   */
  public boolean ugualeMini(Circuit c, boolean ancheSplit) {
    // confronta il traguardo di partenza e, se richiesto, i primi due split
    if (numeroAttraversamenti()>0 && !getAttraversamento(0).uguale(c.getAttraversamento(0))) {
      return false;
    }
    else if (!ancheSplit)
      return true;
    else if (numeroAttraversamenti()>1 && !getAttraversamento(1).uguale(c.getAttraversamento(1))) {
      return false;
    }
    else if (numeroAttraversamenti()>2 && !getAttraversamento(2).uguale(c.getAttraversamento(2))) {
      return false;
    }
    else
      return true;
  }
  
  /**
   * Unlike ugualeMini, this also requires equal crossing counts, so each later index exists in
   * both circuits. Crossings past index 3 are not compared.
   */
  public boolean ugualeChrome(Circuit c) {
    // confronta tutto ma non il nome
    if (numeroAttraversamenti()>0 && !getAttraversamento(0).uguale(c.getAttraversamento(0))) {
      return false;
    }
    else if (numeroAttraversamenti()!=c.numeroAttraversamenti()) {
      return false;
    }
    else if (numeroAttraversamenti()>1 && !getAttraversamento(1).uguale(c.getAttraversamento(1))) {
      return false;
    }
    else if (numeroAttraversamenti()>2 && !getAttraversamento(2).uguale(c.getAttraversamento(2))) {
      return false;
    }
    else if (numeroAttraversamenti()>3 && !getAttraversamento(3).uguale(c.getAttraversamento(3))) {
      return false;
    }
    else
      return true;
  }
  
  /**
   * Renames crossings 1 to n-1 in list order and leaves the start/finish name at index 0 alone.
   * Example: removing SPLIT1 from a circuit with three splits leaves SPLIT2 and SPLIT3, which this
   * renames to SPLIT1 and SPLIT2.
   */
  public void riordinaNomiSplit() {
    String nomeSplit;
    Integer i,j=1;
    i=numeroAttraversamenti();
      if (i>1) {
          while (j<i) {
            nomeSplit = "SPLIT"+j.toString();
    	    System.out.println("riordina:"+nomeSplit);
            ((Attraversamento)attraversamentiLM.elementAt(j)).setNome(nomeSplit);
            j++;
          }
      }
  }
  
  /**
   * The circuit's name is the first crossing's name; no separate circuit name is stored.
   */
  public void setNome(String s) {
    ((Attraversamento)attraversamentiLM.elementAt(0)).setNome(s);
  }
  
  public String getNome() {
    return ((Attraversamento)attraversamentiLM.elementAt(0)).getNome();
  }
  
  public int numeroAttraversamenti() {
    return attraversamentiLM.size();
  }
  
  public String toString() {
    return attraversamentiLM.elementAt(0).toString();
  }
  
  /**
   * Lays out a fixed sequence: name, crossing 0, slots for crossings 1 and 2, the tempi block, a
   * slot for crossing 3, then tempi4. Absent crossings are replaced by nullo so the field count
   * stays the same, and more than four crossings yield "". Example: 2 crossings give name,
   * crossing 0, crossing 1, nullo, tempi, nullo, tempi4.
   */
  public String getChromeString() {
    String tempi="59:59.000;59:59.000;0;59:59.000;59:59.000;59:59.000;59:59.000;59:59.000;59:59.000;";
    String tempi4="59:59.000;59:59.000;";
    String nullo="0000.0000,S;00000.0000,E;000;";
    switch (attraversamentiLM.size()) {
      case 1: return ((Attraversamento)attraversamentiLM.elementAt(0)).getNome()+";"+
                     ((Attraversamento)attraversamentiLM.elementAt(0)).getChromeString()+
                     nullo+nullo+
                     tempi+
                     nullo+
                     tempi4;
      case 2: return ((Attraversamento)attraversamentiLM.elementAt(0)).getNome()+";"+
                     ((Attraversamento)attraversamentiLM.elementAt(0)).getChromeString()+
                     ((Attraversamento)attraversamentiLM.elementAt(1)).getChromeString()+
                     nullo+
                     tempi+
                     nullo+
                     tempi4;
      case 3: return ((Attraversamento)attraversamentiLM.elementAt(0)).getNome()+";"+
                     ((Attraversamento)attraversamentiLM.elementAt(0)).getChromeString()+
                     ((Attraversamento)attraversamentiLM.elementAt(1)).getChromeString()+
                     ((Attraversamento)attraversamentiLM.elementAt(2)).getChromeString()+
                     tempi+
                     nullo+
                     tempi4;
      case 4: return ((Attraversamento)attraversamentiLM.elementAt(0)).getNome()+";"+
                     ((Attraversamento)attraversamentiLM.elementAt(0)).getChromeString()+
                     ((Attraversamento)attraversamentiLM.elementAt(1)).getChromeString()+
                     ((Attraversamento)attraversamentiLM.elementAt(2)).getChromeString()+
                     tempi+
                     ((Attraversamento)attraversamentiLM.elementAt(3)).getChromeString()+
                     tempi4;
      default: return "";
    }
  }
  
  // formato minilap del punto
  public String getMinilapString(int numeroCircuito, int numeroSplit) {
    // Example: numeroCircuito 4 and numeroSplit 0 with tempoMinimo 90 give "t,05," + crossing text
    // + ",90,". numeroSplit 3 gives "s,03," + the text of the crossing at index 3. The circuit
    // number is shifted to 1-based; the split number is used as is.
    if (numeroSplit==0) return "t,"+
                               String.format("%02d,",numeroCircuito+1) +
                               ((Attraversamento)attraversamentiLM.elementAt(0)).getMinilapString()+","+
                               String.format("%.0f,",tempoMinimo);
    else return "s,"+
                String.format("%02d,",numeroSplit)+
                ((Attraversamento)attraversamentiLM.elementAt(numeroSplit)).getMinilapString();
  }
  
  /**
   * Orders by first-crossing name, ignoring case; Arrays.sort in SceltaCircuitoDialog relies on
   * this ordering.
   */
  public int compareTo(Circuit o) {
    return getAttraversamento(0).getNome().compareToIgnoreCase(o.getAttraversamento(0).getNome());
  }
  
}
