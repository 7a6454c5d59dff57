package i2m.DataStructure.danasTable;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * One row of the session table, in the order of the columns of MyTableModelSession. The type is
 * kept as the number the session stores (0 test, 1 practice, 2 race).
 */
class TableRowSession {

	boolean selected;
	int sessionID;
	String fileName;
	String date;
	String startHour;
	String duration;
	double distanceKm;
	int nLaps;
	String bestLap;
	Color color;
	ImageIcon video;
	ImageIcon settings;
	String pilota;
	int tipo;

	public TableRowSession(boolean selected, int sessionID, String fileName, String date,
			String startHour, String duration, double distanceKm, int nLaps, String bestLap,
			Color color, ImageIcon video, ImageIcon settings, String pilota, int tipo) {
		this.selected = selected;
		this.sessionID = sessionID;
		this.fileName = fileName;
		this.date = date;
		this.startHour = startHour;
		this.duration = duration;
		this.distanceKm = distanceKm;
		this.nLaps = nLaps;
		this.bestLap = bestLap;
		this.color = color;
		this.video = video;
		this.settings = settings;
		// a session without pilot shows an empty cell
		if (pilota == null) this.pilota = "";
		else this.pilota = pilota;
		this.tipo = tipo;
	}
}
