package i2m.DataStructure.danasDataStructure;

import i2m.DataStructure.danasUtils.MeasuresUtil;

/**
 * Un punto GPS: lat/lon in decimillesimi di primo, velocita' in nodi, tempo di telemetria in
 * centesimi, ora GPS come "hhmmss.sss", altitudine in metri.
 */
public class GPSPoint {

	private double lat;
	private double lon;
	private double speed;
	private double telemetry_time;
	private String gps_time = "";
	private double elev = Double.NaN;

	public GPSPoint() {
	}

	public GPSPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public GPSPoint(double lat, double lon, double speed, double telemetryTime) {
		this(lat, lon);
		this.speed = speed;
		this.telemetry_time = telemetryTime;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getTelemetry_time() {
		return telemetry_time;
	}

	public void setTelemetry_time(double telemetry_time) {
		this.telemetry_time = telemetry_time;
	}

	public String getGps_time() {
		return gps_time;
	}

	public void setGps_time(String gps_time) {
		this.gps_time = gps_time;
	}

	public double getAltitudine() {
		return elev;
	}

	public void setElev(double elev) {
		this.elev = elev;
	}

	/** Ora GPS in centesimi dalla mezzanotte. */
	public double getCentesimiGps() {
		return MeasuresUtil.parseGPStime(gps_time) / 10.0;
	}
}
