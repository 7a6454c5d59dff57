package i2m.DataStructure.danasDataStructure;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import java.util.ArrayList;
import java.util.List;

public class DanasSession {

	/**
	 * This is indexed by ValueType ordinal. A value of 0 means the channel has no data or is not
	 * built yet, and the lookups then return 0 or -1.
	 */
	double[] frequenzeCanali=new double[ValueType.values().length];
	/**
	 * This is the start time per channel by ordinal; GPS channels should be read through
	 * getTempoIniziale so the offset is added.
	 */
	double[] tempiIniziali=new double[ValueType.values().length];
	/**
	 * This is the spacing between samples of the distance, position and usage lists.
	 */
	double risoluzioneTemporale=0.05;
	List<Double> canaleSpazio;
	List<Integer> canalePosizioniStechio;
	List<Boolean> canaleUsaInStechio;
	/**
	 * While this is true, the time lookups on those lists return 0 or false and the setters change
	 * nothing.
	 */
	boolean sessioneVuota=true;
	
	private List<DanasValueData> values = new ArrayList<>();
	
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
			valore=valore/(double)(lunghezzaFiltroIniziale);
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
			valore=valore/(double)(elementiFiltro);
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
			valore=valore/(double)(lunghezzaFiltroIniziale);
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
		frequenzeCanali[vt.ordinal()]=frequenzeCanali[vt.ordinal()]*(double)getFattoreInterpolazione(vt);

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
					valore=valore/(double)(lunghezzaFiltroIniziale);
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
					valore=valore/(double)(lunghezzaFiltroIniziale);
					return valore;
				}

				for(int j=0;j<elementiFiltro;j++) {

					valore+=MeasuresUtil.GenericDataConverter(valori.get(indice-(elementiFiltro-1)/2+j), vt,this);
				}
				valore=valore/(double)(elementiFiltro);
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
}
