package i2m.DataStructure.danasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;

/**
 * Holds every channel of one session in three arrays indexed by ValueType ordinal, plus the gear
 * settings last used to build slip and gear ratio.
 */
public class DanasSession {
	/**
	 * The -1 and 2000 start values are compared against the settings in ricalcolaValoriSlip, so
	 * the first call rebuilds unless every setting already equals them.
	 */
	private int pignone1 = -1;
	private int corona1 = -1;
	private int circonferenza1 = 2000;
	private int pignone2 = -1;
	private int corona2 = -1;
	private int circonferenza2 = 2000;
	private int contatoreDatiSbagliati = 0;
	/**
	 * I vari canali della sessione
	 */
	double[] frequenzeCanali = new double[ValueType.values().length];
	/**
	 * A slot stays null until its channel gets a first value or is rebuilt by ricalcolaValoriSlip;
	 * a frequency of 0 marks a channel not started yet.
	 */
	ArrayDouble[] valoriCanali = new ArrayDouble[ValueType.values().length];
	double[] tempiIniziali = new double[ValueType.values().length];
	/*
	 * E' impostato a false quando viene aggiunto un valore con
	 * aggiungiValorePro()
	 */
	boolean sessioneVuota = true;

	private DanasSessionSettings sessionSettings = new DanasSessionSettings();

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

			// A zero speed2 yields slip 0. Otherwise speed1 50 and speed2 40 give 100*(50-40)/50 =
			// 20.
			if (speed2 == 0) {
				valoriCanali[ValueType.SLIP.ordinal()].add(0d);
			} else {
				valoriCanali[ValueType.SLIP.ordinal()].add(100 * (speed1 - speed2) / speed1);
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

}
