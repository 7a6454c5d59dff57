/*
 * Holds a named crossing point: latitude and longitude in ddmm.mmmm form with their hemisphere
 * letters, a direction, a flag for whether that direction is used, and a sensitivity. Besides
 * getters and setters, it converts coordinates to signed ten-thousandths of a minute, compares
 * points by position and direction, and renders comma- or semicolon-separated text lines.
 */
package i2m.traguardi;

import java.util.Locale;

public class Attraversamento {
  private String nome;
  private double latitudine;
  private double longitudine;
 
  private String emisfero;
  private String verso;
  private int direzione;
  
  /**
   * Stored as an int; isDirezioneValida is true only for exactly 1, while setDirezioneValida and
   * copia write only 0 or 1.
   */
  private int usaDirezione;
  private int sensibilita;
  
  public Attraversamento() {
    super();

  }

  public Attraversamento(String nomeAttraversamento, double latitudineAttraversamento, String emisferoAttraversamento, double longitudineAttraversamento, String versoAttraversamento, int direzioneAttraversamento, int direzioneValida,int sensibilitaRelativa) {
    usaDirezione=1;
    nome=nomeAttraversamento;
    latitudine=latitudineAttraversamento;
    emisfero=emisferoAttraversamento;
    longitudine=longitudineAttraversamento;
    verso=versoAttraversamento;
    direzione=direzioneAttraversamento;
    // Overwrites the 1 set above with the caller's raw value.
    usaDirezione=direzioneValida;
    sensibilita=sensibilitaRelativa;
  }
  
  public void copia(Attraversamento origine){
    nome=origine.getNome(); 
    latitudine=origine.getLatitudine();
    longitudine=origine.getLongitudine();
    emisfero=origine.getEmisfero();
    verso=origine.getVerso();
    direzione=origine.getDirezione();
    if(origine.isDirezioneValida()) usaDirezione=1;
    else usaDirezione=0;
    sensibilita=origine.getSensibilita();
  }
  
  /**
   * Null input, or a result left empty after removing leading and trailing spaces, gives the text
   * Error; only spaces are stripped, not tabs.
   */
  public String getStringaPulita(String origine){
    String finale;
    if(origine==null) origine= "Error";
    finale=origine;
    while(finale.endsWith(" ")) finale=finale.substring(0,finale.length()-1);
    while(finale.startsWith(" ")) finale=finale.substring(1,finale.length());
    if(finale.length()==0) finale= "Error";
    return finale;
    
  }
  public String getNome(){
    return getStringaPulita(nome);
  }
  public void setNome(String nomeAttraversamento){
    nome=nomeAttraversamento;
  }
  public void setDirezione(int direzioneAttraversamento){
    direzione=direzioneAttraversamento;    
  }
  public int getDirezione(){
    return direzione;
  }
  public void setSensibilita(int sensibilitaRelativa){
    sensibilita=sensibilitaRelativa;
  }
  public int getSensibilita(){
    return sensibilita;
  }
  
  public boolean isDirezioneValida(){
    if(usaDirezione==1) return true;
    return false;
  }
  public void setDirezioneValida(boolean valida){
    if(valida) usaDirezione=1;
    else usaDirezione=0;
  }  
  public void setLatitudine(double latitudineAttraversamento){
    latitudine=latitudineAttraversamento;    
  }
  public Double getLatitudine(){
    return latitudine;
  }
  public void setLongitudine(double longitudineAttraversamento){
    longitudine=longitudineAttraversamento;
  }

  
  public Double getLongitudine(){
    return longitudine;
  }

  /**
   * Example: 4530.1234 formats as 4530.1234 and gives 45*600000 + 30*10000 + 1234 = 27301234
   * ten-thousandths of a minute. The separator at index 4 is skipped, so the default locale's
   * decimal mark does not matter. The result is negative unless emisfero starts with N.
   */
  public double getLatitudineDecimale(){
    String s = String.format("%09.4f",latitudine);
    double res=Double.valueOf(s.substring(0,2))*600000+Double.valueOf(s.substring(2,4))*10000+Double.valueOf(s.substring(5));
    if(emisfero.startsWith("N")) return res;
    else return -res;
  }  

  /**
   * Same method with three degree digits: 1234.5678 formats as 01234.5678 and gives 12*600000 +
   * 34*10000 + 5678 = 7545678. The result is negative unless verso starts with E.
   */
  public double getLongitudineDecimale(){
    String s = String.format("%010.4f",longitudine);
    double res= Double.valueOf(s.substring(0,3))*600000+Double.valueOf(s.substring(3,5))*10000+Double.valueOf(s.substring(6));
    if(verso.startsWith("E")) return res;
    else return -res;
  }

  /**
   * Name, sensitivity and the direction flag are ignored, and coordinates are compared as exact
   * doubles; this object's emisfero and verso must be non-null.
   */
  public boolean uguale(Attraversamento altro){
    if(altro==null) return false;
    if(this.emisfero.equals(altro.getEmisfero())==false)return false;
    if(this.verso.equals(altro.getVerso())==false)return false;
    if(this.latitudine!=altro.getLatitudine())return false;
    if(this.longitudine!=altro.getLongitudine())return false;
    if(this.direzione!=altro.getDirezione())return false;
    return true;
  }

  public String getEmisfero(){
    return emisfero;
  }

  public void setEmisfero(String emisferoAttraversamento){
    emisfero=emisferoAttraversamento;
  }

  public void setVerso(String versoAttraversamento){
    verso=versoAttraversamento;
  }

  public String getVerso(){
    return verso;
  }

  public String toString(){ 
    return nome;
  }  

  /**
   * Pads or cuts nome to exactly 8 chars and keeps that in the field, so getNome and toString see
   * the padded value afterwards. Locale.US forces a dot as decimal mark, and emisfero, verso and
   * sensibilita are spliced into the format string itself.
   */
  public String getMinilapString(){ 
    String line="        ";
    nome=nome.concat(line);
    nome=nome.substring(0,8);
    line= String.format(Locale.US,"%8s,%09.4f,"+emisfero+",%010.04f,"+verso+",%03d,%1d,"+sensibilita+",",nome,
                                                   latitudine,
                                                   longitudine,
                                                   direzione,
                                                   usaDirezione);

    return line;
  }  

  /**
   * Same coordinates as getMinilapString but without name or flags: each value is joined to its
   * letter by a comma, and the groups by semicolons.
   */
  public String getChromeString(){ 
    String line="        ";
    line= String.format(Locale.US,"%09.4f,"+emisfero+";%010.04f,"+verso+";%03d;",
                                                   latitudine,
                                                   longitudine,
                                                   direzione);
  
    return line;
  }  

}
