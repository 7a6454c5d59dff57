package i2m.DataStructure.danasDataStructure;

import java.awt.Color;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DanasSession {

	private DanasDataStructure dataStructure;
	private int sessionID;
	private String sessionName;
	private String filename; //nome file del log
	private int filePosition; //inizio sessione da leggere nel file
	private Color color;
	private boolean selected;
	private Date date;
	private String videoFilename;
	private String endHour;
	private String notes="";
	private DanasDataStructureConstants.SpeedType speedType=DanasDataStructureConstants.SpeedType.SPEED1;
	private int tipo=0;
	private String  pilota="---";

	private int pignone1 = -1;
	private int corona1 = -1;
	private int circonferenza1 = 2000;

	private int pignone2 = -1;
	private int corona2 = -1;
	private int circonferenza2 = 2000;

	private double differenzaTempiGps=0;
	private int puntiGpsAnalizzati=0;
	private double tempoMinimo=0; //per la velocita minima
	private int offsetVideo=0;
	private int fuso=0;
	private int contatoreDatiSbagliati=0;


	private List<DanasIRData> irData = new ArrayList<>();

	private Vector<DanasLap> laps = new Vector<DanasLap>();



	double[] resMath;

	double[] frequenzeCanali= new double[DanasDataStructureConstants.ValueType.values().length];
	ArrayDouble[] valoriCanali= new ArrayDouble[DanasDataStructureConstants.ValueType.values().length]; //per gestione nuova dei channel
	
	double[] tempiIniziali= new double[DanasDataStructureConstants.ValueType.values().length];
	String[] pathCanali= new String[DanasDataStructureConstants.ValueType.values().length];

	
	double risoluzioneTemporale=0.05; //base campionamento

	List<Double> canaleSpazio;
	List<Integer> canalePosizioniStechio;
	List<Boolean> canaleUsaInStechio;
	int[] dimensioniPerFrequenza; //contiene le dimensioni delle liste di valori relativi all'array delle frequenze

	double tempoPrimoDato=0;

	boolean datiFormatoVecchio=false;
	double tempoAttualeGps=0; //piede la ultima posizione gps e tempo come salvato nei dati
	boolean sessioneVuota=true; //indica se tutti gli array dei valori abbiamo o no dimensione 0

	boolean giriManuali=false;	
boolean angoliCalcolati=false; 	
	
	List<Double> listaTempiManuali=new ArrayList<Double>();
	
	
	boolean settaggioInterno=false;
        
        boolean []canaliAnalizzati= new boolean [DanasDataStructureConstants.ValueType.values().length];
        
      //info rapporti totali
    double percentualeGasAperto=0;
    double percentualeM1=0, percentualeM2=0, percentualeM3=0, percentualeM4=0;  
     
	
	
	//campi delle formule matematiche
	String []formuleMath={"0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
	
	
	Reader reader = null;
	
	private DanasSessionSettings sessionSettings = new DanasSessionSettings();

	private List<DanasValueData> values = new ArrayList<DanasValueData>();


	//costruttore
	public DanasSession() {
		inizializzaVariabili();
                azzeraCanaliAnalizzati();		
	}

	public void inizializzaVariabili()
	{	
		for(int i=0; i!=frequenzeCanali.length; i++)
		{	frequenzeCanali[i]=0;
		// MAX_VALUE marks a channel with no start time, so any real start time compares lower.
		tempiIniziali[i]=Double.MAX_VALUE;
		pathCanali[i]="";
		}
		
	}	
	

	public void setGiriManual(boolean manuali) {
		giriManuali=manuali;
	}


	public boolean getGiriManual() {
            // True exactly when at least one IR record is present.
            if(getAllIRData().size()==0)
                return false;
  else            
		return true;
	}
	
	public void setOffsetVideoSessione(int offset) {
		offsetVideo=offset;
	}

	public int getOffsetVideoSessione() {
		return offsetVideo;
	}


	public void setFusoSessione(int valore) {
		fuso=valore;
	}

	public int getFusoSessione() {
		return fuso;
	}


public double getMaxFrequenza() {
    double frequenza=0;
    // Returns 0 when no channel has a frequency.
    for (int i=0; i!=frequenzeCanali.length; i++) {
        if(frequenzeCanali[i]>frequenza) frequenza=frequenzeCanali[i];
    }
    return frequenza;
}


//scrive i dati su file
public void cacheCanali(boolean forzaTutti) {

    boolean []canaliUtilizzati= DanasDataStructure.getInstance().getTuttiCanaliUtilizzati();

                for(int i=0; i!=canaliUtilizzati.length; i++) {
                   // Unless forced, only channels that the global structure does not report as
                   // used are cached. Channels with zero frequency are never touched.
                   if((canaliUtilizzati[i] == false || forzaTutti==true) && frequenzeCanali[i]!=0) {
                       // A channel is cached to file only once. When a path is already set, only
                       // its in-memory values are dropped.
                       if(pathCanali[i]=="") pathCanali[i] =cacheCanale(DanasDataStructureConstants.ValueType.values()[i]);
                       if(valoriCanali[i]!=null) valoriCanali[i].clear();


                   }
                }


            }                     



public ArrayDouble getValori(DanasDataStructureConstants.ValueType vt) {
    // Arrays are indexed by ValueType ordinal. Returns null for a channel whose list was never
    // created.
    return valoriCanali[vt.ordinal()];            
}           
	
	
	public void setDatiFormatoVecchio(boolean formatoVecchio) {
		datiFormatoVecchio=formatoVecchio;
}

	public boolean isDatiFormatoVecchio() {
		return datiFormatoVecchio;
	}	
	
//converte i dati del vecchio formato
public void trasformaDatiVecchi() {

	if(datiFormatoVecchio==false) return;
	// -1 leaves the data unconverted. 0 is read as 1. The ranges map 1 to 100 Hz, 2–3 to 50, 4–6
	// to 20, 7–14 to 10, 15–24 to 5, and above 24 to 1 Hz.
	int campionamento=getTempoCampionamentoOld();
	
	if(campionamento==-1) return;
	
	double frequenza=100;
	if(campionamento==0) campionamento=1;
	
	if(campionamento==1) frequenza=100;
	if(campionamento>1 && campionamento<4) frequenza=50;
	if(campionamento>3 && campionamento<7) frequenza=20;
	if(campionamento>6 && campionamento<15) frequenza=10;
	if(campionamento>14 && campionamento<25) frequenza=5;
	if(campionamento>24) frequenza=1;	
	
	System.out.println("Log:Traformo "+values.size()+" dati del vecchio formato, frequenza trovata="+frequenza+"Hz");
	
	// This is set before the loop, so it stays false even when there are no records.
	sessioneVuota=false;
		 
	setFrequenzaFormatoVecchio(frequenza);
	inizializzaListeFormatoVecchio();
	double tempoAttuale=0;
	// These hold the rotation index returned by the last 10 Hz write. The gap filler continues
	// from it.
	int ultimoIndiceMulti=0; //serve per il duplicamento dei valori dei multi
	int ultimoIndiceTPMS=0; //serve per il duplicamento dei valori dei tpms
	
	for(int i=0; i<values.size(); i++) {
            DanasValueData v=values.get(i);
           
            // On the first record the previous time equals the current time, so neither the gap
            // nor the jump branch fires.
            if(i==0) tempoAttuale=v.getTelemetryTime();
            //inizializzo il tempoIniziale basandomi sull'rpm  
            if(valoriCanali[DanasDataStructureConstants.ValueType.RPM.ordinal()].size()==0) 
                setTempoInizialeFormatoVecchio(tempoAttuale);
          
//DOPPIONI         
          double deltaTempoOk=100/frequenzeCanali[DanasDataStructureConstants.ValueType.RPM.ordinal()]+0.5; //tolleranza sugli errori
          // A jump longer than one RPM sample step plus 0.5, but under 1000, is filled with copies
          // of the previous record. At 100 Hz, last time 10 and next 13: the tolerance is 1.5, so
          // two copies go in, for times 11 and 12, and the loop stops at 10+3+0.5.
          if(v.getTelemetryTime()>tempoAttuale+deltaTempoOk && v.getTelemetryTime()<tempoAttuale+1000  ) { //dobiamo riempire con doppi
        	  System.out.println("DEBUG:saltato tempo, ultimo tempo="+tempoAttuale+" attuale="+v.getTelemetryTime());
        	  int campioniAggiunti=1;
        	  if(i!=0) {
        	  
          while(tempoAttuale+ campioniAggiunti*100/frequenzeCanali[DanasDataStructureConstants.ValueType.RPM.ordinal()] +0.5<v.getTelemetryTime()) {
        	  scriviValueFormatoVecchio100Hz(values.get(i-1)); //prendo l'ultimo dato noto

        		  //SOLO ADESSO CHE SO A CHE TEMPO DOBBIAMO ARRIVARE POSSO AGGIUNGERE I DATI DEL MULTI
        	  
    	   duplicaUltimoValoreFormatoVecchioMulti(ultimoIndiceMulti, campioniAggiunti);
    	   duplicaUltimoValoreFormatoVecchioTPMS(ultimoIndiceTPMS, campioniAggiunti);
      	  campioniAggiunti++;
      	  }
        	  }
      
      	
          }  
        
///////vedo se e variato il tempo      
          
          double deltaTempoCambioOra=0;
          // A jump of more than 1000 is treated as a clock change, not a gap. No samples are
          // added. The RPM start time and the start times of the MULTI and TPMS channels that
          // already hold values move forward by the jump plus one RPM step.
          if(v.getTelemetryTime()>tempoAttuale+ 1000 ) {
        		 deltaTempoCambioOra=v.getTelemetryTime()-tempoAttuale+100/frequenzeCanali[DanasDataStructureConstants.ValueType.RPM.ordinal()];
        		 setTempoInizialeFormatoVecchio(tempiIniziali[DanasDataStructureConstants.ValueType.RPM.ordinal()]+deltaTempoCambioOra);
        		 
        	          	 
        	     	for(int indice=0; indice!=10; indice++) {
        	     			if(valoriCanali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indice].size()!=0) {
        	     				tempiIniziali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indice]=
        	     					tempiIniziali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indice]+deltaTempoCambioOra;
        	     			}
        	     	}  
        	     	
        	     	for(int indice=0; indice!=4; indice++) {
        	     			if(valoriCanali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indice].size()!=0) {
        	     				tempiIniziali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indice]=
        	     					tempiIniziali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indice]+deltaTempoCambioOra;
        	     				
        	     					
        	     			}
        	     	}   
        	     	
        	     	
          }
          
          // Times that go backwards or advance by no more than the tolerance are written as they
          // come.
          tempoAttuale=v.getTelemetryTime();  //rappresenta il tempo effettivo che trovo nei dati (potrebbe essere piu o meno sballato)
          
          scriviValueFormatoVecchio100Hz(v);
          ultimoIndiceMulti=scriviValueFormatoVecchio10HzMulti(v);
          ultimoIndiceTPMS=scriviValueFormatoVecchio10HzTPMS(v);
  
}
	
	//elimino per non sprecare memoria
	values.clear();
 
}

