package i2m.DataStructure.danasDataStructure;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SelectionFlag;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SpeedType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.GearValueTime;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.grafico.ContenitoreGrafico;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DanasSession {


	private DanasDataStructure dataStructure;
	private int sessionID;
	private SpeedType speedType = SpeedType.SPEED1;
	private double tempoMinimo = 0;
	private List<DanasIRData> irData = new ArrayList<DanasIRData>();
	
	private DanasSessionSettings sessionSettings = new DanasSessionSettings();

	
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
	


	String[] formuleMath = {"0", "0", "0", "0","0", "0", "0" ,"0","0","0"};
	List<Double> listaTempiManuali = new ArrayList<Double>();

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
		double speed = from.getSpeed()*0.514444444444;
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
	
	double[] frequenzeCanali = new double[ValueType.values().length];
	ArrayDouble[] valoriCanali = new ArrayDouble[ValueType.values().length];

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

}
