package i2m.DataStructure.danasTable;

import java.awt.Color;
import java.util.Vector;

/**
 * One row of the lap table. sessionLap is "sid-lid", e.g. "3-12"; splits are the lap's split
 * times as the lap keeps them, null for a split line the lap never crossed.
 */
class TableRowLap {

	boolean selected;
	String sessionLap;
	String lapTime;
	String distance;
	Vector<Double> splits;
	Color color;

	public TableRowLap(boolean selected, String sessionLap, String lapTime, String distance,
			Vector<Double> splits, Color color) {
		this.selected = selected;
		this.sessionLap = sessionLap;
		this.lapTime = lapTime;
		this.distance = distance;
		this.splits = splits;
		this.color = color;
	}
}
