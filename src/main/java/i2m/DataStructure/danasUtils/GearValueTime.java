/*
 * Stores a gear ratio value with a count, starting at 1, of how often it was seen. A candidate
 * matches when the stored value lies strictly within 3% of the candidate, so acceptGear(3.07) on 3
 * checks 2.9779 < 3 < 3.1621 and returns true. equals runs the same test using the other object's
 * value.
 */
package i2m.DataStructure.danasUtils;

public class GearValueTime {

	public double value;
	public int time;

	public GearValueTime(double val) {
		this.value = val;
		time = 1;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof GearValueTime) {
			GearValueTime vt = (GearValueTime) o;
			double error = vt.value * 0.03;
			return (vt.value + error > value && vt.value - error < value);
		}
		return false;
	}

	public void increase() {
		time++;
	}

	public boolean acceptGear (double gear) {
		double error = gear * 0.03;
		return (gear + error > value && gear - error < value);
	}
	
	public static void main (String[] args) {
		GearValueTime t = new GearValueTime(3);
		boolean accepted = t.acceptGear(3.07);
		System.out.println ("Gear accepted: " + accepted);
	}

	// metodi get
	public double getValue() {
		return value;
	}

}
