package i2m.DataStructure.danasDataStructure;

import java.awt.Color;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SpeedType;
import i2m.mappa.Mappa2D;
import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SelectionFlag;
import i2m.DataStructure.danasUtils.GearValueTime;
import i2m.grafico.ContenitoreGrafico;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import java.io.File;
import java.util.StringTokenizer;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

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

  

    
    /**
     * Frequencies are indexed by ValueType ordinal. A value of 0 marks the channel as unused.
     */
    
    /**
     * There is one series per ValueType ordinal. Entries start null, and each must be set before
     * any method here writes to it.
     */
    
  
    
    //accoda un campione in formato vecchio e calcola slip e derivate
    public void scriviValueFormatoVecchio100Hz(DanasValueData v) {
        // Every channel is appended once per sample, whatever its frequency, so all channels
        // filled here stay the same length.
        valoriCanali[ValueType.RPM.ordinal()].add(v.getRPM());
        valoriCanali[ValueType.SPEED1.ordinal()].add(v.getSpeed1());
        valoriCanali[ValueType.SPEED2.ordinal()].add(v.getSpeed2());
        valoriCanali[ValueType.R_GEARS.ordinal()].add(MeasuresUtil.GearRatio(v,getSessionID()));
        valoriCanali[ValueType.GEARS.ordinal()].add(MeasuresUtil.GearRatio(v,getSessionID()));
        valoriCanali[ValueType.ANALOG1.ordinal()].add(v.getAnalogs(1));
        valoriCanali[ValueType.ANALOG2.ordinal()].add(v.getAnalogs(2));
        valoriCanali[ValueType.ANALOG3.ordinal()].add(v.getAnalogs(3));
        valoriCanali[ValueType.ANALOG4.ordinal()].add(v.getAnalogs(4));
        valoriCanali[ValueType.ANALOG5.ordinal()].add(v.getAnalogs(5));
        valoriCanali[ValueType.ANALOG6.ordinal()].add(v.getAnalogs(6));
        valoriCanali[ValueType.ANALOG7.ordinal()].add(v.getAnalogs(7));
        valoriCanali[ValueType.ANALOG8.ordinal()].add(v.getAnalogs(8));
        // EXT1 to EXT4 read analog indices 10 to 13. Index 9 is not read here.
        valoriCanali[ValueType.EXT1.ordinal()].add(v.getAnalogs(10));
        valoriCanali[ValueType.EXT2.ordinal()].add(v.getAnalogs(11));
        valoriCanali[ValueType.EXT3.ordinal()].add(v.getAnalogs(12));
        valoriCanali[ValueType.EXT4.ordinal()].add(v.getAnalogs(13));
        //slippone
        double speed1,speed2;
        speed1 = MeasuresUtil.GenericDataConverter(v.getSpeed1(), ValueType.SPEED1, this);
        speed2 = MeasuresUtil.GenericDataConverter(v.getSpeed2(), ValueType.SPEED2, this);        
        // Slip is the percentage by which speed2 trails speed1, using converted speeds: speed1 20
        // and speed2 18 give 100*2/20 = 10. A zero speed1 gives NaN or infinity, since double
        // division does not throw.
        valoriCanali[ValueType.SLIP.ordinal()].add( (100.0*(speed1-speed2)) / speed1 );
        valoriCanali[ValueType.HEART.ordinal()].add(v.getBattito());
                
        // On the first sample there is no previous value, so each derivative channel starts with
        // 0. This keeps every derivative the same length as its source channel, with index i
        // matching sample i.
        if (valoriCanali[ValueType.RPM.ordinal()].size()==1){       //il dinamico parte da 0
            valoriCanali[ValueType.dRPM.ordinal()].add(0.0);
            valoriCanali[ValueType.dSPEED1.ordinal()].add(0.0);
            valoriCanali[ValueType.dSPEED2.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG1.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG2.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG3.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG4.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG5.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG6.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG7.ordinal()].add(0.0);
            valoriCanali[ValueType.dANALOG8.ordinal()].add(0.0);
            valoriCanali[ValueType.dEXT1.ordinal()].add(0.0);
            valoriCanali[ValueType.dEXT2.ordinal()].add(0.0);
            valoriCanali[ValueType.dEXT3.ordinal()].add(0.0);
            valoriCanali[ValueType.dEXT4.ordinal()].add(0.0);
        }
        else{
            // The size is read after this sample's values were appended, so dimensione-1 is the
            // new sample and dimensione-2 the one before it.
            int dimensione=valoriCanali[ValueType.SPEED1.ordinal()].size();
            double valore1,valore2;
            valore1 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.RPM.ordinal()].get(dimensione-1),ValueType.RPM, this);
            valore2 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.RPM.ordinal()].get(dimensione-2), ValueType.RPM, this);
            // The difference times the channel frequency gives change per second. RPM going from
            // 1000 to 1010 at 100 Hz gives 1000. A channel with frequency 0 always gets 0.
            valoriCanali[ValueType.dRPM.ordinal()].add((valore1 -valore2)* frequenzeCanali[ValueType.RPM.ordinal()]);

            valore1 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED1.ordinal()].get(dimensione-1),ValueType.SPEED1, this);
            valore2 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED1.ordinal()].get(dimensione-2), ValueType.SPEED1, this);
            valoriCanali[ValueType.dSPEED1.ordinal()].add((valore1 -valore2)* frequenzeCanali[ValueType.SPEED1.ordinal()]);
            
            valore1 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED2.ordinal()].get(dimensione-1),ValueType.SPEED2, this);
            valore2 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED2.ordinal()].get(dimensione-2), ValueType.SPEED2, this);
            valoriCanali[ValueType.dSPEED2.ordinal()].add((valore1 -valore2)* frequenzeCanali[ValueType.SPEED2.ordinal()]);
            // Unlike RPM and speeds, analog and EXT derivatives use the stored values without
            // GenericDataConverter.
            valoriCanali[ValueType.dANALOG1.ordinal()].add((valoriCanali[ValueType.ANALOG1.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG1.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG1.ordinal()]);
            valoriCanali[ValueType.dANALOG2.ordinal()].add((valoriCanali[ValueType.ANALOG2.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG2.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG2.ordinal()]);
            valoriCanali[ValueType.dANALOG3.ordinal()].add((valoriCanali[ValueType.ANALOG3.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG3.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG3.ordinal()]);
            valoriCanali[ValueType.dANALOG4.ordinal()].add((valoriCanali[ValueType.ANALOG4.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG4.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG4.ordinal()]);
            valoriCanali[ValueType.dANALOG5.ordinal()].add((valoriCanali[ValueType.ANALOG5.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG5.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG5.ordinal()]);
            valoriCanali[ValueType.dANALOG6.ordinal()].add((valoriCanali[ValueType.ANALOG6.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG6.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG6.ordinal()]);
            valoriCanali[ValueType.dANALOG7.ordinal()].add((valoriCanali[ValueType.ANALOG7.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG7.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG7.ordinal()]);
            valoriCanali[ValueType.dANALOG8.ordinal()].add((valoriCanali[ValueType.ANALOG8.ordinal()].get(dimensione-1) - valoriCanali[ValueType.ANALOG8.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.ANALOG8.ordinal()]);
            valoriCanali[ValueType.dEXT1.ordinal()].add((valoriCanali[ValueType.EXT1.ordinal()].get(dimensione-1) - valoriCanali[ValueType.EXT1.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.EXT1.ordinal()]);
            valoriCanali[ValueType.dEXT2.ordinal()].add((valoriCanali[ValueType.EXT2.ordinal()].get(dimensione-1) - valoriCanali[ValueType.EXT2.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.EXT2.ordinal()]);
            valoriCanali[ValueType.dEXT3.ordinal()].add((valoriCanali[ValueType.EXT3.ordinal()].get(dimensione-1) - valoriCanali[ValueType.EXT3.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.EXT3.ordinal()]);
            valoriCanali[ValueType.dEXT4.ordinal()].add((valoriCanali[ValueType.EXT4.ordinal()].get(dimensione-1) - valoriCanali[ValueType.EXT4.ordinal()].get(dimensione-2)) * frequenzeCanali[ValueType.EXT4.ordinal()]);
        }
    }
    
    public void scriviRitardo(double ritardo, int indice){
        // DELAY is only overwritten at an existing index. An index at or past the end is ignored,
        // and the channel never grows here.
        if (frequenzeCanali[ValueType.DELAY.ordinal()]==0) return; //canale non usato
        if (indice>=valoriCanali[ValueType.DELAY.ordinal()].size()) return;
        valoriCanali[ValueType.DELAY.ordinal()].set(indice, ritardo );
    }
    
    public void scriviDDS(double valoreDds, int indice){
        // Same rule as scriviRitardo: skipped when the channel is unused, and never grows.
        if (frequenzeCanali[ValueType.DDS.ordinal()]==0) return; //canale non usato
        if (indice>=valoriCanali[ValueType.DDS.ordinal()].size()) return;
        valoriCanali[ValueType.DDS.ordinal()].set(indice, valoreDds );
    }
    
    public void setArrayDimensioni(int[] dimensioni){
        // This keeps the caller's array itself, so later changes by the caller are seen here.
        dimensioniPerFrequenza = dimensioni;
    }
    
    /**
     *  controlla se un canale è usato   
     */
    public boolean isCanaleUsato(ValueType vt){
        // A channel counts as used exactly when its frequency is nonzero.
        if (frequenzeCanali[vt.ordinal()] != 0 )  return true;
        else return false;
    }
    
    /**
     * ricalcola le derivate digitali di rpm, speed1 e speed2
     */
    public void ricalcolaDerivateDigitali(){
        
        //rpm
        if( frequenzeCanali[ValueType.RPM.ordinal()]!=0.0){
            // The derivative is rebuilt from scratch over all stored RPM samples, starting with 0
            // so lengths stay aligned. It is left untouched when RPM is unused.
            valoriCanali[ValueType.dRPM.ordinal()].clear();
            valoriCanali[ValueType.dRPM.ordinal()].add(0.0);
            for (int i = 1; i < valoriCanali[ValueType.RPM.ordinal()].size(); i++) {
                double valore1,valore2;
                valore1 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.RPM.ordinal()].get(i),ValueType.RPM, this);
                valore2 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.RPM.ordinal()].get(i-1), ValueType.RPM, this);
                valoriCanali[ValueType.dRPM.ordinal()].add((valore1 -valore2)* frequenzeCanali[ValueType.RPM.ordinal()]);
            }
        }
         
        //speed1
        if( frequenzeCanali[ValueType.SPEED1.ordinal()]!=0.0){
            // Same rebuild as for RPM, applied to SPEED1.
            valoriCanali[ValueType.dSPEED1.ordinal()].clear();
            valoriCanali[ValueType.dSPEED1.ordinal()].add(0.0);
            for (int i = 1; i < valoriCanali[ValueType.SPEED1.ordinal()].size(); i++) {
                double valore1,valore2;
                valore1 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED1.ordinal()].get(i),ValueType.SPEED1, this);
                valore2 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED1.ordinal()].get(i-1), ValueType.SPEED1, this);
                valoriCanali[ValueType.dSPEED1.ordinal()].add((valore1 -valore2)* frequenzeCanali[ValueType.SPEED1.ordinal()]);
            }
        }
         
        //speed2
        if( frequenzeCanali[ValueType.SPEED2.ordinal()]!=0.0){
            // Same rebuild as for RPM, applied to SPEED2.
            valoriCanali[ValueType.dSPEED2.ordinal()].clear();
            valoriCanali[ValueType.dSPEED2.ordinal()].add(0.0);
            for (int i = 1; i < valoriCanali[ValueType.SPEED2.ordinal()].size(); i++) {
                double valore1,valore2;
                valore1 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED2.ordinal()].get(i),ValueType.SPEED2, this);
                valore2 = MeasuresUtil.GenericDataConverter(valoriCanali[ValueType.SPEED2.ordinal()].get(i-1), ValueType.SPEED2, this);
                valoriCanali[ValueType.dSPEED2.ordinal()].add((valore1 -valore2)* frequenzeCanali[ValueType.SPEED2.ordinal()]);
            }
        }     
    }
    
	/**
	 * The -1 and 2000 start values are compared against the settings in ricalcolaValoriSlip, so
	 * the first call rebuilds unless every setting already equals them.
	 */
	/**
	 * I vari canali della sessione
	 */
	/**
	 * A slot stays null until its channel gets a first value or is rebuilt by ricalcolaValoriSlip;
	 * a frequency of 0 marks a channel not started yet.
	 */
	/*
	 * E' impostato a false quando viene aggiunto un valore con
	 * aggiungiValorePro()
	 */


	/**
	 * Ricalcola i valori dello slip e del rapporto ingranato
	 * 
	 * @param refresh se true ricalcola anche quando i parametri non sono cambiati
	 * 
	 */
	public void ricalcolaValoriSlip(boolean refresh) {
		/*
		 * In caso i parametri per il calcolo dello slip sono uguali a prima
		 * ritorno i valori precedenti
		 */
		if (!refresh && pignone1 == sessionSettings.getPinion(1) && corona1 == sessionSettings.getGearTeeth(1)
				&& circonferenza1 == sessionSettings.getCircumference(1)
				&& pignone2 == sessionSettings.getPinion(2) && corona2 == sessionSettings.getGearTeeth(2)
				&& circonferenza2 == sessionSettings.getCircumference(2)) {
			// Settings unchanged and no refresh asked: SLIP, R_GEARS and GEARS keep their current
			// values.
			return;
		}
		pignone1 = sessionSettings.getPinion(1);
		corona1 = sessionSettings.getGearTeeth(1);
		circonferenza1 = sessionSettings.getCircumference(1);
		pignone2 = sessionSettings.getPinion(2);
		corona2 = sessionSettings.getGearTeeth(2);
		circonferenza2 = sessionSettings.getCircumference(2);
		/**
		 * Calcolo lo slip: clear ArrayData
		 */
		if (valoriCanali[ValueType.SLIP.ordinal()] != null) {
			valoriCanali[ValueType.SLIP.ordinal()].clear();
		} else {
			valoriCanali[ValueType.SLIP.ordinal()] = new ArrayDouble();
		}

		/*
		 * Determino la frequenza maggiore tra speed1 e speed2
		 */
		ValueType canale = ValueType.SPEED1;
		// Slip is resampled on the time grid of the faster of SPEED1 and SPEED2, with that
		// channel's start time and frequency.
		double frequenza = frequenzeCanali[ValueType.SPEED1.ordinal()];
		if (frequenzeCanali[ValueType.SPEED2.ordinal()] > frequenza) {
			frequenza = frequenzeCanali[ValueType.SPEED2.ordinal()];
			canale = ValueType.SPEED2;
		}
		//lo slip richiede speed1 e speed2
		if (frequenzeCanali[ValueType.SPEED1.ordinal()] != 0 && frequenzeCanali[ValueType.SPEED2.ordinal()] != 0) {
			/**
			 * assegno le frequenze
			 */
			frequenzeCanali[ValueType.SLIP.ordinal()] = frequenza;
			tempiIniziali[ValueType.SLIP.ordinal()] = tempiIniziali[canale.ordinal()];
			ArrayDouble valoriSpeed1 = getAllValueData(ValueType.SPEED1, true);
			ArrayDouble valoriSpeed2 = getAllValueData(ValueType.SPEED2, true);
			/*
			 * Aggiungo tutti i valori del canale a maggiore frequenza al Slip
			 */
			for (int i = 0; i < valoriCanali[canale.ordinal()].size(); i++) {
				// considero il tempo iniziale + i*periodo del canale
				double tempo = tempiIniziali[canale.ordinal()] + i * 100.0 / frequenza;
				double speed1 = valoriSpeed1.get(getIndiceAtTime(ValueType.SPEED1, tempo, BoundLap.NEAREST));
				double speed2 = valoriSpeed2.get(getIndiceAtTime(ValueType.SPEED2, tempo, BoundLap.NEAREST));

				// A zero speed1 yields slip 0. Otherwise speed1 50 and speed2 40 give 100*(50-40)/50 =
				// 20.
				if (speed1 == 0) {
					valoriCanali[ValueType.SLIP.ordinal()].add(0d);
				} else {
					valoriCanali[ValueType.SLIP.ordinal()].add(100 * (speed1 - speed2) / speed1);
				}
			}
		}
		/*
		 * Genero il rapporto ingranato
		 */
		if (valoriCanali[ValueType.R_GEARS.ordinal()] != null) {
			valoriCanali[ValueType.R_GEARS.ordinal()].clear();
			// GEARS is cleared together with R_GEARS, on the assumption that both were created
			// together below.
			valoriCanali[ValueType.GEARS.ordinal()].clear();
		} else {
			valoriCanali[ValueType.R_GEARS.ordinal()] = new ArrayDouble();
			valoriCanali[ValueType.GEARS.ordinal()] = new ArrayDouble();
		}

		/*
		 * Determino la frequenza maggiore tra speed1 e rpm
		 */
		ValueType canaleG = ValueType.SPEED1;
		double frequenzaG = frequenzeCanali[ValueType.SPEED1.ordinal()];
		if (frequenzeCanali[ValueType.RPM.ordinal()] > frequenzaG) {
			frequenzaG = frequenzeCanali[ValueType.RPM.ordinal()];
			canaleG = ValueType.RPM;
		}
		//il rapporto richiede speed1 e rpm
		if (frequenzeCanali[ValueType.SPEED1.ordinal()] != 0 && frequenzeCanali[ValueType.RPM.ordinal()] != 0) {
			/**
			 * assegno le frequenze
			 */
			frequenzeCanali[ValueType.R_GEARS.ordinal()] = frequenzaG;
			frequenzeCanali[ValueType.GEARS.ordinal()] = frequenzaG;
			tempiIniziali[ValueType.R_GEARS.ordinal()] = tempiIniziali[canaleG.ordinal()];
			tempiIniziali[ValueType.GEARS.ordinal()] = tempiIniziali[canaleG.ordinal()];
			/*
			 * Aggiungo tutti i valori del canale a maggiore frequenza al rapporto
			 */
			ArrayDouble valoriSpeed_1 = getAllValueData(ValueType.SPEED1, true);
			ArrayDouble valoriRpm = getAllValueData(ValueType.RPM, true);
			for (int i = 0; i < valoriCanali[canaleG.ordinal()].size(); i++) {
				// considero il tempo iniziale + i*periodo del canale
				double tempo = tempiIniziali[canaleG.ordinal()] + i * 100.0 / frequenzaG;
				// Example: speed 36, circonferenza1 2000, corona1 40, pignone1 10 give 36/3600*1000 =
				// 10, /2000 = 0.005, *40/10 = 0.02, *1000 = 20; rpm 1200/60 = 20, so rapporto = 1.
				double speed1 = valoriSpeed_1.get(getIndiceAtTime(ValueType.SPEED1, tempo, BoundLap.NEAREST)) / 3600 * 1000
						/ circonferenza1 * corona1 / pignone1 * 1000;
				double rpm = valoriRpm.get(getIndiceAtTime(ValueType.RPM, tempo, BoundLap.NEAREST)) / 60;
				double rapporto = rpm / speed1;

				// Ratios above 10000, such as those from a speed near zero, are stored as 0.
				if (rapporto > 10000) {
					rapporto = 0;
				}
				// R_GEARS and GEARS always receive the same value.
				valoriCanali[ValueType.R_GEARS.ordinal()].add(MeasuresUtil.getRapportoPulito(-rapporto));
				valoriCanali[ValueType.GEARS.ordinal()].add(MeasuresUtil.getRapportoPulito(-rapporto));
			}
		}
	}

	/**
	 * Aggiunge un valore alla sessione ma controlla eventuali salti di record e
	 * li aggiunge anche a lui
	 * 
	 * @param vt        il tipo di dati
	 * @param tempo     il tempo dell'istante
	 * @param frequenza la frequenza del canale
	 * @param valore    il valore letto
	 */
	public void aggiungiValorePro(ValueType vt, double tempo, double frequenza, double valore) {
		// Set even when the sample is later discarded as out of order.
		sessioneVuota = false;
		/**
		 * Prima di aggiungere il valore aggiungo eventuali field mancanti per seguire
		 * la frequenza
		 */
		if (frequenzeCanali[vt.ordinal()] == 0) {
			/**
			 * Inizializzo il valore della frequenza
			 */
			frequenzeCanali[vt.ordinal()] = frequenza;
			// The first sample fixes the channel's start time and frequency.
			tempiIniziali[vt.ordinal()] = tempo;
			valoriCanali[vt.ordinal()] = new ArrayDouble();
			valoriCanali[vt.ordinal()].add(valore);
			/**
			 * Creo e inizializzo il canale derivato
			 */
			switch (vt) {
			case ANALOG1:
				valoriCanali[ValueType.dANALOG1.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG1.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG1.ordinal()] = frequenza;
				break;
			case ANALOG2:
				valoriCanali[ValueType.dANALOG2.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG2.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG2.ordinal()] = frequenza;
				break;
			case ANALOG3:
				valoriCanali[ValueType.dANALOG3.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG3.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG3.ordinal()] = frequenza;
				break;
			case ANALOG4:
				valoriCanali[ValueType.dANALOG4.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG4.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG4.ordinal()] = frequenza;
				break;
			case ANALOG5:
				valoriCanali[ValueType.dANALOG5.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG5.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG5.ordinal()] = frequenza;
				break;
			case ANALOG6:
				valoriCanali[ValueType.dANALOG6.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG6.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG6.ordinal()] = frequenza;
				break;
			case ANALOG7:
				valoriCanali[ValueType.dANALOG7.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG7.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG7.ordinal()] = frequenza;
				break;
			case ANALOG8:
				valoriCanali[ValueType.dANALOG8.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dANALOG8.ordinal()] = tempo;
				frequenzeCanali[ValueType.dANALOG8.ordinal()] = frequenza;
				break;
			case RPM:
				valoriCanali[ValueType.dRPM.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dRPM.ordinal()] = tempo;
				frequenzeCanali[ValueType.dRPM.ordinal()] = frequenza;
				break;
			case SPEED1:
				valoriCanali[ValueType.dSPEED1.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dSPEED1.ordinal()] = tempo;
				frequenzeCanali[ValueType.dSPEED1.ordinal()] = frequenza;
				break;
			case SPEED2:
				valoriCanali[ValueType.dSPEED2.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dSPEED2.ordinal()] = tempo;
				frequenzeCanali[ValueType.dSPEED2.ordinal()] = frequenza;
				break;
			case EXT1:
				valoriCanali[ValueType.dEXT1.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dEXT1.ordinal()] = tempo;
				frequenzeCanali[ValueType.dEXT1.ordinal()] = frequenza;
				break;
			case EXT2:
				valoriCanali[ValueType.dEXT2.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dEXT2.ordinal()] = tempo;
				frequenzeCanali[ValueType.dEXT2.ordinal()] = frequenza;
				break;
			case EXT3:
				valoriCanali[ValueType.dEXT3.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dEXT3.ordinal()] = tempo;
				frequenzeCanali[ValueType.dEXT3.ordinal()] = frequenza;
				break;
			case EXT4:
				valoriCanali[ValueType.dEXT4.ordinal()] = new ArrayDouble();
				tempiIniziali[ValueType.dEXT4.ordinal()] = tempo;
				frequenzeCanali[ValueType.dEXT4.ordinal()] = frequenza;
				break;
			default:
				break;
			}
		} else {
			int dimensione = valoriCanali[vt.ordinal()].size();
			// The expected time of the last stored sample, one period being 100/frequenza.
			// Example: start 0, 11 samples, frequenza 10 give 0 + 10*10 = 100.
			double tempoAttuale = tempiIniziali[vt.ordinal()] + (dimensione - 1) * 100 / frequenza;
			/*
			 * Se e' vecchio o uguale al dato lo scarto
			 */
			if (tempo <= tempoAttuale) {
				if (vt == ValueType.RPM) {
					contatoreDatiSbagliati++;
					System.err.println("Contatore dati sbagliati=" + contatoreDatiSbagliati
							+ " ---------------------------------------------------");
					System.err.println(
							"Ricevuto dato non in ordine al tempo:" + (tempo - tempiIniziali[vt.ordinal()]) + " assoluto=" + tempo);
				}
				return;
			}
			/*
			 * Se la differenza supera grossolanamente il tempo atteso significa che ci sono
			 * stati dei campioni saltati
			 */
			int campioniDaAggiungere = 0;
			double ultimoValore = valoriCanali[vt.ordinal()].get(dimensione - 1);
			// Padding starts only beyond 1.5 periods, so jitter of up to half a period adds
			// nothing.
			if (tempo > tempoAttuale + (100.0 / frequenza) * 1.5) {
				System.out.println("saltato tempo, ultimo tempo=" + tempoAttuale + " attuale=" + tempo);
				// Example: frequenza 10, tempoAttuale 100, tempo 140 give (40/100*10) - 1 = 3
				// copies, for 110, 120 and 130, before the new value at 140.
				campioniDaAggiungere = (int) (((tempo - tempoAttuale) / 100.0) * frequenza) - 1;
				for (int i = 0; i < campioniDaAggiungere; i++) {
					valoriCanali[vt.ordinal()].add(ultimoValore);
				}
			}
			// Source and derived channel both grow by campioniDaAggiungere + 1 here, which keeps
			// the one-sample offset.
			valoriCanali[vt.ordinal()].add(valore);

			/**
			 * Aggiorno il canale derivato: completo i campioni mancanti e aggiungo la
			 * derivata dell'ultimo valore
			 */
			switch (vt) {
			case ANALOG1:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG1);
				// The derivative is the change from the last value held before this call, times
				// frequenza.
				valoriCanali[ValueType.dANALOG1.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG2:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG2);
				valoriCanali[ValueType.dANALOG2.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG3:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG3);
				valoriCanali[ValueType.dANALOG3.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG4:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG4);
				valoriCanali[ValueType.dANALOG4.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG5:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG5);
				valoriCanali[ValueType.dANALOG5.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG6:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG6);
				valoriCanali[ValueType.dANALOG6.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG7:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG7);
				valoriCanali[ValueType.dANALOG7.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case ANALOG8:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dANALOG8);
				valoriCanali[ValueType.dANALOG8.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case RPM: {
				// For RPM and the speeds the derivative uses converted values, while the source
				// channel keeps the raw values.
				double valore1 = MeasuresUtil.GenericDataConverter(valore, ValueType.RPM, this);
				double valore2 = MeasuresUtil.GenericDataConverter(ultimoValore, ValueType.RPM, this);
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dRPM);
				valoriCanali[ValueType.dRPM.ordinal()].add((valore1 - valore2) * frequenza);
				break;
			}
			case SPEED1: {
				double valore1 = MeasuresUtil.GenericDataConverter(valore, ValueType.SPEED1, this);
				double valore2 = MeasuresUtil.GenericDataConverter(ultimoValore, ValueType.SPEED1, this);
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dSPEED1);
				valoriCanali[ValueType.dSPEED1.ordinal()].add((valore1 - valore2) * frequenza);
				break;
			}
			case SPEED2: {
				double valore1 = MeasuresUtil.GenericDataConverter(valore, ValueType.SPEED2, this);
				double valore2 = MeasuresUtil.GenericDataConverter(ultimoValore, ValueType.SPEED2, this);
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dSPEED2);
				valoriCanali[ValueType.dSPEED2.ordinal()].add((valore1 - valore2) * frequenza);
				break;
			}
			case EXT1:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dEXT1);
				valoriCanali[ValueType.dEXT1.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case EXT2:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dEXT2);
				valoriCanali[ValueType.dEXT2.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case EXT3:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dEXT3);
				valoriCanali[ValueType.dEXT3.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			case EXT4:
				aggiungiCampioniMancanti(campioniDaAggiungere, ValueType.dEXT4);
				valoriCanali[ValueType.dEXT4.ordinal()].add((valore - ultimoValore) * frequenza);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Aggiunge n campioni sulla base dell'ultimo valore inserito, solo sul canale
	 * derivato
	 * 
	 * @param campioniDaAggiungere il numero di campioni da aggiungere
	 * @param vt                   il canale
	 */
	public void aggiungiCampioniMancanti(int campioniDaAggiungere, ValueType vt) {
		// An empty derived channel is padded with 0.
		double valore = 0;
		if (valoriCanali[vt.ordinal()].size() != 0) {
			valore = valoriCanali[vt.ordinal()].get(valoriCanali[vt.ordinal()].size() - 1);
		}
		for (int i = 0; i < campioniDaAggiungere; i++) {
			valoriCanali[vt.ordinal()].add(valore);
		}
	}

	/**
	 * Scrive il valore data di 10hz anche per i vecchi formati ritorna l'indice
	 * dell'analogico del canale: 0-7, nei formati multidata
	 * 
	 * @param v Il valore del danas
	 */
	public int scriviValueFormatoVecchio10HzMulti(DanasValueData v) {
		//riga senza il campo multi: nessun valore da scrivere
		if (Double.isNaN(v.getAnalogs(9)))
			return 0;

		// The input packs channel index and value as index*65535 + value. Example: 131075 gives
		// index 2 and value 131075 - 131070 = 5.
		int indice1 = (int) (v.getAnalogs(9) / 65535.0);
		/**
		 * Ricavo il valore: resto della divisione per 65535
		 */
		double valore = v.getAnalogs(9)
				- 65535 * (int) (v.getAnalogs(9) / 65535.0);
		/**
		 * Se non ho ancora inizializzato il tempo faccio questo
		 */
		if (valoriCanali[ValueType.MULTI.ordinal() + indice1].size() == 0) {
			// The slot MULTI + indice1 must already exist. Only the first value sets its start
			// time; its frequency is not set here.
			tempiIniziali[ValueType.MULTI.ordinal() + indice1] = v.getTelemetryTime();
		}
		valoriCanali[ValueType.MULTI.ordinal() + indice1].add(valore);
		return indice1;
	}

	
	/**
	 * Offset in centiseconds, GPS time minus telemetry time. It is saved at the first GPS point
	 * and replaced whenever the offset check restarts the GPS data.
	 */


	
	
	/**
	 * These arrays are indexed by ValueType.ordinal(). A frequency of 0 marks a channel whose
	 * frequency is not yet set, and the wheel and GPS channels test for it. A channel's list stays
	 * null until one of the inizializza methods creates it.
	 */
	    //frequenze è un array che contiene per ogni valueType la sua frequenza
		//lista di valori di ogni canale
		//lista di tempi iniziali di ogni canale
	
	
	
	/**
	 * Requires inizializzaListeFormatoVecchio and setFrequenzaFormatoVecchio to run first. Wheel i
	 * goes to ordinal P_ANT+i, so the four wheel channels must stay consecutive in ValueType. A
	 * value of -1 stores nothing and returns 0, since -1/65535 truncates to 0.
	 */
	public int scriviValueFormatoVecchio10HzTPMS(DanasValueData v){
    	//valida solo per il formato vecchio, dove il tpms veniva registrato a 1 Hz, 
		//con un solo pacchetto per secondo che segnalava l'indice 
		//della ruota a cui poi seguivano 10 pacchetti (mandati con la seriale a 1 Mbaud) conteneti la 
		//pressione, sommato a 65535 volte l'indice della ruota
		
    	//determina l'indice della ruota dal canale multi (multi/65535)
    	int index = (int) (v.getCanaleMultiTpms()/65535);
    	//se il messaggio contiene la pressione di una ruota
    	if(v.getCanaleMultiTpms()!=-1){
	    	// Removes the wheel index from the packed value. Example: 132270 = 2*65535 + 1200
	    	// gives wheel 2 and pressure 1200.
	    	double value = v.getCanaleMultiTpms()-65535*((int) (v.getCanaleMultiTpms()/65535));
	    	//se la ruota è una di quelle supportate (4)
	    	if(index < 4){
	    		//se la frequenza non è ancora stata inizializzata
	    		if(frequenzeCanali[ValueType.P_ANT.ordinal()+index]==0){
	        	//inizializza la frequenza della ruota
	    		frequenzeCanali[ValueType.P_ANT.ordinal()+index]=frequenzeCanali[ValueType.RPM.ordinal()]/10;
	    		}
	    		//se la lista e' vuota inizializza il tempo iniziale
	    		if(valoriCanali[ValueType.P_ANT.ordinal()+index].size()==0){
	    			// A wheel channel's start time is the telemetry time of its first pressure
	    			// sample, not the common start time set for the other channels.
	    			tempiIniziali[ValueType.P_ANT.ordinal()+index] = v.getTelemetryTime();
	    		}
	    		//scrive il valore nella lista della ruota
	    		valoriCanali[ValueType.P_ANT.ordinal()+index].add(value);
	    	}
    	}
    	//restituisce l'indice della ruota
    	return index;
    }
	
	
	public void setFrequenzaFormatoVecchio(double frequency){
		//imposta la frequenza a tutti i canali uguale
		frequenzeCanali[ValueType.RPM.ordinal()]=frequency;
		frequenzeCanali[ValueType.SPEED1.ordinal()]=frequency;
		frequenzeCanali[ValueType.SPEED2.ordinal()]=frequency;
		frequenzeCanali[ValueType.dRPM.ordinal()]=frequency;
		frequenzeCanali[ValueType.dSPEED1.ordinal()]=frequency;
		frequenzeCanali[ValueType.dSPEED2.ordinal()]=frequency;
		for(int s=ValueType.ANALOG1.ordinal();s<=ValueType.ANALOG8.ordinal();s++)
			frequenzeCanali[s]=frequency;
		for(int s=ValueType.dANALOG1.ordinal();s<=ValueType.dANALOG8.ordinal();s++)
			frequenzeCanali[s]=frequency;
		
		// The multi channels run at one tenth of the base rate, e.g. 100 Hz gives 10 Hz. The loops
		// assume each channel range is contiguous in ValueType.
		for(int s=ValueType.MULTI.ordinal();s<=ValueType.MULTI10.ordinal();s++)
			frequenzeCanali[s]=frequency / 10;
			
		frequenzeCanali[ValueType.EXT1.ordinal()]=frequency;
		frequenzeCanali[ValueType.EXT2.ordinal()]=frequency;
		frequenzeCanali[ValueType.EXT3.ordinal()]=frequency;
		frequenzeCanali[ValueType.EXT4.ordinal()]=frequency;
		frequenzeCanali[ValueType.dEXT1.ordinal()]=frequency;
		frequenzeCanali[ValueType.dEXT2.ordinal()]=frequency;
		frequenzeCanali[ValueType.dEXT3.ordinal()]=frequency;
		frequenzeCanali[ValueType.dEXT4.ordinal()]=frequency;
		frequenzeCanali[ValueType.HEART.ordinal()]=frequency;
		frequenzeCanali[ValueType.GEARS.ordinal()]=frequency;
		frequenzeCanali[ValueType.R_GEARS.ordinal()]=frequency;
		frequenzeCanali[ValueType.SLIP.ordinal()]=frequency;
	}

	/**
	 * Calling this again replaces the lists and drops every value already stored. The GPS lists
	 * are created by inizializzaListeDatiGps.
	 */
	public void inizializzaListeFormatoVecchio(){
		//inizializza le liste di valori di ogni canale
		//inizializza le liste RPM e velocitŕ
		valoriCanali[ValueType.RPM.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.SPEED1.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.SPEED2.ordinal()]=new ArrayDouble();
		
		valoriCanali[ValueType.dRPM.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.dSPEED1.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.dSPEED2.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.GEARS.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.R_GEARS.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.SLIP.ordinal()]=new ArrayDouble();
		//inizializza le liste degli analogici
		for(int s=ValueType.ANALOG1.ordinal();s<=ValueType.ANALOG8.ordinal();s++)
			valoriCanali[s]=new ArrayDouble();
		//inizializza le liste delle derivate degli analogici
		for(int s=ValueType.dANALOG1.ordinal();s<=ValueType.dANALOG8.ordinal();s++)
			valoriCanali[s]=new ArrayDouble();
		//inizializza le liste dei canali multi
		for(int s=ValueType.MULTI.ordinal();s<=ValueType.MULTI10.ordinal();s++)
			valoriCanali[s]=new ArrayDouble();
		//inizializza le liste degli esternal
		valoriCanali[ValueType.EXT1.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.EXT2.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.EXT3.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.EXT4.ordinal()]=new ArrayDouble();
		//inizializza le liste dei delta degli external
		valoriCanali[ValueType.dEXT1.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.dEXT2.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.dEXT3.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.dEXT4.ordinal()]=new ArrayDouble();
		//inizializza le liste delle ruote
		valoriCanali[ValueType.P_ANT.ordinal()] = new ArrayDouble();
		valoriCanali[ValueType.T_ANT.ordinal()] = new ArrayDouble();
		valoriCanali[ValueType.P_POST.ordinal()] = new ArrayDouble();
		valoriCanali[ValueType.T_POST.ordinal()] = new ArrayDouble();
		
		valoriCanali[ValueType.HEART.ordinal()] = new ArrayDouble();
	}
	
	/**
	 * The wheel and multi channels get no start time here. A wheel channel takes its start time
	 * from its first sample.
	 */
	public void setTempoInizialeFormatoVecchio(double initialTime){
		//imposta il tempo iniziale ad ogni canale uguale
		tempiIniziali[ValueType.RPM.ordinal()]=initialTime;
		tempiIniziali[ValueType.SPEED1.ordinal()]=initialTime;
		tempiIniziali[ValueType.SPEED2.ordinal()]=initialTime;
		tempiIniziali[ValueType.GEARS.ordinal()]=initialTime;
		tempiIniziali[ValueType.R_GEARS.ordinal()]=initialTime;
		tempiIniziali[ValueType.ANALOG1.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG2.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG3.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG4.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG5.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG6.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG7.ordinal()]=initialTime;	
		tempiIniziali[ValueType.ANALOG8.ordinal()]=initialTime;	
		tempiIniziali[ValueType.EXT1.ordinal()]=initialTime;	
		tempiIniziali[ValueType.EXT2.ordinal()]=initialTime;	
		tempiIniziali[ValueType.EXT3.ordinal()]=initialTime;	
		tempiIniziali[ValueType.EXT4.ordinal()]=initialTime;	
		tempiIniziali[ValueType.SLIP.ordinal()]=initialTime;
		
		tempiIniziali[ValueType.dRPM.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dSPEED1.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dSPEED2.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG1.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG2.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG3.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG4.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG5.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG6.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG7.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dANALOG8.ordinal()]=initialTime;
		tempiIniziali[ValueType.dEXT1.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dEXT2.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dEXT3.ordinal()]=initialTime;	
		tempiIniziali[ValueType.dEXT4.ordinal()]=initialTime;
		tempiIniziali[ValueType.HEART.ordinal()]=initialTime;
	}
	
	public void setTempoInizialeDatiGps(double initialTime){
		//tempi iniziali per i dati GPS della velocitŕ
		tempiIniziali[ValueType.VEL_GPS.ordinal()]=initialTime;
		tempiIniziali[ValueType.dVEL_GPS.ordinal()]=initialTime;
		//tempi iniziali per la latitudine e longitudine
		tempiIniziali[ValueType.LAT.ordinal()]=initialTime;
		tempiIniziali[ValueType.LONG.ordinal()]=initialTime;
		//tempo gps
		tempiIniziali[ValueType.GPS_TIME.ordinal()]=initialTime;
		tempiIniziali[ValueType.ALTITUDE.ordinal()]=initialTime;
		tempiIniziali[ValueType.ACC_LAT.ordinal()]=initialTime;
		tempiIniziali[ValueType.DELAY.ordinal()]=initialTime;
		tempiIniziali[ValueType.DDS.ordinal()]=initialTime;
		tempiIniziali[ValueType.ANGLE_GPS.ordinal()]=initialTime;
	}

	public void inizializzaListeDatiGps(){
		//inizializza le liste GPS
		valoriCanali[ValueType.VEL_GPS.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.dVEL_GPS.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.LAT.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.LONG.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.GPS_TIME.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.ALTITUDE.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.ACC_LAT.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.DELAY.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.DDS.ordinal()]=new ArrayDouble();
		valoriCanali[ValueType.ANGLE_GPS.ordinal()]=new ArrayDouble();
	}
	
	/**
	 * The lists are only cleared, not recreated, so inizializzaListeDatiGps must already have run.
	 */
	public void svuotaListeGps(){
		//svuota le liste GPS
		valoriCanali[ValueType.VEL_GPS.ordinal()].clear();
		valoriCanali[ValueType.dVEL_GPS.ordinal()].clear();
		valoriCanali[ValueType.LAT.ordinal()].clear();
		valoriCanali[ValueType.LONG.ordinal()].clear();
		valoriCanali[ValueType.GPS_TIME.ordinal()].clear();
		valoriCanali[ValueType.ALTITUDE.ordinal()].clear();
		valoriCanali[ValueType.ACC_LAT.ordinal()].clear();
		valoriCanali[ValueType.DELAY.ordinal()].clear();
		valoriCanali[ValueType.DDS.ordinal()].clear();
		valoriCanali[ValueType.ANGLE_GPS.ordinal()].clear();
	}
	
	public void duplicaUltimoValoreGps(){
		//se i dati gps non sono stati ancora inizializzati restituisce
		if(frequenzeCanali[ValueType.VEL_GPS.ordinal()] == 0) return;
		//determina l'indice dell'ultimo valore
		int index = valoriCanali[ValueType.VEL_GPS.ordinal()].size() -1;
		//scrive l'ultimo valore di ogni canale 
		valoriCanali[ValueType.VEL_GPS.ordinal()].add(valoriCanali[ValueType.VEL_GPS.ordinal()].get(index));
		valoriCanali[ValueType.dVEL_GPS.ordinal()].add(valoriCanali[ValueType.dVEL_GPS.ordinal()].get(index));
		valoriCanali[ValueType.LAT.ordinal()].add(valoriCanali[ValueType.LAT.ordinal()].get(index));
		valoriCanali[ValueType.LONG.ordinal()].add(valoriCanali[ValueType.LONG.ordinal()].get(index));
		//al tempo vengono aggiunti 10 centesimi
		valoriCanali[ValueType.GPS_TIME.ordinal()].add(valoriCanali[ValueType.GPS_TIME.ordinal()].get(index)+10);
		valoriCanali[ValueType.ALTITUDE.ordinal()].add(valoriCanali[ValueType.ALTITUDE.ordinal()].get(index));
		valoriCanali[ValueType.DDS.ordinal()].add(0.0);
		valoriCanali[ValueType.DELAY.ordinal()].add(0.0);
	}
	
	
	public void scriviValoriGps(GPSPoint data){
		//scrive nella lista delle velocità
		valoriCanali[ValueType.VEL_GPS.ordinal()].add(data.getSpeed());
		
		//calcola la delta
		if(valoriCanali[ValueType.dVEL_GPS.ordinal()].size()==0){
			//se č il primo valore imposta la derivata della velocitŕ a 0
			valoriCanali[ValueType.dVEL_GPS.ordinal()].add(0.0);
		}
		else{
			//altrimenti imposta come derivata la differenza dell'ultima velocitŕ con quella attuale 
			int last = valoriCanali[ValueType.VEL_GPS.ordinal()].size() - 2;
			// VEL_GPS already holds the new speed, so size-2 is the previous one. Multiplying by
			// the frequency gives change per second, e.g. 50 to 52 at 10 Hz gives 20.
			double deriv = (data.getSpeed() - valoriCanali[ValueType.VEL_GPS.ordinal()].get(last)) * frequenzeCanali[ValueType.VEL_GPS.ordinal()];
			valoriCanali[ValueType.dVEL_GPS.ordinal()].add(deriv);
		}
		valoriCanali[ValueType.LAT.ordinal()].add(data.getLat());
		valoriCanali[ValueType.LONG.ordinal()].add(data.getLon());
		valoriCanali[ValueType.GPS_TIME.ordinal()].add(data.getCentesimiGps());
		valoriCanali[ValueType.ALTITUDE.ordinal()].add(data.getAltitudine());
		valoriCanali[ValueType.DDS.ordinal()].add(0.0);
		valoriCanali[ValueType.DELAY.ordinal()].add(0.0);
	}


	/**
	 * The first point fixes the GPS frequency at 10 Hz, creates the GPS lists and saves the offset
	 * between GPS and telemetry time. The order matters: the checks below read that frequency and
	 * offset.
	 */
	public void aggiungiPuntoGps(GPSPoint data){
		//se la frequenza del gps non č stata determinata, perchč č il primo punto gps della sessione
		if(frequenzeCanali[ValueType.VEL_GPS.ordinal()] == 0){
			frequenzeCanali[ValueType.VEL_GPS.ordinal()]=10;
			frequenzeCanali[ValueType.dVEL_GPS.ordinal()]=10;
			frequenzeCanali[ValueType.LAT.ordinal()]=10;
			frequenzeCanali[ValueType.LONG.ordinal()]=10;
			frequenzeCanali[ValueType.GPS_TIME.ordinal()]=10;
			frequenzeCanali[ValueType.ALTITUDE.ordinal()]=10;
			frequenzeCanali[ValueType.ACC_LAT.ordinal()]=10;
			frequenzeCanali[ValueType.DELAY.ordinal()]=10;
			frequenzeCanali[ValueType.DDS.ordinal()]=10;
			frequenzeCanali[ValueType.ANGLE_GPS.ordinal()]=10;
			inizializzaListeDatiGps();
			tempoAttualeGps=data.getCentesimiGps();
			setTempoInizialeDatiGps(data.getTelemetry_time());
			sessioneVuota=false;
			//salva la differenza tra tempo gps e tempo telemetria
			differenzaTempiGps = data.getCentesimiGps() - data.getTelemetry_time();
		}		
		
		//elimina tutti i punti precedenti se č stato resettato il tempo
		puntiGpsAnalizzati++;
		//il controllo viene fatto solo sui primi 100 punti gps
		if(puntiGpsAnalizzati < 100){
			//calcola la differenza tra i centesimi gps e il tempo di telemetria in centesimi
			double difgps = data.getCentesimiGps() - data.getTelemetry_time();
			//scostamento rispetto alla differenza salvata
			double deltaGpsT=Math.abs(difgps - differenzaTempiGps);
			//se è maggiore di 3 centesimi di secondo riparte da questo punto
			if(deltaGpsT > 3){
				System.out.println("DEBUG: eliminato punto gps, sessione:"+this.getSessionID()+" punto:"+puntiGpsAnalizzati+" delta="+deltaGpsT);
				//aggiorna la differenza di tempi tra il tempo gps e il tempo di telemetria
				differenzaTempiGps = data.getCentesimiGps() - data.getTelemetry_time();
				//resetta il tempo attuale gps
				tempoAttualeGps=data.getCentesimiGps();
				//imposta i nuovi tempi iniziali
				setTempoInizialeDatiGps(data.getTelemetry_time());
				//svuota tutte le liste GPS
				svuotaListeGps();
			}			
		}

		//un tempo gps oltre le 24 ore (in centesimi) č sicuramente corrotto
		if(data.getCentesimiGps() > 8640000){
			// This check runs after the counter and the offset check above, so a corrupt point
			// still counts toward the first 100. 8640000 is 24*3600*100 centiseconds. The point is
			// dropped and tempoAttualeGps is not updated.
			System.out.println("DEBUG: trovato tempo GPS corroptto superiore alle 24h :"+data.getGps_time());
			return;
		}
		//se il tempo gps supera l'ultimo tempo di piů di un campione e mezzo, duplica l'ultimo valore
		if (data.getCentesimiGps() > tempoAttualeGps + 100/frequenzeCanali[ValueType.VEL_GPS.ordinal()]+ 50/frequenzeCanali[ValueType.VEL_GPS.ordinal()]){
				//duplica i valori con un ciclo dal tempo attuale + il numero di campioni duplicati fino che sono piů piccoli del centesimo gps 
				System.out.println("saltato tempo GPS, ultimo tempo="+tempoAttualeGps+" attuale="+data.getCentesimiGps()+" ora gps="+data.getGps_time());
				// At 10 Hz one sample is 10 centiseconds, so a jump is any gap over 15. Example:
				// last time 1000 and new 1040 duplicate at k=1, 2, 3 (1015, 1025, 1035 < 1040),
				// giving times 1010, 1020, 1030 before 1040 is written.
				for(int duplicaps=1;tempoAttualeGps+100*duplicaps/frequenzeCanali[ValueType.VEL_GPS.ordinal()]+ 50/frequenzeCanali[ValueType.VEL_GPS.ordinal()] < data.getCentesimiGps();duplicaps++){
					duplicaUltimoValoreGps();
				}
			}

		//setta il tempo attuale con il tempo appena preso dal gps
		tempoAttualeGps=data.getCentesimiGps();
		//inserisce i valori nelle rispettive liste
		scriviValoriGps(data);
		
	}
	
	/**
	 * Each lap is handled in list order. With no laps this does nothing.
	 */
	public void calcolaRitardiGiri(){
		for(int i=0; i<laps.size(); i++){
			laps.get(i).calcolaRitardi();
		}
	}




    // informazioni associate ad una sessione








    

    
    
    

    // crea ogni tempo e spazio
    public void calcolaTempiDistanze()
    {
        if(sessioneVuota) 
            return;

        // azzera la frequenza dei canali senza dati
        for(int i=0;i<this.frequenzeCanali.length;i++)
        {
            // Channels with a frequency but no values are reset here so that the loops below, and
            // getDimensioneCanale, treat them as absent.
            if(frequenzeCanali[i]!=0 && this.valoriCanali[i].size()==0)
                frequenzeCanali[i] = 0;
        }


        // canali derivati dal GPS a 10 Hz
        if(frequenzeCanali[ValueType.VEL_GPS.ordinal()]!=0)
        {
            frequenzeCanali[ValueType.dVEL_GPS.ordinal()] = 10;
            frequenzeCanali[ValueType.LAT.ordinal()] = 10;
            frequenzeCanali[ValueType.LONG.ordinal()] = 10;
            frequenzeCanali[ValueType.GPS_TIME.ordinal()] = 10;
            frequenzeCanali[ValueType.ALTITUDE.ordinal()] = 10;
            frequenzeCanali[ValueType.ACC_LAT.ordinal()] = 10;
            frequenzeCanali[ValueType.DELAY.ordinal()] = 10;
            frequenzeCanali[ValueType.DDS.ordinal()] = 10;
            frequenzeCanali[ValueType.ANGLE_GPS.ordinal()] = 10;
        }

        System.currentTimeMillis();

        canaleSpazio = new ArrayList<Double>();
        canalePosizioniStechio = new ArrayList<Integer>();
        canaleUsaInStechio = new ArrayList<Boolean>();
        
        // trova il tempo iniziale
        tempoPrimoDato = Double.MAX_VALUE;
        for(int i=0;i<tempiIniziali.length;i++)
        {
            double valoreTempo = tempiIniziali[i];
            // VEL_GPS times are shifted by the GPS offset, the same shift used when looking up the
            // speed below, so start and end stay consistent.
            if(i==ValueType.VEL_GPS.ordinal())
                valoreTempo += DanasDataStructure.getOffsetGps();
            if(valoreTempo<tempoPrimoDato)
                tempoPrimoDato=valoreTempo;
        }
        if(tempoPrimoDato==Double.MAX_VALUE)
        {
            sessioneVuota=true;
            return;

        }

        // verifica il tempo finale
        double tempoFinale = 0;
        for(int i=0;i<frequenzeCanali.length;i++)
        {
            if((frequenzeCanali[i]!=0) && valoriCanali[i].size()>0)
            {
                // End time is start + (100/frequency) * (count-1); for example, a 10 Hz channel
                // with 101 values starting at 0 ends at 1000.
                double tempoFinaleCanale = tempiIniziali[i]+((100d/frequenzeCanali[i])*(valoriCanali[i].size()-1));
                if(i==ValueType.VEL_GPS.ordinal()) // ValueType.VEL_GPS
                    tempoFinaleCanale += DanasDataStructure.getOffsetGps();

                if(tempoFinaleCanale>tempoFinale) 
                    tempoFinale=tempoFinaleCanale;
            }
        }

        // prende il canale ideale per la velocita da usare per l'integrazione
        // vel_gps oppure speed1
        if(frequenzeCanali[ValueType.VEL_GPS.ordinal()]==0 && frequenzeCanali[ValueType.SPEED1.ordinal()]==0)
            return;

        ValueType canaleVelocità;

        // VEL_GPS is preferred whenever it has data; SPEED1 is used only without GPS.
        if(frequenzeCanali[ValueType.VEL_GPS.ordinal()]==0)
        {
            canaleVelocità = ValueType.SPEED1;
        }
        else
        {
            canaleVelocità = ValueType.VEL_GPS;
        }

        // inizia l'integrazione per l'elenco delle distanze
        canaleSpazio.clear();
        canalePosizioniStechio.clear();
        canaleUsaInStechio.clear();
        
        
        canaleSpazio.add(0D);
        canalePosizioniStechio.add(0);
        canaleUsaInStechio.add(true); // inizialmente usa sempre il canale in stechio
        double spazioAttuale = 0;
        double tempoAttuale = 0;
        int indice=0;
        // Entry k of the distance lists belongs to time tempoPrimoDato + k*risoluzioneTemporale;
        // for example, a span of 1000 at 0.05 gives 20001 points.
        int numeroPunti = (int)((tempoFinale-tempoPrimoDato)/risoluzioneTemporale)+1;

        for(int i=1;i<numeroPunti;i++)
        {
            tempoAttuale = tempoPrimoDato+(i*risoluzioneTemporale);

            // -----------> se la velocità è VEL_GPS, aggiungi l'offset
            if(canaleVelocità == ValueType.VEL_GPS)
                indice = getIndiceAtTime(canaleVelocità, tempoAttuale+DanasDataStructure.getOffsetGps(), BoundLap.PREVIOUS);
            else
                indice = getIndiceAtTime(canaleVelocità, tempoAttuale, BoundLap.PREVIOUS);


            // The converted value is taken as km/h and divided by 3.6 to get m/s; the speed at the
            // previous sample is held over each step.
            double vel = MeasuresUtil.GenericDataConverter(valoriCanali[canaleVelocità.ordinal()].get(indice),canaleVelocità,this)/3.6D;

            double spazio = (risoluzioneTemporale*vel)/100d;

            // The three lists must always grow together so that the same index addresses distance,
            // position and usage flag.
            canaleSpazio.add(spazioAttuale+spazio);
            canalePosizioniStechio.add(0);
            canaleUsaInStechio.add(true);
            spazioAttuale+=spazio;
        }
    }

    // return il numero di dati del canale spazio
    public int getDimensioneCanaleSpazi()
    {
        return canaleSpazio.size();
    }

    // return il numero di dati per il canale
    public int getDimensioneCanale(ValueType vt)
    {
        // A zero frequency marks the channel as absent even if values are stored.
        if(frequenzeCanali[vt.ordinal()]==0)
            return 0;
        return valoriCanali[vt.ordinal()].size();
    }

    public int getDimensioneCanale(ValueType vt,double tempoInizio, double tempoFine)
    {
        // intervallo non valido
        if(tempoFine<tempoInizio)
            return 0;

        // -----------> forza il calcolo degli angoli (solo se non lo ha già fatto)
        if((vt==ValueType.ANGLE_GPS || vt==ValueType.ACC_LAT) && !getAngoliCalcolati())
            calcolaRaggi();

        if(vt==ValueType.SIM1 || vt==ValueType.SIM2)
            if(this.frequenzeCanali[ValueType.SIM1.ordinal()]==0)
                creaCanaliSimulazione();

        if(vt.ordinal()>=ValueType.MATH_1.ordinal() && vt.ordinal()<=ValueType.MATH_10.ordinal())
            verificaCanaleMatematico(vt); // -----------> verifica se il canale matematico va ricalcolato

        // NEXT for the start and PREVIOUS for the end count only samples lying inside the
        // interval; -1 from either bound means no samples.
        int inizio = getIndiceAtTime(vt, tempoInizio, BoundLap.NEXT);
        int fine = getIndiceAtTime(vt, tempoFine, BoundLap.PREVIOUS);
        if(inizio==-1 || fine==-1)
            return 0;
        return fine-inizio+1;
    }
    
    public void azzeraCanaliAnalizzati()
    {
        for(int i=0;i<ValueType.values().length;i++)
        {
            canaliAnalizzati[i]=false;
        }
    }
    
    public boolean isCanaleAnalizzato(ValueType val)
    {
        return canaliAnalizzati[val.ordinal()];
    }

    public void setCanaleAnalizzato(ValueType val)
    {
        canaliAnalizzati[val.ordinal()]=true;
    }

    public String getFormulaMath(int index)
    {
        // The index must be 0..9, one per math channel.
        return formuleMath[index];
    }

    
    public void setFormulaMath(String formula, int index)
    {
        formuleMath[index] = formula;
    }

    public String getPilota()
    {
        return pilota;
    }

    public void setPilota(String pilot)
    {
        pilota=pilot;
    }
    
    public int getTipo()
    {
        return tipo;
    }

    public void setTipo(int type)
    {
        tipo=type;
    }

    public double getPercentualeM(int numero)
    {
        // Only 1 to 4 are valid; any other number returns 0.
        switch(numero)
        {
            case 1:return percentualeM1;
            case 2:return percentualeM2;
            case 3:return percentualeM3;
            case 4:return percentualeM4;            
        }
        return 0;
    }
            
    public double getPercentualeGasAperto()
    {
        return percentualeGasAperto;
    }

    public void setPercentualeGasAperto(double percentuale)
    {
        percentualeGasAperto=percentuale;
    }

    // associa una struttura dati a questa sessione
    public void setDanasDataStructure(DanasDataStructure s)
    {
        this.dataStructure = s;
    }

    // restituisce la struttura dati associata a questa sessione
    public DanasDataStructure getDanasDataStructure()
    {
        return this.dataStructure;
    }

    // setta il flag del settaggio interno
    public void setSettaggioInterno(boolean interno)
    {
        this.settaggioInterno = interno;
    }

    public boolean getSettaggioInterno()
    {
        return this.settaggioInterno;
    }

    // setta l'ID della sessione
    public void setSessionID(int id)
    {
        this.sessionID=id;
    }

    // restituisce l'ID della sessione
    public int getSessionID()
    {
        return this.sessionID;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }
    
    public String getSessionName() {
        return sessionName;
    }

    // setta il file name della sessione
    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    // restituisce il file name della sessione
    public String getFilename()
    {
        return this.filename;
    }

    // setta la sua posizione nel file
    public void setFilePosition(int filePosition)
    {
        this.filePosition=filePosition;
    }

    //restituisce la sua posizione nel file
    public int getFilePosition()
    {
        return this.filePosition;
    }

    // setta il colore della linea
    public void setColor(Color c)
    {
        // Unlike select(), this dereferences dataStructure without a null check, so a data
        // structure must be set first.
        this.color=c;

        // rileva il cambiamento
        dataStructure.setChange(DanasDataStructureConstants.ChangeType.SESSION_COLOR, String.valueOf(this.sessionID));
    }

    // restituisce il colore della linea
    public Color getColor()
    {
        return this.color;
    }

    // setta un colore random alla sessione
    public void setRandomColor()
    {
        // Unlike setColor, this sends no change notification.
        this.color= Color.getHSBColor((float)Math.random(),(float)Math.random(),(float)Math.random());
    }

    // seleziona la sessione
    public void select()
    {
        // rileva una possibile sessione singola
        // se è l'unica attiva ed il campione singolo di default è attivo, imposta anche la default
        boolean sessioneSingola = false; 
        boolean settatoDefault = false;

        // The count is read before this session is marked, so zero means it becomes the only
        // selected session.
        if ((DanasDataStructure.getInstance().getNumberSelectedSessions())==0) sessioneSingola=true;

        this.selected=true;

        if (sessioneSingola && DanasDataStructure.getInstance().getSingoloDefault())
        {
            settatoDefault = true;
            DanasDataStructure.getInstance().setDefaultSession(this);
        }

        // When this session was made the default, the SEL_SESSION notification is not sent.
        if (this.dataStructure!=null && !settatoDefault)
            this.dataStructure.setChange(DanasDataStructureConstants.ChangeType.SEL_SESSION, String.valueOf(this.sessionID));
    }

    // deseleziona la sessione
    public void deselect()
    {
        // rileva una possibile sessione singola
        // se resta una sola sessione attiva ed il campione singolo di default è attivo, la imposta come default
        boolean sessiomeSingoloAltro = false;
        boolean settatoDefault = false;

        // The count is read before this session is cleared. A value of 2 means exactly one other
        // session will remain selected.
        if ((DanasDataStructure.getInstance().getNumberSelectedSessions())==2) sessiomeSingoloAltro=true;

        this.selected=false;


        if (sessiomeSingoloAltro && DanasDataStructure.getInstance().getSingoloDefault() && !DanasDataStructure.getInstance().getConfrontaDefault())
        {
            // This runs after selected is set to false, so the first selected session found is the
            // remaining one, not this one.
            DanasDataStructure.getInstance().setDefaultSession(DanasDataStructure.getInstance().getfirstSessionSelected());
        }

        if (this.dataStructure!=null && !settatoDefault)
            this.dataStructure.setChange(DanasDataStructureConstants.ChangeType.DESEL_SESSION, String.valueOf(this.sessionID));

        // Usage flags and positions are reset on every deselection.
        azzeraUsoePosizioni();
    }
    
    // seleziona la sessione senza notificare il cambiamento
    public void select2()
    {
        this.selected=true;
    }

    // deseleziona la sessione senza notificare il cambiamento
    public void deselect2()
    {
        this.selected=false;
    }

    // rivela se la sessione è visualizzata o meno
    public boolean isSelected()
    {
        return this.selected;
    }

    // setta la data della sessione
    public void setDate(Date d)
    {
        this.date = d;
    }

    // restituisce la data della sessione
    public Date getDate()
    {
        return this.date;
    }


     public String getDateString()
    {
    if (getDate()!=null)
    {
        int anno = getDate().getYear()+1900;

        return String.format("%d/%02d/%02d", anno, getDate().getMonth()+1, getDate().getDate());
    }
        return "010170";
    }
    
    // setta il filename del video
    public void setVideoFilename(String video)
    {
        this.videoFilename = video;
    }

    // restituisce il filename del video
    public String getVideoFilename()
    {
        return this.videoFilename;
    }


    // rivela se contiene il link ad un video
    public boolean hasVideo()
    {
        // Any non-null name counts as a video, including an empty string.
        if(this.videoFilename != null)
            return true;
        else
            return false;
    }

      public long getSessionStartHour()
     {
         // Returns 0 when there is no GPS_TIME data; otherwise the first sample scaled by 10.
         if (getDimensioneCanale(ValueType.GPS_TIME)>0)
        {
            return (10*(long)getDatoAtIndex(ValueType.GPS_TIME,0));
        }
        else return 0;
     }
    
       public void setEndHour(String endHour)
    {
        this.endHour = endHour;
    }

       public String getEndHour()
      {
        return endHour;
      }

         public long getSessionEndHour()
     {
         if (getDimensioneCanale(ValueType.GPS_TIME)>0)
        {
             // Uses the last GPS_TIME sample, with the same scaling as getSessionStartHour.
             return (10*(long)getDatoAtIndex(ValueType.GPS_TIME,getDimensioneCanale(ValueType.GPS_TIME)-1));
        }
        else return 0;
     }


       // crea una stringa con i canali da salvare alla frequenza indicata (null se non ce ne sono)
    public String getStringaCanaliAtFrequenza(double frequenza)
    {
        boolean frequenzaTrovata = false;
        // Produces, for example, "$CANALI,10,3,7," with a trailing comma. Frequencies are compared
        // exactly as doubles.
        String frase = "$CANALI,"+(int)frequenza+",";
        for(ValueType vt : ValueType.values())
        {
            if(MeasuresUtil.isTipoDaSalvare(vt) && getFrequenzaCanale(vt)==frequenza)
            {
                frequenzaTrovata = true;
                frase+=vt.ordinal()+",";
            }
        }
        if(!frequenzaTrovata) return null;
        return frase;
    }

    // crea la stringa con i settaggi dei singoli canali
    public String getStringaSettaggiCanali()
    {
        String frase = "$SETTAGGICANALI,";
        for(ValueType vt : ValueType.values())
        {
            if(MeasuresUtil.isTipoDaSalvare(vt) && getFrequenzaCanale(vt)!=0)
            {
                // One record per saved channel with a non-zero frequency: ordinal;name;min;max,
                // each followed by a comma. Only the header is returned when no channel qualifies.
                frase+=vt.ordinal()+";"+sessionSettings.getNome(vt)+";"+sessionSettings.getMinimo(vt)+";"+sessionSettings.getMassimo(vt)+",";
            }
        }
        return frase;
    }

    // crea la stringa con i settaggi base (tipo moto, rapporti, pignoni, corone, circonferenze)
    public String getStringaSettaggiBase()
    {
        String frase = "$SETTAGGIBASE,";
        DanasSessionSettings set = getSessionSettings();
        frase+=set.getTipoMoto()+",";
        // Exactly six gear ratios are written; getGears() must hold at least six values.
        frase+=set.getGears()[0]+","+set.getGears()[1]+","+set.getGears()[2]+","+set.getGears()[3]+","+set.getGears()[4]+","+set.getGears()[5]+",";
        frase+=set.getPinion(1)+","+set.getGearTeeth(1)+","+set.getCircumference(1)+","+set.getPinion(2)+","+set.getGearTeeth(2)+","+set.getCircumference(2)+",";
        return frase;
    }
    
    
    
    
    // ritorna TRUE se gli angoli sono stati calcolati
    public boolean getAngoliCalcolati()
    {
        return angoliCalcolati;
    }
    
    
    
    // calcola il raggio di curvatura ad ogni punto del grafico
    public void calcolaRaggi()
    {
        double segno = 1;

        int filtro = 6; // quantità di punti prima e dopo il punto da analizzare

        ArrayDouble elencoPuntiLat = getAllValueData(ValueType.LAT,false);
        ArrayDouble elencoPuntiLong = getAllValueData(ValueType.LONG,false);
        ArrayDouble elencoPuntiSpeed = getAllValueData(ValueType.VEL_GPS,false);

        // The session has no GPS speed data, so angoliCalcolati stays false and the next request
        // tries again.
        if(elencoPuntiSpeed==null)
        {
            return;
        }

        int size = elencoPuntiSpeed.size();

        // With fewer than 2*filtro+1 = 13 samples no triangle can be formed, so both channels are
        // filled with zeros, one per speed sample.
        if(size<2*filtro+1)
        {
            for(int i=0;i<size;i++)
            {
                // Values are appended, never cleared, so this must run once per session; callers
                // guard it with getAngoliCalcolati.
                valoriCanali[ValueType.ANGLE_GPS.ordinal()].add(0D);
                valoriCanali[ValueType.ACC_LAT.ordinal()].add(0D);
            }
            angoliCalcolati=true;
            return;
        }

        // valore 0 all'inizio fino al primo punto analizzabile
        for(int i=0;i<filtro;i++)
        {
            valoriCanali[ValueType.ANGLE_GPS.ordinal()].add(0D);
            valoriCanali[ValueType.ACC_LAT.ordinal()].add(0D);
        }

        for(int i=filtro;i<size-filtro;i++)
        {
                       
            double yA = elencoPuntiLat.get(i-filtro);
            double yB = elencoPuntiLat.get(i);
            double yC = elencoPuntiLat.get(i+filtro);

            double xA = Mappa2D.convertiX(elencoPuntiLong.get(i-filtro),yA);
            double xB = Mappa2D.convertiX(elencoPuntiLong.get(i),yB);
            double xC = Mappa2D.convertiX(elencoPuntiLong.get(i+filtro),yC);
           
            double a = Mappa2D.distanzaGeograficaDouble(xA,yA,xB,yB);
            double b = Mappa2D.distanzaGeograficaDouble(xB,yB,xC,yC);
            // From here a, b and c are the sides of the triangle through the points filtro samples
            // before, at and after i, so the radius comes from three fixes 12 samples apart rather
            // than adjacent noisy ones.
            double c = Mappa2D.distanzaGeograficaDouble(xA,yA,xC,yC);

            double x0 = xB-xA;
            double y0 = yB-yA;

            double x1 = xC-xB;
            double y1 = yC-yB;

            // Headings of the two chords, normalised to 0..360 so the half-plane test below can
            // compare them directly.
            double angolo1 = (360D+((180D/3.14D)*Math.atan2(y0, x0)))%360D;
            double angolo2 = (360D+((180D/3.14D)*Math.atan2(y1, x1)))%360D;         
                        
            // The sign tells left from right turns: it depends on whether the second heading lies
            // in the half turn counterclockwise from the first.
            if(angolo1>=180D)
            {
                double angoloTemp = angolo1-180D;
                if(angolo2>angoloTemp && angolo2<angolo1) segno = 1; else segno = -1;
            }
            else
            {
                double angoloTemp = angolo1+180D;
                if(angolo2>angolo1 && angolo2<angoloTemp) segno = -1; else segno = 1;
            } 

            double fattore1 = (0.5D*(a+b+c))-a;
            double fattore2 = (0.5D*(a+b+c))-b;
            double fattore3 = (0.5D*(a+b+c))-c;

            // Rounding can push s-a, s-b or s-c slightly below zero for nearly collinear points;
            // clamping keeps the square root from returning NaN.
            if(fattore1<0) fattore1=0;
            if(fattore2<0) fattore2=0;
            if(fattore3<0) fattore3=0;

            // VEL_GPS is converted from knots to m/s: knots * 1.852 gives km/h, and dividing by
            // 3600 after the *1000 gives m/s. For example, 100 knots gives about 51.4 m/s.
            double speed = (elencoPuntiSpeed.get(i)*1.852D*1000D)/3600D;

            // Circumradius from Heron's formula, r = abc / (4 * area). Collinear points give zero
            // area, so r becomes Infinity and the lateral acceleration becomes 0.
            double r = (a*b*c)/(4D*Math.sqrt((0.5D*(a+b+c))*fattore1*fattore2*fattore3));
            
            double alat = ((speed*speed)/(r));

            // Lean angle in degrees whose tangent is the lateral acceleration in g; for example,
            // 9.81 m/s² gives 45 degrees.
            double leanAngle = (segno)*(Math.atan(alat/9.81))*(180)/(Math.PI);

            valoriCanali[ValueType.ANGLE_GPS.ordinal()].add(leanAngle);
            valoriCanali[ValueType.ACC_LAT.ordinal()].add((alat*segno)/9.81D);
        }

        angoliCalcolati=true;
    }
   // serve per inserire una nota di sessione
    public void setNotes(String notes)
    {
        this.notes = notes;
    }
    
    public String getNotes()
    {
        return notes;
    }
    
    public SpeedType getBestSpeedType()
    {
        return speedType;
    }
    
    public void setBestSpeedType(SpeedType speedType)
    {
        this.speedType = speedType;
    }

   // rimuove tutti i lap della sessione
    public void removeLaps()
    {
        getLaps().clear();
    }

     // crea tutti i lap della sessione
    public void createLaps(boolean sel)
    {
        int i=0;
        // N IR marks produce N-1 laps: lap i spans marks i-1 to i, and lap IDs start at 1.
        for(i=1;i<getAllIRData().size();i++)
        {
            // Each color component is in 0..254 because of the (int) truncation.
            DanasLap l = new DanasLap(this, getAllIRData().get(i-1).getTelemetry(),getAllIRData().get(i).getTelemetry(), new Color((int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255)), i, sel);
            getLaps().add(l);
            System.out.println(l.toString());
        }
        // Manual times are appended without clearing, so each call adds every mark again.
        for(i=0;i<getAllIRData().size();i++)
            listaTempiManuali.add(getAllIRData().get(i).getTelemetry());
    }

   // crea tutti i lap della sessione (versione NEW)
    public void createLapsNew(Vector<Double> tempi, boolean sel)
    {
        int i=0;

        // Unlike createLaps, this does not add the times to listaTempiManuali.
        if(tempi.size()==0)
            return;

        for(i=1;i<tempi.size();i++)
        {
            DanasLap l = new DanasLap(this, tempi.get(i-1),tempi.get(i), new Color((int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255)), i, sel);
            getLaps().add(l);
        }
    }


    // ritorna un vector con i lap della sessione
    public Vector<DanasLap> getLaps()
    {
        return this.laps;
    }
    
    public int getNumberOfLaps()
    {
        return this.laps.size();
    }
    
    // cerca il lap con l'ID cercato
    public DanasLap getLap(int lapID)
    {
        for(int i=0;i<laps.size();i++)
        {
            if(laps.get(i).getLapID()==lapID)
            {
                return laps.get(i);
            }
        }

        return null;
    }

     // cerca il lap col nome cercato
    public DanasLap getLap(String name)
    {
        return null;
    }

    public void setTempoMinimo(double tempo)
    {
        tempoMinimo=tempo;
    }

    public double getTempoMinimo()
    {
        return tempoMinimo;
    }


	

	
	/**
	 * Returns the shortest lap whose duration is at least tempoMinimo, or null if none qualifies
	 * or the flag is neither ALL nor SELECTED. On equal durations the earlier lap is kept, because
	 * only a strictly shorter one replaces it.
	 */
	public DanasLap getBestLap(SelectionFlag f){
		DanasLap d=null;
		if (f.equals(SelectionFlag.ALL)){
		for (DanasLap dl:getLaps()){
			if (d==null){
				if (dl.getDuration()>=tempoMinimo){
				d=dl;
				}
			}
			if (d!=null)
			if (dl.getDuration()<d.getDuration()&&dl.getDuration()>=tempoMinimo)
				d=dl;
		}
		}
		if (f.equals(SelectionFlag.SELECTED)){
		for (DanasLap dl:getLaps()){
			if (d==null){
				if (dl.getSelected()&&dl.getDuration()>=tempoMinimo){
					d=dl;
				}
			}
			if (d!=null)
			if (dl.getDuration()<d.getDuration()&&dl.getSelected()&&dl.getDuration()>=tempoMinimo)
				d=dl;
		}
		}
		return d;
	}

	
	/**
	 * Unlike getBestLap, this applies no tempoMinimo filter. It picks the lowest time for split
	 * numeroSplit and keeps the first lap on ties.
	 */
	public DanasLap getBestLapSplit(int numeroSplit, SelectionFlag f) {
		DanasLap d=null;
		if (f.equals(SelectionFlag.ALL)){
			for (DanasLap dl:getLaps()){
    			if (d==null){
    				d=dl;
    			}
    			if (d!=null)
    			if (dl.getSplitTime(numeroSplit)<d.getSplitTime(numeroSplit))
    				d=dl;
    		}
		}
		if (f.equals(SelectionFlag.SELECTED)){
    		for (DanasLap dl:getLaps()){
    			if (d==null)
    				if(dl.getSelected())
    					d=dl;
    			if (d!=null)
    			if (dl.getSplitTime(numeroSplit)<d.getSplitTime(numeroSplit)&&dl.getSelected())
    				d=dl;
    		}
		}
		return d;
	}


	/**
	 * metodo che seleziona tutti i giri
	 */
	public void selectAllLaps() {
		for(DanasLap l:getLaps()){
			l.setSelected2(true);
		}
		// The change is raised once, after every lap has been updated.
		dataStructure.setChange(ChangeType.SEL_ALL_LAP,String.valueOf(sessionID));
	}

	/**
	 * metodo che deseleziona tutti i giri
	 */
	public void deselectAllLaps() {
		for(DanasLap l:getLaps()){
			l.setSelected2(false);
		}
		dataStructure.setChange(ChangeType.DESEL_ALL_LAP,String.valueOf(sessionID));	
	}


	public double differenceFromBestLap(DanasLap lap) {
		return 0;
	}

	public void setSessionSettings(DanasSessionSettings sessionSettings) {
		this.sessionSettings = sessionSettings;
		// Derived channels are recomputed before NEW_SETTINGS is raised, so listeners read values
		// that already use the new settings.
		ricalcolaDerivateDigitali();
		dataStructure.setChange(ChangeType.NEW_SETTINGS,String.valueOf(sessionID));
	}

	public DanasSessionSettings getSessionSettings() {
		return sessionSettings;
	}

	public void verificaCanaleMatematico(ValueType type) {
		int index;
		switch(type){
		case MATH_1: index = 0; break;
		case MATH_2: index = 1; break;
		case MATH_3: index = 2; break;
		case MATH_4: index = 3; break;
		case MATH_5: index = 4; break;
		case MATH_6: index = 5; break;
		case MATH_7: index = 6; break;
		case MATH_8: index = 7; break;
		case MATH_9: index = 8; break;
		case MATH_10:index = 9; break;
		default: return;
		}
		// The math array is rebuilt only when the cached formula differs from the preference. All
		// ten slots start as "0", and slots 0 to 9 follow MATH_1 to MATH_10.
		if(! formuleMath[index].equals(DanasPreferences.getFormulaMath(index,false)))
			creaArrayMath(index);
	}
	



	/**
	 * The getter returns a copy, and the setter copies its input, so the internal list is never
	 * shared. A null argument to the setter throws NullPointerException.
	 */
	public List<Double> getListaTempiManuali(){
		List<Double> esporta = null;
		esporta = new ArrayList<Double>();
		for (int i = 0; i < listaTempiManuali.size(); i++) {
			esporta.add(listaTempiManuali.get(i));
		}
		return esporta;
	}

	public void setListaTempiManuali(List<Double> lista) {
		listaTempiManuali.clear();
		for (int i = 0; i < lista.size(); i++) {
			listaTempiManuali.add(lista.get(i));
		}
	}

	public boolean isArraySimCreated(){
		// A zero SIM1 frequency marks the simulation arrays as not built. SIM2 is never checked on
		// its own.
		if(frequenzeCanali[ValueType.SIM1.ordinal()]==0)
			return false;
		return true;
	}

	public void setArraySimuNotCreated() {
		frequenzeCanali[ValueType.SIM1.ordinal()]=0;
		frequenzeCanali[ValueType.SIM2.ordinal()]=0;
		if(valoriCanali[ValueType.SIM1.ordinal()]!=null){
			valoriCanali[ValueType.SIM1.ordinal()].clear();
			valoriCanali[ValueType.SIM2.ordinal()].clear();		
		}
	}

	
	public List<DanasIRData> getAllIRData() {
		return irData;
	}
	
	/**
	 * 
	 * @param tempo tempo di riferimento su cui si basa la ricerca.
	 * @param indiceIniziale indice da cui far partire la ricerca.
	 * @return indice del punto GPS precedente al tempo.
	 */
	public int puntoGPSPrecedente(double tempo,int indiceIniziale){
		if(getFrequenzaCanale(ValueType.LAT)==0||getDimensioneCanale(ValueType.LAT)==0)
			return -1;
		for(int i=indiceIniziale;i<getDimensioneCanale(ValueType.LAT);i++){
			// Sample i lies at start + i*100/frequency. For example, at frequency 10, sample 5 is
			// at start+50. The method returns the index just before the first later sample. It
			// returns -1 if no sample is later than tempo or the channel is empty.
			double time = (getTempoIniziale(ValueType.LAT)+(i*100.0/getFrequenzaCanale(ValueType.LAT))); 
			if (time>tempo){
				return i-1;
			}
		}
		return -1;
	}
	
	public double calculateDistanceGPS(GPSPoint from,GPSPoint to) {
		// The factor converts knots to m/s, and the time difference is divided by 100. For
		// example, 20 knots over 250 time units gives 10.29 m/s * 2.5 = 25.7 m.
		double speed = from.getSpeed()*DanasDataStructureConstants.nauticNodesToMetersPerSecond;
		double time = (to.getTelemetry_time()-from.getTelemetry_time())/100.;
		return speed * time; 
	}
	
	/**
	 * Each ValueType ordinal maps to a row of [0]=max, [1]=min, [2]=avg.
	 */
	private double [][] GenericValueAnalisys = new double[ValueType.values().length][3];
	private Vector<GearValueTime> gears;

	public double getMaxGenericData (ValueType t) {
		return GenericValueAnalisys[t.ordinal()][0];
	}
	
	public double getMinGenericData (ValueType t) {
		return GenericValueAnalisys[t.ordinal()][1];
	}
	
	public double getAvgGenericData (ValueType t) {
		return GenericValueAnalisys[t.ordinal()][2];
	}
	
	public double[][] getGenericValueAnalisys() {
		return GenericValueAnalisys;
	}

	public void setGenericValueAnalisys(double[][] genericValueAnalisys) {
		GenericValueAnalisys = genericValueAnalisys;
	}
	
	/**
	 * This is a single-slot handoff. put blocks while a value is waiting and get blocks until one
	 * arrives. notifyAll wakes the waiters on either side.
	 */
	public class MyBuffer {
	    private Double data = null;

	    public synchronized double get() throws Exception {
	        while (data == null) { wait(); }
	        double d = data;
	        data = null;
	        notifyAll();
	        return d;
	    } 

	    public synchronized void put(double d) throws Exception {
	        while (data != null) { wait(); } 
	        data = d;
	        notifyAll();
	    }
	}//MyBuffer


	private GearValueTime[] gears_found = null;
	
	public Vector<Double> calculateGears() {
		Vector<Double> marce;
		gears = new Vector<GearValueTime>();
		
		findGears();
		
		Vector<GearValueTime> new_gears = new Vector<GearValueTime>();

		for (int j = 0; j < gears.size(); j++) {
			GearValueTime t = gears.get(j);
    		new_gears.add(t);
		}
		gears = new_gears;
       
		marce = findBestGears();
		
		return marce;
	
	}
	

	
	/**
	 * Inserisce la marcia nell'array mantenendolo ordinato per tempo decrescente;
	 * le marce spostate oltre l'ultima posizione vengono scartate.
	 */
	private GearValueTime[] fitGear(GearValueTime [] gears, int index, GearValueTime gear) {
		if (gears[index] == null) {
			gears[index] = gear;
		} else if (gears[index].time < gear.time) {
			GearValueTime vt = gears[index];
			gears[index] = gear;
			if (index != gears.length - 1)
				gears = fitGear(gears, index + 1, vt);
		} else {
			if (index != gears.length - 1)
				gears = fitGear(gears, index + 1, gear);
		}
		
		return gears;
	}
	
	
	
	private Vector<Double> findBestGears() {
		GearValueTime[] best = new GearValueTime [6];

		for (int i = 0; i < gears.size(); i++) {
			GearValueTime vt = gears.get(i);
			best = fitGear(best, 0, vt);
		}
		
		for (int i = 0; i < best.length; i++)
			if (best[i] == null) {
			}
		
		// This is a selection sort on value, largest first. Five passes are enough for six slots,
		// since the last one ends up in place.
		for (int i =0; i < 5 ; i++) {
			GearValueTime max = best[i];
			int maxidx = i;
			for (int j = i + 1; j < 6; j++) {
				GearValueTime t = best[j];
				if (t != null)
					if (max.value < t.value) {
						max = t;
						maxidx = j;
					}
			}
			GearValueTime tmp = best[i];
			best[i] = max;
			best[maxidx] = tmp;

		}
		
		gears_found = best;
		
		Vector<Double> marce=new Vector<Double>();
		for (int i = 0; i < gears_found.length; i++) {
			if (gears_found[i] != null) {
				System.out.println("marcia: "+gears_found[i].getValue());
				marce.add(gears_found[i].getValue());
			}
		}
		
		return marce;
	}
	
	private static double normalizeGear(double gear) {
		// The cast truncates toward zero at three decimals, so 2.34567 becomes 2.345 and -1.2345
		// becomes -1.234.
		return (int)(gear * 1000.) / 1000.;
	}
	
	public void findBestSpeedType() {
		double delta = 1;
		// If SPEED1's average lies within 1 of its max or min, the channel counts as nearly flat
		// and SPEED2 is tried. SPEED1 is kept when SPEED2 is flat too. This relies on
		// GenericValueAnalisys already being filled.
		double avgmax1 = Math.abs(getAvgGenericData(ValueType.SPEED1)) - Math.abs(getMaxGenericData(ValueType.SPEED1));
		double avgmin1 = Math.abs(getAvgGenericData(ValueType.SPEED1)) - Math.abs(getMinGenericData(ValueType.SPEED1));
		
		if ((Math.abs(avgmax1) < delta) || (Math.abs(avgmin1) < delta)) {
			double avgmax2 = Math.abs(getAvgGenericData(ValueType.SPEED2)) - Math.abs(getMaxGenericData(ValueType.SPEED2));
			double avgmin2 = Math.abs(getAvgGenericData(ValueType.SPEED2)) - Math.abs(getMinGenericData(ValueType.SPEED2));
			
			if ((Math.abs(avgmax2) < delta) || (Math.abs(avgmin2) < delta))
				speedType = SpeedType.SPEED1;
			else
				speedType = SpeedType.SPEED2;
		}
		else
			speedType = SpeedType.SPEED1;
	}

public String replaceDerivative(String s){
		if(!s.contains("DERIVATIVE("))
			return s;
		int parentesiAperte=1;
		int pos=s.indexOf("DERIVATIVE(");
		while(pos!=-1){
			parentesiAperte=1;
			boolean chiusa=false;
			// 11 is the length of "DERIVATIVE(", so "DERIVATIVE(a+(b))*2" becomes
			// "DER('a+(b)')*2". "DERIVATIVE2(" never matches here, so the two methods do not touch
			// each other's calls.
			for(int i=pos+11;i<s.length();i++){
				if(s.charAt(i)=='(')
					parentesiAperte++;
				if(s.charAt(i)==')')
					parentesiAperte--;
				if(parentesiAperte==0){
					String contenuto = s.substring(pos+11,i);
					s=s.substring(0,pos)+"DER('"+contenuto+"')"+s.substring(i+1,s.length());
					chiusa=true;
					break;
				}
			}
			// parentesi non chiusa: il resto della formula resta invariato
			if(!chiusa)
				break;
			pos=s.indexOf("DERIVATIVE(");
		}
		return s;
	}
	
	public String replaceDerivative2(String s){
		if(!s.contains("DERIVATIVE2("))
			return s;
		int parentesiAperte=1;
		int pos=s.indexOf("DERIVATIVE2(");
		while(pos!=-1){
			parentesiAperte=1;
			boolean chiusa=false;
			// 12 is the length of "DERIVATIVE2(", so "DERIVATIVE2(x)" becomes "DER2('x')".
			for(int i=pos+12;i<s.length();i++){
				if(s.charAt(i)=='(')
					parentesiAperte++;
				if(s.charAt(i)==')')
					parentesiAperte--;
				if(parentesiAperte==0){
					String contenuto = s.substring(pos+12,i);
					s=s.substring(0,pos)+"DER2('"+contenuto+"')"+s.substring(i+1,s.length());
					chiusa=true;
					break;
				}
			}
			// parentesi non chiusa: il resto della formula resta invariato
			if(!chiusa)
				break;
			pos=s.indexOf("DERIVATIVE2(");
		}
		return s;
	}
	
	
	
	/**
	 * valuta se richiedere l'aggiornamento dei canali analizzabili
	 * @return <br>
	 * <ul style="padding: 0px; margin: 8px"><li>true: se è richiesto l'aggiornamento dei dati</li>
	 * <li>false: se non sono necessari aggiornamenti</li></ul>
	 */
	public boolean isAggiornamentoAnalisiRichiesto(boolean analizzaAn1){
		ContenitoreGrafico grafico = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
		for(ValueType t:ValueType.values()){
			if (t ==ValueType.SIM1 || t ==ValueType.SIM2)
				continue;
			// An update is needed when a channel is shown on info or analysed but not both. SIM
			// channels are never considered.
			if(grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t)) || isCanaleAnalizzato(t))
				
				if(isCanaleAnalizzato(t) && grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t)))
					continue;
				else
					return true;
		}
		return false;
	}


	public int getTempoCampionamentoOld() {
		// A jump of more than 1000 restarts the reference at the resumed sample. With times
		// 0,10,20,5000,5010,5020 the start is 5000 at index 3, and (5020-5000)/(5-3) gives 10. An
		// empty list throws, and a single sample returns -1.
		double tempoInizio = getAllValueData().get(0).getTelemetryTime();
		double precedente = tempoInizio;
		double indicePrimo=0;
		for(int i=0;i<getAllValueData().size();i++){
			if(getAllValueData().get(i).getTelemetryTime()>precedente+1000){
				indicePrimo=i;
				tempoInizio = getAllValueData().get(i).getTelemetryTime();
			}
			precedente = getAllValueData().get(i).getTelemetryTime();
		}
		double tempoFine = getAllValueData().get(getAllValueData().size()-1).getTelemetryTime();
		if(tempoFine==tempoInizio)
			return -1;
		int deltaT = (int) Math.round((tempoFine-tempoInizio)/(getAllValueData().size()-1-indicePrimo));
		return deltaT;
	}

	public void consolidaArrayDati(){
		for (int i=0;i<ValueType.values().length;i++){
			if(valoriCanali[i]!=null){
				valoriCanali[i].consolidate();
			}
		}
	}
	

	public List<Double> getSelectionValueData(ValueType vt, double tempoInizio, double tempoFine, boolean convertito){
		List<Double> out = new ArrayList<Double>();
		// Derived channels are built before the index lookup, because the indices come from their
		// arrays. A reversed range or no samples inside it gives an empty list.
		if(tempoFine<tempoInizio)return out;
		if((vt==ValueType.ANGLE_GPS||vt==ValueType.ACC_LAT) && !getAngoliCalcolati()){
			calcolaRaggi();
		}
		if(isArraySimCreated()==false&&(vt==ValueType.SIM1||vt==ValueType.SIM2))
			creaCanaliSimulazione();
		if(vt.ordinal()>=ValueType.MATH_1.ordinal()&&vt.ordinal()<=ValueType.MATH_10.ordinal())
			verificaCanaleMatematico(vt);
		int inizio = getIndiceAtTime(vt,tempoInizio,BoundLap.NEXT);
		int fine = getIndiceAtTime(vt,tempoFine,BoundLap.PREVIOUS);
		if(inizio==-1||fine==-1)return out;
		ArrayDouble origine = getAllValueData(vt,convertito);
		for(int i = inizio; i <= fine; i++){
			out.add(origine.get(i));
		}
		return out;

	}

	public List<Double> getSelectionValueDataFiltrati(ValueType vt, double tempoInizio, double tempoFine, boolean convertito){
		List<Double> out = new ArrayList<Double>();
		if(tempoFine<tempoInizio)return out;
		if((vt==ValueType.ANGLE_GPS||vt==ValueType.ACC_LAT) && !getAngoliCalcolati()){
			calcolaRaggi();
		}
		if(isArraySimCreated()==false&&(vt==ValueType.SIM1||vt==ValueType.SIM2))
			creaCanaliSimulazione();
		if(vt.ordinal()>=ValueType.MATH_1.ordinal()&&vt.ordinal()<=ValueType.MATH_10.ordinal())
			verificaCanaleMatematico(vt);
		int inizio = getIndiceAtTime(vt,tempoInizio,BoundLap.NEXT);
		int fine = getIndiceAtTime(vt,tempoFine,BoundLap.PREVIOUS);
		if(inizio==-1||fine==-1)return out;
		ArrayDouble origine = getAllValueDataFiltrati(vt, convertito);
		for(int i = inizio; i <= fine; i++){
			out.add(origine.get(i));
		}
		return out;

	}
	
	
	public ArrayDouble getAllValueData(ValueType vt, boolean convertito){
		if((vt==ValueType.ANGLE_GPS||vt==ValueType.ACC_LAT) && !getAngoliCalcolati()){
			calcolaRaggi();
		}
		if(isArraySimCreated()==false&&(vt==ValueType.SIM1||vt==ValueType.SIM2))
			creaCanaliSimulazione();
		if(vt.ordinal()>=ValueType.MATH_1.ordinal()&&vt.ordinal()<=ValueType.MATH_10.ordinal())
			verificaCanaleMatematico(vt);
		if(!convertito)
			return getValori(vt);
		ArrayDouble out = new ArrayDouble();
		// Converted output needs a nonzero frequency, otherwise an empty array is returned.
		if(getFrequenzaCanale(vt)==0)return out;
		out = new ArrayDouble(getValori(vt).size());
		for(int i = 0; i < getValori(vt).size(); i++){
			out.add(MeasuresUtil.GenericDataConverter(getValori(vt).get(i), vt,this));
		}
		return out;

	}
	


	public ArrayDouble getValueCoordinate(ValueType vt) {
		ArrayDouble out = new ArrayDouble();
		double inizio = getTempoIniziale(vt);
		// For a start of 0 and 100 samples, times 0, 8, ..., 1000 are read, giving 126 values.
		double fine = getDimensioneCanale(vt)*10+inizio;
		for(double tempo = inizio;tempo<=fine;tempo+=8){
			out.add(getDatoAtTime(vt, tempo,BoundLap.NEAREST,false));
		}
		return out;
	}


	/**
	 * This is indexed by ValueType ordinal. A value of 0 means the channel has no data or is not
	 * built yet, and the lookups then return 0 or -1.
	 */
	/**
	 * This is the start time per channel by ordinal; GPS channels should be read through
	 * getTempoIniziale so the offset is added.
	 */
	/**
	 * This is the spacing between samples of the distance, position and usage lists.
	 */
	/**
	 * While this is true, the time lookups on those lists return 0 or false and the setters change
	 * nothing.
	 */
	
	
	public ArrayDouble getAllValueDataFiltrati(ValueType vt, boolean convertito) {
		
		DanasDataStructure.getInstance();
		
		//se il canale e' interpolabile e la modalita' di interpolazione dati e' attiva, calcoliamo i dati interpolati
		if((vt==DanasDataStructureConstants.ValueType.ANALOG2 || vt==DanasDataStructureConstants.ValueType.ANALOG3 || vt==DanasDataStructureConstants.ValueType.dANALOG2 || vt==DanasDataStructureConstants.ValueType.dANALOG3)
				&& frequenzeCanali[vt.ordinal()]>=100 && frequenzeCanali[vt.ordinal()]!=400 && DanasDataStructure.getModInterpolazione())
		{
			// A derivative channel triggers interpolation of its base channel; only ANALOG2 and
			// ANALOG3 are passed on.
			if(vt==DanasDataStructureConstants.ValueType.ANALOG2 || vt==DanasDataStructureConstants.ValueType.dANALOG2)
				DanasDataStructure.getInstance().interpolaDati(DanasDataStructureConstants.ValueType.ANALOG2,this);
			
			if(vt==DanasDataStructureConstants.ValueType.ANALOG3 || vt==DanasDataStructureConstants.ValueType.dANALOG3)
				DanasDataStructure.getInstance().interpolaDati(DanasDataStructureConstants.ValueType.ANALOG3,this);
		}

		//calcolo all'occorrenza i raggi
		if((vt==ValueType.ANGLE_GPS || vt==ValueType.ACC_LAT) && !getAngoliCalcolati())
			calcolaRaggi();

		//generiamo gli eventuali canali di simulazione
		if((vt==ValueType.SIM1 || vt==ValueType.SIM2) && frequenzeCanali[ValueType.SIM1.ordinal()]==0) {
			// A frequency of 0 on SIM1 marks the simulation channels as not generated yet, so
			// generation is skipped once SIM1 has a frequency.
			creaCanaliSimulazione();
		}

		//calcolo all'occorrenza i canali math (se siamo all'interno del loro range)
		if(vt.ordinal()>=ValueType.MATH_1.ordinal() && vt.ordinal()<=ValueType.MATH_10.ordinal()) {
			// MATH_1 to MATH_10 are matched by ordinal range, so they must stay contiguous and in
			// this order in the enum.
			verificaCanaleMatematico(vt);
		}

		//calcola all'occorrenza i valori dello slip
		if(vt==ValueType.SLIP && frequenzeCanali[ValueType.SLIP.ordinal()]==0 || (vt==ValueType.R_GEARS && frequenzeCanali[ValueType.R_GEARS.ordinal()]==0 ) ||
				(vt==ValueType.GEARS  && frequenzeCanali[ValueType.GEARS.ordinal()]==0 ) ) {
			// && binds tighter than ||, so each of the three channels triggers this only while its
			// own frequency is 0.
			this.ricalcolaValoriSlip(true);
		}

		//andiamo a cercare la lunghezza del filtro
		double deltaT = 100.0/frequenzeCanali[vt.ordinal()];
		// With a length of 1 or less, values are returned without filtering. An even length, or
		// one not shorter than the data, also returns the channel unfiltered below.
		int elementiFiltro = DanasPreferences.getLunghezzaFiltroPro(deltaT, vt);

		//se non siamo andati a creare il filtro, ritorniamo il valore nativo
		if(elementiFiltro<=1) {
			//se non abbiamo il parametro di conversione, non modifichiamo il valore ed usciamo
			if(!convertito) 
				return getValori(vt);
			else {
				//altrimenti iteriamo tutti i punti convertendoli ed inserendoli nel vettore di uscita
				ArrayDouble out = new ArrayDouble();
				
				//controllo di avere misure nel canale
				if(getFrequenzaCanale(vt)==0)
					return out;				
				
				out = new ArrayDouble(getValori(vt).size());
				for(int i=0;i<getValori(vt).size();i++)
					out.add(MeasuresUtil.GenericDataConverter(getValori(vt).get(i), vt, this));
				return out;
			}
		}

		//estraggo il canale dati normale
		ArrayDouble valori = getValori(vt);

		//array in uscita
		ArrayDouble out = new ArrayDouble(valori.size());

		//applichiamo il filtro (versione incrementale con sopra e sotto)
		double valore=0;

		//usiamo questa variabile per ridurre la lunghezza del filtro progressivamente
		int lunghezzaFiltroIniziale;

		//se il filtro e' piu' lungo dei dati oppure di lunghezza pari... rendo dati uguali ed esco
		if(valori.size()<=elementiFiltro || elementiFiltro%2==0)
			return valori;

		//altrimenti procediamo col filtro di media dispari

		//inizializzo il filtro di sotto
		for(int h=0;h<(elementiFiltro-1)/2;h++) {
			// This is a centred moving average of odd length N. Near the start the window shrinks
			// to 2h+1 so it never reaches before index 0. With N=5, index 0 averages only itself,
			// index 1 averages 0 to 2, and full windows of five begin at index 2.
			lunghezzaFiltroIniziale = h*2+1;
			valore =0;
			for(int k=0;k<lunghezzaFiltroIniziale;k++) {
				valore+=valori.get(h-(lunghezzaFiltroIniziale-1)/2+k);
			}
			valore=valore/(lunghezzaFiltroIniziale);
			if(!convertito)
				out.add(valore);
			else
				out.add(MeasuresUtil.GenericDataConverter(valore, vt,this));
		}

		//applico il filtro all'interno (filtro "alto" intero)
		for(int h=(elementiFiltro-1)/2;h<valori.size()-(elementiFiltro-1)/2;h++) {
			// Full windows cover (N-1)/2 through size-1-(N-1)/2, so out ends with the same length
			// as valori.
			valore =0;
			for(int k=0;k<elementiFiltro;k++) {
				valore+=valori.get(h-(elementiFiltro-1)/2+k);
			}
			valore=valore/(elementiFiltro);
			if(!convertito)
				out.add(valore);
			else
				out.add(MeasuresUtil.GenericDataConverter(valore, vt,this));

		}

		//per chiudere applico nuovamente il filtro di sotto (misto, alto)
		for(int h=valori.size()-(elementiFiltro-1)/2;h<valori.size();h++) {
			// This mirrors the start: the last sample averages only itself and the one before it
			// averages three values, so every window stays inside the data.
			lunghezzaFiltroIniziale = (valori.size()-1-h)*2+1;
			valore =0;
			for(int k=0;k<lunghezzaFiltroIniziale;k++) {
				valore+=valori.get(h-(lunghezzaFiltroIniziale-1)/2+k);
			}
			valore=valore/(lunghezzaFiltroIniziale);
			if(!convertito)
				out.add(valore);
			else
				out.add(MeasuresUtil.GenericDataConverter(valore, vt,this));
		}
		return out;
	}
	
	/**
	 * Metodo per ottenere la lista completa dei dati appartenenti alla sessione
	 * @return la lista dei dati della sessione
	 */
	public List<DanasValueData> getAllValueData() {
		// This returns the session's own list, so changes made by callers show in the session.
		return values;
	}
	
	/**
	 * Metodo per impostare i dati interpolati per un determinato canale
	 * @param vt
	 * @param valori
	 */
	public void setNuoviValoriInterpolati(ValueType vt, double[] valori) {
		System.out.println("Cambio dati, frequenza attuale="+frequenzeCanali[vt.ordinal()]+" per canale:"+vt+" punti attuali="+getValori(vt).size()+" punti futuri="+valori.length+" fattore="+getFattoreInterpolazione(vt));
		
		//canale non presente
		if(frequenzeCanali[vt.ordinal()]==0)
			return;
		
		//i dati richiesti non sono correttamente allineati con quelli del canale (non e' stata usata la corretta frequenza come multiplo di quella originale)
		int puntiAttuali=getValori(vt).size()*getFattoreInterpolazione(vt);
		int puntiFuturi=valori.length;
		
		//se il numero di punti non coincide usciamo senza modificare nulla
		if(puntiAttuali!=puntiFuturi)
			return;
		
		// The frequency has to be scaled before the derivative is rebuilt, because the derivative
		// copies it and multiplies every difference by it. For example, 100 with factor 4 becomes
		// 400.
		frequenzeCanali[vt.ordinal()]=frequenzeCanali[vt.ordinal()]*getFattoreInterpolazione(vt);

		//resettiamo l'arraylist in preparazione di una nuova
		getValori(vt).clear();

		//inseriamo i nuovi dati cosi' come sono stati forniti
		for(int i=0;i<valori.length;i++) 
			getValori(vt).add(valori[i]);

		// Only ANALOG1 to ANALOG8 and EXT1 to EXT4 have a derivative channel. Any other channel
		// keeps just the new values and returns before the consolidation and distance-time steps
		// below.
		ValueType canaleDerivata=null;

		switch(vt) {
		case ANALOG1:canaleDerivata=ValueType.dANALOG1;break;
		case ANALOG2: canaleDerivata=ValueType.dANALOG2;break;
		case ANALOG3: canaleDerivata=ValueType.dANALOG3;break;
		case ANALOG4: canaleDerivata=ValueType.dANALOG4;break;
		case ANALOG5: canaleDerivata=ValueType.dANALOG5;break;
		case ANALOG6: canaleDerivata=ValueType.dANALOG6;break;
		case ANALOG7: canaleDerivata=ValueType.dANALOG7;break;
		case ANALOG8: canaleDerivata=ValueType.dANALOG8;break;
		case EXT1: canaleDerivata=ValueType.dEXT1;break;
		case EXT2: canaleDerivata=ValueType.dEXT2;break;
		case EXT3: canaleDerivata=ValueType.dEXT3;break;
		case EXT4: canaleDerivata=ValueType.dEXT4;break;
		default: break;

		}

		System.out.println("Cambiato dati interpolati, frequenza attuale="+frequenzeCanali[vt.ordinal()]+" per canale:"+vt);
		//se non abbiamo derivata, allora non dobbiamo modificare nessun dato perche' usiamo quello forniti
		if(canaleDerivata==null)
			return;

		// The derivative's first point is 0, and each later one is the step from the previous
		// sample times the frequency. For example, 1.0 then 1.5 at frequency 400 gives 200.
		frequenzeCanali[canaleDerivata.ordinal()]=frequenzeCanali[vt.ordinal()];

		//resettiamo l'arraylist in preparazione di una nuova
		getValori(canaleDerivata).clear();

		//il primo punto della derivata e uguale a zero
		getValori(canaleDerivata).add(0.);

		//calcoliamo la derivata dei dati ed inseriamola nell'apposito array list
		for(int i=1;i<getValori(vt).size();i++)
			getValori(canaleDerivata).add(
					(getValori(vt).get(i)-getValori(vt).get(i-1))*frequenzeCanali[vt.ordinal()]
					);

		//consolidiamo gli array dei dati
		consolidaArrayDati();

		//stimiamo i tempi in ogni distanze
		calcolaTempiDistanze();
	}

	/**
	 * ritorna l'indice in un vettore di dati a partire da un tempo
	 * @param vt tipo di dato valore
	 * @param time tempo da cui ottenere l'indice nel vettore dei dati
	 * @param t se pari a next ritorna il valore successivo, se previous ritorna il valore precedente, se nearest ritorna il valore piu' vicino
	 * @return l'indice cercato oppure -1 se non vi sono dati
	 */

	public int getIndiceAtTime(ValueType vt, double time, BoundLap t) {


		//se non abbiamo dati ritorniamo il valore nullo
		if(getFrequenzaCanale(vt)==0)
			return -1;

		ArrayDouble valori=getAllValueData(vt,false);

		//se il vettore dei dati e' vuoto ritorniamo il valore nullo
		if(valori.size()==0)
			return -1;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoIniziale(vt);

		//se il tempo e' inferiore al tempo iniziale ritorniamo il primo dato
		if(time<=inizio)
			return 0;

		// One sample spans 100/frequency time units. For example, start 10, frequency 20 and time
		// 27 give 3.4, so NEXT picks 4, PREVIOUS 3 and NEAREST 3. Any other BoundLap leaves index
		// 0.
		double indiceDouble=(time-inizio)*getFrequenzaCanale(vt)/100.;

		//costruiamo un indice intero
		int indice = 0;

		if(t==BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if(t==BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);

		if(t==BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);

		//controlliamo che quanto richiesto non ecceda il range del vettore
		if(indice>=valori.size())
			indice=valori.size()-1;

		return indice;
	}

	/**
	 * metodo per avere il tempo di un determinato dato a partire dall'indice nel vettore
	 * @param vt tipo di canale dati
	 * @param indice indice nel vettore
	 */
	public double getTimeAtIndex(ValueType vt, int indice) {
		//se non abbiamo dati ritorniamo il valore nullo
		if(frequenzeCanali[vt.ordinal()]==0)
			return 0;

		// This uses the stored start time without the GPS offset that getTempoIniziale adds, so
		// for GPS channels it is not the inverse of getIndiceAtTime.
		return tempiIniziali[vt.ordinal()] + indice*100./frequenzeCanali[vt.ordinal()];
	}
	
	/**
	 * ritorna il dato di un canale a partire dall'indice nel canale
	 * @param vt
	 * @param indice
	 */
	public double getDatoAtIndex(ValueType vt, int indice) {
		// Only indices past the end give 0; a negative index goes straight to get.
		if(indice>getValori(vt).size()-1)
			return 0;
			
		return getValori(vt).get(indice);
	}
	/**
	 * ritorna il punto GPS all'indice richiesto
	 */
	public GPSPoint getPointAtIndex(int indice) {
		// The time follows LAT's start and frequency. LONG and VEL_GPS are read at the same index,
		// so they are taken as sampled in step with LAT.
		double time=getTempoIniziale(ValueType.LAT)+indice*100./getFrequenzaCanale(ValueType.LAT);
		return new GPSPoint(getDatoAtIndex(ValueType.LAT, indice), getDatoAtIndex(ValueType.LONG, indice), getDatoAtIndex(ValueType.VEL_GPS, indice), time);
	}

	/**
	 * metodo per avere il dato di un determinato dato a partire dal tempo di sessione
	 * @param vt tipo di canale dati
	 * @param time tempo di sessione
	 * @param t strategia di comparazione ad usare
	 * @param filtrato specifichiamo se stiamo ottenendo il dato grezzo oppure modificato dal filtro
	 */
	public double getDatoAtTime(ValueType vt, double time, BoundLap t, boolean filtrato) {

		//se non abbiamo dati ritorniamo il valore nullo
		if(getFrequenzaCanale(vt)==0)
			return 0;

		ArrayDouble valori=getAllValueData(vt,false);

		//se il vettore dei dati e' vuoto ritorniamo il valore nullo
		if(valori.size()==0)
			return 0;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoIniziale(vt);

		//se il tempo e' inferiore al tempo iniziale ritorniamo il primo dato
		if(time<=inizio)
			return MeasuresUtil.GenericDataConverter(valori.get(0), vt,this);
		double indiceDouble=(time-inizio)*getFrequenzaCanale(vt)/100.;

		//costruiamo un indice intero
		int indice = 0;

		if(t==BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if(t==BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);

		if(t==BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);

		//controlliamo che quanto richiesto non ecceda il range del vettore
		if(indice>=valori.size())
			return MeasuresUtil.GenericDataConverter(valori.get(valori.size()-1), vt,this);

		//se siamo all'interno del vettore dati
		//su questo punto applichiamo il filtro

		double origine=MeasuresUtil.GenericDataConverter(valori.get(indice), vt,this);

		//se non ci richiesto il dato filtrato, lo ritorniamo e usciamo
		if(!filtrato)
			return origine;

		double deltaT = 100.0/frequenzeCanali[vt.ordinal()];
		int elementiFiltro = DanasPreferences.getLunghezzaFiltroPro(deltaT, vt);
		double valore=0;

		if(elementiFiltro>1) {
			if(valori.size()<=elementiFiltro || elementiFiltro%2==0)
				return origine;
			else {

				// These are the same shrinking edge windows as in getAllValueDataFiltrati, but
				// each sample is converted before averaging and only the window around this one
				// index is summed.
				if(indice<(elementiFiltro-1)/2) {
					int lunghezzaFiltroIniziale = 1;
					lunghezzaFiltroIniziale = indice*2+1;
					valore =0;
					for(int j=0;j<lunghezzaFiltroIniziale;j++) {
						valore+=MeasuresUtil.GenericDataConverter(
								valori.get(indice-(lunghezzaFiltroIniziale-1)/2+j), vt,this);

					}
					valore=valore/(lunghezzaFiltroIniziale);
					return valore;
				}

				if(indice>=valori.size()-(elementiFiltro-1)/2) {
					int lunghezzaFiltroIniziale =1;
					lunghezzaFiltroIniziale = (valori.size()-1-indice)*2+1;
					valore =0;
					for(int j=0;j<lunghezzaFiltroIniziale;j++) {
						valore+=MeasuresUtil.GenericDataConverter(
								valori.get(indice-(lunghezzaFiltroIniziale-1)/2+j), vt,this);
					}
					valore=valore/(lunghezzaFiltroIniziale);
					return valore;
				}

				for(int j=0;j<elementiFiltro;j++) {

					valore+=MeasuresUtil.GenericDataConverter(valori.get(indice-(elementiFiltro-1)/2+j), vt,this);
				}
				valore=valore/(elementiFiltro);
				return valore;
			}
		}
		else
		{
			//filtro = 1 quindi torniamo il valore originale
			return origine;
		}

	}

	/**
	 * metodo per conoscere il tempo iniziale di un determinato canale
	 * @param vt tipo di dato valore
	 */
	public double getTempoIniziale(ValueType vt) {
		//se siamo interessati ad un canale GPS dobbiamo correggerne il tempo
		//aggiungendo il ritardo del GPS
		double ritardo=0;
		// Every GPS-derived channel is shifted by the global GPS offset; a new GPS channel must be
		// listed here to stay aligned.
		if(vt==ValueType.VEL_GPS || vt==ValueType.dVEL_GPS || vt==ValueType.LAT || vt==ValueType.LONG || vt==ValueType.GPS_TIME || vt==ValueType.ALTITUDE || vt==ValueType.ACC_LAT || vt==ValueType.DELAY || vt==ValueType.DDS || vt==ValueType.ANGLE_GPS) {
			//andiamo ad aggiustare in base al valore relativo all'offset gps
			ritardo=DanasDataStructure.getOffsetGps();
		}
		
		//torniamo il valore corretto
		return tempiIniziali[vt.ordinal()]+ritardo;
	}

	
	/**
	 * Metodo per ottenere la frequenza di un determinato ValueType disponibile nella sessione
	 * @param vt
	 */
	public double getFrequenzaCanale(ValueType vt) {
		return frequenzeCanali[vt.ordinal()];
	}
	
	/**
	 * Metodo per ottenere il vettore dei dati di spazio percorso
	 */
	public List<Double> getValoriSpazio() {
		// These getters return the live lists held by the session, not copies.
		return canaleSpazio;
	}

	/**
	 * Metodo per ottenere il vettore dei dati di posizioni stechiometriche
	 */
	public List<Integer> getValoriPosizione() {
		return canalePosizioniStechio;
	}

	/**
	 * Metodo per ottenere il vettore dei flag di utilizzo in stechiometria
	 */
	public List<Boolean> getValoriUsaInStechio() {
		return canaleUsaInStechio;
	}

	/**
	 * Metodo per avere il tempo corrispondente ad un determinato spazio
	 * @param spazio spazio percorso
	 * @param t per ogni spazio possiamo avere piu' tempi possibili. Qui si indica quale si vuole
	 */
	public double getTimeAtSpazio(double spazio, BoundLap t) {
		
		if(sessioneVuota) return 0;

		if(spazio<0) return 0;

		//estraiamo i dati di spazio
		List<Double> valori = getValoriSpazio();
		if(valori.size()==0) return 0;

		//estraiamo i dati ai bordi
		double primoDato = valori.get(0);
		double ultimoDato = valori.get(valori.size()-1);

		//se lo spazio e' minore del primo dato, torniamo il tempo del primo dato
		if(spazio<primoDato)
			return getTempoPrimoDato();

		//se lo spazio e' maggiore dell'ultimo dato, torniamo il tempo dell'ultimo dato
		if(spazio>ultimoDato)
			return getTempoPrimoDato()+(valori.size()-1)*risoluzioneTemporale;

		// The loop finds the first sample farther than spazio, so the distance channel is read as
		// non-decreasing. With resolution 0.05, distances 0, 1.2, 2.5 and spazio 2.0, it stops at
		// i=2 with dt1=0.5 and dt2=0.8, so NEAREST and NEXT give start+0.10 and PREVIOUS gives
		// start+0.05. Ties go to the earlier sample.
		for(int i=1;i<valori.size();i++) {
			//leggiamo il dato di spazio
			double distanza=valori.get(i);

			//se siamo maggiori rispetto al massimo atteso, torniamo il campione temporale richiesto
			if(distanza>spazio) {
				double dt1 = (distanza-spazio);
				double dt2 = (spazio-primoDato);

				if(t==BoundLap.NEAREST)
				{
					if(dt1<dt2)
						return getTempoPrimoDato()+ (i)*risoluzioneTemporale;
					else
						return getTempoPrimoDato()+ (i-1)*risoluzioneTemporale;
				}

				if(t==BoundLap.PREVIOUS)
				{
					return getTempoPrimoDato()+ (i-1)*risoluzioneTemporale;
				}

				if(t==BoundLap.NEXT)
				{
					return getTempoPrimoDato()+ (i)*risoluzioneTemporale;
				}
			}
			// This sample becomes the previous one for the next dt2.
			primoDato=distanza;
		}

		//ultima chance per garantirne la ritornabilita
		return getTempoPrimoDato()+ (valori.size()-1)*risoluzioneTemporale;
	}


	/**
	 * Metodo per avere lo spazio corrispondente ad un determinato tempo
	 * @param time tempo sessione
	 * @param t qui indichiamo quale tempo utilizzare in caso di piu' match
	 */
	public double getSpazioAtTime(double time, BoundLap t) {
		
		//se la sessione e' vuota ritorniamo 0
		if(sessioneVuota) return 0;
		
		//estraiamo i dati di spazio
		List<Double> valori=getValoriSpazio();
		if(valori.size()==0) return 0;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoPrimoDato();

		//se il tempo e' inferiore al tempo iniziale ritorniamo il primo dato
		if(time<=inizio)
			return valori.get(0);

		// The distance, position and usage lists share one time base: sample i sits at
		// getTempoPrimoDato()+i*risoluzioneTemporale. For example, 0.12 after the start with
		// resolution 0.05 gives 2.4.
		double indiceDouble=(time-inizio)/risoluzioneTemporale;

		//costruiamo un indice intero
		int indice = 0;

		if(t==BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if(t==BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);

		if(t==BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);

		//controlliamo che quanto richiesto non ecceda il range del vettore
		if(indice>=valori.size())
			return valori.get(valori.size()-1);

		return valori.get(indice);

	}
	
	/**
	 * Metodo per avere la posizione di stechiometria nell'array
	 * @param time tempo sessione
	 * @param t qui indichiamo quale tempo utilizzare in caso di piu' match
	 */
	public int getPosizioneStechioAtTime(double time, BoundLap t) {

		//se la sessione e' vuota ritorniamo 0
		if(sessioneVuota) return 0;
				
		//estraiamo i dati di posizioni
		List<Integer> valori=getValoriPosizione();
		if(valori.size()==0) return 0;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoPrimoDato();

		//se il tempo e' inferiore al tempo iniziale ritorniamo il primo dato
		if(time<=inizio)
			return valori.get(0);

		double indiceDouble=(time-inizio)/risoluzioneTemporale;

		//costruiamo un indice intero
		int indice = 0;

		if(t==BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if(t==BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);

		if(t==BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);

		//controlliamo che quanto richiesto non ecceda il range del vettore
		if(indice>=valori.size())
			return valori.get(valori.size()-1);

		return valori.get(indice);

	}

	/**
	 * Metodo per sapere se il dato va usato in stechiometria ad un determinato tempo
	 * @param time tempo sessione
	 * @param t qui indichiamo quale tempo utilizzare in caso di piu' match
	 */
	public boolean getUsaInStechioAtTime(double time, BoundLap t) {

		//se la sessione e' vuota ritorniamo false
		if(sessioneVuota) return false;
						
		//estraiamo i dati di utilizzo
		List<Boolean> valori=getValoriUsaInStechio();
		if(valori.size()==0) return false;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoPrimoDato();

		//se il tempo e' inferiore al tempo iniziale ritorniamo il primo dato
		if(time<=inizio)
			return valori.get(0);

		double indiceDouble=(time-inizio)/risoluzioneTemporale;

		//costruiamo un indice intero
		int indice = 0;

		if(t==BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if(t==BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);

		if(t==BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);

		//controlliamo che quanto richiesto non ecceda il range del vettore
		if(indice>=valori.size())
			return valori.get(valori.size()-1);

		return valori.get(indice);

	}
	
	/**
	 * Metodo per impostare la posizione di stechiometria a partire da un tempo 
	 */
	public void setValorePosizione(double time, int valore) {
		
		if(sessioneVuota) return;
						
		List<Integer> valori=canalePosizioniStechio;
				
		if(valori.size()==0) return;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoPrimoDato();

		//se il tempo e' inferiore al tempo iniziale impostiamo il primo dato
		if(time<=inizio) {
			valori.set(0,valore);
			return;
		}
		
		double indiceDouble=(time-inizio)/risoluzioneTemporale;
		// Writes always round to the nearest sample and clamp at both ends, so out-of-range times
		// overwrite the first or last entry.
		int indice = (int) Math.round(indiceDouble);

		//se eccediamo impostiamo l'ultimo dato
		if(indice>=valori.size()) {
			valori.set(valori.size()-1, valore);
		}
		else
		{
			//scriviamo il dato in corrispondenza
			valori.set(indice, valore);
		}		
	}

	/**
	 * Metodo per impostare l'utilizzo in stechiometria a partire da un tempo
	 */
	public void setValoreUsaInStechio(double time, boolean valore) {
		
		if(sessioneVuota) return;
						
		List<Boolean> valori=canaleUsaInStechio;
				
		if(valori.size()==0) return;

		//estraiamo il tempo iniziale di quel dato
		double inizio=getTempoPrimoDato();

		//se il tempo e' inferiore al tempo iniziale impostiamo il primo dato
		if(time<=inizio) {
			valori.set(0,valore);
			return;
		}
		
		double indiceDouble=(time-inizio)/risoluzioneTemporale;
		int indice = (int) Math.round(indiceDouble);

		//se eccediamo impostiamo l'ultimo dato
		if(indice>=valori.size()) {
			valori.set(valori.size()-1, valore);
		}
		else
		{
			//scriviamo il dato in corrispondenza
			valori.set(indice, valore);
		}		
	}

	/**
	 * Per-channel arrays are indexed by ValueType ordinal.
	 */
	/**
	 * One formula per Math slot. "0" marks an unused slot, as set by azzeraFunzioniMath.
	 */

	public double getTimeSpazioAtTime(double time, BoundLap t) {

		if (sessioneVuota)
			return 0;
		List<Double> valori = getValoriSpazio();
		if (valori.size() == 0)
			return 0;

		double inizio = getTempoPrimoDato();

		if (time <= inizio)
			return inizio;

		// Snaps time onto the space grid, which starts at the first data time. With start 10, step
		// 0.05 and time 10.12, the index is 2.4: NEXT gives 10.15, PREVIOUS gives 10.10 and
		// NEAREST gives 10.10. Any other bound leaves the index at 0 and returns the start.
		double indiceDouble = (time - inizio) / risoluzioneTemporale;
		int indice = 0;

		if (t == BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if (t == BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);
		if (t == BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);
		// Times past the last sample clamp to the last grid time.
		if (indice >= valori.size())
			return (valori.size() - 1) * risoluzioneTemporale + inizio;
		return indice * risoluzioneTemporale + inizio;

	}

	public double getTempoPrimoDato() {
		// An empty session reports 0 whatever tempoPrimoDato holds.
		if (sessioneVuota)
			return 0;
		return tempoPrimoDato;
	}

	public int getIndexSpazioTempoInizio(ValueType vt) {

		double tempoInizio = tempiIniziali[vt.ordinal()];
		double tempoInizioAssoluto = getTempoPrimoDato();

		// These GPS-derived channels are shifted by the GPS offset before the index is taken.
		if (vt == ValueType.VEL_GPS || vt == ValueType.dVEL_GPS || vt == ValueType.LAT || vt == ValueType.LONG
				|| vt == ValueType.GPS_TIME || vt == ValueType.ALTITUDE || vt == ValueType.ACC_LAT
				|| vt == ValueType.DELAY || vt == ValueType.DDS || vt == ValueType.ANGLE_GPS)
			tempoInizio = tempiIniziali[vt.ordinal()] + DanasDataStructure.getOffsetGps();

		// Truncates toward zero. A channel starting before the first data time gives a negative
		// index.
		return (int) ((tempoInizio - tempoInizioAssoluto) / risoluzioneTemporale);

	}

	public double getRisoluzioneTemporale() {
		return risoluzioneTemporale;
	}

	public Double getStartTelemetryTime() {
		return getTempoPrimoDato();
	}

	public double getEndTelemetryTime() {
		double count;
		if (!sessioneVuota) {
			List<Double> valori = getValoriSpazio();
			int size = valori.size();
			double deltaTempo = risoluzioneTemporale;
			// With start 10, 201 samples and step 0.05, the end is 20.
			count = getTempoPrimoDato() + (size - 1.0) * deltaTempo;
			return count;
		} else
			return 0.0;
	}

	public long getDuration(SelectionFlag f, DataType t) {
		double count;
		if (!sessioneVuota) {
			List<Double> valori = getValoriSpazio();
			int size = valori.size();
			double deltaTempo = risoluzioneTemporale;
			// Ten times the span of the space grid, truncated: 201 samples at 0.05 give 100.
			count = 10.0 * (size - 1.0) * deltaTempo;
			return (long) count;
		} else
			return -1;
	}

	public long getDuration() {
		double count;
		if (!sessioneVuota) {
			List<Double> valori = getValoriSpazio();
			int size = valori.size();
			double deltaTempo = risoluzioneTemporale;
			count = 10.0 * (size - 1.0) * deltaTempo;
			return (long) count;
		} else
			return -1;
	}

	public double getDistanceCovered(DataType t) {
		double sessionDistance = 0.0;
		double partialDistance = 0.0;

		switch (t) {

		case GPS:
			for (int i = 1; i < getDimensioneCanale(ValueType.LAT); i++) {
				partialDistance = calculateDistanceGPS(getPointAtIndex(i - 1), getPointAtIndex(i));
				sessionDistance += partialDistance;
			}
			return sessionDistance;

		case VALUE:
			if (!sessioneVuota) {
				List<Double> valori = getValoriSpazio();
				int size = valori.size();
				// Takes the last space value as the distance covered.
				return valori.get(size - 1);
			} else
				return 0.0;

		default:
			System.err.println("Error: GPS or VALUE");
			return -1;
		}
	}

	public double calcolaDistanzaInizioSessione(ValueType vt, double time) {
		double dist;
		if (getFrequenzaCanale(ValueType.LAT) != 0 && getDimensioneCanale(ValueType.LAT) != 0
				&& vt != ValueType.SPEED1) {
			double tempoLetto = getTimeSpazioAtTime(time, BoundLap.PREVIOUS);
			// Adds the distance run since the previous grid point (speed there times elapsed time)
			// to the space stored at that point. GPS speed is used only when LAT has both a
			// frequency and samples and vt is not SPEED1.
			dist = getDatoAtTime(ValueType.VEL_GPS, time, BoundLap.PREVIOUS, true) * (time - tempoLetto) / 100.0 / 3.6;

			return dist + getSpazioAtTime(time, BoundLap.PREVIOUS);

		} else {
			double tempoLetto = getTimeSpazioAtTime(time, BoundLap.PREVIOUS);
			dist = getDatoAtTime(ValueType.SPEED1, time, BoundLap.PREVIOUS, true) * (time - tempoLetto) / 100.0 / 3.6;

			return dist + getSpazioAtTime(time, BoundLap.PREVIOUS);

		}
	}

	public void aggiornaAnalisi() {

		ContenitoreGrafico grafico = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();

		// A channel whose data cannot be read is skipped and keeps 0 in gva. Any other exception
		// abandons the whole pass. setGenericValueAnalisys is then not called, but
		// percentages already assigned keep their new values.
		try {

		double[][] gva = new double[ValueType.values().length][3];
		// A Math channel not shown in the info panel gets -1 as its percentage. A shown one is
		// overwritten below only if it has samples.
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_1)))
			percentualeM1 = -1;
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_2)))
			percentualeM2 = -1;
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_3)))
			percentualeM3 = -1;
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_4)))
			percentualeM4 = -1;


		for (ValueType t : ValueType.values()) {

			if ((t == ValueType.SIM1 || t == ValueType.SIM2))
				continue;

			// ANALOG1 is always scanned, shown or not, so the gas-open percentage stays current.
			// Channels not scanned keep 0 for max, min and mean in gva.
			if (grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t))
					|| t == ValueType.ANALOG1) {
				double max = Double.NaN;
				double min = Double.NaN;
				int gasAperto = 0;
				int m1 = 0;
				int m2 = 0;
				int m3 = 0;
				int m4 = 0;
				int numeroValoriMedia = 0;
				double valoreSomma = 0;
				int dimensione = 0;
				ArrayDouble out;
				try {
					out = getAllValueDataFiltrati(t, true);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

				if (out != null) {
					dimensione = out.size();
				}
				for (int i = 0; i < dimensione; i++) {

					// The first non-NaN sample seeds max. Later NaN samples never replace it,
					// because comparisons with NaN are false. If every sample is NaN, max stays
					// NaN.
					if ((Double.isNaN(max) && !Double.isNaN(out.get(i))) || out.get(i) > max) {
						max = out.get(i);

					}
					if ((Double.isNaN(min) && !Double.isNaN(out.get(i))) || out.get(i) < min)
						min = out.get(i);

					if (!Double.isNaN(out.get(i))) {
						numeroValoriMedia++;
						valoreSomma += out.get(i);
					}
					if (t == ValueType.ANALOG1 && out.get(i) > 95) {
						gasAperto++;
					}
					if (t == ValueType.MATH_1 && out.get(i) > 0) {
						m1++;
					}
					if (t == ValueType.MATH_2 && out.get(i) > 0) {
						m2++;
					}
					if (t == ValueType.MATH_3 && out.get(i) > 0) {
						m3++;
					}
					if (t == ValueType.MATH_4 && out.get(i) > 0) {
						m4++;
					}
				}
				gva[t.ordinal()][0] = max;
				gva[t.ordinal()][1] = min;
				if (numeroValoriMedia != 0)
					gva[t.ordinal()][2] = valoreSomma / numeroValoriMedia;
				else
					gva[t.ordinal()][2] = 0;

				if (t == ValueType.ANALOG1 && dimensione != 0)
					percentualeGasAperto = (double) gasAperto / (double) out.size();
				if (t == ValueType.MATH_1 && dimensione != 0)
					percentualeM1 = (double) m1 / (double) out.size();
				if (t == ValueType.MATH_2 && dimensione != 0)
					percentualeM2 = (double) m2 / (double) out.size();
				if (t == ValueType.MATH_3 && dimensione != 0)
					percentualeM3 = (double) m3 / (double) out.size();
				if (t == ValueType.MATH_4 && dimensione != 0)
					percentualeM4 = (double) m4 / (double) out.size();

			}
		}

		setGenericValueAnalisys(gva);
		}
		catch (Exception e) {
		}

	}


	public int getFattoreInterpolazione(ValueType vt) {
		// The frequency is truncated to int first. At 50, 100 and 200 the frequency times the
		// factor is 400; any other frequency gets factor 1.
		switch ((int) frequenzeCanali[vt.ordinal()]) {
		case 50:return 8;
		case 100:return 4;
		case 200:return 2;
		default:return 1;
		}
	}
	
	
	public void azzeraUsoePosizioni() {

		if(canaleSpazio==null)
			return;
		
		int dimensione = canaleSpazio.size();

		// Rebuilds both lists to the space channel's length, with every position 0 and every
		// sample marked as used. Does nothing before the space channel exists.
		canalePosizioniStechio.clear();
		canaleUsaInStechio.clear();
		for (int i = 0; i < dimensione; i++) {
			canalePosizioniStechio.add(0);
			canaleUsaInStechio.add(true);
		}
	}

	public void azzeraPosizioniValide() {

		// Resets positions only and leaves canaleUsaInStechio as it is. canaleSpazio must already
		// be set.
		int dimensione = canaleSpazio.size();

		canalePosizioniStechio.clear();
		for (int i = 0; i < dimensione; i++) {
			canalePosizioniStechio.add(0);
		}
	}

	

	public String getNomeVariabileCanale(ValueType vt) {
		switch (vt) {
		case RPM:
			return "rpm";

		case SPEED1:
			return "spd1";
		case SPEED2:
			return "spd2";
		case ANALOG1:
			return "An1";
		case ANALOG2:
			return "An2";
		case ANALOG3:
			return "An3";
		case ANALOG4:
			return "An4";
		case ANALOG5:
			return "An5";
		case ANALOG6:
			return "An6";
		case ANALOG7:
			return "An7";
		case ANALOG8:
			return "An8";
		case EXT1:
			return "Ext1";
		case EXT2:
			return "Ext2";
		case EXT3:
			return "Ext3";
		case EXT4:
			return "Ext4";
		case VEL_GPS:
			return "gpsS";
		case dVEL_GPS:
			return "dgpsS";
		case ACC_LAT:
			return "lacc";
		case ANGLE_GPS:
			return "ang";
		case ALTITUDE:
			return "alt";
		case dRPM:
			return "drpm";
			
		case dSPEED1:
			return "dspd1";
		case dSPEED2:
			return "dspd2";
		case dANALOG1:
			return "dAn1";
		case dANALOG2:
			return "dAn2";
		case dANALOG3:
			return "dAn3";
		case dANALOG4:
			return "dAn4";
		case dANALOG5:
			return "dAn5";
		case dANALOG6:
			return "dAn6";
		case dANALOG7:
			return "dAn7";
		case dANALOG8:
			return "dAn8";
		case MULTI:
			return "mu1";
		case MULTI2:
			return "mu2";
		case MULTI3:
			return "mu3";
		case MULTI4:
			return "mu4";
		case MULTI5:
			return "mu5";
		case MULTI6:
			return "mu6";
		case MULTI7:
			return "mu7";
		case MULTI8:
			return "mu8";
		case MULTI9:
			return "mu9";
		case MULTI10:
			return "mu10";
		case dEXT1:
			return "dExt1";
		case dEXT2:
			return "dExt2";
		case dEXT3:
			return "dExt3";
		case dEXT4:
			return "dExt4";
		case P_ANT:
			return "pAnt";
		case T_ANT:
			return "tAnt";
		case P_POST:
			return "pPost";
		case T_POST:
			return "tPost";

		default:
			// CAN channels are named by their one-based position, zero-padded, so CAN1 gives
			// can001. Channels with no name return null and are skipped by formula matching.
			if (vt.ordinal() >= ValueType.CAN1.ordinal() && vt.ordinal() <= ValueType.CAN128.ordinal())
				return String.format("can%03d", vt.ordinal() - ValueType.CAN1.ordinal() + 1);
		}
		return null;
	}

	public void creaArrayMath(int index) {
		double frequenza = 0;
		double tempoIniziale = 0;

		boolean[] canaliPresenti = new boolean[ValueType.values().length];

		for (int i = 0; i < canaliPresenti.length; i++)
			canaliPresenti[i] = false;

		ValueType canaleFrequenzaMax = ValueType.RPM;
		String funzione = DanasPreferences.getFormulaMath(index, false);
		String funzionePulita = funzione;
		boolean vuoto = true;

		// Controllo se sono canali utilizzati
		if (funzione.startsWith("JavaScript(")) {
			// Skips the 11 characters of "JavaScript(". The text up to the first comma is the
			// script path, or empty if there is none.
			String percorsoFile = funzione.substring(11);
			StringTokenizer st = new StringTokenizer(percorsoFile, ",");
			if (st.hasMoreTokens())
				percorsoFile = st.nextToken();
			else
				percorsoFile = "";

			canaliPresenti = getCanaliPresenti(new File(percorsoFile));
		} else {
			for (int i = 0; i < ValueType.values().length; i++) {
				String nome = getNomeVariabileCanale(ValueType.values()[i]);
				if (nome == null)
					continue;

				// Matching is by substring, so a formula naming dAn1, dspd1 or mu10 also marks
				// An1, spd1 or mu1 as present.
				if (funzionePulita.contains(nome)) {

					if (ValueType.values()[i] == ValueType.ANGLE_GPS || ValueType.values()[i] == ValueType.ACC_LAT) {
						// presente ANGLE_GPS o ACC_LAT accedere a tutti i punti della traccia
						// per calcolare il raggio di curvatura, velocità angolare e accelerazione laterale
						// Tale calcolo va eseguito una sola volta

						if (!getAngoliCalcolati())
							calcolaRaggi();
					}

					canaliPresenti[i] = true;
				}
			}
		}

		// Ricerca canale con maggiont frequenza
		for (int i = 0; i < canaliPresenti.length; i++) {
			// Strictly greater keeps the first channel on a tie. That channel's sample count sets
			// the Math array length.
			if (canaliPresenti[i] && getFrequenzaCanale(ValueType.values()[i]) > frequenza) {
				frequenza = getFrequenzaCanale(ValueType.values()[i]);
				tempoIniziale = getTempoIniziale(ValueType.values()[i]);
				canaleFrequenzaMax = ValueType.values()[i];
				vuoto = false;
			}
		}

		// When no channel is found, the grid falls back to the highest frequency and the first
		// data time, with size still taken from RPM.
		if (vuoto) {
			frequenza = getMaxFrequenza();
			tempoIniziale = getTempoPrimoDato();
		}

		// With no frequency, the Math slot keeps its previous data and formula.
		if (frequenza == 0)
			return;

		double[] mathData;
		int size = getDimensioneCanale(canaleFrequenzaMax);

		// Math Frizione
		if (funzione.startsWith("FRIZIONE(")) {
			mathData = calcolaFunzioneFrizione(frequenza, tempoIniziale, size, funzione);
		} else if (funzione.startsWith("TAGLIO(") || funzione.startsWith("ENGINE_BRAKE(")) {
			// Math Taglio e brake
			mathData = calcolaFunzioneTaglioBrake(frequenza, tempoIniziale, size, funzione);
		} else {
			if (funzione.startsWith("JavaScript(")) {
				mathData = calcolaFunzioneScript(canaliPresenti, frequenza, tempoIniziale, size, funzione);
			} else {
				mathData = calcolaFunzione(canaliPresenti, frequenza, tempoIniziale, size, funzione);
			}
		}

		// index picks one of the ten Math slots counted from MATH_1, matching formuleMath.
		frequenzeCanali[ValueType.MATH_1.ordinal() + index] = frequenza;
		tempiIniziali[ValueType.MATH_1.ordinal() + index] = tempoIniziale;
		valoriCanali[ValueType.MATH_1.ordinal() + index] = new ArrayDouble();

		for (int i = 0; i < mathData.length; i++)
			valoriCanali[ValueType.MATH_1.ordinal() + index].add(mathData[i]);

		formuleMath[index] = funzione;

		// Runs only after frequency, start time and values of the new channel are all set.
		consolidaArrayDati();
	}

	public void azzeraFunzioniMath() {
		for (int i = 0; i < 10; i++)
			formuleMath[i] = "0";
	}

	public double[] calcolaFunzioneFrizione(double frequenza, double tempoIniziale, int dimensione, String funzione) {
		double marcia = -1, rpm, marciaInserita;

		double[] valori = MeasuresUtil.estraiParametriFrizione(funzione);
		double[] mathData;

		mathData = new double[dimensione];

		for (int i = 0; i < dimensione; i++) {
			// Samples at steps of 100/frequenza from the start, so at 50 the step is 2.
			double time = tempoIniziale + i * 100 / frequenza;

			marciaInserita = (int) getDatoAtTime(ValueType.MULTI7, time, BoundLap.NEAREST, true);
			rpm = getDatoAtTime(ValueType.RPM, time, BoundLap.NEAREST, true);

			// Gears 1 to 6 read their ratio from valori[0] to valori[5]. Any other gear yields -1,
			// and a configured ratio of exactly -1 is also treated as no gear.
			switch ((int) marciaInserita) {
			case 1:
				marcia = valori[0];
				break;
			case 2:
				marcia = valori[1];
				break;
			case 3:
				marcia = valori[2];
				break;
			case 4:
				marcia = valori[3];
				break;
			case 5:
				marcia = valori[4];
				break;
			case 6:
				marcia = valori[5];
				break;
			default:
				marcia = -1;
			}

			// Rpm / 1.000.000 * 60 / pulsesRev / marcia * (primary / secondary) * (trip
			// correction)

			if (marcia == -1) {
				// -1 marks no gear. Zero divisors give 0 rather than infinity.
				mathData[i] = -1;
			} else if ((marcia != 0) && (valori[6] != 0) && (valori[8] != 0))
				mathData[i] = (rpm / 1000000 * 60 / valori[6] / marcia) * (valori[7] / valori[8]) * valori[9];
			else
				mathData[i] = 0;

		}

		return mathData;
	}

	public double[] calcolaFunzioneTaglioBrake(double frequenza, double tempoIniziale, int dimensione,
			String funzione) {
		double[] mathData = new double[dimensione];
		boolean brake = false;

		if (funzione.startsWith("ENGINE_BRAKE("))
			brake = true;

		int[] canali = MeasuresUtil.estraiParametriTaglioBrake(funzione, brake);

		for (int i = 0; i < dimensione; i++) {
			double time = tempoIniziale + i * 100 / frequenza;

			double valore1 = getDatoAtTime(getCanaleTaglioBrake(canali[0]), time, BoundLap.NEAREST,true);
			double valore2 = getDatoAtTime(getCanaleTaglioBrake(canali[1]), time, BoundLap.NEAREST, true);

			// ENGINE_BRAKE keeps only the positive part of valore1 - valore2, and TAGLIO only the
			// positive part of valore2 - valore1. Otherwise the result is 0.
			if (brake) {
				if (valore1 - valore2 > 0) {
					mathData[i] = valore1 - valore2;
				} else
					mathData[i] = 0;

			} else if (valore1 - valore2 < 0) {
				mathData[i] = valore2 - valore1;
			} else
				mathData[i] = 0;

		}

		return mathData;
	}

	
	/**
	 *array interno delle frequenze dei canali 
	 */
	/**
	 *array dei valori dei canali 
	 */
	/**
	 *array dei tempi iniziali dei canali
	 */				
	
	/**
	 * buffer di un solo valore: get attende un valore, put attende che il buffer sia vuoto
	 */
	
	/**
	 * costruisce l'enumerativo corretto in base all'indice
	 */
	public DanasDataStructureConstants.ValueType getCanaleTaglioBrake(int index){
		switch (index) {
	    case 1:  return DanasDataStructureConstants.ValueType.ANALOG1; 
	    case 2:  return DanasDataStructureConstants.ValueType.ANALOG2;
	    case 3:  return DanasDataStructureConstants.ValueType.ANALOG3; 
	    case 4:  return DanasDataStructureConstants.ValueType.ANALOG4;
	    case 5:  return DanasDataStructureConstants.ValueType.ANALOG5;
	    case 6:  return DanasDataStructureConstants.ValueType.ANALOG6; 
	    case 7:  return DanasDataStructureConstants.ValueType.ANALOG7;
	    case 8:  return DanasDataStructureConstants.ValueType.ANALOG8;

	    case 9:  return DanasDataStructureConstants.ValueType.MULTI; 
	    case 10:  return DanasDataStructureConstants.ValueType.MULTI2;
	    case 11:  return DanasDataStructureConstants.ValueType.MULTI3; 
	    case 12:  return DanasDataStructureConstants.ValueType.MULTI4;
	    case 13:  return DanasDataStructureConstants.ValueType.MULTI5;
	    case 14:  return DanasDataStructureConstants.ValueType.MULTI6; 
	    case 15:  return DanasDataStructureConstants.ValueType.MULTI7;
	    case 16:  return DanasDataStructureConstants.ValueType.MULTI8;
	    case 17:  return DanasDataStructureConstants.ValueType.MULTI9; 
	    case 18:  return DanasDataStructureConstants.ValueType.MULTI10;
	    
	    case 19:  return DanasDataStructureConstants.ValueType.EXT1;
	    case 20:  return DanasDataStructureConstants.ValueType.EXT2;
	    case 21:  return DanasDataStructureConstants.ValueType.EXT3;
	    case 22:  return DanasDataStructureConstants.ValueType.EXT4;
	    
	    default: break;
	    
		}
		if (index>22&&index<=150){
			return DanasDataStructureConstants.ValueType.values()[DanasDataStructureConstants.ValueType.CAN1.ordinal()+index-22-1];
		}
		return DanasDataStructureConstants.ValueType.ANALOG1;
	}
	
	/**
	 * calcola la funzione matematica passata
	 * @param canaliPresenti array di boolean con i canali presenti il true
	 * @param frequenza
	 * @param tempoIniziale
	 * @param dimensione
	 * @param funzione
	 * @return
	 */
	public  double[] calcolaFunzione(boolean[] canaliPresenti,double frequenza,double tempoIniziale,int dimensione, String funzione){
		//mathData array con i dati matematici
		double[] mathData = new double[dimensione];
		ScriptEngineManager factory = new ScriptEngineManager();
		ScriptEngine engine = factory.getEngineByName("JavaScript");
		//permettera di sapere quando l'esecuzione e' finita
		final DanasSession.MyBuffer finito=new DanasSession.MyBuffer();
		double[] tempo = new double[dimensione];
		//passo le variabili in uso
		for (int i=0;i<canaliPresenti.length;i++){
			if (canaliPresenti[i]){
				double valori[]= new double[dimensione];
				for (int indice=0;indice<dimensione;indice++){
					double time=tempoIniziale+indice*100/frequenza;
					valori[indice]=getDatoAtTime(DanasDataStructureConstants.ValueType.values()[i],time,DanasDataStructureConstants.BoundLap.NEAREST,true);
					tempo[indice]=time;
				}
				String nomeArray=getNomeVariabileCanale(DanasDataStructureConstants.ValueType.values()[i])+"b";
				if (nomeArray.equals("mu10b"))
					nomeArray="muXb";
				engine.put(nomeArray,valori);
			}
		}
		engine.put("tempob", tempo);
		
		engine.put("finito", finito); 
		engine.put("mathData", mathData);
		engine.put("dimensione", dimensione);
		
		String nuovaVersione=funzione;
		//sostituzione nomi in stringa con variabili
		for (int i=0;i<canaliPresenti.length;i++){
			//eccezioni per trasforma derivata in stringa
			if ( (i==DanasDataStructureConstants.ValueType.dRPM.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dSPEED1.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dSPEED2.ordinal()) ) continue;
			if ( (i>=DanasDataStructureConstants.ValueType.dANALOG1.ordinal())&&(i<=DanasDataStructureConstants.ValueType.dANALOG8.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dEXT1.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dEXT2.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dEXT3.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dEXT4.ordinal()) ) continue;
			if ( (i==DanasDataStructureConstants.ValueType.dVEL_GPS.ordinal()) ) continue;

			
			if (!canaliPresenti[i])
					continue;
			
			
			String nomeOrigine=getNomeVariabileCanale(DanasDataStructureConstants.ValueType.values()[i]);
			String nomeArray;
			if (nomeOrigine.equals("mu10"))
				nomeArray="muXb[x]";
			else
				nomeArray=nomeOrigine+"b[x]";
			nuovaVersione=nuovaVersione.replace(nomeOrigine,nomeArray);
		}
		
		//sostituisco le derivate
		nuovaVersione=replaceDerivative2(nuovaVersione);
		nuovaVersione=replaceDerivative(nuovaVersione);
		
		System.out.println("Log:nuova stringa calcolo math="+nuovaVersione);
		//definisco le funzioni di supporto in javascript e il ciclo di calcolo
		String programma="function log10(x){return Math.log(x)/Math.log(10);}" +
				"function BIT(x,indice){return (x&(Math.pow(2,indice)))/Math.pow(2,indice);}" +
				"function IF(cond,a,b){if (cond){return a;}else{return b;}}" +
				"function EXTRACT(valore,cifra){if (cifra==0) {return 0};res=valore; if (valore<0)" +
				" {res=-valore};  sopra=res-(Math.floor(res/Math.pow(10,cifra))*Math.pow(10,cifra));" +
				"res=Math.floor(sopra/Math.pow(10,cifra-1))  ;return res;}"+
				"function DER(expr){if(x==0) { prec=eval(expr); x++; succ=eval(expr);x--; return " +
				"(succ-prec)/(tempob[x+1]-tempob[x])/0.01;} " +
				"else {x--, prec=eval(expr); x++; succ=eval(expr); return (succ-prec)/(tempob[x]-tempob[x-1])/0.01;}}" +
				"function DER2(expr){if(x>=2) { x=x-2; prec2=eval(expr); x++; prec=eval(expr); x++; succ=eval(expr); " +
				"return (   " +
				"(((succ-prec)/(tempob[x]-tempob[x-1])/0.01)-((prec-prec2)/(tempob[x-1]-tempob[x-2])/0.01))" +
				"/(tempob[x]-tempob[x-1])/0.01);} " +
				"else {old=x; x=0; prec2=eval(expr); x++; prec=eval(expr); x++; succ=eval(expr);" +
				"x=old; return ((((succ-prec)/(tempob[2]-tempob[1])/0.01)-((prec-prec2)/(tempob[1]-tempob[0])/0.01))/(tempob[2]-tempob[1])/0.01); }}" +
				"for(x=0;x<dimensione;x++){with (Math){y="+nuovaVersione+";} mathData[x]=y;}" +
				"finito.put(1);";
		//eseguo lo script in un thread separato
		Thread t = new Thread() {
			public void run() {
				try {
					//esegue lo script
					engine.eval(programma);
				} catch (Exception ex) {
					System.out.println("Log:Errore eval JavaScript");
					ex.printStackTrace();
					//in caso di errore segnalo comunque la fine dello script
					try {
						finito.put(1);
					} catch (Exception e) {
						System.out.println("Log:Errore asegnamento durante la eval");
					}
				}
			}
		};
		//faccio partire il thread
		t.start();
		//aspetto la fine dello script
		try {
			finito.get();
		} catch(Exception e) {
			System.out.println("Log:Errore asegnamento");
		}
		//tolgo i dati infiniti dal risultato, li sostituisco con 0
		for (int i=0;i<mathData.length;i++){
			if ( (Double.isInfinite(mathData[i]))||(Double.isInfinite(-mathData[i]))||(Double.isNaN(mathData[i])) ){
				mathData[i]=0;
			}
		}
		
		return mathData;
	}
	
   public boolean[] getCanaliPresenti(java.io.File f) {
      boolean[]  canaliPresenti=new boolean[DanasDataStructureConstants.ValueType.values().length];
      for (int i=0; i<canaliPresenti.length; i++) 
    	  canaliPresenti[i]=false;
      try { 
   	   FileInputStream fis2 = new FileInputStream(f);
   	   InputStreamReader isr2 = new InputStreamReader(fis2);
   	   BufferedReader br2 = new BufferedReader(isr2);
   	   String line = br2.readLine();
   	   while (line != null) {
   		   for (int i=0;i<DanasDataStructureConstants.ValueType.values().length;i++){
   			   String nome=getNomeVariabileCanale(DanasDataStructureConstants.ValueType.values()[i]);
   			   if (nome!=null){
   				   if (((DanasDataStructureConstants.ValueType.values()[i]==DanasDataStructureConstants.ValueType.ANGLE_GPS)||
   						   (DanasDataStructureConstants.ValueType.values()[i]==DanasDataStructureConstants.ValueType.ACC_LAT))&&
   						   (!this.getAngoliCalcolati())) {
   					   calcolaRaggi();
   				   }
   				   if (line.contains(nome))
   					   canaliPresenti[i]=true;
   			   }
   		   }
   		   line = br2.readLine();
   	   }
   	   fis2.close();         
      
      } catch (FileNotFoundException e) {
   	   e.printStackTrace();
      } catch (IOException e) {
   	   e.printStackTrace();
      }
      return canaliPresenti;   	  
}
	
      /**
       * calcola la funzione contenuta nel file javascript indicato
       *
       * @param canaliPresenti
       *            array di boolean con i canali presenti il true
       * @param frequenza
       * @param tempoIniziale
       * @param dimensione
       * @param funzione
       *
       * @return
       */
      public double[] calcolaFunzioneScript(boolean[] canaliPresenti,double frequenza,double tempoIniziale,int dimensione, String funzione) {
         //mathData array con i dati matematici
         double[] mathData = new double[dimensione];
         String percorsoFile=funzione.substring(11);
		 StringTokenizer st = new StringTokenizer(percorsoFile,",");
		 if( st.hasMoreTokens() ) {
			 percorsoFile = st.nextToken();
		 }
		 else {
			 percorsoFile = "";
		 }
         
         System.out.println("Percorso file javascript="+percorsoFile);

         ScriptEngineManager factory = new ScriptEngineManager();
         ScriptEngine engine = factory.getEngineByName("JavaScript");
         //permettera di sapere quando l'esecuzione e' finita
         final MyBuffer fineScript=new MyBuffer();
         
         //passo le variabili
         for (int i=0;i<canaliPresenti.length;i++){
            if (canaliPresenti[i]){
               double valori[];
               valori= new double[dimensione];
               for (int indice=0;indice<dimensione;indice++){
            	  double time=tempoIniziale+indice*100/frequenza;
            	  valori[indice]=getDatoAtTime(DanasDataStructureConstants.ValueType.values()[i],time,DanasDataStructureConstants.BoundLap.NEAREST,false) ;
               }
               String nomeArray=getNomeVariabileCanale(DanasDataStructureConstants.ValueType.values()[i]);
               engine.put(nomeArray,valori);
            }

         }

         double[] tempo = new double[dimensione];
        for (int i=0;i<dimensione;i++){
        	tempo[i]=i*1/frequenza;
        }
         engine.put("fineScript", fineScript);
         engine.put("output", mathData);
         engine.put("size", dimensione);
         engine.put("time", tempo);
         
         
         //copio lo script in un file temporaneo e aggiungo la segnalazione di fine
         try{
        	File f=File.createTempFile("tempScript", "tmp");
        	f.deleteOnExit();
	        MeasuresUtil.copy(new File(percorsoFile),f);
	    	PrintWriter scriviFile = new PrintWriter(new FileWriter(f,true));
	    	scriviFile.printf("\n\r fineScript.put(1);"); 
	     	scriviFile.close();
	    	
        	reader=new FileReader(f);
	         
        	//eseguo lo script in un thread separato
        	Thread t = new Thread() {
        		public void run() {
        			try {
        				//esegue lo script
        				engine.eval(reader);
        			} catch (Exception ex) {
        				System.out.println("Errore JavaScript");
        				ex.printStackTrace();
        				//in caso di errore segnalo comunque la fine dello script
        				try {
							fineScript.put(0);
						} catch (Exception e) {
							System.out.println("Errore asegnamento");
						}
        			}
        		}
        	};
        	//faccio partire il thread
        	t.start();
        	
        	//aspetto la fine dello script
        	try {
				fineScript.get();
			} catch (Exception e1) {
			}
        	reader.close();
         
        	}catch(Exception e2){
        		
        	}
         
        //tolgo i dati infiniti dal risultato, li sostituisco con 0
        for (int i=0;i<mathData.length;i++){
           if ( (Double.isInfinite(mathData[i]))||(Double.isInfinite(-mathData[i]))||(Double.isNaN(mathData[i])) ){
              mathData[i]=0;
           }
        }

        return mathData;
     }
	
	/**
	 * crea i canali simulati seguendo le  DanasPreferences
	 */
	private void creaCanaliSimulazione(){
		DanasDataStructureConstants.ValueType canaleSelezionatoSimulazione;
		double frequenzaMassima=0;
		double tempoIniziale=0;
		
		//se non e' attiva la simulazione ritorno
		if (!DanasDataStructure.getInstance().getSimulazioneMarcieAttiva())
				return;
		
		//trovo il canale tps giusto
		switch (DanasPreferences.getCanaleTpsSimulazione()) {
		case 0: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG1; break;
		case 1: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG2; break;
		case 2: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG3; break;
		case 3: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG4; break;
		case 4: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG5; break;
		case 5: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG6; break;
		case 6: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG7; break;
		case 7: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG8; break;
		case 8: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.EXT1; break;
		case 9: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.EXT2; break;
		case 10: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.EXT3; break;
		case 11: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.EXT4; break;
		default: canaleSelezionatoSimulazione=DanasDataStructureConstants.ValueType.ANALOG1; break;
		}
		//ora cerco il canale gear
		DanasDataStructureConstants.ValueType canaleMarce;
		if (DanasPreferences.getCanaleMarceSimulazione()==1){
			canaleMarce=DanasDataStructureConstants.ValueType.MULTI7;
		}else{
			canaleMarce=DanasDataStructureConstants.ValueType.GEARS;
		}
		
		int dimensione;
		int marciaPrecedente; 
		
		DanasDataStructureConstants.ValueType canaleFrequenzaMax=DanasDataStructureConstants.ValueType.RPM;
		frequenzaMassima=getFrequenzaCanale(canaleFrequenzaMax);
		if (getFrequenzaCanale(DanasDataStructureConstants.ValueType.SPEED1)>frequenzaMassima){
			canaleFrequenzaMax=DanasDataStructureConstants.ValueType.SPEED1;
			frequenzaMassima=getFrequenzaCanale(canaleFrequenzaMax);
		}
		if (getFrequenzaCanale(canaleSelezionatoSimulazione)>frequenzaMassima){
			canaleFrequenzaMax=canaleSelezionatoSimulazione;
			frequenzaMassima=getFrequenzaCanale(canaleFrequenzaMax);
		}
		if (getFrequenzaCanale(canaleMarce)>frequenzaMassima){
			canaleFrequenzaMax=canaleMarce;
			frequenzaMassima=getFrequenzaCanale(canaleFrequenzaMax);
		}
		
		frequenzaMassima=getFrequenzaCanale(canaleFrequenzaMax);
		tempoIniziale=getTempoIniziale(canaleFrequenzaMax);
		dimensione=getDimensioneCanale(canaleFrequenzaMax);
		double[] rpmb=new double[dimensione];
		double[] spd1b=new double[dimensione];
		double[] tps=new double[dimensione];
		double[] gear=new double[dimensione];
		
		if (valoriCanali[DanasDataStructureConstants.ValueType.SIM1.ordinal()]!=null){
			valoriCanali[DanasDataStructureConstants.ValueType.SIM1.ordinal()].clear();
			valoriCanali[DanasDataStructureConstants.ValueType.SIM2.ordinal()].clear();
		}else{
			valoriCanali[DanasDataStructureConstants.ValueType.SIM1.ordinal()] =new ArrayDouble();
			valoriCanali[DanasDataStructureConstants.ValueType.SIM2.ordinal()] =new ArrayDouble();
		}
		frequenzeCanali[DanasDataStructureConstants.ValueType.SIM1.ordinal()]=frequenzaMassima;
		frequenzeCanali[DanasDataStructureConstants.ValueType.SIM2.ordinal()]=frequenzaMassima;
		tempiIniziali[DanasDataStructureConstants.ValueType.SIM1.ordinal()]=tempoIniziale;
		tempiIniziali[DanasDataStructureConstants.ValueType.SIM2.ordinal()]=tempoIniziale;
		
		//raccolgo i dati con i vari parametri da simulare 
		for (int i=0;i<dimensione;i++){
			double time=tempoIniziale+i*100/frequenzaMassima;
			rpmb[i]=getDatoAtTime(DanasDataStructureConstants.ValueType.RPM,time,DanasDataStructureConstants.BoundLap.NEAREST,true);
			spd1b[i]=getDatoAtTime(DanasDataStructureConstants.ValueType.SPEED1,time,DanasDataStructureConstants.BoundLap.NEAREST,true);
			tps[i]=getDatoAtTime(canaleSelezionatoSimulazione,time,DanasDataStructureConstants.BoundLap.NEAREST,true);
			gear[i]=getDatoAtTime(canaleMarce,time,DanasDataStructureConstants.BoundLap.NEAREST,true);
		}
		
		DanasDataStructure.getInstance().calcolaParametriSimulazione();
		//inizializzo la marcia precedente
		marciaPrecedente=1;
			Double[] rs=new Double[dimensione];
			Double[] ms=new Double[dimensione];
			//aggiungo i valori che ho calcolato nella simulazione
			for (int i=0;i<dimensione;i++){
				Double[] risultato=new Double[2];
				risultato=DanasDataStructure.getInstance().getValoriSimulati(rpmb[i],tps[i],(int)gear[i],marciaPrecedente);
				valoriCanali[DanasDataStructureConstants.ValueType.SIM1.ordinal()].add(risultato[0]);
				valoriCanali[DanasDataStructureConstants.ValueType.SIM2.ordinal()].add(risultato[1]);
				marciaPrecedente=risultato[1].intValue();
			}
			
			//aggiungo l'array da elaborare
			consolidaArrayDati();
	}
	
	/**
	 * scrive i dati del canale in un file temporaneo in formato double
	 * @return percorso del file, null in caso di errore
	 */
	public String cacheCanale(DanasDataStructureConstants.ValueType vt) {
	      long tempoInizio=System.currentTimeMillis();

	      try {
	  		  File f=File.createTempFile(getSessionID()+vt.toString(),null);
			  DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			  ArrayDouble valori=getAllValueData(vt,false);
			  for (int i=0;i<valori.size();i++){
				  out.writeDouble(valori.get(i));
			  }
			  out.close();
			System.out.println("Log:tempo cache "+vt+":"+((System.currentTimeMillis()-tempoInizio)/1000.));
			return f.getAbsolutePath();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	      
	      return null;
	  	}
	
	/**
	 * legge i double scritti da cacheCanale
	 */
	public List<Double> readCached(String absolutepath){
  		long tempoInizio=System.currentTimeMillis();

  		File file = new File(absolutepath);
  		long dimensione = file.length();
  		List<Double> canaleLetto=new ArrayList<Double>();
		try {
	  		DataInputStream in;
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

	  		for (long i=0;i<dimensione/8;i++){
				canaleLetto.add(in.readDouble());
	  		}
			in.close();
			System.out.println("Log:tempo lettura cache x "+canaleLetto.size()+" valori:"+((System.currentTimeMillis()-tempoInizio)/1000.));

	  		return canaleLetto;
	      } catch (Exception e1) {
	           e1.printStackTrace();
	      }
	      
	      return canaleLetto;
	  	}
	
      /**
       * ricava le marce dal rapporto tra giri motore e velocita'; una marcia
       * viene registrata solo dopo almeno 10 campioni consecutivi uguali.
       */
      private void findGears() {
         GearValueTime old_gear = null;
    	  double frequenza=0;
    	  double tempoIniziale=0;
    	  DanasDataStructureConstants.ValueType canaleFrequenzaMax=DanasDataStructureConstants.ValueType.RPM;
    	  if (getFrequenzaCanale(DanasDataStructureConstants.ValueType.SPEED1)>frequenza){
    		  frequenza=getFrequenzaCanale(DanasDataStructureConstants.ValueType.SPEED1);
    		  tempoIniziale=getTempoIniziale(DanasDataStructureConstants.ValueType.SPEED1);
    		  canaleFrequenzaMax=DanasDataStructureConstants.ValueType.SPEED1;
    	  }
    	  if (frequenza==0) return;
    	  
    	  int dimensione=getDimensioneCanale(canaleFrequenzaMax);  
    	  
    	  for (int i=0;i<dimensione;i++){
    		  double time=tempoIniziale+i*100/frequenza;
    		  
    		  double rpm=getDatoAtTime(DanasDataStructureConstants.ValueType.RPM,time,DanasDataStructureConstants.BoundLap.NEAREST,true);
    		  double speed=getDatoAtTime(DanasDataStructureConstants.ValueType.SPEED1,time,DanasDataStructureConstants.BoundLap.NEAREST,true);
    			  double vel=1/(speed*DanasDataStructureConstants.velFactor);
    			  double rps = MeasuresUtil.doubleToRPM(rpm) / 60.;
    			  double gear=normalizeGear(rps/vel);
    			  if (gear>15){
    				  continue;
    			  }
    			  GearValueTime vt = new GearValueTime(gear);
    		  if (old_gear != null) {
    			  // la marcia precedente e' diversa da quella attuale
    			   if (!old_gear.equals(vt)) {
    				      old_gear = vt;
    			      continue;
    			   } else {
    			      old_gear.increase();
    			      if (old_gear.time < 10)
    			         continue;
    			   }
    		  }
		      int idx = gears.indexOf(vt);
		      if (idx == -1)
		         gears.add(vt);
		      else {
		         GearValueTime tmp = gears.get(idx);
		         tmp.increase();
		         tmp.value = normalizeGear((tmp.value + vt.value) / 2);
		         gears.set(idx, tmp);
		      }
		      old_gear = vt;
            }

         }

}
