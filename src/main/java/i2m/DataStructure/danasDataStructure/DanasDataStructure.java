/*
 * Holds, as one shared instance, every loaded DanasSession with the reference session and
 * reference lap, plus many static and per-instance display and calculation flags. GPS samples of
 * each session are scanned for passes across a finish or split line (traguardoAttraversato,
 * calcolaAttraversamenti, calcolaTempo), and the interpolated pass times feed calcolaGiri,
 * inserisciTempi and calcolaSplit, which rebuild laps and splits and assign a reference lap when
 * none is set. Chart builders turn selected sessions or laps into time/distance curves, FFT
 * spectra, histograms, XY scatter data and map traces. saveDataStructure and saveDataDefaultLap
 * write sessions as $-tagged text lines, with a volatile progress value and a stop flag. Many
 * mutators end with setChange, which, unless the notifier is disabled, records the change type and
 * calls every registered ChangeListener synchronously.
 */
package i2m.DataStructure.danasDataStructure;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.FrequenzeDisponibili;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SelectionFlag;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasTable.TableWindow;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.DataStructure.sessionViewer.SessionViewer;
import i2m.Dialog.HwDasy4;
import i2m.Dialog.HwDasy6;
import i2m.Language;
import i2m.MainFrame;
import i2m.grafico.Curva;
import i2m.grafico.CurvaIstogramma;
import i2m.grafico.CurvaXY;
import i2m.grafico.Interpolatore;
import i2m.mappa.Mappa2D;
import i2m.mappa.Tracciato;
import i2m.traguardi.Circuit;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Created only through getInstance(), since the constructor is private. Fields mix static state,
 * shared by every caller even when reached through instance getters and setters, with instance
 * state of the one object; both are read by the chart builders and the save routines below.
 */
public class DanasDataStructure
{
	//variabili classe singleton
	private static long tempoApertura=System.currentTimeMillis();
	/**
	 * Subtracted from the GPS channel start time when GPS lines are written by both save methods;
	 * with the default 1000 and a start of 1500, the first written time is 500. It is a different
	 * field from the instance field GPSOffset.
	 */
	private static int offsetGPS=1000;
	public static HwDasy4 impostazioni=null;
	public static HwDasy6 impostazioni6=null;
	/**
	 * Static, yet assigned by the instance method setMainFrame. setVideoCompareLap, setDefaultLap
	 * with a nonzero split alignment, the histogram selection windows and the curve and FFT
	 * builders all use it, so it must be set before they run or they fail with a
	 * NullPointerException.
	 */
	public static MainFrame danasFrame=null;
	private static boolean modTraslazione=false;
	private static boolean salvaGiriAutomatici=false;
	private static boolean calcolaSplit=true; //abilita/disabilita il calcolo degli split e quindi il ritardo da riferimento
	/**
	 * getCalcolaSplitAuto returns this value as it is, so true there means automatic split
	 * calculation is turned off.
	 */
	private static boolean DisabilitaCalcolaSplitAuto = false; //Check in preferenze per non calcolare mai gli split
	private static boolean ricalcolaTutto=false;
	/**
	 * Set and read through setElencoDistanze and getElencoDistanze; the array reference itself is
	 * stored and returned, not a copy.
	 */
	private static int [] elencoDistanze=null;
	private static boolean interpolazioneAttiva=false;
	private static int percentualeApertura=0;
	/**
	 * Save progress from 0 to 100. The save loops write it directly while
	 * getPercentualeSalvataggio reads it under the instance lock; volatile makes each write
	 * visible to a reader in another thread.
	 */
	private static volatile int percentualeSalvataggio=0;
	/**
	 * When nonzero, setDefaultLap asks the main frame to re-translate the curves after changing
	 * the reference lap.
	 */
	private static int allineamentoSplit=0;

	//Listener per comunicazione dati
	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	/**
	 * True between setChange storing a change and the end of notifyStateChanged, which resets it
	 * after every listener has returned.
	 */
	private boolean isChanged;
	private ChangeType Change;
	/**
	 * Extra text for the current change: setChange(ChangeType) sets it to the empty string,
	 * setChange(ChangeType, String) to the given text or to the empty string for null. Listeners
	 * read it with getChange() during stateChanged.
	 */
	private String ChangeParameter;
	/**
	 * When false, setChange(ChangeType) returns without touching any field and notifyStateChanged
	 * calls no listener. refreshSettings turns it off around a batch, and clearDataStructure turns
	 * it back on before its own notification.
	 */
	private boolean NotifierEnabled=true;
	
	/**
	 * Ten display names for the multi channels, filled by setNomiMulti; getNomeMulti(int) reads it
	 * and fails with a NullPointerException until setNomiMulti has run once.
	 */
	private String [] nomiMulti;
	private boolean singoloDefault=true;
	private boolean confrontaDefault=false;
	private boolean mostraMassimi=false;
	private boolean chiudiGiro=	false;
	private int posizioneTabellaAttuale=0;
	private boolean mostraPosizioniTabella=false;
	private boolean simulazioneMarcieAttiva=false;
	/**
	 * Tables loaded by calcolaParametriSimulazione: cambio and cambioSim fill slots 0..6 from
	 * preferences 1..7 and 10..16, while minimiRpm and massimiRpm fill only slots 1..6 from
	 * preferences 23..34, taken as min/max pairs, so their slot 0 stays null. All four hold nulls
	 * until simulation is first enabled.
	 */
	Double [] cambio=new Double[7];
	Double [] cambioSim=new Double[7];
	Double [] minimiRpm=new Double[7];
	Double [] massimiRpm=new Double[7];
	/**
	 * Quotients of simulation preferences 9 over 8 and 18 over 17, computed in
	 * calcolaParametriSimulazione; for example 5 over 2 gives 2.5. A zero divisor gives an
	 * infinite or NaN double.
	 */
	double rappValue;
	double rappSimValue;
	Double rpmMin;
	Double rpmMax;
	/**
	 * Compared with the tps argument of getValoriSimulati: above it, the simulated gear is
	 * searched from gear 1 upward.
	 */
	Double sogliaTps;
	/**
	 * True only when simulation preference 22 equals 1; getValoriSimulati then starts from the
	 * measured gear instead of the previous simulated one.
	 */
	boolean usaOld;
	boolean apriPrimaSessione=false;
	boolean apriUltimaSessione=false;
	boolean apriBest=false;
	boolean aggiornareViewer=false;
	boolean aggiornaViewerSempre=true;
	boolean mostraAllarmi=false;
	/**
	 * Lap chosen for video comparison; setVideoCompareLap also updates the main frame's video file
	 * and refreshes every table window.
	 */
	DanasLap videoCompareLap=null;
	boolean mostraPuntiInfo=false;
	boolean mostraSerpentello=false;
	double risoluzioneStechio=0;
	/**
	 * One flag per ValueType, indexed by ordinal(), so the array always covers the whole enum.
	 */
	boolean canaleUtilizzato[]=new boolean [ValueType.values().length];
	/**
	 * Stop request for saveDataStructure: cleared when a save starts, raised by
	 * interrompiSalvataggio(), and checked before each session and after each written $VAL row.
	 */
	volatile boolean interrompiSalvataggio=false;
	/**
	 * Indexed by ValueType ordinal but sized by MeasuresUtil.getNumeroCurve();
	 * ricalcolaCanaliPresenti fills it, and getCanalePresente needs that size to cover the ordinal
	 * asked for.
	 */
	boolean canaliPresenti[]=new boolean [MeasuresUtil.getNumeroCurve()];
	boolean isUnitCelsius=true;
	boolean isUnitkmh=true;
	boolean isPressBar=true;

	/**
	 * Sessions in load order. Lookups go by session ID and many loops request IDs
	 * 1..getNSessions(), so IDs are expected to equal position plus one; the removeSession
	 * variants restore that numbering after a removal.
	 */
	private Vector<DanasSession> DanasSessions=new Vector<DanasSession>(); //elenco sessioni

	/**
	 * Reference session; only setDefaultSession and removeAllSessions change it.
	 */
	private DanasSession defaultSession = null; //sessione di riferimento
	/**
	 * Reference lap used by distance normalisation and by the DELAY traces; setDefaultLap zeroes
	 * its time offset and makes it non-translatable, setDefaultLapNull clears it without
	 * notifying.
	 */
	private DanasLap defaultLap = null; //giro di riferimento
	
	//informazioni sulla struttura dati
	
	private String DefaultSettingsFile="./defaultSettings.dfs";	//file con configurazione di default
	private String CircuitName;
	private Circuit circuitoImportato=null;
	private boolean circuitoNuovo=false;
	private boolean circuitoDiverso=false;
	/**
	 * Reset to 0 by clearDataStructure; distinct from the static offsetGPS used when saving.
	 */
	private int GPSOffset;
	/**
	 * Swap table for twelve analog slots, ANALOG1..ANALOG8 then EXT1..EXT4: slot i holds a value
	 * 0..11, the slot whose ValueType getPosizioneCanale returns in place of slot i. Loaded from
	 * preferences in the constructor and written back by setPosizioneAnalogico.
	 */
	private int[] posizioneAnalogici = new int[12];
	/**
	 * Kept in memory only; unlike the chrome and datalog flags, it is neither loaded from nor
	 * saved to preferences.
	 */
	private boolean scambiaAnalogiciSempre = false;
	private boolean scambiaAnalogiciChrome = false;
	private boolean scambiaAnalogiciDatalog = false;
	private static DanasDataStructure instance=null;

	//Singleton
	public static DanasDataStructure getInstance(){
		if (instance==null)
			instance=new DanasDataStructure();
		return instance;
	}
	
	/**
	 * Clears the per-channel flags, then loads the twelve analog swap positions and the chrome and
	 * datalog swap flags from preferences; scambiaAnalogiciSempre keeps its default false.
	 */
	private DanasDataStructure(){
		// azzero i flag dei canali utilizzati e presenti
		for (int i=0;i<this.canaleUtilizzato.length;i++){
			this.canaleUtilizzato[i]=false;
		}

		for (int i=0;i<this.canaliPresenti.length;i++){
			this.canaliPresenti[i]=false;
		}
		for(int i = 0; i<12; i++){
			posizioneAnalogici[i] = DanasPreferences.getPosizioneScambioAnalogico(i); //leggo la posizione dei sensori
		}
		scambiaAnalogiciChrome = DanasPreferences.getScambiaChrome();
		scambiaAnalogiciDatalog = DanasPreferences.getScambiaDatalog();
	}
	
	
	/**
	 * @param scambia
	 * Funzione per cambio della posizione analogici da strumento a strumento
	 * 
	 * Array
	 * 1 [0]
	 * 2 [1]
	 * 3 [2]
	 * 4 [3]
	 * 5 [4]
	 * 6 [5]
	 * 7 [6]
	 * 8 [7]
	 * 10 [8]
	 * 11 [9]
	 * 12 [10]
	 * 13 [11]
	 */
	public void setScambiaAnalogici(boolean scambia){
		this.scambiaAnalogiciSempre = scambia;
	}
	
	public boolean getScambiaAnalogici(){
		return this.scambiaAnalogiciSempre;
	}
	
	/**
	 * Imposta l'attivazione dello scambio analogici per i cromatici e la salva nelle preferenze
	 * @param scambia
	 */
	public void setScambiaAnalogiciChrome(boolean scambia){
		this.scambiaAnalogiciChrome = scambia;
		DanasPreferences.setScambiaChrome(scambia);
	}
	
	public boolean getScambiaAnalogiciChrome(){
		return this.scambiaAnalogiciChrome;
	}
	
	/**
	 * Imposta l'attivazione dello scambio analogici per i datalog e la salva nelle preferenze
	 * @param scambia
	 */
	public void setScambiaAnalogiciDatalog(boolean scambia){
		this.scambiaAnalogiciDatalog = scambia;
		DanasPreferences.setScambiaDatalog(scambia);
	}
	
	public boolean getScambiaAnalogiciDatalog(){
		return this.scambiaAnalogiciDatalog;
	}
	
	/**
	 * Stores the new slot in memory and in preferences; originale must be 0..11, or the array
	 * write throws ArrayIndexOutOfBoundsException before anything is saved.
	 */
	public void setPosizioneAnalogico(int originale, int nuova){
		this.posizioneAnalogici[originale] = nuova;
		DanasPreferences.setPosizioneScambioAnalogico(originale, nuova); //salvo nelle preferenze
	}
	
	/**
	 * With modifica false the slot comes back unchanged; otherwise the stored swap position for
	 * slot originale, which must be 0..11.
	 */
	public int getPosizioneAnalogico(int originale, boolean modifica){
		if(modifica == false)
			return originale;
		return this.posizioneAnalogici[originale];
	}
	
	/**
	 * Works on channel numbers 1..8 and 10..13, with 9 skipped: the number becomes a slot 0..11,
	 * that slot's swap position is read, and the result is turned back into the same numbering.
	 * Example: originale 10 gives slot 8; if slot 8 holds 2 the result is 3. A number outside the
	 * list is used as the slot unchanged, and a stored position outside 0..11 returns originale.
	 */
	public int getPosizioneValueAnalogico(int originale, boolean modifica){
		if(modifica == false)
			return originale;
		int indice = originale;
		switch(originale){
		case 1:
			indice = 0;
			break;
		case 2:
			indice = 1;
			break;
		case 3:
			indice = 2;
			break;
		case 4:
			indice = 3;
			break;
		case 5:
			indice = 4;
			break;
		case 6:
			indice = 5;
			break;
		case 7:
			indice = 6;
			break;
		case 8:
			indice = 7;
			break;
		case 10:
			indice = 8;
			break;
		case 11:
			indice = 9;
			break;
		case 12:
			indice = 10;
			break;
		case 13:
			indice = 11;
			break;
		}
		int res = this.posizioneAnalogici[indice];
		switch(res){
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 5;
		case 5:
			return 6;
		case 6:
			return 7;
		case 7:
			return 8;
		case 8:
			return 10;
		case 9:
			return 11;
		case 10:
			return 12;
		case 11:
			return 13;
		}
		return originale;
	}
	/** restituisce il canale analogico scambiato corrispondente al canale richiesto
	 * **/
	public ValueType getPosizioneCanale(ValueType vt, boolean modifica){
		if(modifica==false)
			return vt;
		if(vt==ValueType.ANALOG1)
			return getValueTypeAnalogico(this.posizioneAnalogici[0]);
		if(vt==ValueType.ANALOG2)
			return getValueTypeAnalogico(this.posizioneAnalogici[1]);
		if(vt==ValueType.ANALOG3)
			return getValueTypeAnalogico(this.posizioneAnalogici[2]);
		if(vt==ValueType.ANALOG4)
			return getValueTypeAnalogico(this.posizioneAnalogici[3]);
		if(vt==ValueType.ANALOG5)
			return getValueTypeAnalogico(this.posizioneAnalogici[4]);
		if(vt==ValueType.ANALOG6)
			return getValueTypeAnalogico(this.posizioneAnalogici[5]);
		if(vt==ValueType.ANALOG7)
			return getValueTypeAnalogico(this.posizioneAnalogici[6]);
		if(vt==ValueType.ANALOG8)
			return getValueTypeAnalogico(this.posizioneAnalogici[7]);
		if(vt==ValueType.EXT1)
			return getValueTypeAnalogico(this.posizioneAnalogici[8]);
		if(vt==ValueType.EXT2)
			return getValueTypeAnalogico(this.posizioneAnalogici[9]);
		if(vt==ValueType.EXT3)
			return getValueTypeAnalogico(this.posizioneAnalogici[10]);
		if(vt==ValueType.EXT4)
			return getValueTypeAnalogico(this.posizioneAnalogici[11]);
		return vt;
	}
	/**
	 * Slot numbering used by the swap table: 0..7 give ANALOG1..ANALOG8 and 8..11 give EXT1..EXT4;
	 * any other index falls back to ANALOG1.
	 */
	public ValueType getValueTypeAnalogico(int indice){
		switch(indice){
		case 0:
			return ValueType.ANALOG1;
		case 1:
			return ValueType.ANALOG2;
		case 2:
			return ValueType.ANALOG3;
		case 3:
			return ValueType.ANALOG4;
		case 4:
			return ValueType.ANALOG5;
		case 5:
			return ValueType.ANALOG6;
		case 6:
			return ValueType.ANALOG7;
		case 7:
			return ValueType.ANALOG8;
		case 8:
			return ValueType.EXT1;
		case 9:
			return ValueType.EXT2;
		case 10:
			return ValueType.EXT3;
		case 11:
			return ValueType.EXT4;
		}
		return ValueType.ANALOG1;
	}
	
	/**Controllo per le varie temperature
	 * 
	 * @return
	 */
	public boolean isTemperaturaCelsius(){
		return this.isUnitCelsius;
	}
	
	public void setTemperaturaCelsius(boolean celsius){
		this.isUnitCelsius=celsius;
	}
	
	/** Controllo per le velocità
	 * 
	 * @return
	 */
	public boolean isVelocitakmh(){
		return this.isUnitkmh;
	}
	
	public void setVelocitakmh(boolean iskmh){
		this.isUnitkmh=iskmh;
	}
	
	public boolean isPressioneBar(){
		return this.isPressBar;
	}
	
	public void setPressioneBar(boolean isBar){
		this.isPressBar=isBar;
	}
	
	public boolean mostraSerpentello(){
		return mostraSerpentello;
	}
	
	public void setMostraSerpentello(boolean mostra){
		this.mostraSerpentello=mostra;
	}
	
	public boolean getMostraAllarmi(){
		return this.mostraAllarmi;
	}
	
	public void setMostraAllarmi(boolean mostra){
		this.mostraAllarmi=mostra;
	}
	
	/**
	 * Returns the live array, so a caller writing into it changes the flags kept here.
	 */
	public boolean[] getTuttiCanaliUtilizzati(){
		return this.canaleUtilizzato;
	}
	
	/**
	 * Indexed by ordinal(); every ValueType has a slot because the array is sized by
	 * ValueType.values().length.
	 */
	public boolean getCanaleUtilizzato(ValueType vt){
		return this.canaleUtilizzato[vt.ordinal()];
	}
	
	public void setCanaleUtilizzato(ValueType vt, boolean utilizzato){
		this.canaleUtilizzato[vt.ordinal()]=utilizzato;
	}
	/**
	 * Questa è la funzione che azzera l'intera struttura dati
	 */
	public void clearDataStructure(){
		enableNotifier();
		removeAllSessions2();
		setCircuitName("");
		setGPSOffset(0);
		setChange(ChangeType.REMOVE_DATA);
	}
	
	
	public void setRisoluzioneStechio(double risoluzione){
		this.risoluzioneStechio=risoluzione;
	}
	
	public double getRisoluzioneStechio(){
		return this.risoluzioneStechio;
	}
	
