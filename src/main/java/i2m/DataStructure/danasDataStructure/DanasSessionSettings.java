/*
 * Holds one session's channel settings: a display name, minimum and maximum for every ValueType,
 * plus bike type, six gear values and two wheel/pinion/ring-gear setups chosen by speed channel
 * number. getNome gives fixed, localized or externally supplied labels for many types and falls
 * back to the editable name array for the rest. Saving writes two text lines, a $SETTAGGICANALI
 * line of per-channel entries and a $SETTAGGIBASE line of the base values, and refreshSettings
 * reads a file back through DanasParserTask. A file name of "Default" maps to defaultSettings.dfs,
 * and a name must be set before refreshing or saving.
 */
package i2m.DataStructure.danasDataStructure;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SpeedTypeGear;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Language;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DanasSessionSettings {
	
	/**
	 * Passed to DanasParserTask.parseImposFile together with the file name on refresh.
	 */
	private int sid;
	
	/**
	 * Null until a file is assigned; isFilePresente only checks that a name is set, not that the
	 * file exists on disk.
	 */
	private String settingsFileName=null;
	
	/**
	 * Parallel arrays indexed by ValueType ordinal, sized to the enum in the constructor so every
	 * type has a slot.
	 */
	private String[] elencoNomi;
	private float[] elencoMinimi;
	private float[] elencoMassimi;
	
	private DanasDataStructureConstants.SpeedTypeGear speedType=DanasDataStructureConstants.SpeedTypeGear.SPEED1;
	/**
	 * Six entries, 1-based through setGears(float,int) and all written in order by
	 * getStringaSettaggiBase.
	 */
	private float[] gears={0,0,0,0,0,0};

	/**
	 * Assigning this default does not rename the MULTI channels; only setTipoMoto does.
	 */
	private int tipoMoto=8;
	
	/**
	 * Setup for speed channel 1; the next line holds the setup for speed channel 2.
	 */
	private int wheelCirconference1,pinionTeeth1,ringGearTeeth1;
	private int wheelCirconference2,pinionTeeth2,ringGearTeeth2;

	/**
	 * Both setups start at circumference 1900 and 1 tooth; every channel gets its enum name,
	 * minimum 0 and maximum 1023.
	 */
	public DanasSessionSettings(){
		wheelCirconference1 = 1900;
		pinionTeeth1 = 1;
		ringGearTeeth1 = 1;
		wheelCirconference2 = 1900;
		pinionTeeth2 = 1;
		ringGearTeeth2 = 1;
		elencoNomi= new String[DanasDataStructureConstants.ValueType.values().length];
		elencoMinimi= new float[DanasDataStructureConstants.ValueType.values().length];
		elencoMassimi= new float[DanasDataStructureConstants.ValueType.values().length];
		for (int i=0; i < DanasDataStructureConstants.ValueType.values().length; i++){
			elencoNomi[i]=DanasDataStructureConstants.ValueType.values()[i].toString();
			elencoMinimi[i]=0;
			elencoMassimi[i]=1023;
		}
	}

	public boolean isFilePresente() {
		if(settingsFileName==null)
			return false;
		return true;
	}

	public int getSessionID() {
		return sid;
	}

	public void setSessionID(int sid) {
		this.sid = sid;
	}
	
	/**
	 * Nspeed 1 selects the first setup and any other value, including 0 or 3, selects the second;
	 * the pinion and ring-gear accessors and setters follow the same rule.
	 */
	public int getCircumference(int Nspeed){
		if (Nspeed==1)
			return wheelCirconference1;
		else
			return wheelCirconference2;

	}
	
	public int getPinion(int Nspeed){
		if (Nspeed==1)
			return pinionTeeth1;
		else
			return pinionTeeth2;
	}
	
	public int getGearTeeth(int Nspeed){
		if (Nspeed==1)
			return ringGearTeeth1;
		else
			return ringGearTeeth2;		

	}
	
	public void setCircumference(int Nspeed, int value){
		if (Nspeed==1)
			wheelCirconference1 = value;
		else
			wheelCirconference2 = value;
	}
	
	public void setPinion(int Nspeed, int value){
		if (Nspeed==1)
			pinionTeeth1 = value;
		else
			pinionTeeth2 = value;
	}
	
	public void setGearTeeth(int Nspeed, int value){
		if (Nspeed==1)
			ringGearTeeth1=value;
		else
			ringGearTeeth2=value;
	}


	/**
	 * Only types without a case of their own reach the stored name, so setNome on, for example,
	 * RPM has no effect here.
	 */
	public String getNome(ValueType vt){

		switch(vt){
		case VEL_GPS:
			return "Gps speed";
		case RPM:
			return "Rpm";
		case SPEED1:
			return Language.string("Vel1");			
		case SPEED2:
			return Language.string("Vel2");			
		case dVEL_GPS:
			return "LongAcc[g]";
		case dRPM:
			return "d(Rpm)";
		case dSPEED1:
			// Derivative labels wrap the base label: dSPEED1 gives "d(" + the localized Vel1
			// string + ")", and dANALOG1 wraps the stored ANALOG1 name because ANALOG1 has no
			// case.
			return "d("+getNome(ValueType.SPEED1)+")";
		case dSPEED2:
			return "d("+getNome(ValueType.SPEED2)+")";
		case dANALOG1:
			return "d("+getNome(ValueType.ANALOG1)+")";
		case dANALOG2:
			return "d("+getNome(ValueType.ANALOG2)+")";
		case dANALOG3:
			return "d("+getNome(ValueType.ANALOG3)+")";
		case dANALOG4:
			return "d("+getNome(ValueType.ANALOG4)+")";
		case dANALOG5:
			return "d("+getNome(ValueType.ANALOG5)+")";
		case dANALOG6:
			return "d("+getNome(ValueType.ANALOG6)+")";
		case dANALOG7:
			return "d("+getNome(ValueType.ANALOG7)+")";
		case dANALOG8:
			return "d("+getNome(ValueType.ANALOG8)+")";

		case dEXT1:
			return "d("+getNome(ValueType.EXT1)+")";
		case dEXT2:
			return "d("+getNome(ValueType.EXT2)+")";
		case dEXT3:
			return "d("+getNome(ValueType.EXT3)+")";
		case dEXT4:
			return "d("+getNome(ValueType.EXT4)+")";

		case GEARS:
			return Language.string("Marce calcolate");
		case R_GEARS:
			return Language.string("Rapporto Marce");
		case SIM1:
			return DanasDataStructure.getInstance().getMath1Name();
		case SIM2:
			return DanasDataStructure.getInstance().getMath2Name();
		case ANGLE_GPS:
			return "Angle_gps";
		case ACC_LAT:
			return "LatAcc[g]";
		case DELAY:
			return "Delay";
		case SLIP:
			return "Slip";
		case ALTITUDE:
			return "Altitud.";
		
		// MATH_1 to MATH_10 map to 0-based indices 0 to 9.
		case MATH_1 :
			return DanasPreferences.getNomeMath(0,false);
		case MATH_2:
			return DanasPreferences.getNomeMath(1,false);
		case MATH_3 :
			return DanasPreferences.getNomeMath(2,false);
		case MATH_4 :
			return DanasPreferences.getNomeMath(3,false);
		case MATH_5 :
			return DanasPreferences.getNomeMath(4,false);
		case MATH_6 :
			return DanasPreferences.getNomeMath(5,false);
		case MATH_7 :
			return DanasPreferences.getNomeMath(6,false);
		case MATH_8 :
			return DanasPreferences.getNomeMath(7,false);
		case MATH_9 :
			return DanasPreferences.getNomeMath(8,false);
		case MATH_10 :
			return DanasPreferences.getNomeMath(9,false);
		case HEART:
			return Language.string("Cuore");
		case P_ANT:
			return Language.string("P. Ant.");
		case T_ANT:
			return Language.string("T. Ant.");
		case T_POST:
			return Language.string("T. Post.");
		case P_POST:
			return Language.string("P. Post.");
		case LAT:
			return Language.string("LAT [Degrees]");
		case LONG:
			return Language.string("LONG [Degrees]");
		case GPS_TIME:
			return Language.string("GPS_TIME [1/100s]");
		default:
			return elencoNomi[vt.ordinal()];
		}

	}

	/**
	 * A stored name is visible through getNome only for types that fall to its default case;
	 * getNomeAnalogici reads it directly.
	 */
	public void setNome(ValueType vt,String nome) {
		elencoNomi[vt.ordinal()]=nome;
	}
	
	public float getMinimo(ValueType vt){
		return elencoMinimi[vt.ordinal()];
	}

	public void setMinimo(ValueType vt, float minimo) {
		elencoMinimi[vt.ordinal()]=minimo;
	}
	
	public float getMassimo(ValueType vt){
		return elencoMassimi[vt.ordinal()];
	}

	public void setMassimo(ValueType vt, float massmo) {
		elencoMassimi[vt.ordinal()]=massmo;			
	}

	public int getTipoMoto() {
		return tipoMoto;
	}

	/**
	 * Requires at least ten ValueType constants from MULTI onward, or the index loop below runs
	 * past the array.
	 */
	public void setTipoMoto(int moto) {
		this.tipoMoto = moto;

		// the ten MULTI channels take their names from the selected bike type
		for (int i = 0; i < 10; i++) {
			// Consecutive slots after MULTI: i = 3 writes the name at MULTI.ordinal() + 3.
			int posizione = i+ValueType.MULTI.ordinal(); 
			elencoNomi[posizione]=DanasDataStructure.getInstance().getNomeMulti(tipoMoto,i);
		}

	}

	public void setSpeedTypeGear(SpeedTypeGear s) {
		speedType=s;
	}

	public SpeedTypeGear getSpeedTypeGear() {
		return speedType;
	}

	/**
	 * Keeps the caller's array, so later changes to it show here; it needs at least six entries
	 * for getStringaSettaggiBase.
	 */
	public void setGears(float[] g){
		gears=g;
	}

	/**
	 * 1-based: setGears(2.5f, 1) writes gears[0].
	 */
	public void setGears(float g,int i){
		gears[i-1]=g;
	}

	public float[] getGears(){
		return gears;
	}

	public void setSettingsFileName(String settingsFileName) {
		this.settingsFileName = settingsFileName;
	}

	public String getSettingsFileName() {
		return settingsFileName;
	}

	/**
	 * A null file name throws NullPointerException here; an IOException from parsing is printed
	 * and the log line is skipped.
	 */
	public void refreshSettings() {
		try {
			if(getSettingsFileName().equals("Default"))
				DanasParserTask.parseImposFile("defaultSettings.dfs", sid,false);
			else
				DanasParserTask.parseImposFile(getSettingsFileName(), sid,false);
			System.out.println("Log: refresh settings su:"+getSettingsFileName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the same file as refreshSettings and throws NullPointerException when no name is set.
	 */
	public void salvaSettaggiAnalog(){
		File lettura;
		if(getSettingsFileName().equals("Default"))
			lettura = new File("defaultSettings.dfs");
		else
			lettura = new File(getSettingsFileName());
		saveSettingsToFile(lettura);
	}

	/**
	 * FileWriter truncates the file, so each call replaces its whole content; exceptions are
	 * printed and the writer is closed in finally.
	 */
	public void saveSettingsToFile(File f) {


		PrintWriter outputStream=null;

		try {
			outputStream = new PrintWriter(new FileWriter(f));
			outputStream.println(getStringaSettaggiCanali());
			outputStream.println(getStringaSettaggiBase());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}

	}

	/**
	 * Each saved type adds ordinal;name;min;max followed by a comma, e.g. ordinal 5, name "Rpm",
	 * limits 0 and 1023 give "5;Rpm;0.0;1023.0,", and the last entry also ends with a comma.
	 */
	public String getStringaSettaggiCanali() {

		String frase="$SETTAGGICANALI,";
		for(ValueType vt:ValueType.values()){
			if (MeasuresUtil.isTipoDaSalvare(vt)){
				frase+=vt.ordinal()+";"+getNome(vt)+";"+getMinimo(vt)+";"+getMassimo(vt)+",";
			}
		}
		return frase;
	}
	
	/**
	 * Order is bike type, six gears, then pinion, ring gear and circumference for each setup; with
	 * defaults it gives "$SETTAGGIBASE,8,0.0,0.0,0.0,0.0,0.0,0.0,1,1,1900,1,1,1900,".
	 */
	public String getStringaSettaggiBase() {

		String frase="$SETTAGGIBASE,";

		frase+=getTipoMoto()+",";

		frase+=getGears()[0]+","+getGears()[1]+","+getGears()[2]+","+
				getGears()[3]+","+getGears()[4]+","+getGears()[5]+",";

		frase+=getPinion(1)+","+getGearTeeth(1)+","+getCircumference(1)+","+
				getPinion(2)+","+getGearTeeth(2)+","+getCircumference(2)+",";

		return frase;
	}

	/**
	 * Indices 1 to 8 give ANALOG1 to ANALOG8 and 9 to 12 give EXT1 to EXT4; any other index gives
	 * RPM.
	 */
	public ValueType getValueAnalogico(int indice) {
		switch(indice){
		case 1:
			return ValueType.ANALOG1;	
		case 2:
			return ValueType.ANALOG2;	
		case 3:
			return ValueType.ANALOG3;	
		case 4:
			return ValueType.ANALOG4;	
		case 5:
			return ValueType.ANALOG5;	
		case 6:
			return ValueType.ANALOG6;	
		case 7:
			return ValueType.ANALOG7;	
		case 8:
			return ValueType.ANALOG8;	
		case 9:
			return ValueType.EXT1;	
		case 10:
			return ValueType.EXT2;	
		case 11:
			return ValueType.EXT3;	
		case 12:
			return ValueType.EXT4;	
		default:
			return ValueType.RPM;
		}
	}
	
	/**
	 * Reads the stored array and skips getNome, so an out-of-range index gives the stored RPM
	 * name, not "Rpm".
	 */
	public String getNomeAnalogici(int indice){
		return elencoNomi[getValueAnalogico(indice).ordinal()];
	}


}