//duplica l'ultimo valore del multi relativo all'indice successivo
public void duplicaUltimoValoreFormatoVecchioMulti(int ulitmoIndiceVisto, int indiceAttuale) {
    
	// The ten MULTI channels have consecutive ValueType ordinals and are written in rotation. For
	// example, last index 8 with 3 samples added gives channel 1.
	int indiceTotale=(ulitmoIndiceVisto+indiceAttuale)%10;
     
     if(valoriCanali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indiceTotale].size()==0)
            return; //non ho mai visto un valore del multi relativo a questo indice
        
           int dimensione=valoriCanali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indiceTotale].size();
           double ultimoValore=valoriCanali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indiceTotale].get(dimensione-1);
           
            valoriCanali[DanasDataStructureConstants.ValueType.MULTI.ordinal()+indiceTotale].add(ultimoValore);
}

//solo il tpms utilizza un discorso simile a quello di sopra
public void duplicaUltimoValoreFormatoVecchioTPMS(int ulitmoIndiceVisto, int indiceAttuale) {
	    
		int indiceTotale=(ulitmoIndiceVisto+indiceAttuale)%10;
	     
		// The rotation still counts to ten, but only P_ANT and the three ordinals after it exist,
		// so indices 4 to 9 are skipped.
		if(indiceTotale>=4)
            return; //esistono solo 4 canali tpms
		if(frequenzeCanali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indiceTotale]==0)
		       return; //canale tpms non presente
			
		if(valoriCanali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indiceTotale].size()==0)
	            return; //non ho mai visto un valore del tpms relativo a questo indice
	        
	           int dimensione=valoriCanali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indiceTotale].size();
	           double ultimoValore=valoriCanali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indiceTotale].get(dimensione-1);
	           
	            valoriCanali[DanasDataStructureConstants.ValueType.P_ANT.ordinal()+indiceTotale].add(ultimoValore);
	}

  

}
