package i2m.DataStructure.danasDataStructure;
import java.util.Vector;

import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;

public class DanasSession{
	
	/**
	 * Offset in centiseconds, GPS time minus telemetry time. It is saved at the first GPS point
	 * and replaced whenever the offset check restarts the GPS data.
	 */
	private double differenzaTempiGps=0;
	private int puntiGpsAnalizzati=0;


	
	private Vector<DanasLap> laps = new Vector<DanasLap>();
	
	/**
	 * These arrays are indexed by ValueType.ordinal(). A frequency of 0 marks a channel whose
	 * frequency is not yet set, and the wheel and GPS channels test for it. A channel's list stays
	 * null until one of the inizializza methods creates it.
	 */
	double[] frequenzeCanali = new double[ValueType.values().length];
	    //frequenze è un array che contiene per ogni valueType la sua frequenza
		ArrayDouble[] valoriCanali = new ArrayDouble[ValueType.values().length];
		//lista di valori di ogni canale
		double tempiIniziali[] = new double[ValueType.values().length];
		//lista di tempi iniziali di ogni canale
		double tempoAttualeGps=0;
		boolean sessioneVuota = true;
	
	
	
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


}
