/*
 * Holds one telemetry time value, zero until set, with a getter, a setter and a short text form.
 */
package i2m.DataStructure.danasDataStructure;

public class DanasIRData {
	
	private double telemetry=0;
	
	
	
	public void setTelemetry(double tel){
		telemetry=tel;
	}
	
	public double getTelemetry(){
		
		return telemetry;
	}
	
	public String toString(){
		
		return "teltime: " + telemetry;
	}

}