	/**
	 * Chooses the gear channel for the reference session's bike type: MULTI7 for any code in the
	 * list below or any code above 71, GEARS for every other code or when no reference session
	 * exists. Example: type 50 is neither listed nor above 71, so GEARS; type 14 is listed, so
	 * MULTI7; type 90 is above 71, so MULTI7.
	 */
	public ValueType getCanaleMarceAttuale(){
		if(getDefaultSession()==null)
			return ValueType.GEARS;
		int tipoMoto=getDefaultSession().getSessionSettings().getTipoMoto();
		if(tipoMoto!=KAWACAN && tipoMoto!=BMW && tipoMoto!=BMW_ABS && tipoMoto!=BMW_HL && tipoMoto!=PEDERCINI && tipoMoto!=KAWA_RACE
				&& tipoMoto!=BMW_HL && tipoMoto!=MV_F3_675 && tipoMoto!=DUCATI_899 && tipoMoto!=DUCATI_1199 && tipoMoto!=RSV4_ABS
				&& tipoMoto!=BMW2015 && tipoMoto!=BMW2015DDC && tipoMoto!=BMW2018DDC && tipoMoto!=R1M_2015 && tipoMoto!=R1_2015
				&& tipoMoto!=ZX10R_16 && tipoMoto!=MKE7 && tipoMoto!=DUCATI_1299 && tipoMoto!=DUCATI_959 && tipoMoto!=DUCATI_1199R
				&& tipoMoto!=GMT && tipoMoto!=R62017 && tipoMoto!=RSV_APRC && tipoMoto!=GSXR_17 && tipoMoto!=F3_MEK
				&& tipoMoto!=R6_MEK && tipoMoto!=R32017 && tipoMoto!=DUCATI_V4 && tipoMoto!=DUCATIV4S && tipoMoto!=R1_2018
				&& tipoMoto!=RSV4_17 && tipoMoto!=CBR_2017 && tipoMoto!=NINJA400WSS && tipoMoto!=R1_2020 && tipoMoto!=GMT94_20
				&& tipoMoto!=GMT94_17 && tipoMoto!=RSV4_19 && tipoMoto!=ZX_EWC && tipoMoto!=ZX636 && tipoMoto!=WSS19
				&& tipoMoto!=BIKE19 && tipoMoto!=R1_TECH && tipoMoto!=DUCATI_V4_20 && tipoMoto!=DUCATI_V4S_20 && tipoMoto!=DUCATI_V2
				&& tipoMoto!=DUCATI_V4R_19 && tipoMoto!=DUCATIV4S_22 && tipoMoto!=DUCATIV4_22 && tipoMoto!=DUCATIV4_23 && tipoMoto!=DUCATIV4S_23
				&& tipoMoto!=DUCATIV4_25 && tipoMoto!=DUCATIV4S_25 && tipoMoto!=DUCATIV4_25E && tipoMoto!=DUCATIV4S_25E && tipoMoto!=R6_KIT
				&& tipoMoto<=71){
			return ValueType.GEARS;
		}
		return ValueType.MULTI7;
	}
	
	public static long getTempoApertura(){
		return tempoApertura;
	}
	
	public static int[] getElencoDistanze(){
		return elencoDistanze;
	}
	
	public static void setElencoDistanze(int[] elenco){
		elencoDistanze = elenco;
	}
	
	/**
	 * startingSession only controls the early return; the loop then recomputes times and distances
	 * and resets the math channels of every session with IDs 1..getNSessions(). aggiornaOffset
	 * calls it with 0.
	 */
	public void calcolaSpaziPercorsiSessioni(int startingSession){
		if (startingSession>getNSessions()){
			return;
		}
		for(int j=1;j<=getNSessions();j++){
			DanasSession sess=getSession(j);
			if (sess!=null){
				sess.calcolaTempiDistanze();
				sess.azzeraFunzioniMath();
			}
		}
	}

	
	/**
	 * Builds the reference distance list from the reference lap: the distance of each split, or,
	 * with no splits, the lap's whole distance, from GPS when present and from values otherwise.
	 * Every lap of every session is then normalised against that list. Example: splits at 850 and
	 * 2100 give [850, 2100]. Nothing happens without a reference lap.
	 */
	public void calcolaSpaziPercorsiLap(){
		System.out.println("DEBUG:calcolaSpaziPercorsiLap");
		if(defaultLap==null)
			return;
		defaultLap.calcolaTempiDistanze();
		int nSplit=defaultLap.getNSplit();
		Vector<Double> distanze=new Vector<Double>();
		double dist=0;
		for(int i=1;i<=nSplit;i++){
			dist=defaultLap.getDistanceSplit(i);
			distanze.add(dist);
		}
		if(nSplit==0){
			if(defaultLap.isGpsPresent())
				distanze.add(defaultLap.getDistanceCovered(DataType.GPS));
			else
				distanze.add(defaultLap.getDistanceCovered(DataType.VALUE));
		}
		for(int i=1;i<=getNSessions();i++){
			DanasSession sess=getSession(i);
			for(int j=1;j<=sess.getNumberOfLaps();j++){
				sess.getLap(j).normalizzaDistanze(distanze);
			}
		}
		// Logs seconds elapsed since the class was loaded, from tempoApertura.
		System.out.println("Log:fine calcolo spazi percorsi lap:"+(System.currentTimeMillis()-getTempoApertura())/1000.0);
	}
	
	public static void setModTraslazione(boolean trasla){
		modTraslazione=trasla;
	}
	
	public boolean getModTraslazione(){
		return modTraslazione;
	}
	
	public static void setAllienamentoSPlit(int split){
		allineamentoSplit=split;
	}
	
	public int getAllienamentoSPlit(){
		return allineamentoSplit;
	}
	
	public static void setCalcolaSplitAuto(boolean disabilita){
		DisabilitaCalcolaSplitAuto=disabilita;
	}
	
	public boolean getCalcolaSplitAuto(){
		return DisabilitaCalcolaSplitAuto;
	}
	
	public static void setCalcolaSplit(boolean abilita){
		calcolaSplit=abilita;
	}
	
	public boolean getCalcolaSplit(){
		return calcolaSplit;
	}
	
	/**
	 * These progress accessors lock on the singleton although both progress fields are static; the
	 * save loops write percentualeSalvataggio directly and rely on its volatile modifier instead.
	 */
	public synchronized int getPercentualeSalvataggio(){
		return this.percentualeSalvataggio;
	}
	public synchronized void setPercentualeSalvataggio(int valore){
		this.percentualeSalvataggio=valore;
	}
	/**
	 * Only raises the flag; saveDataStructure reacts before the next session and after each $VAL
	 * row. saveDataDefaultLap clears the flag at its start and does not check it while writing.
	 */
	public synchronized void interrompiSalvataggio(){
		this.interrompiSalvataggio=true;
	}
	public synchronized int getPercentualeApertura(){
		return this.percentualeApertura;
	}
	public synchronized void setPercentualeApertura(int valore){
		percentualeApertura=valore;
	}
	public static void setModInterpolazione(boolean interpola){
		interpolazioneAttiva=interpola;
	}
	
	public static boolean getModInterpolazione(){
		return interpolazioneAttiva;
	}
	
	/**
	 * Copies the channel into a plain array, interpolates it with the session's own factor for
	 * that channel at three decimals, and hands the result to setNuoviValoriInterpolati on the
	 * same session.
	 */
	public void interpolaDati(ValueType vt, DanasSession s){
		ArrayDouble values = s.getAllValueData(vt, false);
		int numeroDecimali=3;
		int fattoreInterpolazione=s.getFattoreInterpolazione(vt);
		double analog[]=new double[values.size()];
		for(int i=0;i<values.size();i++)
			analog[i]=values.get(i);
		double analogInterpolato[]=Interpolatore.Complex.interpola(analog, fattoreInterpolazione, numeroDecimali);
		s.setNuoviValoriInterpolati(vt, analogInterpolato);
	}
	
	/**
	 * Same interpolation as interpolaDati but with a factor given by the caller; the result is
	 * only returned as a new list and is not passed back to the session.
	 */
	public List<Double> getDatiInterpolati(ValueType vt, DanasSession s, double fattoreInterpolazione){
		ArrayDouble values = s.getAllValueData(vt, false);
		int numeroDecimali=3;
		double analog[]=new double[values.size()];
		for(int i=0;i<values.size();i++)
			analog[i]=values.get(i);
		double analogInterpolato[]=Interpolatore.Complex.interpola(analog, fattoreInterpolazione, numeroDecimali); 
		List<Double> out=new ArrayList<Double>();
		for(int i=0;i<analogInterpolato.length;i++){
			out.add(analogInterpolato[i]);
		}
		return out;
	}
	
	public static void setRicalcolaTutto(boolean ricalcola){
		ricalcolaTutto=ricalcola;
	}
	
	public boolean getRicalcolaTutto(){
		return ricalcolaTutto;
	}
	
	public static void setSalvaGiriAutomatici(boolean salva){
		salvaGiriAutomatici=salva;
	}
	
	public static boolean getSalvaGiriAutomatici(){
		return salvaGiriAutomatici;
	}
	
	public static void setOffsetGps(int offset){
		offsetGPS=offset;
	}
	
	public static int getOffsetGps(){
		return offsetGPS;
	}
	
	public void setMainFrame(MainFrame danas ){
		danasFrame=danas;
	}
			
	public MainFrame getMainFrame(){
		return danasFrame;
	}
	
