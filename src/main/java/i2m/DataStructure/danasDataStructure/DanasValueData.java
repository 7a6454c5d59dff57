/*
 * Holds one telemetry sample as plain fields with getters and setters: time, front and rear, two
 * speeds, RPM, temperatures, 13 analog and 10 multi slots, tire temperatures and pressures,
 * distances, pulse and ten math channels. Analog and multi slots use 1-based indices, while math
 * channels use 0-based ones. Unset analog, multi and pulse values read as NaN, while math,
 * distance and tire values read 0 and canaleMultiTpms reads -1. Interpolated arrays for analog 2
 * and 3, and their derivatives, are copied when set, returned by reference when read, and stay
 * null until set.
 */
package i2m.DataStructure.danasDataStructure;

/*
 * CLASSE DANAS DATA
 */
public class DanasValueData{

	//Dati analogici
	private double TelemetryTime;
	private double Front;
	private double Rear;
	private double Speed1;
	private double Speed2;
	private double RPM;
	private double Env_temp;
	private double Thermocouple_temp;
	/**
	 * 13 slots addressed as 1 to 13 by setAnalogs and getAnalogs; NaN marks a slot not yet
	 * written.
	 */
	private double[] analogs={Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN};
	/**
	 * Ten slots addressed as 1 to 10 by setMulti and getMulti.
	 */
	private double[] multi={Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN};
	
	/**
	 * -1 until setCanaleMultiTpms is called.
	 */
	private double canaleMultiTpms=-1;
	
	private double distance=0,distanceLap=0;

	/**
	 * Null until setAnalogInterpolati is called with 2 or 3.
	 */
	private double[] analog2Interpolati;
	private double[] analog3Interpolati;

	private double[] dAnalog2Interpolati;
	private double[] dAnalog3Interpolati;

	/**
	 * Indexed 0 to 9, unlike the 1-based analog and multi slots.
	 */
	private double[] canaliMath={0,0,0,0,0,0,0,0,0,0};

	private double battito=Double.NaN;
	
	public DanasValueData(){
	}
	
	public void setTelemetryTime(double telemetryTime) {
			TelemetryTime = telemetryTime;
	}

	/**
	 * Copies element by element, so later changes to valori do not reach this sample; an analog
	 * other than 2 or 3 is ignored and a null array throws.
	 */
	public void setAnalogInterpolati(double[] valori,int analog) {
		if (analog==2){
			analog2Interpolati=new double [valori.length];
			for(int i=0;i<valori.length;i++){
				analog2Interpolati[i]=valori[i];
			}
		}
		if (analog==3){
			analog3Interpolati=new double [valori.length];
			for(int i=0;i<valori.length;i++){
				analog3Interpolati[i]=valori[i];
			}
		}
	}
	
	/**
	 * Any analog other than 2 returns the analog-3 array, which may be null, and the caller gets
	 * the internal array.
	 */
	public double[] getAnalogInterpolati(int analog){
		if(analog==2)
			return analog2Interpolati;
		else
			return analog3Interpolati;
	}

	/**
	 * Same copy rule as setAnalogInterpolati, applied to the derivative arrays.
	 */
	public void setdAnalogInterpolati(double[] valori,int analog) {
		if (analog==2){
			dAnalog2Interpolati=new double [valori.length];
			for(int i=0;i<valori.length;i++){
				dAnalog2Interpolati[i]=valori[i];
			}
		}
		if (analog==3){
			dAnalog3Interpolati=new double [valori.length];
			for(int i=0;i<valori.length;i++){
				dAnalog3Interpolati[i]=valori[i];
			}
		}
	}
	
	/**
	 * Any analog other than 2 returns the derivative analog-3 array, by reference.
	 */
	public double[] getdAnalogInterpolati(int analog){
		if(analog==2)
			return dAnalog2Interpolati;
		else
			return dAnalog3Interpolati;
	}
	
	public double getDistance() {
		return distance;
	}

	public void setDistance(double dist){
		distance=dist;
	}

	public double getDistanceLap() {
		return distanceLap;
	}

	public void setDistanceLap(double dist){
		distanceLap=dist;
	}

	public double getTelemetryTime(){
		return TelemetryTime;
	}
	
	public void setFront(double front){
		Front=front;
	}
	
	public double getFront(){
		return Front;
	}
	
	public void setRear(double rear){
		Rear=rear;
	}
	
	public double getRear(){
		return Rear;
	}
	
	public void setSpeed1(double speed1){
		Speed1=speed1;
	}
	
	public double getSpeed1(){
		return Speed1;
	}
	
	public void setSpeed2(double speed2){
		Speed2=speed2;
	}
	
	public double getSpeed2(){
		return Speed2;
	}
	
	public void setRPM(double rPM) {
		RPM=rPM;
	}
	
	public double getRPM(){
		return RPM;
	}
	
	public void setEnv_temp(double env){
		Env_temp=env;
	
	}
	
	public double getEnv_temp(){
		return Env_temp;
	}
	
	public void setThermocouple_temp(double therm){
		Thermocouple_temp=therm;
	}
	
	public double getThermocouple_temp(){
		return Thermocouple_temp;
	}

	/**
	 * 1-based: index 1 writes analogs[0]; index 0 or above 13 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setAnalogs(double analog,int index){
		analogs[index-1]=analog;
	}
	
	public void setBattito(double pulse) {
		battito=pulse;
	}
	 
	private double temperaturaAnteriore=0,temperaturaPosteriore=0,pressioneAnteriore=0,pressionePosteriore=0;
	 
	public void setTemperaturaAnteriore(double value) {
		temperaturaAnteriore=value;
	}
	
	public void setTemperaturaPosteriore(double value) {
		temperaturaPosteriore=value;
	}

	public void setPressioneAnteriore(double value) {
		pressioneAnteriore=value;
	}

	public void setPressionePosteriore(double value) {
		pressionePosteriore=value;
	}

	public void setCanaleMultiTpms(double value) {
		canaleMultiTpms=value;
	}
	
	public double getTemperaturaAnteriore() {
		return temperaturaAnteriore;
	}
	
	public double getTemperaturaPosteriore() {
		return temperaturaPosteriore;
	}

	public double getPressioneAnteriore() {
		return pressioneAnteriore;
	}

	public double getPressionePosteriore() {
		return pressionePosteriore;
	}
	
	public double getCanaleMultiTpms(){
		return canaleMultiTpms;
	}

	/**
	 * Every branch reads analogs[i-1], e.g. i = 10 reads analogs[9]; valid indices are 1 to 13.
	 */
	public double getAnalogs(int i) {
		if(i==10) 
			return analogs[9];
		else if(i==11)
			return analogs[10];
		else if(i==12)
			return analogs[11];
		else if(i==13)
			return analogs[12];
		else 
		return analogs[i-1];
	}

	public double getBattito() {
		return battito;
	}
	
	/**
	 * 1-based: index 1 to 10 maps to multi[0] to multi[9].
	 */
	public void setMulti(double valore,int index) {
		multi[index-1]=valore;
	}
	
	public double getMulti(int i) {
		return multi[i-1];
	}

	/**
	 * 0-based: index 0 to 9; 10 throws.
	 */
	public void setMath(double valore,int index) {
		canaliMath[index]=valore;
	}
	
	public double getMath(int i) {
		return canaliMath[i];
	}
}
