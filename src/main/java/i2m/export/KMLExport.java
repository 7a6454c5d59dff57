/*
 * Writes GPS tracks of sessions or laps from the shared data structure into a KML file that the
 * user picks in a save dialog. export keeps the dialog and calls initKMLFile, which opens the
 * writer field. It then writes the header with a line style per exported item, sizes the progress
 * bar, streams one Placemark of coordinates per session or lap, appends the footer and closes the
 * writer. Every write goes through writeString, so initKMLFile must succeed first. Header and body
 * apply the same only-selected filter, session first and then lap, so each styleUrl points at a
 * Style written earlier.
 */
package i2m.export;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.ArrayDouble;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SelectionFlag;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Language;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class KMLExport implements DanasExportModule {
	private DanasDataStructure dati = DanasDataStructure.getInstance();
	/**
	 * Static, so every instance shares the one panel that getPanel builds on its first call.
	 */
	private static JPanel panel;
	private DanasExportDialog parent;
	/**
	 * Stays null until initKMLFile opens it; until then writeString throws an IOException.
	 */
	private BufferedWriter writer;

	/**
	 * Writes the XML prolog, the kml root and the Document name for the chosen mode, then one
	 * Style per session or lap that passes the filter. The Style id is the session or lap ID,
	 * which the placemarks later reference. With zero sessions in sessions mode it returns after
	 * the prolog; export still appends the footer.
	 */
	private void createKMLHeader(int data_mode, boolean only_selected)
			throws IOException {

		String str = new String("");
		str += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		str += "<!-- Danas  (Acme) -->\n";
		str += "<!-- Export Module " + getName() + " " + getVersion() + " -->\n";
		str += "<!-- Author: " + getAuthor() + " -->\n";
		str += "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n";
		str += "<Document>\n";
		str += "<name>";
		str += data_mode == DanasExportDialog.EXPORT_SESSIONS ? "Danas_Sessions" : "Danas_Laps";
		str += "</name>\n";
		str += "<description>GPS points</description>\n";

		writeString(str);

		if (data_mode == DanasExportDialog.EXPORT_SESSIONS) {
			// Sessions
			if (dati.getNSessions() == 0) {
				return;
			}

			// Sessions are indexed from 1 up to getNSessions inclusive, and the other loops over
			// sessions follow the same convention.
			for (int i = 1; i <= dati.getNSessions(); i++) {
				DanasSession session = dati.getSession(i);

				if (only_selected && session.isSelected() == false) {
					continue;
				}

				str = new String("");
				str += "<Style id=\"" + session.getSessionID() + "\">\n";
				str += "<LineStyle>\n";
				String red = String.format("%02x", session.getColor().getRed());
				String green = String
						.format("%02x", session.getColor().getGreen());
				String blue = String.format("%02x", session.getColor().getBlue());
				String alpha = String.format("%02x", session.getColor()
						.getAlpha());
				// KML expects colours in aabbggrr order, each part as two lowercase hex digits
				// from %02x; an opaque Color(255, 0, 0) becomes "ff0000ff".
				str += "<color>" + alpha + blue + green + red + "</color>\n";
				str += "<width>2</width>\n";
				str += "</LineStyle>\n";
				str += "</Style>\n";

				writeString(str);
			}
		} else {
			// Laps
			for (int j = 1; j <= dati.getNSessions(); j++) {

				DanasSession session = dati.getSession(j);

				if (only_selected && session.isSelected() == false) {
					continue;
				}

				// Laps are also indexed from 1. An unselected session skips all its laps before
				// any lap flag is checked.
				for (int i = 1; i <= session.getNumberOfLaps(); i++) {
					DanasLap lap = session.getLap(i);

					if (only_selected && lap.getSelected() == false) {
						continue;
					}

					str = new String("");
					str += "<Style id=\"" + lap.getLapID() + "\">\n";
					str += "<LineStyle>\n";
					String red = String.format("%02x", lap.getColor().getRed());
					String green = String
							.format("%02x", lap.getColor().getGreen());
					String blue = String.format("%02x", lap.getColor().getBlue());
					String alpha = String
							.format("%02x", lap.getColor().getAlpha());
					str += "<color>" + alpha + blue + green + red + "</color>\n";
					str += "<width>2</width>\n";
					str += "</LineStyle>\n";
					str += "</Style>\n";

					writeString(str);
				}
			}
		}

	}

	/**
	 * Closes the Document and kml elements that createKMLHeader opened.
	 */
	private void appendKMLFooter() throws IOException {
		String str = new String("");
		str += "</Document>\n";
		str += "</kml>\n";

		writeString(str);
	}

	private void writeString(String str) throws IOException {
		if (writer == null) {
			throw new IOException("No writer initialized");
		}

		writer.write(str);
	}

	/**
	 * Returns -1 when the user cancels the chooser or the overwrite prompt, 1 when the FileWriter
	 * cannot be created, and 0 once the writer is open. While the user answers No to overwriting,
	 * the chooser opens again.
	 */
	private int initKMLFile() {
		File f = null;

		int ch = JOptionPane.NO_OPTION;

		// Ask again for a file name as long as the user refuses to overwrite
		while (ch == JOptionPane.NO_OPTION) {
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(new FileNameExtensionFilter("GoogleEarth file",
					"kml"));
			fc.setCurrentDirectory(new File("."));

			String s = DanasPreferences.getPrefDirectory("saveEsporta");

			if (s != null)
				fc.setCurrentDirectory(new File(s));

			fc.addChoosableFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					// Accepts directories and any name ending in ".kml", ignoring case.
					String name = f.getName();
					if (!name.toLowerCase().endsWith(".kml")
							&& f.isDirectory() == false) {
						return false;
					}
					return true;
				}

				@Override
				public String getDescription() {
					return "Keyhole Markup Language (*.kml)";
				}
			});

			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			int res = fc.showSaveDialog(parent.getDialog());
			if (res != JFileChooser.APPROVE_OPTION)
				return -1;

			f = fc.getSelectedFile();

			if (f == null)
				return -1;

			String fname = f.getName();

			DanasPreferences.setPrefDirectory("saveEsporta", fc
					.getCurrentDirectory().toString());

			// This check is case-sensitive, so "track.KML" becomes "track.KML.kml". If
			// getCanonicalPath fails, f keeps the name without the extension.
			if (!fname.endsWith(".kml")) {
				try {
					f = new File(f.getCanonicalPath() + ".kml");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			// Yes sets ch to YES_OPTION and ends the loop, so an existing file is overwritten.
			if (f.exists()) {
				ch = JOptionPane.showConfirmDialog(
						parent.getDialog(),
						Language.string("A file with the same name already exists: would you like to overwrite it?"),
						Language.string("Overwrite?"),
						JOptionPane.YES_NO_CANCEL_OPTION);

				if (ch == JOptionPane.CANCEL_OPTION
						|| ch == JOptionPane.CLOSED_OPTION)
					return -1;
			} else {
				ch = JOptionPane.YES_OPTION;
			}
		}

		try {
			writer = new BufferedWriter(new FileWriter(f));
		} catch (IOException ioe) {
			return 1;
		}

		return 0;
	}

	/**
	 * Adds up the size of the VEL_GPS channel for each exported session, or for each lap between
	 * its start and end. The sum becomes the progress maximum. Returns 0 for any mode other than
	 * the two export modes.
	 */
	private int calculateTotalProgress(int data_mode, boolean only_selected) {
		int total = 0;

		if (data_mode == DanasExportDialog.EXPORT_SESSIONS) {
			for (int j = 1; j <= dati.getNSessions(); j++) {

				DanasSession session = dati.getSession(j);

				if (only_selected && session.isSelected() == false) {
					continue;
				}

				total += session
						.getDimensioneCanale(ValueType.VEL_GPS);

			}
		} else if (data_mode == DanasExportDialog.EXPORT_LAPS) {
			for (int j = 1; j <= dati.getNSessions(); j++) {

				DanasSession session = dati.getSession(j);

				if (only_selected && session.isSelected() == false) {
					continue;
				}

				for (int l = 1; l <= session.getNumberOfLaps(); l++) {

					DanasLap lap = session.getLap(l);

					if (only_selected && lap.getSelected() == false) {
						continue;
					}

					total += session.getDimensioneCanale(
							ValueType.VEL_GPS, lap
									.getStart(), lap.getEnd());
				}
			}
		}

		return total;
	}

	/**
	 * Passes back a non-zero result from initKMLFile as is, returns ERROR on any IOException
	 * during writing, and returns OK otherwise.
	 */
	@Override
	public int export(DanasExportDialog parent, int data_mode,
			boolean only_selected_stuff) {

		this.parent = parent;

		int r = initKMLFile();

		if (r != 0)
			return r;

		try {
			createKMLHeader(data_mode, only_selected_stuff);

			int total_progress = calculateTotalProgress(data_mode,
					only_selected_stuff);

			parent.initProgress(total_progress);

			int current_progress = 0;

			// One buffer is cleared and refilled for each placemark, holding only the part before
			// the coordinates.
			StringBuffer buffer = new StringBuffer();

			if (data_mode == DanasExportDialog.EXPORT_SESSIONS) {
				// Sessions..

				for (int j = 1; j <= dati.getNSessions(); j++) {

					DanasSession session = dati.getSession(j);

					if (only_selected_stuff && session.isSelected() == false) {
						continue;
					}

					buffer.delete(0, buffer.length());
					buffer.append("<Placemark>\n");
					buffer.append("<name>Session"+session.getSessionID()+"</name>\n");
		    		// The description joins the date, the GPS distance passed to
		    		// valueToHumanReadable with 2 plus an "m" suffix, and the whole-session GPS
		    		// duration cut to int for timeToHumanHours.
		    		buffer.append("<description>DATE: "+session.getDateString()+
		    				",DISTANCE: "+
		    				MeasuresUtil.valueToHumanReadable(
		    						session.getDistanceCovered(DataType.GPS), 2)
		    						+"m, ELAPSED_TIME:"+
							MeasuresUtil.timeToHumanHours((int)
									session.getDuration(SelectionFlag.ALL, 
											DataType.GPS))+"</description>\n");
					buffer.append("<styleUrl>#"+session.getSessionID()+"</styleUrl>\n");
		    		buffer.append("<LineString>\n");
					buffer.append("<extrude>1</extrude>\n");
					buffer.append("<tessellate>1</tessellate>\n");
					buffer.append("<altitudeMode>clampToGround</altitudeMode>\n");
					
					buffer.append("<coordinates>");
					// The placemark head is written before the points, so each coordinate streams
					// straight to the writer and never sits in the buffer.
					writeString(buffer.toString());
					
					ArrayDouble gpsLat = session.getAllValueData(
							ValueType.LAT,false);
					ArrayDouble gpsLon = session.getAllValueData(
							ValueType.LONG,false);
					
					// The loop runs over the latitude count and reads longitude at the same index.
					// Each line is "lon,lat,0" because KML lists longitude first, then latitude
					// and altitude. Progress advances by one per written point.
					for(int i =0;i<gpsLat.size();i++){
						writeString(converToDegree(gpsLon.get(i))+","+
								converToDegree(gpsLat.get(i))+","+ 0+"\n");
						 
						current_progress++;
						parent.setProgress(current_progress);
					}
					
					writeString("</coordinates>\n</LineString>\n</Placemark>\n");
				}
			} else if (data_mode == DanasExportDialog.EXPORT_LAPS) {
				// Laps...
				for (int j = 1; j <= dati.getNSessions(); j++) {

					DanasSession session = dati.getSession(j);

					if (only_selected_stuff && session.isSelected() == false) {
						continue;
					}

					for (int l = 1; l <= session.getNumberOfLaps(); l++) {

						DanasLap lap = session.getLap(l);

						if (only_selected_stuff && lap.getSelected() == false) {
							continue;
						}

						buffer.delete(0, buffer.length());
						buffer.append("<Placemark>\n");
						buffer.append("<name>Lap"+session.getSessionID()+
									"-"+lap.getLapID()+"</name>\n");
						// Lap descriptions use the lap's own distance and pass lap.getDuration to
						// timeToHumanReadable, unlike the session branch.
						buffer.append("<description>DATE: "+session.getDateString()+
					    				",DISTANCE: "+
					    				MeasuresUtil.valueToHumanReadable(
					    						lap.getDistanceCovered(DataType.GPS), 2) +
					    						"m, ELAPSED_TIME:"+
										MeasuresUtil.timeToHumanReadable(
												(int)lap.getDuration())+"</description>\n");
						// Points at the Style whose id is this lap's ID, written by
						// createKMLHeader.
						buffer.append("<styleUrl>#"+lap.getLapID()+"</styleUrl>\n");
			    		buffer.append("<LineString>\n");
						buffer.append("<extrude>1</extrude>\n");
						buffer.append("<tessellate>1</tessellate>\n");
						buffer.append("<altitudeMode>clampToGround</altitudeMode>\n");

						buffer.append("<coordinates>");
						writeString(buffer.toString());

						// Only the samples between the lap's start and end are read, so each lap
						// is drawn as its own track.
						List<Double> gpsLat = session.getSelectionValueData(
								ValueType.LAT, lap.getStart(), lap.getEnd(),false);
						List<Double> gpsLon = session.getSelectionValueData(
								ValueType.LONG, lap.getStart(), lap.getEnd(),false);
						
						for(int i =0;i<gpsLat.size();i++){
							writeString(converToDegree(gpsLon.get(i))+","+
									converToDegree(gpsLat.get(i))+","+ 0+"\n");
							
							current_progress++;
							parent.setProgress(current_progress);
						}
						
						writeString("</coordinates>\n</LineString>\n</Placemark>\n");
					}
				}
			}

			appendKMLFooter();
			// The footer must be written before close, or the kml and Document elements stay open.
			writer.close();

			parent.closeProgress();

		} catch (IOException ioe) {
			ioe.printStackTrace();
			// On failure the writer is closed and the progress bar dismissed. Whatever was written
			// before the error stays in the file.
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			parent.closeProgress();
			return DanasExportDialog.ERROR;
		}

		return DanasExportDialog.OK;
	}
	
	/**
	 * Divides by 10000 and then by 60; for example 27,000,000 gives 2700 and then 45.0.
	 */
	public double converToDegree(Double coordinate){
		return (coordinate / 10000 / 60);
	}

	@Override
	public String getAuthor() {
		return "acme.example";
	}

	@Override
	public String getName() {
		return "Keyhole Markup Language";
	}

	@Override
	public String getDescription() {
		return "Write GPS points in a XML-like format to be parsed by <b>GoogleEarth</b> and <b>GoogleMaps</b>.";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public javax.swing.JPanel getPanel() {
		// Built lazily on the first call; the Google Earth icon is loaded from the classpath and
		// centred in a single GridBag cell with 5-pixel insets.
		if (panel == null) {

			panel = new JPanel(new GridBagLayout());
			panel.setBackground(Color.WHITE);

			JLabel label = new JLabel();
			label.setHorizontalAlignment(SwingConstants.CENTER);

			ImageIcon logo = new ImageIcon(getClass().getResource(
					"/pix/googleearth_icon.gif"));
			label.setIcon(logo);

			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.fill = GridBagConstraints.BOTH;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(5, 5, 5, 5);

			panel.add(label, gc);
		}

		return panel;
	}
}