	/**
	 * Compares packed values from getRGB(), so two distinct Color objects with equal components
	 * match; only selected laps of selected sessions are checked.
	 */
	public boolean isColorSelected(Color colore){
		for(int i=1;i<=getNSessions();i++){
			DanasSession sess=getSession(i);
			if(sess.isSelected()){
				for(int giro=1;giro<=sess.getNumberOfLaps();giro++){
					if(sess.getLap(giro).getSelected() && (sess.getLap(giro).getColor()).getRGB() ==colore.getRGB()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Labels have the form Lap-<sessionID>-<lapID>, for example Lap-2-5, and follow session ID
	 * order and then lap order.
	 */
	public Vector<String> getSelectedLapList(){
		Vector<String> elencoGiri=new Vector<String>();
		for(int i=1;i<=getNSessions();i++){
			DanasSession sess=getSession(i);
			if(sess.isSelected()){
				for(int giro=1;giro<=sess.getNumberOfLaps();giro++){
					if(sess.getLap(giro).getSelected() ){
						String nome="Lap-"+sess.getSessionID()+"-"+sess.getLap(giro).getLapID();
						elencoGiri.add(nome);
					}
				}
			}
		}
		return elencoGiri;
	}
	
	public boolean getMostraPuntiInfo(){
		return this.mostraPuntiInfo;
	}
	
	public void setMostraPuntiInfo(boolean mostra){
		this.mostraPuntiInfo=mostra;
	}
	
	public void setApriPrimaSessione(boolean aggiorna){
		this.apriPrimaSessione=aggiorna;
	}
	
	public boolean getApriPrimaSessione(){
		return this.apriPrimaSessione;
	}
	
	public void setApriUltimaSessione(boolean aggiorna){
		this.apriUltimaSessione=aggiorna;
	}
	
	public boolean getApriUltimaSessione(){
		return this.apriUltimaSessione;
	}
	
	public void setApriBest(boolean aggiorna){
		this.apriBest=aggiorna;
	}
	
	public boolean getApriBest(){
		return this.apriBest;
	}
	
	/**
	 * danasFrame is used directly here, so the main frame must be set before a comparison lap is
	 * chosen.
	 */
	public void setVideoCompareLap(DanasLap lap){
		this.videoCompareLap=lap;
		danasFrame.aggiornaFileVideoCompare();
		TableWindow.refreshAll();
	}
	
	public DanasLap getVideoCompareLap(){
		return this.videoCompareLap;
	}
	public void setAggiornaViewer(boolean aggiorna){
		this.aggiornareViewer=aggiorna;
	}
	
	public boolean getAggiornareViewer(){
		return true;
	}
	
	public void setAggiornaViewerSempre(boolean aggiorna){
		this.aggiornaViewerSempre=aggiorna;
	}
		
	public boolean getAggiornareViewerSempre(){
		return this.aggiornaViewerSempre;
	}
	
	/**
	 * Reloads every simulation parameter from numbered preferences; setSimulazioneMarcieAttiva
	 * calls it each time simulation is switched on.
	 */
	public void calcolaParametriSimulazione(){
		for(int i=0; i<7;i++){
			cambio[i]=DanasPreferences.getPreferenzeSimulazioni(i+1);
			cambioSim[i]=DanasPreferences.getPreferenzeSimulazioni(i+10);
		}
		for(int i=0; i<6;i++){
			minimiRpm[i+1]=DanasPreferences.getPreferenzeSimulazioni(i*2+23);
			massimiRpm[i+1]=DanasPreferences.getPreferenzeSimulazioni(i*2+24);
		}
		rappValue=DanasPreferences.getPreferenzeSimulazioni(9)/DanasPreferences.getPreferenzeSimulazioni(8);
		rappSimValue=DanasPreferences.getPreferenzeSimulazioni(18)/DanasPreferences.getPreferenzeSimulazioni(17);
		rpmMin=DanasPreferences.getPreferenzeSimulazioni(19);
		rpmMax=DanasPreferences.getPreferenzeSimulazioni(20);
		sogliaTps=DanasPreferences.getPreferenzeSimulazioni(21);
		if(DanasPreferences.getPreferenzeSimulazioni(22)==1){
			usaOld=true;
		}else{
			usaOld=false;
		}
	}
	
	/**
	 * For each simulated gear 1..6, rpm measured in gear marcia is divided by rappValue, cambio[0]
	 * and cambio[marcia], then multiplied by rappSimValue, cambioSim[0] and cambioSim[i]. Example:
	 * rpm 10000, rappValue 2, cambio[0] 2.5 and cambio[marcia] 1 give 2000; with rappSimValue 2,
	 * cambioSim[0] 2.5 and cambioSim[i] 1.2 the entry is 12000. Slot 0 of the result stays null.
	 */
	public Double [] getMarceSimulate(int marcia, double rpm){
		Double [] R=new Double[7];
		for(int i=1;i<=6;i++){
			R[i]=(((rpm/rappValue)/cambio[0])/cambio[marcia])*rappSimValue*cambioSim[0]*cambioSim[i];
		}
		return R;
	}
	
	/**
	 * Returns {simulated rpm, simulated gear}. The measured gear is clamped to 1..6; the start
	 * gear is that gear when usaOld is set, otherwise gearPrecedente, which must then be 1..6 to
	 * index the tables. A start gear whose rpm lies strictly inside its min/max band is kept.
	 * calcolaParametriSimulazione must have run first, which setSimulazioneMarcieAttiva(true)
	 * ensures.
	 */
	public Double [] getValoriSimulati(double _rpm, double _tps, int _gear, int gearPrecedente){
		Double [] out=new Double[2];
		Double tps=_tps;
		int gear=_gear;
		Double rpm=_rpm; 
		Double rpmSim=0.;
		int gearSim=1;
		if(gear<1)gear=1;
		if(gear>6)gear=6;
		Double [] x=this.getMarceSimulate(gear, rpm);
		if(usaOld){
			gearSim=gear;
		}else{
			gearSim=gearPrecedente;
		}
		rpmSim=x[gearSim];
		try{
			if(x[gearSim]>=this.massimiRpm[gearSim] || x[gearSim]<=this.minimiRpm[gearSim]){
				// When tps exceeds sogliaTps, the lowest gear whose rpm is at or below its maximum
				// wins. Example: 14500, 12500 and 10800 for gears 1..3 with every maximum at 13000
				// pick gear 2 at 12500. If no gear qualifies, the start gear and its rpm stay.
				if(tps>sogliaTps){
					   for(int m=1;m<7;m++){
						   if(x[m]<=this.massimiRpm[m]){
							   gearSim=m;
							   rpmSim=x[m];
							   break;
						   }
					   }
				}else{
					// Otherwise the gear moves only as far as needed: up from the start gear to
					// the first gear at or below its maximum, then, if the rpm is at or below that
					// gear's minimum and the gear is above 1, down to the first lower gear m whose
					// rpm is below the minimum of gear m+1.
					rpmSim=x[gearSim];
					if(x[gearSim]>=this.massimiRpm[gearSim]){
				    for(int m=gearSim;m<7;m++){
					   if(x[m]<=this.massimiRpm[m]){
						   gearSim=m;
						   rpmSim=x[m];
						   break;
					   }
				    }	 
					}
					if(x[gearSim]<=this.minimiRpm[gearSim] && gearSim>1){
					   for(int m=gearSim-1;m>=1;m--){
						   if(x[m]<this.minimiRpm[m+1]){
							   gearSim=m;
							   rpmSim=x[m];
							   break;
						   }
					   }
					}
				}
			}
		}catch(Exception ex){
			// Any failure, such as a null table entry, is printed and the values chosen so far are
			// returned.
			ex.printStackTrace();
			System.out.println("Errore calcolo marce simulate");
		}
		out[0]=rpmSim;
		out[1]=(double)gearSim;
		return out;
	}
	
	/**
	 * Enabling reloads the parameters every time; disabling keeps the tables already loaded.
	 */
	public void setSimulazioneMarcieAttiva(boolean attivo){
		this.simulazioneMarcieAttiva=attivo;
		if(attivo)
			this.calcolaParametriSimulazione();
	}
	
	public boolean getSimulazioneMarcieAttiva(){
		return this.simulazioneMarcieAttiva;
	}
	
	public void setMostraPosizioniTabella(boolean attivo){
		this.mostraPosizioniTabella=attivo;
	}
	
	public boolean getMostraPosizioniTabella(){
		return this.mostraPosizioniTabella;
	}
	
	public void setPosizioneTabellaAttuale(int posizione){
		this.posizioneTabellaAttuale=posizione;
	}
	
	
	public int getPosizioneTabellaAttuale(){
		return this.posizioneTabellaAttuale;
	}
	
	public void setMostraMassimiMinimi(boolean attivo){
		this.mostraMassimi=attivo;
	}
	
	public boolean getMostramassimiMinimi(){
		return this.mostraMassimi;
	}
	
	public void setConfrontaDefault(boolean attivo){
		this.confrontaDefault=attivo;
	}
	
	public boolean getConfrontaDefault(){
		return this.confrontaDefault;
	}
	public void setSingoloDefault(boolean attivo){
		this.singoloDefault=attivo;
	}
	
	public boolean getSingoloDefault(){
		return this.singoloDefault;
	}
	
	public void setChiudiGiro(boolean chiudi){
		this.chiudiGiro=chiudi;
	}
	
	/**
	 * Fixed labels for the two math channels, the same for every language and bike type.
	 */
	public String getMath1Name(){
		return ("Sim.Rpm");
	}
	public String getMath2Name(){
		return ("Sim.Gear");
	}
	//data interchange functions
	public boolean isChanged(){
		return this.isChanged;
	}
	
	public ChangeType getChange(){
		return this.Change;
	}
	
	public String getChangeParameter(){
		return this.ChangeParameter;
	}

	/**
	 * Stores the change with an empty parameter and notifies listeners on the caller's thread.
	 * When the notifier is off the change is dropped entirely, isChanged included.
	 */
	public void setChange(ChangeType c){
		if (!this.NotifierEnabled)
			return;
		this.isChanged=true;
		this.Change=c;
		this.ChangeParameter="";
		notifyStateChanged();	
	}

	/**
	 * Scans sessions by ID 1..n and returns the first LAT/LONG sample of the first session with
	 * latitude data, or null when no session has any.
	 */
	public GPSPoint getPrimoPuntoGPS(){
		if (getNSessions()==0)
			return null;
		//cerco la prima sessione con dati gps
		for(int i=1;i<=getNSessions();i++){
			DanasSession sess=getSession(i);
			if (sess.getDimensioneCanale(ValueType.LAT)!=0){
				return new GPSPoint(sess.getDatoAtIndex(ValueType.LAT , 0),sess.getDatoAtIndex(ValueType.LONG,0));
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds laps from finish-line passes for sessions with IDs after startingSession, skipping
	 * sessions whose laps were set by hand. A reference lap is assigned only if none existed
	 * before the call: the first lap of the first session that yields laps. Nothing happens when
	 * startingSession is at or past the last ID.
	 */
	public void calcolaGiri(double latitudine, double longitudine, double dimensioneTraguardo, long verso, int startingSession, double tempoMinimo)
	{
		Vector<Double> elencoTempi=new Vector<Double>();
		boolean aggiuntoDefaultLap=false;//indica se in questo processo è stato cambiato il giro di referenza
		if (getDefaultLap()!=null)
			aggiuntoDefaultLap=true; //se per caso avevo già un defaultLap lo rendo "fisso" e ignorerò gli altri
		if (startingSession>=getNSessions()){
			return;
		}
		for(int j=startingSession+1;j<=getNSessions();j++){
			DanasSession sess=getSession(j);
			sess.setTempoMinimo(tempoMinimo);
			if (sess!=null && !sess.getGiriManual()){
				elencoTempi=calcolaAttraversamenti(latitudine, longitudine, dimensioneTraguardo, verso, j);
				if (chiudiGiro && sess.getDimensioneCanale(ValueType.LAT)>1){
					// With chiudiGiro, the time of the last latitude sample is appended as an
					// extra pass: start + 100 * (samples - 1) / frequency. Example: start 500 with
					// 1201 samples at frequency 10 gives 500 + 100 * 1200 / 10 = 12500.
					elencoTempi.add((sess.getTempoIniziale(ValueType.LAT)+(100*((sess.getDimensioneCanale(ValueType.LAT))-1)/sess.getFrequenzaCanale(ValueType.LAT))));
				}
				// Existing laps are discarded before new ones are created from the pass times.
				sess.removeLaps();
				sess.createLapsNew(elencoTempi, false);
				if ((aggiuntoDefaultLap==false) && (sess.getNumberOfLaps()!=0)){
					setDefaultLap(sess.getLaps().elementAt(0)); //il primo giro della prima sessione con giri diventerà il default
					aggiuntoDefaultLap=true;
				}
			}
		}
	}
	/**
	 * Sets laps by hand from times relative to the session's telemetry start. Each time gets
	 * getStartTelemetryTime() added, so 6500 with a start of 1200 becomes 7700. An unknown session
	 * ID leaves everything unchanged; otherwise old laps are removed first, and, as in
	 * calcolaGiri, a reference lap is assigned only if none existed.
	 */
	public void inserisciTempi(int session, Vector<Double> vettoreTempi)
	{
		Vector<Double> elencoTempi=new Vector<Double>();
		Vector<Double> elencoTempiOffset=new Vector<Double>();
		elencoTempiOffset=new Vector<Double>();
		boolean aggiuntoDefaultLap=false;//indica se in questo processo è stato cambiato il giro di referenza
		if (getDefaultLap()!=null)
			aggiuntoDefaultLap=true; //se per caso avevo già un defaultLap lo rendo "fisso" e ignorerò gli altri
		elencoTempi = vettoreTempi;
	
		DanasSession sess=getSession(session);
		if(sess==null){
			return;
		}
		sess.removeLaps();
		for(int i=0;i<elencoTempi.size();i++){
			elencoTempiOffset.add(elencoTempi.get(i)+sess.getStartTelemetryTime()); //aggiunge l'offset di inizio telemetria
		}
		sess.createLapsNew(elencoTempiOffset, false);
		if ((aggiuntoDefaultLap == false) && (sess.getNumberOfLaps() != 0)){
				setDefaultLap(sess.getLaps().elementAt(0)); //il primo giro della prima sessione con giri diventerà il default
				aggiuntoDefaultLap = true;
		}
	}
	/**
	 * Detects the travel direction at the finish line: walks the session's GPS points in order,
	 * skips points slower than velocitaMinima / 1.85 (37 gives 20), and at the first pass found
	 * between a point and the next, or else the one after, returns that segment's heading from
	 * calcolaVerso in degrees. Returns -1 when no pass is found. The session ID must exist, as the
	 * session is used without a null check.
	 */
	public double calcolaVersoAutomatico(double latitudine, double longitudine, double dimensioneTraguardo, int velocitaMinima, int numeroSessione)
	{
		double verso=0;
		double vel=0;
		vel = velocitaMinima/1.85;
		DanasSession sess = getSession(numeroSessione);
		int dimensione=sess.getDimensioneCanale(ValueType.LAT);
		for(int i=0;i<dimensione;i++){
			if((sess.getPointAtIndex(i).getSpeed())<vel) 
				continue;
			if((i+1)<dimensione){
				if (traguardoAttraversato(sess.getPointAtIndex(i), sess.getPointAtIndex(i+1), latitudine, longitudine, dimensioneTraguardo, -1)){
					verso=calcolaVerso(sess.getPointAtIndex(i), sess.getPointAtIndex(i+1));
					if(verso!=-1){
						return verso;
					}
				}else{
					if((i+2)<dimensione && traguardoAttraversato(sess.getPointAtIndex(i), sess.getPointAtIndex(i+2), latitudine, longitudine, dimensioneTraguardo, -1) ){
						verso=calcolaVerso(sess.getPointAtIndex(i), sess.getPointAtIndex(i+2));
						if(verso!=-1){
							return verso;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Heading from start to stop in degrees 0..360, measured from the positive x direction toward
	 * positive latitude difference, with longitudes passed through Mappa2D.convertiX as in
	 * traguardoAttraversato. The atan2 result is turned into degrees using 3.14 for pi, then
	 * shifted into 0..360 by adding 360 and taking the remainder. Example: a move straight toward
	 * higher latitude gives atan2 = 1.5708, about 90.05 degrees.
	 */
	public double calcolaVerso(GPSPoint start, GPSPoint stop)
	{
		double y=stop.getLat()-start.getLat();
		double x=Mappa2D.convertiX(stop.getLon(),stop.getLat())-Mappa2D.convertiX(start.getLon(),start.getLat());
		double angolo=360+((180/3.14)*Math.atan2(y,x));
		angolo=angolo%360;
		return angolo;
	}
	
	/**
	 * Decides whether the move from start to stop passes the line centred at (latitudine,
	 * longitudine); dimensione is in the same converted units as the shifted coordinates, in which
	 * the centre becomes the origin.
	 */
	public boolean traguardoAttraversato(GPSPoint start, GPSPoint stop, double latitudine, double longitudine, double dimensione, long verso)
	{
		
		//the longitude is converted taking into account the latitude
		
		double ya=start.getLat()-latitudine;
		double xa=Mappa2D.convertiX(start.getLon(),start.getLat())-Mappa2D.convertiX(longitudine,latitudine); //converted coordinates
		double yb=stop.getLat()-latitudine;
		double xb=Mappa2D.convertiX(stop.getLon(),stop.getLat())-Mappa2D.convertiX(longitudine,latitudine); //converted coordinates
		// With verso other than -1, the move's heading must be within 45 degrees of verso,
		// wrap-around included: 350 against 10 gives a difference of 340, which is accepted, while
		// 100 against 10 gives 90 and is rejected.
		if(verso!=-1){
			double angolo=360+((180/3.14)*Math.atan2(yb-ya, xb-xa));
			angolo=angolo%360;
			double deltaAngolo=Math.abs(angolo-verso);
			if(deltaAngolo>45 && deltaAngolo<315){
				return false;
			}
		}
		// Two identical points never count as a pass, which also keeps the denominator below from
		// being zero.
		if(start.getLat()==stop.getLat() && start.getLon()==stop.getLon()){
			return false;
		}
		// (x0, y0) is the foot of the perpendicular from the centre onto the line through both
		// points: the cross product xa*yb - xb*ya times the normal (yb - ya, xa - xb), over the
		// squared segment length. It counts when that foot lies in the segment's bounding box, is
		// not the start point, and is within dimensione of the centre. Example: points (-1, 1) and
		// (1, 1) give cross -2, length 4, foot (0, 1), so the pass counts when dimensione is at
		// least 1.
		double numParziale=xa*yb-xb*ya;
		double numParzialex=yb-ya;
		double denominatore=(xa-xb)*(xa-xb)+(ya-yb)*(ya-yb);
		double numParzialey=xa-xb;
		double x0=numParziale*numParzialex/denominatore;
		double y0=numParziale*numParzialey/denominatore;
		if(!((xa>=x0 && x0>=xb) || (xa<=x0 && x0<=xb)) || !((ya>=y0 && y0>=yb) || (ya<=y0 && y0<=yb)) || (xa==x0 && ya==y0))
			return false;
		if (Math.sqrt(x0*x0+y0*y0)<= dimensione)
			return true;
		else
			return false;
	}
       
	/**
	 * Collects interpolated pass times for one session, or null for an ID outside
	 * 1..getNSessions(). From the third sample on, it tests the segment ending at sample i, then
	 * the wider one starting at sample i-2; sample i is tested only while i+1 is inside the data,
	 * and the wider test also needs i+2 inside.
	 */
	public Vector<Double> calcolaAttraversamenti(double latitudine, double longitudine, double dimensioneTraguardo, long verso, int numeroSessione)
	{
		Vector<Double> elencoTempi=new Vector<Double>();		
		DanasSession sess;
		if (!(numeroSessione <=getNSessions() && numeroSessione>0))
			return null;
		sess=getSession(numeroSessione);
		int dimensione=sess.getDimensioneCanale(ValueType.LAT);
		for(int i=2;i<dimensione;i++){
			if((i+1)<dimensione){
				if (traguardoAttraversato(sess.getPointAtIndex(i-1), sess.getPointAtIndex(i), latitudine, longitudine, dimensioneTraguardo, verso)){
					elencoTempi.add(calcolaTempo(sess.getPointAtIndex(i-1), sess.getPointAtIndex(i), latitudine, longitudine, dimensioneTraguardo, verso));
					// After a pass, the index jumps so the next tested segment ends three samples
					// later (two here plus the loop increment), which keeps segments sharing
					// points with this pass out of the test. Example: a pass found at i = 10
					// resumes at i = 13.
					i=i+2;
				}else{
					if((i+2)<dimensione && traguardoAttraversato(sess.getPointAtIndex(i-2), sess.getPointAtIndex(i), latitudine, longitudine, dimensioneTraguardo, verso) ){
						elencoTempi.add(calcolaTempo(sess.getPointAtIndex(i-2), sess.getPointAtIndex(i), latitudine, longitudine, dimensioneTraguardo, verso));
						// After a pass found on the wider segment, the jump is one sample longer:
						// a pass at i = 10 resumes at i = 14.
						i=i+3;
					}
				}
			}
		}
		return elencoTempi;
	}
	
	/**
	 * Interpolates the pass time linearly between the two samples' telemetry times. The
	 * perpendicular foot is computed as in traguardoAttraversato but from raw longitude
	 * differences, without Mappa2D.convertiX.
	 */
	public double calcolaTempo(GPSPoint start, GPSPoint stop, double latitudine, double longitudine, double dimensione, long verso)
	{
		double ya=start.getLat()-latitudine;
		double xa=start.getLon()-longitudine;
		double yb=stop.getLat()-latitudine;
		double xb=stop.getLon()-longitudine;
		double numParziale=xa*yb-xb*ya;
		double numParzialex=yb-ya;
		double denominatore=(xa-xb)*(xa-xb)+(ya-yb)*(ya-yb);
		double numParzialey=xa-xb;
		double x0=numParziale*numParzialex/denominatore;
		double y0=numParziale*numParzialey/denominatore;
		double deltaAB;
		double delta0;
		// The fraction travelled is measured along whichever axis changes more. Example: start at
		// time 1000 with y -0.0002, stop at time 1010 with y 0.0002 and the foot at y 0 give a
		// fraction of 0.5 and a time of 1005.
		if (Math.abs(yb-ya)>Math.abs(xb-xa))
			{deltaAB=Math.abs(yb-ya);
			 delta0=Math.abs(y0-ya);
			}
		else
			{deltaAB=Math.abs(xb-xa);
			 delta0=Math.abs(x0-xa);
			}
			
		double deltaTempo=(stop.getTelemetry_time()-start.getTelemetry_time())*(delta0)/deltaAB;
		return (start.getTelemetry_time()+deltaTempo);
	}	
	
	/**
	 * Always stores the change, even with the notifier disabled; notifyStateChanged then skips the
	 * listeners, so isChanged stays true until a later notification resets it.
	 */
	public void setChange(ChangeType c, String cp){	
		this.isChanged=true;
		this.Change=c;
		if (cp==null)
			this.ChangeParameter="";
		else
			this.ChangeParameter=cp;
		notifyStateChanged();
	}
	
	/**
	 * Utility function to return the number of selected laps over all sessions.
	 * If no session is selected, 0 will be returned; if no laps are selected, also 0 will be returned.
	 * @return the number of selected laps over all sessions or 0 if no session or no lap is selected
	 */
	public int getNumberSelectedLaps()
	{
		int giriSelezionati=0;
		for(int i=1;i<=getNSessions();i++)
		{
			if (getSession(i).isSelected())
			{
				for(int j=1;j<=getSession(i).getNumberOfLaps();j++)
				{
					if (getSession(i).getLap(j).getSelected())
						giriSelezionati++;
				}
			}
		}
		return giriSelezionati;
	}
	
	/**
	 * Utility function to return the number of selected sessions over all sessions.
	 * If no session is selected, 0 will be returned
	 * @return the number of selected sessions over all sessions or 0 if no session is selected
	 */
	public int getNumberSelectedSessions()
	{
		int sessioniSelezionate=0;
		for(int i=1;i<=getNSessions();i++)
		{
			if (getSession(i).isSelected())
				sessioniSelezionate++;
		}
		return sessioniSelezionate;
	}
	
	/**
	 * Utility function to know if one or more sessions have a channel of given type
	 */
	public void ricalcolaCanaliPresenti()
	{
		// Slot i is set when any session uses ValueType.values()[i]; only the first
		// MeasuresUtil.getNumeroCurve() types are checked, and sessions are read by IDs 1..n.
		for(int i=0;i<MeasuresUtil.getNumeroCurve();i++){
			this.canaliPresenti[i]=false;
		}
		for(int i=0;i<MeasuresUtil.getNumeroCurve();i++){
			for(int s=0;s<this.getNSessions();s++){
				if(this.getSession(s+1).isCanaleUsato(ValueType.values()[i]))
					this.canaliPresenti[i]=true;
			}
		}
	}
	
	/**
	 * Reflects the last ricalcolaCanaliPresenti call; adding or removing sessions here does not
	 * refresh it.
	 */
	public boolean getCanalePresente(ValueType vt){
		return this.canaliPresenti[vt.ordinal()];
	}
	
	/**
	 * Refreshes tables and viewers and notifies a goal change, if split calculation is enabled.
	 */
	public void ricalcolaValoriGiri(){
		if(calcolaSplit==false)
			return;
		TableWindow.refreshAll();
		SessionViewer.refreshAll();
		this.setChange(ChangeType.SET_GOAL);		
	}
	/**
	 * Recomputes times and distances for every session, then refreshes every table window and
	 * session viewer before notifying REFRESH_ALL, so listeners run after the views are refreshed.
	 */
	public void aggiornaOffset(){
		this.calcolaSpaziPercorsiSessioni(0);
		System.out.println("refresh all table 2");
		TableWindow.refreshAll();
		SessionViewer.refreshAll();
		this.setChange(ChangeType.REFRESH_ALL);
	}
	/**
	 * Adds one split per lap for sessions with IDs after startingSession: the first pass time
	 * strictly between the lap's start and end. Example: a lap from 3000 to 12000 with passes at
	 * 2500, 7000 and 14000 gets 7000.
	 */
	public void calcolaSplit(double latitudine, double longitudine, double dimensioneTraguardo, long verso,int startingSession)
	{
		Vector<Double> elencoTempi=new Vector<Double>();
		boolean aggiuntoSplit=false;
		if (startingSession>getNSessions()){
			return;
		}
		for(int j=startingSession+1;j<=getNSessions();j++)
		{
			DanasSession sess=getSession(j);
			if (sess!=null)
			{
				elencoTempi=calcolaAttraversamenti(latitudine, longitudine, dimensioneTraguardo, verso, j);
				for(int l=1;l<=sess.getNumberOfLaps();l++)
				{
					DanasLap lap=sess.getLap(l);
					aggiuntoSplit=false;
					for(int t=0;t<elencoTempi.size();t++)
					{
						if (elencoTempi.get(t)>lap.getStart() && elencoTempi.get(t)<lap.getEnd())
						{
							lap.addSplit(elencoTempi.get(t));
							aggiuntoSplit=true;
							break; //esco dal ciclo appena leggo il tempo!
						}	
					}
					// A lap with no pass inside gets a null entry, so each call appends exactly
					// one entry per lap and split number n keeps the same position in every lap.
					if (aggiuntoSplit==false)
						lap.addSplit(null);
				}
			}
			
		}
	}
	
	/**
	 * Clears the splits of every lap in every session; no change is notified here.
	 */
	public void rimuoviAllSplit()
	{
		for(int j=1;j<=getNSessions();j++)
		{
			DanasSession sess=getSession(j);
			if (sess!=null)
			{
				for(int l=1;l<=sess.getNumberOfLaps();l++)
				{
					DanasLap lap=sess.getLap(l);
					lap.removeAllSplit();
				}
			}
		}
	}
		
	/**
	 * Removes every lap, refreshes tables and viewers, then clears the reference lap, which sends
	 * SET_REF_LAP before the final SET_GOAL.
	 */
	public void removeAllLaps()
	{
		for(int j=1;j<=getNSessions();j++)
		{
			DanasSession sess=getSession(j);
			sess.removeLaps();
		}
		System.out.println("refresh all table 3");
		TableWindow.refreshAll();
		SessionViewer.refreshAll();
		setDefaultLap(null);
		this.setChange(ChangeType.SET_GOAL);
	}

		
	/**
	 * Listeners are kept in registration order; the same listener added twice is called twice.
	 */
	public void addChangeListener(ChangeListener l)
	{
		synchronized (this.listeners)
		{
			this.listeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l)
	{
		synchronized (this.listeners)
		{
			this.listeners.remove(l);
		}
	}
	
	public boolean getEnableNotifier(){
		return NotifierEnabled;
	}
	
	/**
	 * Only toggles the flag; a change dropped while disabled is not replayed when notification is
	 * enabled again.
	 */
	public void enableNotifier(){
		NotifierEnabled=true;
	}
	
	public void disableNotifier(){
		NotifierEnabled=false;
	}
	
	/**
	 * Creates one ChangeEvent with this singleton as source and calls each listener in
	 * registration order on the caller's thread while holding the list lock; isChanged is reset
	 * only after the last listener returns, so a listener that throws leaves it true.
	 */
	private void notifyStateChanged()
	{
		if (!this.NotifierEnabled)
			return;
		ChangeEvent e=new ChangeEvent(this);
		synchronized (this.listeners)
		{
			for(ChangeListener l:this.listeners)
			{
				l.stateChanged(e);
			}
		}
		this.isChanged=false;
	}
	
	/*
	 * Sets the reference session and notifies the change
	 */
	public void setDefaultSession(DanasSession defaultSession)
	{
		if (this.DanasSessions.size() == 0) {
			this.defaultSession = null;
		}
		this.defaultSession = defaultSession;

		this.setChange(ChangeType.SET_REF_SESSION);
	}
	
	public DanasSession getDefaultSession()
	{
		return this.defaultSession;
	}
	
	/*
	 * Composition
	 */
	public Vector<DanasSession> getSessions()
	{
		
		// Returns the live Vector; changes made through it bypass the change notifications.
		return this.DanasSessions;
	}
	
	/**
	 * Linear search by ID, not by position; null when no session has that ID.
	 */
	public DanasSession getSession(int sessionID)
	{
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			if (this.DanasSessions.get(i).getSessionID()== sessionID)
				return this.DanasSessions.get(i);		
		}
		
		return null;
	}
	
	/**
	 * Linear search by exact name; returns the first match or null.
	 */
	public DanasSession getSession(String sessionName)
	{
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			if (this.DanasSessions.get(i).getSessionName().equals(sessionName))
				return this.DanasSessions.get(i);		
		}
		
		return null;
	}
	
	/**
	 * Appends without assigning an ID, so the caller must give the session the next ID for the
	 * 1..n lookups to reach it. Fires NEW_DATA.
	 */
	public void addSession(DanasSession newSession)
	{
		this.DanasSessions.add(newSession);
		this.setChange(ChangeType.NEW_DATA);
	}
	
	/**
	 * Stops the shared analysis helper first, removes the session with that ID, then renumbers the
	 * rest to 1..n, renames them Session1, Session2 and so on, and updates each settings object's
	 * ID. Example: removing ID 2 from IDs 1, 2, 3 turns the old ID 3 into ID 2 named Session2. No
	 * change is notified.
	 */
	public void removeSession(int sessionID)
	{
		gda.stop();
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			if (this.DanasSessions.get(i).getSessionID() == sessionID){
				this.DanasSessions.removeElementAt(i);
			}		
		}
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			this.DanasSessions.get(i).setSessionID(i+1);
			this.DanasSessions.get(i).getSessionSettings().setSessionID(i+1);
			this.DanasSessions.get(i).setSessionName("Session"+(i+1));
		}
	}
	
	/**
	 * All given IDs refer to the numbering before the call, because renumbering happens only after
	 * every removal. This variant renumbers IDs and names but leaves the settings objects' IDs as
	 * they were.
	 */
	public void removeSession(Vector<Integer> sessionID)
	{
		gda.stop();
		for (int j=0; j<sessionID.size(); j++)
		{
			for (int i=0; i<this.DanasSessions.size(); i++)
			{
				if (this.DanasSessions.get(i).getSessionID() == sessionID.get(j)){
					this.DanasSessions.removeElementAt(i);
				}		
			}
		}
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			this.DanasSessions.get(i).setSessionID(i+1);
			this.DanasSessions.get(i).setSessionName("Session"+(i+1));
		}
		
	}
	
	/**
	 * Same steps as the ID variant, matching sessions by name.
	 */
	public void removeSession(String sessionName)
	{
		gda.stop();
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			if (this.DanasSessions.get(i).getSessionName().equals(sessionName))
				this.DanasSessions.removeElementAt(i);		
		}
		for (int i=0; i<this.DanasSessions.size(); i++)
		{
			this.DanasSessions.get(i).setSessionID(i+1);
			this.DanasSessions.get(i).getSessionSettings().setSessionID(i+1);
			this.DanasSessions.get(i).setSessionName("Session"+(i+1));
		}
	}
	
	/**
	 * Stops the analysis helper, clears the reference lap without an event and the reference
	 * session, empties the list, then sends a single REMOVE_DATA.
	 */
	public void removeAllSessions()
	{
		gda.stop();
		setDefaultLapNull();
		defaultSession=null;
		this.DanasSessions.clear();
		this.setChange(ChangeType.REMOVE_DATA);
	}
	
	/**
	 * Funzione interna per azzerare tutti i dati
	 */
	private void removeAllSessions2(){
		setDefaultLap(null);
		this.DanasSessions.clear();
	}
	
	public int getNSessions()
	{
		return this.DanasSessions.size();		
	}
	
	/**
	 * Each session is selected through select2 and one SEL_ALL_SESSION is sent after the loop; the
	 * other three bulk selectors follow the same pattern with their own change type.
	 */
	public void selectAllSessions(){
		for (int i=0;i<this.DanasSessions.size();i++)
		{	
			this.DanasSessions.get(i).select2();
		}
		this.setChange(ChangeType.SEL_ALL_SESSION);
	}
	
	public void deselectAllSessions(){
		for (int i=0;i<this.DanasSessions.size();i++)
		{	
			this.DanasSessions.get(i).deselect2();
		}
		this.setChange(ChangeType.DESEL_ALL_SESSION);
	}
	
	public void selectAllLaps(){
		for(DanasSession ds:DanasSessions){
			for(DanasLap dl:ds.getLaps()){
				dl.setSelected2(true);
			}
		}
		this.setChange(ChangeType.SEL_ALL_LAP);
	}
	
	public void deselectAllLaps(){
		for(DanasSession ds:DanasSessions){
			for(DanasLap dl:ds.getLaps()){
				dl.setSelected2(false);
			}
		}
		this.setChange(ChangeType.DESEL_ALL_LAP);
	}
	
	/**
	 * This function retrieves geographical coordinates of the bounds of the GPS points
	 * of all selected sessions.<br>
	 * <br>
	 * The order of the results is always:<br>
	 * <ol>
	 * <li>North</li>
	 * <li>East</li>
	 * <li>South</li>
	 * <li>West</li>
	 * </ol>
	 * @return null if no selected session has GPS data
	 */
	
	//serve per delimitare il contenitore del grafico!!!
	public GPSPoint[] getGPSBound()
	{
		GPSPoint north=null;
		GPSPoint south=null;
		GPSPoint east=null;
		GPSPoint west=null;
		double latitudine=0;
		double longitudine=0;
		int indice=-1;
		boolean noGps=true; //nessun gps sulle sessioni selezionate
		// Only selected sessions with latitude data count. The four extremes start as separate
		// copies of the first sample found; latitude decides north and south, Mappa2D.convertiX
		// decides east and west, and fresh GPSPoint copies are returned at the end.
		for(DanasSession s:DanasSessions){
			if(s.isSelected()==false ||  s.getDimensioneCanale(ValueType.LAT)==0)
				continue;
			noGps=false;
			for(indice=0;indice<s.getDimensioneCanale(ValueType.LAT);indice++){
				latitudine=s.getDatoAtIndex(ValueType.LAT, indice);
				longitudine=s.getDatoAtIndex(ValueType.LONG, indice);
				if (north==null)
					{north=new GPSPoint(latitudine, longitudine);}
				if (south==null)
					{south=new GPSPoint(latitudine, longitudine);}
				if (east==null)
					{east=new GPSPoint(latitudine, longitudine);}
				if (west==null)
					{west=new GPSPoint(latitudine, longitudine);}
			
				//controllo dei valori
				
				if (latitudine>north.getLat())
					{north.setLat(latitudine);
					 north.setLon(longitudine);
					}
			
				if (latitudine<south.getLat())
					{ south.setLat(latitudine);
					  south.setLon(longitudine);
					}
			
				if (Mappa2D.convertiX(longitudine, latitudine)>Mappa2D.convertiX(east.getLon(), east.getLat()))
					{east.setLat(latitudine);
					 east.setLon(longitudine);
					}
			
				if (Mappa2D.convertiX(longitudine, latitudine)<Mappa2D.convertiX(west.getLon(), west.getLat()))
					{west.setLat(latitudine);
					 west.setLon(longitudine);
					}
			}
		}
		if(noGps)
			return null;
		GPSPoint [] estremi=new GPSPoint[4];
		estremi[0]=new GPSPoint(north.getLat(), north.getLon());
		estremi[1]=new GPSPoint(east.getLat(), east.getLon());
		estremi[2]=new GPSPoint(south.getLat(), south.getLon());
		estremi[3]=new GPSPoint(west.getLat(), west.getLon());
		return estremi;	
	}
	
	//funzioni utilizzate nella tabella
	
	/*
	 * ritorna il miglior giro fra tutte le sessioni (o solo le selezionate)
	 * utilizzando getBestLap(SelectionFlag f) di DanasSession
	 */
	public DanasLap getBestLap(SelectionFlag f){
		DanasLap d = null;
		if(f.equals(SelectionFlag.ALL)){
			for(DanasSession ds:getSessions()){
				if(d==null){ 
					d = ds.getBestLap(f);
				}else{
					if(d!=null && ds.getBestLap(f)!=null && ((ds.getBestLap(f)).getDuration())<(d.getDuration())){
						d = ds.getBestLap(f);
					}
				}
			}
			return d;
		}else if(f.equals(SelectionFlag.SELECTED)){
			for(DanasSession ds:getSessions()){
				if(d==null && ds.isSelected()){ 
					d = ds.getBestLap(f);
				}else{
					if(d!=null && ds.getBestLap(f)!=null && ((ds.getBestLap(f)).getDuration())<(d.getDuration())&&ds.isSelected()){
						d = ds.getBestLap(f);
					}
				}
			}
			return d;
		}else{
			return null;
		}
	}
	
	/**
	 * With no best lap returns 0; if the best lap has no splits, returns its duration; otherwise
	 * sums, for each split number of the best lap, the fastest time of that split over all
	 * sessions, times 10. Example: fastest splits 2500, 3100 and 2900 give (2500 + 3100 + 2900) *
	 * 10 = 85000.
	 */
	public double getIdealTime(SelectionFlag f){
		DanasLap lap = this.getBestLap(f);
		if(lap == null)
			return 0;
		int numSplit = lap.getNSplit();
		if (numSplit==0)
			return lap.getDuration();
		double ideal=0;
		for(int i=1;i<=numSplit;i++){
			ideal=ideal+(getBestLapSplit(i, f).getSplitTime(i)*10);
		}	
		return ideal;
	}
	
	/**
	 * Same selection rule as getBestLap, comparing getSplitTime(numeroSplit) instead of lap
	 * duration.
	 */
	public DanasLap getBestLapSplit(int numeroSplit,SelectionFlag f){
		DanasLap d = null;
		if(f.equals(SelectionFlag.ALL)){
			for(DanasSession ds:getSessions()){
				if(d==null){ 
					d=ds.getBestLapSplit(numeroSplit,f);
				}else{
					if(d!=null && ds.getBestLapSplit(numeroSplit,f)!=null && ((ds.getBestLapSplit(numeroSplit,f)).getSplitTime(numeroSplit)<(d.getSplitTime(numeroSplit)))){
						d=ds.getBestLapSplit(numeroSplit,f);
					}
				}
			}
			return d;
		}else if(f.equals(SelectionFlag.SELECTED)){
			for(DanasSession ds:getSessions()){
				if(d==null && ds.isSelected()){ 
					d=ds.getBestLapSplit(numeroSplit,f);
				}else{
					if(d!=null && ds.getBestLapSplit(numeroSplit,f)!=null && ((ds.getBestLapSplit(numeroSplit,f)).getSplitTime(numeroSplit)<(d.getSplitTime(numeroSplit))) && ds.isSelected()){
						d=ds.getBestLapSplit(numeroSplit,f);
					}
				}
			}
			return d;
		}else{
			return null;
		}
	}
	
	/**
	 * SELECTED averages the durations of selected laps in selected sessions and gives 0 when there
	 * are none; ALL averages every lap; any other flag gives -1. Example: selected laps of 90000
	 * and 92000 give 91000.
	 */
	public double getAvgLap(SelectionFlag f){
		double avgTime=0;
		int c=0;
		if(f.equals(SelectionFlag.SELECTED)){
			for(DanasSession dss:getSessions()){
				if(dss.isSelected()){
					for(DanasLap dl:dss.getLaps()){
						if(dl.getSelected()){
							c++;
							avgTime=avgTime+dl.getDuration();
						}
					}
				}
			}
			return c==0 ? 0 : (avgTime/c);
		}else{
			avgTime=0;
			c=0;
			if(f.equals(SelectionFlag.ALL)){
				for(DanasSession dss:getSessions()){
					for(DanasLap dl:dss.getLaps()){
						c++;
						avgTime=avgTime+dl.getDuration();
					}
				}
				return avgTime/c;
			}
		}
		return -1;
		
	}
	
	/**
	 * One analysis helper shared by the class; it is stopped before any session removal and asked
	 * by the two methods below to refresh the session and lap viewers.
	 */
	private static DanasGenericDataAnalysys gda=new DanasGenericDataAnalysys();
	public void forzaAggiornamentoSessionViewer(){
		gda.forzaAggiornamentoSess();
	}
	public void forzaAggiornamentoLapViewer(){
		gda.forzaAggiornamentoLap();
	}
	
	
	/**
	 * Clears the analysed-channel state of every lap; the next method does the same for sessions.
	 */
	public void azzeraCanaliAnalizzatiGiri(){
		for(DanasSession s:getSessions()){
			for(DanasLap l:s.getLaps()){
				l.azzeraCanaliAnalizzati();
			}
		}
	}
	
	public void azzeraCanaliAnalizzatiGiriSessioni(){
		for(DanasSession s:getSessions()){
			s.azzeraCanaliAnalizzati();
		}
	}
	
	
//	Getters & Setters
	public void setDefaultSettingsFile(String defaultSettingsFile) {
		DefaultSettingsFile = defaultSettingsFile;
	}
	public String getDefaultSettingsFile() {
		return DefaultSettingsFile;
	}
	public void setCircuitName(String circuitName){
		CircuitName = circuitName;
	}
	public String getCircuitName() {
		return CircuitName;
	}

	public void setCircuitoImportato(Circuit c){
		this.circuitoImportato=c;
	}
	
	public Circuit getCircuitoImportato(){
		return this.circuitoImportato;
	}
	
	public void setCircuitoNuovo(boolean nuovo){
		this.circuitoNuovo=nuovo;
	}
	
	public boolean getCircuitoNuovo(){
		return this.circuitoNuovo;
	}
	
	public void setCircuitoDiverso(boolean diverso){
		this.circuitoDiverso=diverso;
	}
	
	public boolean getCircuitoDiverso(){
		return this.circuitoDiverso;
	}
	
	public void setGPSOffset(int gPSOffset) {
		GPSOffset = gPSOffset;
	}
	
	public int getGPSOffset() {
		return GPSOffset;
	}
	
	
	/**
	 * Writes all sessions, or only selected ones, as $-tagged text lines. The header has a $TIPO
	 * line listing each bike type once in first-seen order, $BEST with the shortest best-lap
	 * duration cast to int, and $DIST with the summed GPS distance divided by 1000 to two
	 * decimals; each is written only when it has content. One block per session follows. A file
	 * that cannot be opened only prints the exception.
	 */
	public void saveDataStructure(File f, boolean onlySelected)
	{
		int best=Integer.MAX_VALUE;
		double distanza=0;
		this.percentualeSalvataggio=0;
		int valoriScritti=0;
		this.interrompiSalvataggio=false;
		try
		{
			FileOutputStream fos = new FileOutputStream(f);
			PrintStream ps= new PrintStream(fos);
			Vector <Integer> elencoTipi=new Vector<Integer>();
			int tipoAttuale=0;
			String tipoStringa="$TIPO,";
			for(DanasSession s:this.getSessions())
			{
				if((onlySelected==true) && (s.isSelected()==false))
					continue;
				tipoAttuale=s.getTipo();
				// controllo se ho inserito questo tipo di moto...
				boolean presente=false;
				// Linear scan that keeps each type once; types are compared as unboxed ints.
				for(int i=0;i<elencoTipi.size();i++){
					if (elencoTipi.get(i)==tipoAttuale){
						presente=true;
					}
				}
				if (!presente){
					elencoTipi.add(tipoAttuale);
					tipoStringa=tipoStringa+s.getTipo()+",";
				}
				DanasLap lap=s.getBestLap(SelectionFlag.ALL);
				if(lap!=null){
					int bestAttuale= (int) s.getBestLap(SelectionFlag.ALL).getDuration();
					if(bestAttuale<best)best=bestAttuale;
				}
				distanza=distanza+s.getDistanceCovered(DataType.GPS);
			}
			if(elencoTipi.size()!=0)ps.println(tipoStringa);
			if(best!=Integer.MAX_VALUE)ps.println("$BEST,"+MeasuresUtil.timeToHumanReadable(best)+",");
			if(distanza>0)ps.println("$DIST,"+MeasuresUtil.valueToHumanReadableDouble(distanza/1000, 2));
			// Counts rows for the progress value: for every session, included or not, and every
			// frequency, the sample count of the first saved channel at that frequency. Rows are
			// written only when this count is positive, so the percentage division below is
			// defined.
			int numeroValori=0;
			for(DanasSession s:this.getSessions())
			{
				for(FrequenzeDisponibili frequenza:FrequenzeDisponibili.values()) //ciclo tutte le frequenze disponibili
				{
					DanasDataStructureConstants.ValueType primoCanaleFrequenza=null;
					for(ValueType vt:ValueType.values()) //cerco un canale con quella frequenza
					{
						if(MeasuresUtil.isTipoDaSalvare(vt)==false) //se non lo devo salvare torno
							continue;
						if(s.getFrequenzaCanale(vt)==frequenza.frequenza()) //controllo che appartenga alla stessa frequenza
						{
							primoCanaleFrequenza=vt;
							break;
						}
					}
					if(primoCanaleFrequenza!=null) //se l'ho trovato conto i valori da salvare
					{
						numeroValori=numeroValori+s.getDimensioneCanale(primoCanaleFrequenza);
					}
				}
			}
			for(DanasSession s:this.getSessions())
			{
				if(this.interrompiSalvataggio==true)
					break;
				if((onlySelected==true) && (s.isSelected()==false))
					continue;
				ps.println("$NEW SESSION");
				ps.println("$PILOTA,"+s.getPilota()+",");
				ps.println("$TIPO,"+s.getTipo()+",");
				ps.println(s.getStringaSettaggiCanali());
				ps.println(s.getStringaSettaggiBase());
				// Date as day, month and year, each zero-padded to two digits: the month adds 1 to
				// the zero-based getMonth, and the year is getYear() + 1900 - 2000.
				if(s.getDate()!=null)ps.println("$DATE,"+String.format("%02d%02d%02d",s.getDate().getDate(),s.getDate().getMonth()+1,s.getDate().getYear()+1900-2000));
				if(s.hasVideo())
				{
					ps.println("$VIDEO,"+s.getVideoFilename());
					ps.println("$OFFSET_VIDEO,"+s.getOffsetVideoSessione());
				}
				ps.println("$FUSO,"+s.getFusoSessione());
				// Colour as three zero-padded components: red 255, green 0, blue 128 gives
				// 255000128.
				ps.println("$SESSION_COLOR,"+String.format("%03d%03d%03d",s.getColor().getRed(),s.getColor().getGreen(),s.getColor().getBlue()));
				if(s.getNotes().equals("")==false){
					String fnote=s.getNotes();
					// Notes stay on one line and cannot start a tag: '$' becomes a space and every
					// line-break character becomes '#', so a CR LF pair turns into "##".
					fnote=fnote.replace('$', ' ');
					fnote=fnote.replace('\n', '#');
					fnote=fnote.replace('\r', '#');
					ps.println("$NOTE,"+fnote);
				}
				// Ten math formulas, each followed by ';', on a single line.
				String formula="$FORMULE,";
				for(int i=0;i<10;i++){
					formula=formula+s.getFormulaMath(i)+";";
				}
				ps.println(formula);
				for(FrequenzeDisponibili frequenza:FrequenzeDisponibili.values()) //ciclo tutte le frequenze disponibili
				{
					String fraseCanali=s.getStringaCanaliAtFrequenza(frequenza.frequenza());
					if(fraseCanali!=null)
					{
							ps.println(fraseCanali);
					}
				}
				
				// GPS block, written only when the GPS speed channel has a frequency: one line per
				// latitude sample at time start - offsetGPS + i * 100 / frequency. Example: start
				// 1500, offsetGPS 1000 and frequency 10 give times 500, 510, 520. Longitude,
				// speed, time and altitude are read at the same index, so they must be at least as
				// long as latitude.
				if (s.getFrequenzaCanale(ValueType.VEL_GPS)!=0)
				{
					ArrayDouble latitudine =s.getAllValueData(ValueType.LAT, false);
					ArrayDouble longitudine = s.getAllValueData(ValueType.LONG, false);
					ArrayDouble vel = s.getAllValueData(ValueType.VEL_GPS, false);
					ArrayDouble ora = s.getAllValueData(ValueType.GPS_TIME, false);
					ArrayDouble altitudine = s.getAllValueData(ValueType.ALTITUDE, false);
					double tempoIniziale=s.getTempoIniziale(ValueType.VEL_GPS)-getOffsetGps();
					double deltaT=100.0/s.getFrequenzaCanale(ValueType.VEL_GPS);
					for(int i=0; i<latitudine.size();i++)
					{
						double tempo=tempoIniziale+i*deltaT;
						ps.println(MeasuresUtil.getFraseGps(latitudine.get(i), longitudine.get(i), vel.get(i), ora.get(i), altitudine.get(i), tempo));
					}
				}
				
				// For each frequency, the first saved ValueType at that frequency sets the time
				// base and row count. A row is $VAL, the frequency, the time with three decimals,
				// then each saved channel of that frequency in ValueType order with three
				// decimals, as in $VAL,50,1234.000,12.500,0.300, ; Locale.ROOT keeps '.' as the
				// decimal separator.
				for(FrequenzeDisponibili frequenza:FrequenzeDisponibili.values()) //ciclo tutte le frequenze disponibili
				{
					DanasDataStructureConstants.ValueType primoCanaleFrequenza=null;
					for(ValueType vt:ValueType.values()) //cerco un canale con quella frequenza
					{
						if(MeasuresUtil.isTipoDaSalvare(vt)==false) //se non lo devo salvare torno
							continue;
						if(s.getFrequenzaCanale(vt)==frequenza.frequenza()) //controllo che appartenga alla stessa frequenza
						{
							primoCanaleFrequenza=vt;
							System.out.println("DEBUG: primo canale frequenza="+primoCanaleFrequenza);
							break;
						}
					}
					if(primoCanaleFrequenza!=null) //se l'ho trovato eseguo il salvataggio dei valori
					{
						double tempoIniziale=s.getTempoIniziale(primoCanaleFrequenza);
						double deltaTempo=100.0/s.getFrequenzaCanale(primoCanaleFrequenza);
						int dimensione=s.getDimensioneCanale(primoCanaleFrequenza);
						for(int i=0; i<dimensione;i++)
						{
							String frase = String.format(Locale.ROOT, "$VAL,%d,%.03f,",(int)frequenza.frequenza(),(tempoIniziale+i*deltaTempo));
							for(ValueType vt:ValueType.values())
							{
								if(MeasuresUtil.isTipoDaSalvare(vt)==false)
									continue;
								if(s.getFrequenzaCanale(vt)==frequenza.frequenza())
								{
									// A failing read is printed and that column is left out of the
									// row, so later columns of the row move one place left.
									try{
										frase=frase+String.format(Locale.ROOT, "%.3f,",s.getAllValueData(vt, false).get(i));
									}catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							valoriScritti++;
							ps.println(frase);
							// Integer share of rows written so far: 250 of 1000 gives 25.
							int attuale=100*valoriScritti/numeroValori;
							if(attuale!=percentualeSalvataggio)
								percentualeSalvataggio=attuale;
							// A stop request ends the rows of this frequency; the session loop
							// then stops before the next session.
							if(this.interrompiSalvataggio==true)
								break;
						}
					}
				}
				// Each stored IR marker becomes a $IR line with its telemetry time cast to int.
				for(DanasIRData irD:s.getAllIRData())
				{
					String vd="$IR,"+((int)irD.getTelemetry())+",";
					ps.println(vd);
				}
				// With salvaGiriAutomatici, lap boundaries are also written as $IR lines: each lap
				// start and the end of the last lap. Example: laps 1000-9000 and 9000-17500 give
				// $IR,1000, then $IR,9000, then $IR,17500.
				if(salvaGiriAutomatici){
					for(DanasLap dL:s.getLaps())
					{
						ps.println("$IR,"+(int)(dL.getStart())+",");
					}
					if(s.getLaps().size()!=0)
						ps.println("$IR,"+(int)(s.getLap(s.getLaps().size()).getEnd())+",");
				}
			}
			try
			{
				// Set to 100 before closing, after an interruption as well.
				this.percentualeSalvataggio=100;
				ps.close();
				fos.close();
			}
			catch(IOException e)
			{
				   e.printStackTrace();
			}
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	//GETYPE TRACCIATI
	public Vector <Tracciato> getTracciatoSelected(ValueType vt, boolean mono){
		Vector <Tracciato>  tr=new Vector<Tracciato>();
		for(DanasSession s:DanasSessions){
			if(s.isSelected()){
				tr.add(getTracciato(vt, s.getSessionID(), mono));
			}
		}
		return tr;
	}
	
	/**
	 * One trace per selected lap of the channel picked by index. For DELAY the reference lap
	 * itself is left out by matching defSess and defId; with no reference lap both stay -1 and no
	 * lap is excluded.
	 */
	public Vector <Tracciato>  getTracciatoSelectedLap(int index){
		int defId=-1;
		int defSess=-1;
		if(DanasDataStructure.getInstance().getDefaultLap()!=null){
			defId=DanasDataStructure.getInstance().getDefaultLap().getLapID();
			defSess=DanasDataStructure.getInstance().getDefaultLap().getSession().getSessionID();
		}
		Vector <Tracciato>  tr=new Vector<Tracciato>();
		for(DanasSession s:DanasSessions){
			if(s.isSelected()){
				for(DanasLap l:s.getLaps()){
					if(l.getSelected()){
						if(MeasuresUtil.getValueType(index)!=ValueType.DELAY || defSess!=s.getSessionID() || defId!=l.getLapID())
					        tr.add(getTracciatoLap(MeasuresUtil.getValueType(index), s.getSessionID(), l.getLapID()));
					}
				}
			}
		}
		return tr;
	}
	
	/**
	 * Same as getTracciatoSelected(vt, mono) with the channel chosen by index and mono set to
	 * true.
	 */
	public Vector <Tracciato>  getTracciatoSelected(int index){
		Vector <Tracciato>  tr=new Vector<Tracciato>();
		for(DanasSession s:DanasSessions){
			if(s.isSelected()){
				tr.add(getTracciato(MeasuresUtil.getValueType(index), s.getSessionID(), true));
			}
		}
		return tr;
	}
	
	/**
	 * Map trace for a whole session: one point per GPS sample, with x taken from latitude and y
	 * from longitude, time from the GPS speed channel, and the value of vt at its nearest sample;
	 * min and max span those values. Returns null for an unknown ID or a session without GPS speed
	 * frequency.
	 */
	public Tracciato getTracciato(ValueType vt, int sid, boolean mono){
		Tracciato tr=null;
		DanasSession s=getSession(sid);
		double [] x=null;
		double [] y=null;
		double [] t=null;
		double [] val=null;
		Color col=null;
		double min=Double.MAX_VALUE;
		double max=-Double.MAX_VALUE;
		if(s==null)
			return null;
		if(s.getFrequenzaCanale(ValueType.VEL_GPS)==0)
			return null;
		ArrayDouble gpsLon =s.getAllValueData(ValueType.LONG, false);
		ArrayDouble gpsLat =s.getAllValueData(ValueType.LAT, false);
		ArrayDouble valori=s.getAllValueDataFiltrati(vt, true);
		int dimensione=gpsLon.size();
		x=new double[dimensione];
		y=new double[dimensione];
		t=new double[dimensione];
		val=new double[dimensione];
		col=s.getColor();
		for(int i=0; i<dimensione;i++)
		{
			x[i]=gpsLat.get(i);
			y[i]=gpsLon.get(i);
			// Time of GPS sample i: channel start + i * 100 / frequency, the same spacing the save
			// routine writes.
			t[i]=s.getTempoIniziale(ValueType.VEL_GPS)+i*100/s.getFrequenzaCanale(ValueType.VEL_GPS);
			int indice=s.getIndiceAtTime(vt, t[i], BoundLap.NEAREST);
			val[i]=valori.get(indice);
			if(val[i]<min)
				min=val[i];
			if(val[i]>max)
				max=val[i];
			
		}
		tr=new Tracciato(x, y, t, val, (float)min, (float)max, col, mono,Integer.valueOf(s.getSessionID()).toString());
		return tr;
	}
	
	/**
	 * Same as getTracciato but limited to GPS samples from the first after lap start up to, not
	 * including, the last before lap end; for DELAY the lap's delays are computed first. Returns
	 * null for an unknown session or an empty range.
	 */
	public Tracciato getTracciatoLap(ValueType vt, int sid, int lid){
		Tracciato tr=null;
		DanasSession s=getSession(sid);
		DanasLap l=null;
		double [] x=null;
		double [] y=null;
		double [] t=null;
		double [] val=null;
		Color col=null;
		double min=Double.MAX_VALUE;
		double max=-Double.MAX_VALUE;
		if(s==null)
			return null;
		l=s.getLap(lid);
		if(vt==ValueType.DELAY) l.calcolaRitardi();
		ArrayDouble gpsLon =s.getAllValueData(ValueType.LONG, false);
		ArrayDouble gpsLat =s.getAllValueData(ValueType.LAT, false);
		ArrayDouble valori=s.getAllValueDataFiltrati(vt, true);
		int indiceStart=s.getIndiceAtTime(ValueType.VEL_GPS,l.getStart(),BoundLap.NEXT);
		int indiceStop=s.getIndiceAtTime(ValueType.VEL_GPS,l.getEnd(),BoundLap.PREVIOUS);
		int dimensione=indiceStop-indiceStart;
		if(dimensione<=0)
			return null;
		x=new double[dimensione];
		y=new double[dimensione];
		t=new double[dimensione];
		val=new double[dimensione];
		col=l.getColor();
		for(int i=0; i<dimensione;i++)
		{	
			x[i]=gpsLat.get(i+indiceStart);
			y[i]=gpsLon.get(i+indiceStart);
			t[i]=s.getTempoIniziale(ValueType.VEL_GPS)+(i+indiceStart)*100/s.getFrequenzaCanale(ValueType.VEL_GPS);
			int indice=s.getIndiceAtTime(vt, t[i], BoundLap.NEAREST);
				// A nearest index outside the channel leaves that point's value at 0 and keeps it
				// out of min and max.
				if(indice<0||indice>valori.size()-1)
					continue;
				val[i]=valori.get(indice);
			if(val[i]<min)
				min=val[i];
			if(val[i]>max)
				max=val[i];
			
		}
		tr=new Tracciato(x, y, t, val, (float)min, (float)max, col, true,Integer.valueOf(s.getSessionID()).toString()+"-"+Integer.valueOf(l.getLapID()).toString());
		return tr;
	}
	
	//GETTYPE CURVE SLIP ISTOGRAMMA
	public Vector <CurvaIstogramma> getCurveSelectedSessionIstogramma(ValueType vtX, ValueType vtC, boolean autoX, double minX, double maxX, boolean condizione, double limBasso, double limAlto, int step, boolean escludi, double start, double stop, boolean segment)
	{
		// One histogram per selected session over the whole session; escludi drops the first and
		// last laps as described in getCurvaIstogramma. Sessions without data are skipped and each
		// curve gets its session colour.
		Vector <CurvaIstogramma>  curve=new Vector<CurvaIstogramma>();
		CurvaIstogramma curva=null;
		for(DanasSession s:DanasSessions)
			if (s.isSelected())
			{
				curva=getCurvaIstogramma(vtX, vtC, autoX, minX, maxX, condizione, limBasso, limAlto, s.getSessionID(), 0, step, true, escludi, start, stop, segment);
				if(curva==null) continue;
				curva.setColore(s.getColor());
				curve.add(curva);
			}
		return curve;
	}

	/**
	 * One histogram per selected lap, coloured with the lap colour; laps without data are skipped.
	 */
	public Vector <CurvaIstogramma> getCurveSelectedLapIstogramma(ValueType vtX, ValueType vtC, boolean autoX, double minX, double maxX, boolean condizione, double limBasso, double limAlto, int step, double start, double stop, boolean segment){
		Vector <CurvaIstogramma>  curve=new Vector<CurvaIstogramma>();
		CurvaIstogramma curva=null;
		for(DanasSession s:DanasSessions){
			if (s.isSelected())
			{
				for(DanasLap l:s.getLaps()){
					if(l.getSelected()){
						curva=getCurvaIstogramma(vtX, vtC, autoX, minX, maxX, condizione, limBasso, limAlto, s.getSessionID(), l.getLapID(), step, false, false, start, stop, segment);
						if(curva==null) continue;
						curva.setColore(l.getColor());
						curve.add(curva);
					}
				}
			}
		}
		return curve;
	}
																	
	/**
	 * Returns the distribution of vtX as percentages over step equal-width bins, so step must be
	 * at least 1. Bounds come from the data, or from minX and maxX when autoX is false. Returns
	 * null for an unknown session or when no sample is found.
	 */
	public CurvaIstogramma getCurvaIstogramma(ValueType vtX, ValueType vtC, boolean autoX, double minX, double maxX, boolean condizione, double limBasso, double limAlto, int sessId, int lapId, int step, boolean isSessione, boolean escludiEstremi, double start, double stop, boolean selezione){
		DanasSession s=getSession(sessId);
		if(s==null)
			return null;
		double []x=null;
		double []c=null;
		double [] res=new double[step];
		double minimo=Double.MAX_VALUE;
		double massimo=-Double.MAX_VALUE;
		for(int i=0; i<res.length;i++){
			res[i]=0;
		}
		// For a whole session with escludiEstremi, more than two laps and no range selection, only
		// the laps between the first and the last are used.
		if(isSessione==true && escludiEstremi==true && s.getLaps().size()>2 && selezione==false){
			x=new double[0];
			c=new double[0];
			Vector <DanasLap> elencoGiri=s.getLaps();
			for(int i=1;i<elencoGiri.size()-1;i++){
				int lid=elencoGiri.get(i).getLapID();
				x=unisciArray(getArrayIstogramma(vtX, vtC, sessId, lid, false, 0, 0, false, condizione, limBasso, limAlto), x);
				c=unisciArray(getArrayIstogramma(vtC, vtC, sessId, lid, false, 0, 0, false, condizione, limBasso, limAlto), c);
			}
		}else{
			x=getArrayIstogramma(vtX, vtC, sessId, lapId, isSessione, start, stop, selezione, condizione, limBasso, limAlto);
			c=getArrayIstogramma(vtC,vtC, sessId, lapId, isSessione, start, stop, selezione, condizione, limBasso, limAlto);
		}
		if(x==null || x.length==0)
			return null;
		for(int i=0;i<x.length;i++){
			if(x[i]>massimo)
				massimo=x[i];
			if(x[i]<minimo)
				minimo=x[i];
		}
		if(autoX==false){
			minimo=minX;
			massimo=maxX;
		}
		// Bin width is (max - min) / step and a sample goes to bin (x - min) / width, truncated;
		// each adds 100 / sample count, so the bins sum to at most 100. Samples at or below min
		// are skipped, and those at or beyond max fall past the last bin. Example: min 0, max 100,
		// step 10 put 35 into bin 3, while 100 gives index 10 and is not counted.
		double valoreStep=(massimo-minimo)/step;
		for(int i=0;i<x.length;i++){
			if(x[i]>minimo){
					double differenza=Math.abs(x[i]-minimo);
					int indice=(int)Math.abs(differenza/valoreStep);
					if(indice<res.length){
						res[indice]+=(double)100/(double)x.length;
					}
			}
		}
		CurvaIstogramma curva=new CurvaIstogramma(minimo, massimo, res, Color.red );
		return curva;
	}
	
	/**
	 * Returns samples of vt inside a time window, optionally kept only where condition channel vtC
	 * lies in [limBasso, limAlto]. The window is the whole session, a session selection taken as
	 * times after the telemetry start or as distances turned into times in distance mode, a whole
	 * lap by its start and end, or a lap selection relative to its start time or start distance.
	 * Returns null for an unknown session or an empty window.
	 */
	public double[] getArrayIstogramma(ValueType vt, ValueType vtC,  int sid, int lid, boolean sessione, double start, double stop, boolean soloSelezione, boolean condizione, double limBasso, double limAlto){
		DanasSession s=getSession(sid);
		if(s==null)
			return null;
		double []x=null;
		double tempoInizio=0;
		double tempoFine=Double.MAX_VALUE;
		if(sessione){
			if(soloSelezione){
				if(getMainFrame().getModoSpazio()){
					tempoInizio=(s.getTimeAtSpazio(start,BoundLap.NEAREST));
					tempoFine=(s.getTimeAtSpazio(stop,BoundLap.NEAREST));
				}else{
					tempoInizio=start+s.getStartTelemetryTime();
					tempoFine=stop+s.getStartTelemetryTime();
				}
			}
		}else{
			DanasLap l=s.getLap(lid);
			if(soloSelezione){
				if(getMainFrame().getModoSpazio()){
					tempoInizio=(s.getTimeAtSpazio(start+l.getDistanzaInizio(),BoundLap.NEAREST));
					tempoFine=(s.getTimeAtSpazio(stop+l.getDistanzaInizio(),BoundLap.NEAREST));
				}else{
					tempoInizio=start+l.getStart();
					tempoFine=stop+l.getStart();
				}
			}else{
				tempoInizio=l.getStart();
				tempoFine=l.getEnd();
			}
		}
		List<Double> valori=s.getSelectionValueDataFiltrati(vt, tempoInizio, tempoFine, true);
		if(valori==null || valori.size()==0)
			return null;
		ArrayDouble valoriCondizione=s.getAllValueDataFiltrati(vtC, true);
		int indiceInizio=s.getIndiceAtTime(vt, tempoInizio, BoundLap.NEXT);
		double tempoInizioCanale=s.getTempoIniziale(vt);
		double frequenzaCanale=s.getFrequenzaCanale(vt);
		double tempo;
		double frequenzaCondizione=s.getFrequenzaCanale(vtC);
		x=new double[valori.size()];
		int n=0;
		for(int i=0; i<valori.size();i++){
			// A sample is skipped when its condition channel, read at the nearest time, lies
			// outside [limBasso,limAlto]. Skipped samples are left out of the returned array.
			// With no condition channel (frequency 0), every sample is kept.
			if(condizione==true && frequenzaCondizione!=0){
				// Time of the sample: channel start + (first index of the window + i) * 100 /
				// frequency.
				tempo=tempoInizioCanale+(i+indiceInizio)*100.0/frequenzaCanale;
				double valoreCondizione=valoriCondizione.get(s.getIndiceAtTime(vtC, tempo, BoundLap.NEAREST));
				if(valoreCondizione<limBasso || valoreCondizione>limAlto)
					continue;
				x[n++]=valori.get(i);
			}else{
				x[n++]=valori.get(i);
			}
		}
		// Trimmed to the number of samples kept.
		return Arrays.copyOf(x, n);
	}
	
	/**
	 * Concatenation with x1 first; getCurvaIstogramma passes each new lap first, so laps end up in
	 * reverse order, which does not change a histogram.
	 */
	private double[] unisciArray(double x1[], double x2[]){
		double [] res=new double[x1.length+x2.length];
		for(int i=0;i<x1.length;i++){
			res[i]=x1[i];
		}
		for(int i=0;i<x2.length;i++){
			res[i+x1.length]=x2[i];
		}
		return res;
	}
	
	//get TYPE CURVE SLIP SCATTER
	public Vector <CurvaXY> getCurvaSelectedLapXY(ValueType vtX, ValueType vtY, ValueType vtZ, int riduzione, boolean monocolore)
	{
		// Scatter data of three channels for each selected lap; laps without usable data are
		// skipped.
		Vector <CurvaXY>  cr=new Vector<CurvaXY>();
		CurvaXY curvaXY=null;
		for(DanasSession s:DanasSessions)
			if (s.isSelected())
				for(DanasLap l:s.getLaps())
					if (l.getSelected()){
						curvaXY=getCurvaLapXY(vtX, vtY, vtZ, s.getSessionID(), l.getLapID(), riduzione, monocolore);
						if(curvaXY!=null)
							cr.add(curvaXY);
					}
		return cr;
	}
	
	//GETTYPE CURVE FFT
	public Vector <Curva> getCurvaSelectedFFT(ValueType vt)
	{
		// FFT curves for the selected sessions whatever the main frame's FFT mode; null results
		// are skipped.
		Vector <Curva>  cr=new Vector<Curva>();
		Curva curva=null;
		for(DanasSession s:DanasSessions)
				if (s.isSelected())
				{		
					curva=getCurvaFFT(vt,s.getSessionID());
					if(curva!=null)
						cr.add(curva);
				}
		return cr;
	}
	
	//GETYPE CURVE
	public Vector <Curva> getCurvaSelected(ValueType vt)
	{
		// Per selected session, the FFT or the plain curve according to the main frame's FFT mode;
		// null results are skipped.
		Vector <Curva>  cr=new Vector<Curva>();
		Curva curva=null;
		for(DanasSession s:DanasSessions)
				if (s.isSelected())
				{
					if(getMainFrame().getFftMode())
						curva=getCurvaFFT(vt,s.getSessionID());
					else
						curva=getCurva(vt,s.getSessionID());
					if(curva!=null)
						cr.add(curva);
				}
		return cr;
	}					
	
	/**
	 * Lap counterpart of getCurvaSelected: one FFT or plain curve per selected lap.
	 */
	public Vector <Curva> getCurvaSelectedLap(ValueType vt)
	{
		Vector <Curva>  cr=new Vector<Curva>();
		Curva curva=null;
		for(DanasSession s:DanasSessions)
			if (s.isSelected())
				for(DanasLap l:s.getLaps())
					if (l.getSelected()){
						if(getMainFrame().getFftMode()){
							curva=getCurvaLapFFT(vt, s.getSessionID(), l.getLapID());
						}else{
							curva=getCurvaLap(vt, s.getSessionID(), l.getLapID());
						}
						if(curva!=null)
							cr.add(curva);
					}
		return cr;
	}

/**
 * Base-2 logarithm as a double; 1000 gives about 9.97.
 */
public static double log2(int N){    
	  double result = (Math.log(N)/Math.log(2));
      return result;
}

	//Creazione curve FFT
	public Curva getCurvaFFT(ValueType vt, int sid)
	{
		// Spectrum of one session's channel over the whole channel or over the main frame's FFT
		// selection, taken as distances turned into times in distance mode or as times after the
		// telemetry start otherwise. Alarm limits are passed as Double.MAX_VALUE and
		// Double.MIN_VALUE. Returns null for an unknown session, no data or an empty range.
		DanasSession s=getSession(sid);
		if(s==null)
			return null;
		if(vt==ValueType.DELAY) s.calcolaRitardiGiri();
		double []val=null;
		double []x=null;
		double []t=null;
		double []p=null;
		double []out=null;
		boolean []usa=null;
		Color col=null;
		col=s.getColor();
		ArrayDouble valori=s.getAllValueDataFiltrati(vt, true);
		if(valori==null || valori.size()==0)
			return null;
		int indiceStop;
		int indiceStart;
		if(getInstance().getMainFrame().getFftSelezione()==false){
			indiceStop=valori.size()-1;
			indiceStart=0;
		}else{
			double start;
			double stop;
			if(getInstance().getMainFrame().getContenitoreGrafico().getModoSpazio()){
				double spazio_1=getInstance().getMainFrame().getFftStart();
				double spazio_2=getInstance().getMainFrame().getFftStop();
				start=s.getTimeAtSpazio(spazio_1,BoundLap.NEAREST);
				stop=s.getTimeAtSpazio(spazio_2,BoundLap.NEAREST);
			}else{
				start=getInstance().getMainFrame().getFftStart()+s.getStartTelemetryTime();
				stop=getInstance().getMainFrame().getFftStop()+s.getStartTelemetryTime();
			}
				indiceStop=s.getIndiceAtTime(vt, stop, BoundLap.PREVIOUS);
				indiceStart=s.getIndiceAtTime(vt, start, BoundLap.NEXT);
		}
		// Reversed bounds are swapped; the stop sample itself is not included in the range.
		if(indiceStop<indiceStart){
			int c=indiceStop;
			indiceStop=indiceStart;
			indiceStart=c;
		}
		int dimensione=indiceStop-indiceStart;
		if(dimensione<=0)
			return null;
		
		int numeroPunti=dimensione;
		
		val=new double[numeroPunti];
		
		for(int i=0; i<numeroPunti;i++){
			val[i]=valori.get(i+indiceStart);
		}
		
		double []fft=Interpolatore.Complex.absFFT(val);
		
		// numero di punti in uscita: potenza di 2 successiva al numero di campioni
		double logaritmo=log2(numeroPunti);
		// Half of numeroPuntiOut becomes the bin count, and bin i sits at i / numeroPuntiOut *
		// frequency. Example: 1000 samples give floor(9.97) = 9 and 2^10 = 1024, so 512 bins; at
		// frequency 100, bin 1 is about 0.098.
		int base2=(int)logaritmo;
		int numeroPuntiOut=(int)Math.pow(2, base2+1);
		x=new double[numeroPuntiOut/2];
		out=new double[x.length];
		t=new double[x.length];
		p=new double[x.length];
		usa=new boolean[x.length];
		for(int i=0; i<numeroPuntiOut/2;i++)
		{
			out[i]=fft[i];
			t[i]=(double)i/(double)numeroPuntiOut*s.getFrequenzaCanale(vt);
			x[i]=t[i];
			p[i]=0;
			usa[i]=false;
			if(t[i]>=15 && t[i]<=15.5)
				System.out.println("DEBUG: FFT a 15 Hz ="+out[i]+" f="+t[i]+" --------------------------------");
		}
		String name=Integer.valueOf(s.getSessionID()).toString();
		if (x.length==0){
			System.out.println("Ritornato null per sessione (FFT):"+s.getSessionID());
			return null;
		}
		return(new Curva(x,t,out,col,name,p,usa,Double.MAX_VALUE,Double.MIN_VALUE));
	}
	
	/*
	 * Crea la curva dell'intera sessione per il canale richiesto
	 */
	public Curva getCurva(ValueType vt, int sid)
	{
		// Curve of a whole session; for DELAY the lap delays are computed first. Returns null for
		// an unknown session or no data.
		DanasSession s=getSession(sid);
		if(s==null)
			return null;
		if(vt==ValueType.DELAY) s.calcolaRitardiGiri();
		double []val=null;
		double []x=null;
		double []t=null;
		double []p=null;
		boolean []usa=null;
		Color col=null;
		double firstT=0;
		col=s.getColor();
		ArrayDouble valori=s.getAllValueDataFiltrati(vt, true);
		if(valori==null || valori.size()==0)
			return null;
		
		// Distance axis: sample i reads spazi at indiceInizio + i * stride, where stride =
		// (int)(100 / time resolution / channel frequency). Example: resolution 1 and frequency 10
		// give stride 10, so sample 3 reads entry indiceInizio + 30.
		List<Double> spazi=s.getValoriSpazio(); //valori per l'asse X
		x=new double[valori.size()];
		t=new double[x.length];
		val=new double[x.length];
		p=new double[x.length];
		usa=new boolean[x.length];
		firstT=s.getTempoPrimoDato();
		
		int indiceInizio=s.getIndexSpazioTempoInizio(vt);
		int indice=0;
		for(int i=0;i<valori.size();i++)
		{
			val[i]=valori.get(i);
			// Times are relative to the session's first data time; getPosizioneStechioAtTime and
			// getUsaInStechioAtTime get the absolute time back by adding firstT.
			t[i]=s.getTempoIniziale(vt)+i*100.0/s.getFrequenzaCanale(vt)-firstT;
			indice=indiceInizio+i*(int)(100.0/s.getRisoluzioneTemporale()/s.getFrequenzaCanale(vt));
			x[i]=spazi.get(indice);
			p[i]=s.getPosizioneStechioAtTime(t[i]+firstT, BoundLap.NEAREST);
			usa[i]=s.getUsaInStechioAtTime(t[i]+firstT, BoundLap.NEAREST);
		}
		String name=Integer.valueOf(s.getSessionID()).toString();
		if (x.length==0){
			System.out.println("Ritornato null per sessione:"+s.getSessionID());
			return null;
		}
		// Alarm limits for the main frame's current mode are passed to the curve.
		int modoAttuale=getInstance().getMainFrame().getModoAttuale();
		return(new Curva(x,t,val,col,name,p,usa,DanasPreferences.getAlarmHi(vt, modoAttuale),DanasPreferences.getAlarmLow(vt, modoAttuale)));
	}
	
	/**
	 * Fills the ten multi-channel names. Without a reference session the first three get
	 * translated defaults and the rest the fixed names Vuoto4 to Vuoto10; with one, all ten come
	 * from getNomeMulti for its bike type, replacing the first three.
	 */
	public void setNomiMulti(){
		nomiMulti=new String[10];
		nomiMulti[0]= Language.string("T.Acqua");
		nomiMulti[1]= Language.string("Olio");
		nomiMulti[2]= Language.string("V.Batteria");
		if(getDefaultSession()==null){
			nomiMulti[3]= "Vuoto4";
			nomiMulti[4]= "Vuoto5";
			nomiMulti[5]= "Vuoto6";	
			nomiMulti[6]= "Vuoto7";		
			nomiMulti[7]= "Vuoto8";
			nomiMulti[8]= "Vuoto9";
			nomiMulti[9]= "Vuoto10";
			return;
		}
		int moto=getDefaultSession().getSessionSettings().getTipoMoto();
		for(int i=0;i<10;i++){
			nomiMulti[i]= getNomeMulti(moto,i);
		}
	}
	
	public String getNomeMulti(int indice){
		return this.nomiMulti[indice];
	}
	

	/**
	 * Channel name from the reference session's settings, or the enum name when no reference
	 * session is set.
	 */
	public String getNomeTipo(DanasDataStructureConstants.ValueType vt){
		if(getInstance().getDefaultSession()==null)
			return vt.toString();
		return (getInstance().getDefaultSession().getSessionSettings().getNome(vt));
	}

	//costanti tipi di moto
	private final int YAMAHA=8;
	/**
	 * Bike type codes compared with getTipoMoto(); as final fields with constant initialisers they
	 * are constant variables, which lets them serve as case labels below. The numbering has gaps,
	 * such as 103, 109 and 111 to 113.
	 */
	private final int KAWASAKI=9;
	private final int SUZUKI=10;
	private final int HONDA=11;
	private final int DUCATI=12;
	private final int YAMAHA6=13;
	private final int KAWACAN=14;
	private final int BMW=15;
	private final int BMW_ABS=16;
	private final int DUCATI_1198=17;
	private final int DUCATI_1198_TC=18;
	private final int BMW_HP4=19;
	private final int BMW_HL=20;
	private final int PEDERCINI=21;
	private final int KAWA_RACE=22;
	private final int K7_1000=23;
	private final int k7M_1000=24;
	private final int k9_1000=25;
	private final int k9M_1000=26;
	private final int k8_600=27;
	private final int k8M_600=28;
	private final int MV_F3_675=29;
	private final int CBR_1000_08=30;
	private final int ZX6R_07=31;
	private final int ZX10R_08=32;
	private final int R6_06=33;
	private final int CBR600_08=34;
	private final int R1_07=35;
	private final int EMU=36;
	private final int MOTEC=37;
	private final int DUCATI_899=38;
	private final int DUCATI_1199=39;
	private final int RSV4_ABS=40;
	private final int RSV_08=41;
	private final int BMW2015=42;
	private final int BMW2015DDC=43;
	private final int R1M_2015=44;
	private final int R1_2015=45;
	private final int MOTEC_AUTO=46;
	private final int ZX10R_16=47;
	private final int CBR1000M=48;
	private final int MKE7=49;
	private final int TEST_BIKE=50;
	private final int DUCATI_1299=51;
	private final int DUCATI_1199R=52;
	private final int GMT=53;
	private final int NINJA300=54;
	private final int R62017=55;
	private final int RSV_APRC=56;
	private final int GSXR_17=57; //gsxr 2017
	private final int F3_MEK=58;
	private final int R6_MEK=59; // R6 MEK
	private final int R32017=60; //R3 2017
	private final int DUCATI_V4=61;
	private final int NINJA400=62;
	private final int R1_2018=63;
	private final int RSV4_17=64;
	private final int R1_SBK=65;
	private final int CBR_2017=66;
	private final int NINJA400WSS=67;
	private final int ZX_EWC=68;
	private final int ZX636=69;
	private final int YZF250=70; //yamaha YZF250
	private final int WSS19=71; //yamaha WSS19
	private final int R1_2020=72;
	private final int GMT94_17=73;
	private final int FREE=74;
	private final int RSV4_19=75; //RSV4 2019
	private final int BMW_19=76; //BMW 2019
	private final int R1_TECH=77;
	private final int R6_KIT=78;
	private final int GMT94=79;
	private final int IGNITECH=80;
	private final int GMT94_20=81;
	private final int DUCATI_959=82; //DUCATI PANIGALE 959
	private final int ZX10R_SBK=83; //Kawasaki ZX10R SBK
	private final int CBR1000_2020=84;
	private final int DUCATIV4S=85; //Ducati v4s
	private final int R1_SBK2=86;
	private final int DUCATI_V4_20=87;
	private final int DUCATI_V4S_20=88;
	private final int CIV20=89;
	private final int CBR1000HRC=90;
	private final int BIKE19=91;
	private final int DUCATI_V2=92;
	private final int DUCATI_V4R_19=93;
	private final int ZX10R_21=94; //Kawasaki zx10r 21
	private final int ZX10R_21RACE=95; //Kawasaki zx10r 21 race
	private final int R7_2022=96; //YAMAHA R7 2022
	private final int DUCATIV4_22=97; //Ducati v4 22
	private final int DUCATIV4S_22=98; //Ducati v4S 22
	private final int NG22=99; //NG22
	private final int RSV4_21=100; //RSV 4 2021
	private final int CBR1000HRC22=101;
	private final int RS660=102; //APRILIA RS660
	private final int DUCATIV4_23=104; //Ducati v4 23
	private final int DUCATIV4S_23=105; //Ducati v4S 23
	private final int BMW_22=106;
	private final int BMW_23=107;
	private final int BMW2018DDC=108;
	private final int CBR600_24=110;
	private final int CBR1000HRC24=114;
	private final int ZX6R_24=115; //Kawasaki ZX6R 24
	private final int R9_24=116;
	private final int DUCATIV4_25=117; //Ducati v4 25
	private final int DUCATIV4S_25=118; //Ducati v4s 25
	private final int DUCATIV4_25E=119; //Ducati v4 25E
	private final int DUCATIV4S_25E=120; //Ducati v4s 25E
	
	
	//restituisce il nome del canale multi richiesto in base al tipo di moto
	
	public String getNomeMulti(int moto, int indice)
	{
		// Label of multi channel indice (0..9) for bike type moto, chosen by one switch per index.
		// Some cases return at once, others store the label in nome for the final return. For
		// indices 3 to 9 an unlisted type gets the translated Vuoto followed by the index, for
		// example Vuoto then 5; indices outside 0..9 return the untranslated "vuoto".
		String nome= "vuoto";
		// Index 0 has only two outcomes: one label shared by six types and the usual label for all
		// others.
		if(indice==0){
			switch(moto){
			case F3_MEK:
			case R6_MEK:
			case WSS19:
			case R6_KIT:
			case BIKE19:
			case NG22:
				return Language.string("WTS");
			default:
				return Language.string("T.Acqua");
			}
		}
		if(indice==1){
			switch(moto){
			case BMW:
			case BMW_ABS:
			case BMW_HP4:
			case BMW_HL:
			case BMW2015DDC:
			case BMW_19:
			case BMW_22:
			case BMW_23:
			case BMW2018DDC:
				return Language.string("Vuoto");
			case MOTEC_AUTO:
				return Language.string("Vuoto");
			case ZX10R_16:
			case ZX_EWC:
				return Language.string("Set-1");
			case F3_MEK:
				return Language.string("YTS");
			case WSS19:
			case BIKE19:
			case NG22:
				return Language.string("T. Oil");
			case R1_TECH:
				return Language.string("P. Oil");
			case R6_KIT:
				return Language.string("Oil P.");
			default:
				return Language.string("Olio");
			}			
		}
		if(indice==2){
			switch(moto){
			case MOTEC_AUTO:
				return Language.string("Vuoto");
			default:
				return  Language.string("V.Batteria");
			}
		}
		if(indice==3){
			switch(moto){
			case KAWACAN:
			case BMW:
			case BMW_ABS:
			case DUCATI_1198:
			case DUCATI_1198_TC:
			case BMW_HP4:
			case BMW_HL:
			case PEDERCINI:
			case KAWA_RACE:
			case MV_F3_675:
			case DUCATI_899:
			case DUCATI_1199:
			case BMW2015DDC:
			case R1M_2015:
			case R1_2015:
			case ZX10R_16:
			case DUCATI_1299:
			case R62017:
			case GSXR_17:
			case R6_MEK:
			case DUCATI_V4:
			case R1_2018:
			case ZX_EWC:
			case ZX636:
			case R1_2020:
			case GMT94_17:
			case BMW_19:
			case R1_TECH:
			case R6_KIT:
			case GMT94_20:
			case DUCATI_959:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case ZX10R_21:
			case ZX10R_21RACE:
			case R7_2022:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case BMW_22:
			case BMW_23:
			case BMW2018DDC:
			case R9_24:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= Language.string("T.Aria");
				break;
			case MOTEC:
				nome= Language.string("TPS2");
				break;
			case MOTEC_AUTO:
				nome= Language.string("Throttle1");
				break;
			case MKE7:
			case WSS19:
			case BIKE19:
			case NG22:
				nome= Language.string("T.Aria");
				break;
			case F3_MEK:
				nome= Language.string("Strategy Active F.");
				break;
			case R32017:
				nome= Language.string("Errori");
				break;
			case CBR_2017:
				nome= Language.string("P");
				break;
			case YZF250:
				nome= Language.string("Temp Aria");
				break;
			case CBR1000_2020:
			case CBR1000HRC:
			case CBR1000HRC22:
			case CBR1000HRC24:
				return Language.string("Power Mode");
			case CIV20:
				nome= Language.string("Temp Olio");
				break;
			case ZX6R_24:
				nome= Language.string("Riding");
				break;
			default:
				nome= Language.string("Vuoto") + indice;
				break;
			}
		}
		if(indice==4){
			switch(moto){
			case KAWACAN:
			case DUCATI_1198_TC:
			case BMW_HP4:
			case BMW_HL:
			case PEDERCINI:
			case KAWA_RACE:
			case MV_F3_675:
			case DUCATI_899:
			case DUCATI_1199:
			case RSV4_ABS:
			case BMW2015DDC:
			case DUCATI_1299:
			case RSV_APRC:
			case GSXR_17:
			case RSV4_17:
			case ZX636:
			case RSV4_19:
			case BMW_19:
			case R1_TECH:
			case DUCATI_959:
			case RSV4_21:
			case RS660:
			case BMW_22:
			case BMW_23:
			case BMW2018DDC:
				nome= "TC level";
				break;
			case MOTEC:
				nome= Language.string("Distance ECU");
				break;
			case R1M_2015:
			case R1_2015:
			case R1_2018:
			case R1_2020:
			case GMT94_17:
			case GMT94_20:
				nome= "Set 1";
				break;
			case MOTEC_AUTO:
				nome= Language.string("Gear Force");
				break;
			case ZX10R_16:
			case ZX_EWC:
			case ZX10R_21:
			case ZX10R_21RACE:
				nome= "S-KTRC/Power";
				break;
			case MKE7:
				nome= "Work mode";
				break;
			case R62017:
				nome= "MAP";
				break;
			case F3_MEK:
				nome= "TC Trimmer";
				break;
			case R6_MEK:
			case WSS19:
			case R6_KIT:
			case BIKE19:
			case NG22:
				nome= "BAP";
				break;
			case DUCATI_V4:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= "DTC level";
				break;
			case CBR_2017:
				nome= "EB";
				break;
			case YZF250:
				nome= Language.string("Errori");
				break;
			case CBR1000_2020:
			case CBR1000HRC:
			case CBR1000HRC22:
			case CBR1000HRC24:
				return Language.string("EB Mode");
			case CIV20:
				nome= Language.string("Temp Airbox");
				break;
			case ZX6R_24:
				nome= Language.string("KTRC");
				break;
			case R9_24:
				nome= "Mode";
				break;
			default:
				nome= Language.string("Vuoto") + indice;
				break;
			}
		}
		if(indice==5){
			switch(moto){
			case KAWACAN:
			case BMW:
			case BMW_ABS:
			case BMW_HP4:
			case BMW_HL:
			case PEDERCINI:
			case KAWA_RACE:
			case BMW2015DDC:
			case ZX636:
			case BMW_19:
			case BMW_22:
			case BMW_23:
			case BMW2018DDC:
				nome= "Power map";
				break;
			case MV_F3_675:
			case DUCATI_899:
			case DUCATI_1199:
			case RSV4_ABS:
			case DUCATI_1299:
			case RSV_APRC:
			case GSXR_17:
			case DUCATI_V4:
			case RSV4_17:
			case RSV4_19:
			case DUCATI_959:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= "Map";
				break;
			case MOTEC:
			case MOTEC_AUTO:
				nome= "Map pos";
				break;
			case R1M_2015:
			case R1_2015:
			case R1_2018:
			case R1_2020:
			case GMT94_17:
			case GMT94_20:
				nome= "Set 2";
				break;
			case ZX10R_16:
				nome= "KQS Sensor";
				break;
			case MKE7:
				nome= "Gear";
				break;
			case R62017:
				nome= "TC level";
				break;
			case F3_MEK:
				nome= "DTC Present";
				break;
			case CBR_2017:
				nome= "TC";
				break;
			case ZX_EWC:
				nome= "Fuel Sensor";
				break;
			case YZF250:
				nome= Language.string("Total Running");
				break;
			case WSS19:
			case BIKE19:
			case NG22:
				nome= "MAP";
				break;
			case R1_TECH:
				nome= "WC Level";
				break;
			case R6_KIT:
				nome= "TC Trim";
				break;
			case CBR1000_2020:
			case CBR1000HRC:
			case CBR1000HRC22:
			case CBR1000HRC24:
				return Language.string("TC Mode");
			case ZX10R_21:
			case ZX10R_21RACE:
			case RSV4_21:
			case RS660:
				nome= "Riding Mode";
				break;
			case ZX6R_24:
				nome= Language.string("PWR");
				break;
			case R9_24:
				nome= "PWR";
				break;
			default:
				nome=Language.string("Vuoto")+ indice;
				break;
			}
		}
		if (indice==6){
			switch (moto){
			case KAWACAN:
			case BMW:
			case BMW_ABS:
			case BMW_HP4:
			case BMW_HL:
			case PEDERCINI:
			case KAWA_RACE:
			case MV_F3_675:
			case MOTEC:
			case DUCATI_899:
			case DUCATI_1199:
			case RSV4_ABS:
			case BMW2015DDC:
			case R1M_2015:
			case R1_2015:
			case MOTEC_AUTO:
			case ZX10R_16:
			case DUCATI_1299:
			case R62017:
			case RSV_APRC:
			case GSXR_17:
			case F3_MEK:
			case R6_MEK:
			case DUCATI_V4:
			case R1_2018:
			case RSV4_17:
			case CBR_2017:
			case NINJA400WSS:
			case ZX_EWC:
			case ZX636:
			case R1_2020:
			case GMT94_17:
			case RSV4_19:
			case BMW_19:
			case R1_TECH:
			case R6_KIT:
			case GMT94_20:
			case DUCATI_959:
			case CBR1000_2020:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case CIV20:
			case CBR1000HRC:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case ZX10R_21:
			case ZX10R_21RACE:
			case R7_2022:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case RSV4_21:
			case CBR1000HRC22:
			case RS660:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case BMW_22:
			case BMW_23:
			case BMW2018DDC:
			case CBR1000HRC24:
			case ZX6R_24:
			case R9_24:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= Language.string("Marce can");
				break;
			case MKE7:
				nome= Language.string("Temp Ex1");
				break;
			case R32017:
			case WSS19:
			case BIKE19:
			case NG22:
				nome= Language.string("Marce");
				break;
			case YZF250:
				nome= Language.string("Marce");
				break;
			default: 
				nome= Language.string("Vuoto")+ indice;
				break;
			}
		}
		if (indice==7){
			switch (moto){
			case BMW:
			case BMW_ABS:
			case BMW_HP4:
			case BMW_HL:
			case BMW2015DDC:
			case CBR_2017:
			case BMW_19:
			case BMW2018DDC:
				nome= Language.string("Angle");
				break;
			case KAWA_RACE:
				nome= "Pit";
				break;
			case MOTEC:
			case MOTEC_AUTO:
				nome= "Aim Slip";
				break;
			case ZX10R_16:
			case ZX_EWC:
				nome= "KEBC";
				break;
			case MKE7:
				nome= Language.string("Temp Ex2");
				break;
			case F3_MEK:
				nome= "Eng State";
				break;
			case DUCATI_V4:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= "DWC level";
				break;
			case WSS19:
			case BIKE19:
				nome= "Drop off";
				break;
			case R1_2020:
			case GMT94_20:
			case R9_24:
				nome= "EBM";
				break;
			case R1_TECH:
				nome= "WorkMode";
				break;
			case R6_KIT:
				nome= "Oil temperature";
				break;
			case CBR1000_2020:
			case CBR1000HRC:
			case CBR1000HRC22:
			case CBR1000HRC24:
				return Language.string("Wheelie Mode");
			case CIV20:
				nome= Language.string("Fuel used");
				break;
			case ZX10R_21:
			case ZX10R_21RACE:
				nome= "KLCM-KEBC-KQS";
				break;
			case RSV4_21:
			case RS660:
				nome= "AWC level";
				break;
			default:
				nome= Language.string("Vuoto")+ indice;
				break;
			}
		}
		if (indice==8){
			switch (moto){
			case BMW:
			case BMW_ABS:
			case BMW_HP4:
			case BMW_HL:
				nome= Language.string("APS");
				break;
			case KAWA_RACE:
				nome= Language.string("Angle");
				break;
			case MOTEC:
				nome= "Aim Servo";
				break;
			case DUCATI_899:
			case DUCATI_1199:
			case RSV4_ABS:
			case DUCATI_1299:
			case RSV_APRC:
			case RSV4_17:
			case RSV4_19:
			case DUCATI_959:
				nome= Language.string("TPS1");
				break;
			case R1_2015:
			case R1_2018:
			case R1_2020:
			case GMT94_17:
			case GMT94_20:
				nome= "IMU Angle";
				break;
			case MOTEC_AUTO:
				nome= Language.string("Throttle2");
				break;
			case ZX10R_16:
			case ZX_EWC:
				nome= "Lean Angle";
				break;
			case MKE7:
				nome= Language.string("Temp Ex3");
				break;
			case F3_MEK:
				nome= "Workmode active";
				break;
			case DUCATI_V4:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V4R_19:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= "DSC level";
				break;
			case CBR_2017:
				nome= "DTC";
				break;
			case WSS19:
			case BIKE19:
			case NG22:
				nome= "Drum pos";
				break;
			case CBR1000_2020:
			case CBR1000HRC:
			case CBR1000HRC22:
			case CBR1000HRC24:
				return Language.string("DTC");
			case CIV20:
				nome= Language.string("Versione");
				break;
			case DUCATI_V2:
				nome= Language.string("Vuoto")+ indice;
				break;
			case ZX10R_21:
			case ZX10R_21RACE:
				nome= "Lean Angle";
				break;
			case R9_24:
				nome= "TCS";
				break;
			default:
				nome= Language.string("Vuoto")+ indice;
				break;
			}			
		}
		if (indice==9){
			switch (moto){
			case MOTEC:
			case MOTEC_AUTO:
				nome= "TC Disable";
				break;
			case DUCATI_899:
			case DUCATI_1199:
			case RSV4_ABS:
			case DUCATI_1299:
			case RSV_APRC:
			case RSV4_17:
			case RSV4_19:
			case DUCATI_959:
				nome= Language.string("TPS2");
				break;
			case R1M_2015:
			case R1_2015:
			case R62017:
			case R1_2018:
			case R1_2020:
			case GMT94_17:
			case GMT94_20:
				nome= "Fuel sensor";
				break;
			case ZX10R_16:
			case ZX_EWC:
				nome= "Wheelie Angle";
				break;
			case MKE7:
				nome= Language.string("Temp Ex4");
				break;
			case F3_MEK:
				nome= Language.string("DBW State");
				break;
			case R6_MEK:
			case WSS19:
			case R6_KIT:
			case BIKE19:
			case NG22:
				nome= Language.string("WorkMode");
				break;
			case DUCATI_V4:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				nome= "EBC";
				break;
			case R9_24:
				nome= "SCS";
				break;
			default:
				nome= Language.string("Vuoto")+ indice;
				break;
			}			
		}
		return nome;
	}
	
	/**
	 * Converts a raw multi-channel value. Two generic rules apply first, channel 0 as
	 * getTemperatura(val - 60) and channel 2 as val / 10; the bike-type switch may then overwrite
	 * the result, always starting again from raw val. Where no rule applies, val is returned as
	 * is.
	 */
	public double getValoreCanaleMulti(int canaleSelezionato,int tipoMoto, double val){
		double valore = val;
		if (canaleSelezionato==0){
			valore=MeasuresUtil.getTemperatura(val-60);
		}
		if (canaleSelezionato==2){
			valore=val/10.0;
		}
		switch (tipoMoto){
			case KAWACAN:
			case KAWA_RACE:
			case ZX636:
				// Channel 8 is centred on 512: raw 612 gives (612 - 512) / 50 * 16 = 32.
				if (canaleSelezionato==8){
					valore = (val-512)/50*16;
				}
				if (canaleSelezionato==3){
					valore = MeasuresUtil.getTemperatura(val-60);
				}
				break;
			case MOTEC:
				if (canaleSelezionato==3){
					valore = val/10.0;
				}
				if (canaleSelezionato==1){
					valore = val/10.0;
				}
				if (canaleSelezionato==4){
					valore = val*8.0;
				}
				if (canaleSelezionato==7){
					valore = val/10.0;
				}
				if (canaleSelezionato==8){
					valore = val/10.0;
				}
				break;
			case DUCATI_899:
			case DUCATI_1199:
			case DUCATI_1299:
			case DUCATI_959:
				if (canaleSelezionato == 7 || canaleSelezionato == 8 || canaleSelezionato == 9)
					valore = val/2.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				break;
			case RSV4_ABS:
			case RSV_APRC:
			case RSV4_17:
			case RSV4_19:
				if (canaleSelezionato == 8 || canaleSelezionato == 9)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				break;
			case R1M_2015:
			case R1_2015:
			case R1_2018:
			case R1_2020:
			case GMT94_17:
			case GMT94_20:
				// In this group channel 0's generic rule is replaced and channel 3 uses the same
				// formula: raw 160 gives getTemperatura(160 * 0.625 - 30), that is
				// getTemperatura(70).
				if (canaleSelezionato == 0) 
					valore = MeasuresUtil.getTemperatura((val*0.625) -30);
				if (canaleSelezionato == 3) 
					valore = MeasuresUtil.getTemperatura((val*0.625) -30);
				if (canaleSelezionato == 4) {
					// decodifica del valore impacchettato a bit
					int raw=(int)val;
					// Unpacks four bit fields into decimal places: bits 0-1 as units, bits 2-5 as
					// tens, bits 6-7 plus one as hundreds, bits 8-9 plus one as thousands.
					// Example: raw 453 (binary 1 1100 0101) gives 1 + 1*10 + 4*100 + 2*1000 =
					// 2411.
					int res=(raw & 0x03)+((raw & 0x3C)/4)*10+(((raw & 0xC0)/64)+1)*100 + (((raw & 0x300)/256)+1)*1000;
					valore=res;
				}
				if (canaleSelezionato == 5) {
					// decodifica del valore impacchettato a bit
					int raw=(int)val;
					// A different layout with no offsets: bits 0-3 as units, bits 4-5 as
					// thousands, bits 6-7 as tens, bits 8-9 as hundreds. Example: raw 467 (binary
					// 1 1101 0011) gives 3 + 1000 + 30 + 100 = 1133.
					int res=(raw & 0x0F)+((raw & 0x30)/16)*1000+((raw & 0xC0)/64)*10+((raw & 0x300)/256)*100;
					valore=res;
				}
				// For three codes of this group (63, 72 and 81), channel 6 values from 16 upward
				// are reduced by 16, so 19 becomes 3.
				if (canaleSelezionato == 6 && (tipoMoto==R1_2018 || tipoMoto==R1_2020 || tipoMoto==GMT94_20) && valore>=16)
					valore -= 16;
				// Channel 8: raw 500 gives 500 * 0.32 - 90 = 70.
				if (canaleSelezionato == 8)
					valore = val*0.32-90;
				if (canaleSelezionato == 9)
					valore = val;
				break;
			case MOTEC_AUTO:
				if (canaleSelezionato == 3)
					valore = val/10.0;
				if (canaleSelezionato == 4)
					valore = (val-512)*16/10.0;
				if (canaleSelezionato == 7)
					valore = val/10.0;
				if (canaleSelezionato == 8)
					valore = val/10.0;
				break;
			case ZX10R_16:
			case ZX_EWC:
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 4)
					valore = val/10.0;
				if (canaleSelezionato == 5)
					valore = val/1023.0*5.0;
				if (canaleSelezionato == 7)
					valore = val/10.0;
				// Channel 8 is centred on 512: raw 768 gives (768 - 512) / 1024 * 200 = 50.
				if (canaleSelezionato == 8)
					valore = (val-512)/1024.0*200.0;
				if (canaleSelezionato == 9)
					valore = val/1024.0*100.0;
				break;
			case MKE7:
				if (canaleSelezionato == 1)
					valore = val/100.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 6)
					valore = MeasuresUtil.getTemperatura(val);
				if (canaleSelezionato == 7)
					valore = MeasuresUtil.getTemperatura(val);
				if (canaleSelezionato == 8)
					valore = MeasuresUtil.getTemperatura(val);
				if (canaleSelezionato == 9)
					valore = MeasuresUtil.getTemperatura(val);
				break;
			case R62017:
				if (canaleSelezionato == 0) 
					valore = MeasuresUtil.getTemperatura((val*0.625) -30);
				if (canaleSelezionato == 3) 
					valore = MeasuresUtil.getTemperatura((val*0.625) -30);
				break;
			case GSXR_17:
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				break;
			case F3_MEK:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 1)
					valore = MeasuresUtil.getTemperatura(val/5.0);
				break;
			case R6_MEK:
			case R6_KIT:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 1)
					valore = val/100.0;
				if (canaleSelezionato == 2)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 4)
					valore = val-20;
				if (canaleSelezionato == 5)
					valore = val;
				if (canaleSelezionato == 6)
					valore = val+500;
				if (canaleSelezionato == 7)
					valore = MeasuresUtil.getTemperatura((val/5.0)-40.0);
				if (canaleSelezionato == 9)
					valore = val;
				break;
			case R32017:
				if (canaleSelezionato == 3)
					valore = val;
				if (canaleSelezionato == 6)
					valore = val;
				break;
			case DUCATI_V4:
			case DUCATIV4S:
			case DUCATI_V4_20:
			case DUCATI_V4S_20:
			case DUCATI_V2:
			case DUCATI_V4R_19:
			case DUCATIV4_22:
			case DUCATIV4S_22:
			case DUCATIV4_23:
			case DUCATIV4S_23:
			case DUCATIV4_25:
			case DUCATIV4S_25:
			case DUCATIV4_25E:
			case DUCATIV4S_25E:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 2)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				break;
			case CBR_2017:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 2)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = val;
				// Channel 7 is mirrored around 90: raw 200 gives -(200 / 2 - 90) = -10.
				if (canaleSelezionato == 7)
					valore = -(val/2.0-90);
				if (canaleSelezionato == 8)
					valore = val;
				break;
			case YZF250:
			case R7_2022:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 2)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(0.625*val-30);
				break;
			case WSS19:
			case BIKE19:
			case NG22:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 1)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 2)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				// Channels 4 and 5 are shifted by constants, so raw 0 gives 512 and 100
				// respectively.
				if (canaleSelezionato == 4)
					valore = val+512;
				if (canaleSelezionato == 5)
					valore = val+100;
				if (canaleSelezionato == 6)
					valore = val;
				if (canaleSelezionato == 7)
					valore = val;
				if (canaleSelezionato == 8)
					valore = val/1024.0*5.0;
				if (canaleSelezionato == 9)
					valore = val;
				break;
			case BMW_19:
			case BMW_22:
			case BMW_23:
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				// Channel 7 is centred on 128: raw 322 gives (322 - 128) / 1.94 = 100.
				if (canaleSelezionato == 7)
					valore = (val-128)/1.94;
				break;
			case R1_TECH:
				if (canaleSelezionato == 0)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 1)
					valore = val/100.0;
				if (canaleSelezionato == 2)
					valore = val/10.0;
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 4)
					valore = val-20;
				if (canaleSelezionato == 5)
					valore = val-20;
				if (canaleSelezionato == 6)
					valore = val;
				if (canaleSelezionato == 7)
					valore = val;
				break;
			// No rule of their own, so only the generic channel 0 and channel 2 conversions apply.
			case CBR1000_2020:
			case CBR1000HRC:
			case CBR1000HRC22:
			case CBR1000HRC24:
				break;
			case CIV20:
				if (canaleSelezionato == 3)
					valore = 0.8*val;
				if (canaleSelezionato == 4)
					valore = 0.8*val;
				if (canaleSelezionato == 7)
					valore = 0.08*val;
				break;
			case ZX10R_21:
			case ZX10R_21RACE:
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 8)
					valore = (val-512)/1024.0*200.0;
				break;
			case RSV4_21:
			case RS660:
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 8)
					valore = val*0.35156224-180;
				break;
			case ZX6R_24:
				if (canaleSelezionato == 3)
					valore = val;
				if (canaleSelezionato == 4)
					valore = val;
				if (canaleSelezionato == 5)
					valore = val;
				if (canaleSelezionato == 6)
					valore = val;
				break;
			// Every type not listed above: channel 7 raw 33132 gives (33132 - 32768) / 364 = 1.0,
			// and channel 8 raw 255 gives 255 / 2.55 = 100.
			default:
				if (canaleSelezionato == 3)
					valore = MeasuresUtil.getTemperatura(val-60);
				if (canaleSelezionato == 7)
					valore = (val-32768.0)/364.0;
				if (canaleSelezionato == 8)
					valore = val/2.55;
				break;
		}
		return valore;
	}
	
	/**
	 * First selected lap of the first selected session that has one, in list order; null if none.
	 */
	public DanasLap getfirstLapSelected(){
		for(DanasSession s:DanasSessions){
			if(s.isSelected()){
				for(DanasLap l:s.getLaps()){
					if(l.getSelected()){
						return l;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * First selected session in list order, or null.
	 */
	public DanasSession getfirstSessionSelected(){
		for(DanasSession s:DanasSessions){
			if(s.isSelected()){
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Scatter points for one lap. Returns null for an unknown session, an X or Y channel without
	 * frequency, or an empty range.
	 */
	public CurvaXY getCurvaLapXY(ValueType vtAsseX,ValueType vtAsseY, ValueType vtAsseZ, int sid, int lid, int riduzione, boolean monocolore)
	{
		DanasSession s=getSession(sid);
		if(s==null)
			return null;
		double []x=null;
		double []y=null;
		double []z=null;
		DanasLap l=s.getLap(lid);
		String name=Integer.valueOf(s.getSessionID()).toString()+"-"+Integer.valueOf(l.getLapID()).toString();
		Color col=l.getColor();
		ArrayDouble valoriX=s.getAllValueDataFiltrati(vtAsseX, true);
		ArrayDouble valoriY=s.getAllValueDataFiltrati(vtAsseY, true);
		ArrayDouble valoriZ=s.getAllValueDataFiltrati(vtAsseZ, true);
		double frequenzaX=s.getFrequenzaCanale(vtAsseX);
		double frequenzaY=s.getFrequenzaCanale(vtAsseY);
		double frequenzaZ=s.getFrequenzaCanale(vtAsseZ);
		double tempoInizio;
		double frequenzaMax=frequenzaX;
		ValueType canaleMax=vtAsseX;
		int indiceStart;
		int indiceStop;
		int dimensione;
		if(frequenzaX==0 || frequenzaY==0)
			return null;
		// The channel with the highest frequency among X, Y and, unless monocolore, Z sets the
		// time grid; each axis then reads its own nearest sample at those times. Example: X at 100
		// and Y at 20 use X's grid, so each Y value repeats about five times.
		if(frequenzaY>frequenzaMax){
			frequenzaMax=frequenzaY;
			canaleMax=vtAsseY;
		}
		if(!monocolore&&frequenzaZ>frequenzaMax){
			frequenzaMax=frequenzaZ;
			canaleMax=vtAsseZ;
		}
		
		// Grid samples run from the first after lap start up to, not including, the last before
		// lap end.
		indiceStart=s.getIndiceAtTime(canaleMax,l.getStart(),BoundLap.NEXT);
		indiceStop=s.getIndiceAtTime(canaleMax,l.getEnd(),BoundLap.PREVIOUS);
		dimensione=indiceStop-indiceStart;
		if(dimensione<=0)
			return null;
		
		x=new double[dimensione];
		y=new double[dimensione];
		z=new double[dimensione];
		tempoInizio=s.getTempoIniziale(canaleMax);
		
		for(int i=0; i<dimensione;i++){
			double tempo=tempoInizio+(i+indiceStart)*100.0/frequenzaMax;
			x[i]=valoriX.get(s.getIndiceAtTime(vtAsseX, tempo, BoundLap.NEAREST));
			y[i]=valoriY.get(s.getIndiceAtTime(vtAsseY, tempo, BoundLap.NEAREST));
			if(monocolore)
				z[i]=0;
			else
				z[i]=valoriZ.get(s.getIndiceAtTime(vtAsseZ, tempo, BoundLap.NEAREST));
		}
		CurvaXY curva=new CurvaXY(x,y,z,col,name,riduzione,monocolore);
		return curva;
	}
	
	/**
	 * Curve of one lap; for DELAY the lap's delays are computed first. Returns null for an unknown
	 * session, no data or an empty range between the first sample after lap start and the last
	 * before lap end.
	 */
	public Curva getCurvaLap(ValueType vt, int sid, int lid)
	{
		DanasSession s=getSession(sid);
		DanasLap l=null;
		if(s==null)
			return null;
		l=s.getLap(lid);
		if(vt==ValueType.DELAY) l.calcolaRitardi();
		double []val=null;
		double []x=null;
		double []t=null;
		double []p=null;
		boolean []usa=null;
		Color col=null;
		ArrayDouble valori=s.getAllValueDataFiltrati(vt, true);
		
		if(valori==null || valori.size()==0)
			return null;
		List<Double> spazi=l.getValoriSpazio(); //valori per l'asse X
		
		int indiceStop=s.getIndiceAtTime(vt, l.getEnd(),BoundLap.PREVIOUS);
		int indiceStart=s.getIndiceAtTime(vt, l.getStart(),BoundLap.NEXT);
		int dimensione=indiceStop-indiceStart;
		if(dimensione<=0)
			return null;
		x=new double[dimensione];
		t=new double[x.length];
		val=new double[x.length];
		p=new double[x.length];
		usa=new boolean[x.length];
		// se i valori spazio non sono coerenti con i valori del canale li ricalcolo
		int dimensioneSpazioGiro=spazi.size()/(int)(100.0/s.getRisoluzioneTemporale()/s.getFrequenzaCanale(vt));
		if ((dimensioneSpazioGiro<dimensione) ||( dimensioneSpazioGiro-dimensione>5)){
			l.calcolaTempiDistanze();
		}
		try{
			for(int i=0; i<dimensione;i++){
				val[i]=valori.get(i+indiceStart);
				// Time runs from the lap start plus the lap's offset, so translating a lap shifts
				// its times; the stechio lookups below subtract the offset again to reach session
				// time.
				t[i]=s.getTempoIniziale(vt)+(i+indiceStart)*100.0/s.getFrequenzaCanale(vt)-l.getStart()+l.getOffsetTempo();
				x[i]=spazi.get(i*(int)(100.0/s.getRisoluzioneTemporale()/s.getFrequenzaCanale(vt)));
				p[i]=s.getPosizioneStechioAtTime(t[i]+l.getStart()-l.getOffsetTempo(), BoundLap.NEAREST);
				usa[i]=s.getUsaInStechioAtTime(t[i]+l.getStart()-l.getOffsetTempo(), BoundLap.NEAREST);
			}
		}catch(Exception e){
			// On failure the remaining entries keep 0 and the curve is still returned.
			e.printStackTrace();
			System.out.println("Errore generazione curva Lap");
			System.out.println("tempo start="+l.getStart()+" tempo stop="+l.getEnd()+" dimensione="+dimensione+" dimensione spazi="+spazi.size());
		}
		col=l.getColor();
		String name=Integer.valueOf(s.getSessionID()).toString()+"-"+Integer.valueOf(l.getLapID()).toString();
		if (x.length==0){
			System.out.println("Ritornato null per lap:"+name);
			return null;
		}
		int modoAttuale=getInstance().getMainFrame().getModoAttuale();
		return(new Curva(x,t,val,col,name,p,usa,DanasPreferences.getAlarmHi(vt, modoAttuale),DanasPreferences.getAlarmLow(vt, modoAttuale)));
	
	}
	
	/**
	 * Spectrum of one lap over the whole lap or the main frame's FFT selection. In time mode the
	 * selection is relative to the lap, so fftStart - offset + lap start gives the session time;
	 * in distance mode the lap's start distance is added. Bins are built as in getCurvaFFT.
	 */
	public Curva getCurvaLapFFT(ValueType vt, int sid, int lid)
	{
		DanasSession s=getSession(sid);
		DanasLap l=null;
		if(s==null)
			return null;
		l=s.getLap(lid);
		if(vt==ValueType.DELAY) l.calcolaRitardi();
		double []val=null;
		double []x=null;
		double []t=null;
		double []p=null;
		double []out=null;
		boolean []usa=null;
		Color col=null;
		ArrayDouble valori=s.getAllValueDataFiltrati(vt, true);
		if(valori==null || valori.size()==0)
			return null;
		int indiceStop;
		int indiceStart;
		if(getInstance().getMainFrame().getFftSelezione()==false){
			indiceStop=s.getIndiceAtTime(vt, l.getEnd(),BoundLap.PREVIOUS);
			indiceStart=s.getIndiceAtTime(vt, l.getStart(),BoundLap.NEXT);	
		}else{
			double start;
			double stop;
			double fftStart=getInstance().getMainFrame().getFftStart();
			double fftStop=getInstance().getMainFrame().getFftStop();
			if(getInstance().getMainFrame().getContenitoreGrafico().getModoSpazio()){
				start=s.getTimeAtSpazio(fftStart+l.getDistanzaInizio(),BoundLap.NEAREST);
				stop=s.getTimeAtSpazio(fftStop+l.getDistanzaInizio(),BoundLap.NEAREST);
			}else{
				start=fftStart-l.getOffsetTempo()+l.getStart();
				stop=fftStop-l.getOffsetTempo()+l.getStart();
			}
			indiceStop=s.getIndiceAtTime(vt, stop, BoundLap.PREVIOUS);
			indiceStart=s.getIndiceAtTime(vt, start, BoundLap.NEXT);
		}
		if(indiceStop<indiceStart){
			int c=indiceStop;
			indiceStop=indiceStart;
			indiceStart=c;
		}
		int dimensione=indiceStop-indiceStart;
		if(dimensione<=0)
			return null;
		int numeroPunti=dimensione;
		val=new double[numeroPunti];
		for(int i=0; i<numeroPunti;i++){
			val[i]=valori.get(i+indiceStart);
		}
		double []fft=Interpolatore.Complex.absFFT(val);
		
		// numero di punti in uscita: potenza di 2 successiva al numero di campioni
		double logaritmo=log2(numeroPunti);
		int base2=(int)logaritmo;
		int numeroPuntiOut=(int)Math.pow(2, base2+1);
		x=new double[numeroPuntiOut/2];
		t=new double[x.length];
		out=new double[x.length];
		p=new double[x.length];
		usa=new boolean[x.length];
		
		for(int i=0; i<numeroPuntiOut/2;i++)
		{
			out[i]=fft[i];
			t[i]=(double)i/(double)numeroPuntiOut*s.getFrequenzaCanale(vt);
			x[i]=t[i];
			p[i]=0;
			usa[i]=false;
		}

		col=l.getColor();
		String name=Integer.valueOf(s.getSessionID()).toString()+"-"+Integer.valueOf(l.getLapID()).toString();
		if (x.length==0){
			System.out.println("Ritornato null per lap:"+name);
			return null;
		}
		return(new Curva(x,t,out,col,name,p,usa,Double.MAX_VALUE,Double.MIN_VALUE));
	}
	
	/**
	 * This function sets the default lap, which is usually the reference lap (black lap).
	 * The reference lap gets no time offset and is not translatable.
	 * @param defaultLap default lap to set
	 */
	public void setDefaultLap(DanasLap defaultLap)
	{
		// Sends SET_REF_LAP even for null or an unchanged lap; with a nonzero split alignment the
		// main frame re-translates the curves first, so it must be set.
		this.defaultLap = defaultLap;
		if(this.defaultLap!=null){
			defaultLap.setOffsetTempo(0.0);
			defaultLap.setTraslabile(false);
		}
		if(getAllienamentoSPlit()!=0){
			getMainFrame().traslaCurve();
		}
		this.setChange(ChangeType.SET_REF_LAP);
	}
	
	/**
	 * This function clears the default lap without notifying the change
	 */
	public void setDefaultLapNull(){
		this.defaultLap=null;
	}
	
	/**
	 * If no default lap is set, this function sets as default lap the first lap found
	 * in the sessions
	 */
	public void aggiornaDefaultLap(){
		// Sessions are checked by ID 1..n, and lap 1 of the first session with laps is taken.
		if(defaultLap!=null)
			return;
		for(int i=1;i<=getNSessions();i++)
		{
			DanasSession sess=getSession(i);
			if(sess.getNumberOfLaps()!=0)
			{
				setDefaultLap(sess.getLap(1));
				return;
			}
		}
	}
	
	public DanasLap getDefaultLap()
	{
		return this.defaultLap;
	}
	
	/**
	 * Writes only the reference lap, with a margin of 200 time units on each side, in the tagged
	 * format of saveDataStructure: header lines from the lap itself, then one session block
	 * without video, time-zone and IR lines and with the formula line after the channel headers.
	 * Example: a lap from 10000 to 19000 exports data from 9800 to 19200. A reference lap must be
	 * set, or the lap access fails after the file is created.
	 */
	public void saveDataDefaultLap(File f)
	{
		this.percentualeSalvataggio=0;
		int valoriScritti=0;
		this.interrompiSalvataggio=false;
		try
		{
			FileOutputStream fos = new FileOutputStream(f);
			PrintStream ps= new PrintStream(fos);
			try{
			DanasLap l=getDefaultLap();
			DanasSession s=l.getSession();
			ps.println("$TIPO,"+s.getTipo()+",");
			ps.println("$BEST,"+MeasuresUtil.timeToHumanReadable((int)(getDefaultLap().getDuration()))+",");
			ps.println("$DIST,"+MeasuresUtil.valueToHumanReadableDouble((getDefaultLap().getDistanceCovered(DataType.GPS)/1000),2));
			ps.println("$NEW SESSION");
			ps.println("$PILOTA,"+s.getPilota()+",");
			ps.println("$TIPO,"+s.getTipo()+",");
			ps.println(s.getStringaSettaggiCanali());
			ps.println(s.getStringaSettaggiBase());
			if(s.getDate()!=null)ps.println("$DATE,"+String.format("%02d%02d%02d",s.getDate().getDate(),s.getDate().getMonth()+1,s.getDate().getYear()+1900-2000));
			ps.println("$SESSION_COLOR,"+String.format("%03d%03d%03d",s.getColor().getRed(),s.getColor().getGreen(),s.getColor().getBlue()));
			if(s.getNotes().equals("")==false){
				String fnote=s.getNotes();
				fnote=fnote.replace('$', ' ');
				fnote=fnote.replace('\n', '#');
				fnote=fnote.replace('\r', '#');
				ps.println("$NOTE,"+fnote);
			}
			String formula="$FORMULE,";
			for(int i=0;i<10;i++){
				formula=formula+s.getFormulaMath(i)+";";
			}
			for(FrequenzeDisponibili frequenza:FrequenzeDisponibili.values()) //ciclo tutte le frequenze disponibili
			{
				String fraseCanali=s.getStringaCanaliAtFrequenza(frequenza.frequenza());
				if(fraseCanali!=null)
				{
						ps.println(fraseCanali);
				}
			}
			ps.println(formula);
			if (s.getFrequenzaCanale(ValueType.VEL_GPS)!=0)
			{
				// GPS times continue from the index of the first latitude sample in the window, so
				// they stay on the session's own time base.
				int indicePrimoValore=s.getIndiceAtTime(ValueType.LAT, l.getStart()-200, BoundLap.NEXT);
				List<Double> latitudine =s.getSelectionValueData(ValueType.LAT, l.getStart()-200, l.getEnd()+200, false);
				List<Double> longitudine = s.getSelectionValueData(ValueType.LONG, l.getStart()-200, l.getEnd()+200, false);
				List<Double> vel = s.getSelectionValueData(ValueType.VEL_GPS, l.getStart()-200, l.getEnd()+200, false);
				List<Double> ora = s.getSelectionValueData(ValueType.GPS_TIME, l.getStart()-200, l.getEnd()+200, false);
				List<Double> altitudine = s.getSelectionValueData(ValueType.ALTITUDE, l.getStart()-200, l.getEnd()+200, false);
				double tempoIniziale=s.getTempoIniziale(ValueType.VEL_GPS)-getOffsetGps();
				double deltaT=100/s.getFrequenzaCanale(ValueType.VEL_GPS);
				for(int i=0; i<latitudine.size();i++)
				{
					double tempo=tempoIniziale+(i+indicePrimoValore)*deltaT;
					ps.println(MeasuresUtil.getFraseGps(latitudine.get(i), longitudine.get(i), vel.get(i), ora.get(i), altitudine.get(i), tempo));
				}
			}
			
			// Row count over the whole channels, used only as the progress denominator.
			int numeroValori=0;
			for(FrequenzeDisponibili frequenza:FrequenzeDisponibili.values()) //ciclo tutte le frequenze disponibili
			{
				DanasDataStructureConstants.ValueType primoCanaleFrequenza=null;
				for(ValueType vt:ValueType.values()) //cerco un canale con quella frequenza
				{
					if(MeasuresUtil.isTipoDaSalvare(vt)==false) //se non lo devo salvare torno
						continue;
					if(s.getFrequenzaCanale(vt)==frequenza.frequenza()) //controllo che appartenga alla stessa frequenza
					{
						primoCanaleFrequenza=vt;
						break;
					}
				}
				if(primoCanaleFrequenza!=null) //se l'ho trovato conto i valori da salvare
				{
					numeroValori=numeroValori+s.getDimensioneCanale(primoCanaleFrequenza);
				}
			}
			for(FrequenzeDisponibili frequenza:FrequenzeDisponibili.values()) //ciclo tutte le frequenze disponibili
			{
				DanasDataStructureConstants.ValueType primoCanaleFrequenza=null;
				for(ValueType vt:ValueType.values()) //cerco un canale con quella frequenza
				{
					if(MeasuresUtil.isTipoDaSalvare(vt)==false) //se non lo devo salvare torno
						continue;
					if(s.getFrequenzaCanale(vt)==frequenza.frequenza()) //controllo che appartenga alla stessa frequenza
					{
						primoCanaleFrequenza=vt;
						break;
					}
				}
				if(primoCanaleFrequenza!=null) //se l'ho trovato eseguo il salvataggio dei valori
				{
					// Rows run from the first sample after start - 200 up to, not including, the
					// last sample before end + 200, indexed back into the full channel arrays.
					int primoIndice=s.getIndiceAtTime(primoCanaleFrequenza, (l.getStart()-200), BoundLap.NEXT);
					int ultimoIndice=s.getIndiceAtTime(primoCanaleFrequenza, (l.getEnd()+200), BoundLap.PREVIOUS);
					double tempoIniziale=s.getTempoIniziale(primoCanaleFrequenza);
					double deltaTempo=100/s.getFrequenzaCanale(primoCanaleFrequenza);
					int dimensione=ultimoIndice-primoIndice;
					if(dimensione>0){
						for(int i=0; i<dimensione;i++)
						{
							String frase = String.format(Locale.ROOT, "$VAL,%d,%.03f,",(int)frequenza.frequenza(),(tempoIniziale+(i+primoIndice)*deltaTempo));
							for(ValueType vt:ValueType.values())
							{
								if(MeasuresUtil.isTipoDaSalvare(vt)==false) //se non lo devo salvare torno
									continue;
								if(s.getFrequenzaCanale(vt)==frequenza.frequenza())
								{
										frase=frase+String.format(Locale.ROOT, "%.3f,",s.getAllValueData(vt, false).get(i+primoIndice));
								}
							}
							valoriScritti++;
							ps.println(frase);
							int attuale=100*valoriScritti/numeroValori;
							if(attuale!=this.percentualeSalvataggio)
								this.percentualeSalvataggio=attuale;
						}
					}
				}
			}
			try
			{
				this.percentualeSalvataggio=100;
				ps.close();
				fos.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			}finally{
				// Closes the stream again on every exit, including when reading the lap throws.
				ps.close();
			}
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/** Ricarica i settaggi di tutte le sessioni e ricalcola i valori di slip
	 */
	public void refreshSettings(boolean refresh)
	{
		// Notification is off while each session reloads its settings and recalculates slip
		// values, so setChange(ChangeType) calls made meanwhile are dropped; one NEW_SETTINGS is
		// sent at the end.
		this.disableNotifier();
		System.out.println("refresh settings, totale sessioni:"+this.DanasSessions.size());
		for(DanasSession s:this.DanasSessions)
		{
			System.out.println("sessione id="+s.getSessionID()+" file="+s.getSessionSettings().getSettingsFileName());
			s.getSessionSettings().refreshSettings();
			s.ricalcolaValoriSlip(refresh);
		}
		this.enableNotifier();
		this.setChange(ChangeType.NEW_SETTINGS);
	}
}
