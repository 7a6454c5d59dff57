package i2m.DataStructure.danasDataStructure;

import i2m.DanasPreferences;
import i2m.DataStructure.danasUtils.GearValueTime;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class DanasSession {
	private List<DanasValueData> values = new ArrayList<DanasValueData>();
	private Vector<GearValueTime> gears = null;
	
	/**
	 *array interno delle frequenze dei canali 
	 */
	double[] frequenzeCanali=new double[DanasDataStructureConstants.ValueType.values().length];
	/**
	 *array dei valori dei canali 
	 */
	ArrayDouble[] valoriCanali=new ArrayDouble[DanasDataStructureConstants.ValueType.values().length];
	/**
	 *array dei tempi iniziali dei canali
	 */				
	double[] tempiIniziali=new double[DanasDataStructureConstants.ValueType.values().length];
	Reader reader=null;
	
	/**
	 * buffer di un solo valore: get attende un valore, put attende che il buffer sia vuoto
	 */
	public class MyBuffer {
	   private Double data=null;
	   public synchronized double get() throws Exception {
	      while (data==null) {
	         wait();
	      }
	      double d = data;
	      data = null;
	      notifyAll();
	      return d;
	   }
	   public synchronized void put(double d) throws Exception {
	      while (data!=null) {
	         wait();
	      }
	      data = d;
	      notifyAll();
	   }
	}
	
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
		String prog2="function log10(x){return Math.log(x)/Math.log(10);}" +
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
					engine.eval(prog2);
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
            	  double valtmp=getDatoAtTime(DanasDataStructureConstants.ValueType.values()[i],time,DanasDataStructureConstants.BoundLap.NEAREST,false) ;
                   valori[indice]=valtmp;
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
		if (getFrequenzaCanale(DanasDataStructureConstants.ValueType.SPEED1)>frequenzaMassima){
			canaleFrequenzaMax=DanasDataStructureConstants.ValueType.SPEED1;
		}
		if (getFrequenzaCanale(canaleSelezionatoSimulazione)>frequenzaMassima){
			canaleFrequenzaMax=canaleSelezionatoSimulazione;
		}
		if (getFrequenzaCanale(canaleMarce)>frequenzaMassima){
			canaleFrequenzaMax=canaleMarce;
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
    			  double vel=1/(speed*2.56E-05);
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
