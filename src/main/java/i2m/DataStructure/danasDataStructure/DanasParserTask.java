/*
 * Reads a text log of `$`-tagged, comma-separated lines and builds sessions, GPS points, channel
 * samples, laps and per-session settings in the shared DanasDataStructure; it can also load one
 * session's settings file on its own. run() picks the mode from t: "Fill" runs fillDSfromFile, and
 * any other value runs parseImposFile. fillDSfromFile reads the file twice. The first pass counts
 * lines for the progress bar and records the first and last lines of each channel kind; the second
 * pass sends each line to a parse method by its tag. Session-bound lines look up the session by
 * the current sid, so a `$NEW SESSION` line must come before them. A `$CANALI` line must come
 * before the `$VAL` lines of the same frequency, and `$IMPOS` must come before `$SETTINGS` in a
 * session for its bike type to apply. The static fields ds and tipoMotoImpos are shared by every
 * instance and by the static parse methods.
 */
package i2m.DataStructure.danasDataStructure;

import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.FrequenzeDisponibili;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.Dialog.HwDasy6;
import i2m.traguardi.Circuit;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Implements Runnable so that a whole load or settings parse can be handed to a thread; one
 * instance handles one file and keeps per-session parsing state in its instance fields.
 */
public class DanasParserTask implements Runnable {
	/**
	 * Static, and overwritten by every constructor, so the static parse methods below work on the
	 * structure given to the most recently built task.
	 */
	private static DanasDataStructure ds;
	/**
	 * Used only in "Fill" mode, where it is the log file read by both passes.
	 */
	private File f;
	/**
	 * t selects the mode in run(); imposFileName is the settings file read when t is anything
	 * other than "Fill".
	 */
	private String t, imposFileName;
	/**
	 * Session id whose settings are replaced in settings mode.
	 */
	private int sid;
	/**
	 * Checked after every line of the second pass; when set, the loop stops and clears the flag,
	 * so the next load is not cancelled too. The pre-scan does not check it.
	 */
	public static volatile Boolean terminate = false;
	/**
	 * -1 means no `$IMPOS` line has been seen in the current session; it is reset at each `$NEW
	 * SESSION`, and parseInternalImpos uses it to override the bike type.
	 */
	private static int tipoMotoImpos=-1;
	
	/**
	 * Telemetry time of the last accepted GPS point. A later point with a smaller time is dropped,
	 * while an equal time is kept; newSessionParser resets it to 0.
	 */
	double lastGPSTelemetry=0;
	/**
	 * Same ordering guard as lastGPSTelemetry, applied to `$VALUE` lines and reset to 0 for each
	 * session.
	 */
	double lastValueTelemetry=0;	
	int percentualeTest=0;
	/**
	 * Ordered channel list per frequency, indexed by FrequenzeDisponibili ordinal. `$CANALI` fills
	 * it and `$VAL` reads it position by position, and it is recreated at each `$NEW SESSION` so a
	 * session never uses another session's layout.
	 */
	List<ValueType>[] canaliPresenti=new List[FrequenzeDisponibili.values().length];

	/**
	 * The first comma-separated token of a line is looked up here with valueOf. A token with no
	 * matching constant throws, and the main loop logs and skips that line; constants with no case
	 * in the switch are read and ignored.
	 */
	private enum LineDescriptor {
		$NEWSESSION, $DATE, $IMPOS, $PATH, $GPS, $VALUE, $IR, $VIDEO, $OFFSET_VIDEO, $FUSO, $NEW_LAP, $SESSION_COLOR ,$NOTE, $MINILAP,$SETTINGS,
		$INTER, $MATH,$FORMULE,$PILOTA,$TIPO,$BEST,$DIST,$CANALI,$SETTAGGICANALI,$VAL,$SETTAGGIBASE,$CHECK, $GPRMC, $TYPE_CHROME,$TYPE_DATALOG,$CIRCUIT,
		};

	/**
	 * Costruttore
	 * 
	 * @param f
	 *            file da parsare
	 * @param t
	 *            specifica se parsare un file da caricare o un file impos
	 * @param ds
	 *            DataStructure sulla quale operare
	 */
	public DanasParserTask(File f, String t, DanasDataStructure ds) {
		super();
		this.f = f;
		this.t = t;
		DanasParserTask.ds = ds;
	}

	/**
	 * Settings-mode constructor: f is a path name rather than a File, and sid must name a session
	 * that already exists.
	 */
	public DanasParserTask(String f, String t, DanasDataStructure ds,
			int sid) {
		this.imposFileName = f;
		this.t = t;
		DanasParserTask.ds = ds;
		this.sid = sid;
	}

	@Override
	public void run() {
		// Notifications stay off while the structure is filled and are switched back on afterwards
		// only if they were on before.
		boolean abilitato = DanasDataStructure.getInstance().getEnableNotifier();
		// Settings mode calls parseImposFile with aggiornaFile true, so each settings line is
		// saved to a new temp file.
		if(t.equals("Fill")) {
			DanasDataStructure.getInstance().disableNotifier();
			fillDSfromFile();
			if (abilitato)
			DanasDataStructure.getInstance().enableNotifier();
		}
		else
			try {
				parseImposFile(imposFileName, sid, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		System.out.println("Log:finito il parser task:"+(System.currentTimeMillis() - DanasDataStructure.getTempoApertura())/1000.0);
	}

	/**
	 * Legge il file selezionato e riempie la data structure relativa
	 */
	private void fillDSfromFile() {
		String line;
		List<DanasIRData> irDatas = new ArrayList<DanasIRData>();
		// One array per session, in file order: index 0 holds GPS lines and index i+1 holds `$VAL`
		// lines of the i-th FrequenzeDisponibili value.
		List<String[]> listaStringheIniziali = new ArrayList<String[]>();
		List<String[]> listaStringheFinali = new ArrayList<String[]>();
		String[] elencoPrimeStringhe=null;
		String[] elencoUltimeStringhe=null;
		
		// Total line count from the pre-scan; the second pass uses it to size the progress steps.
		int numeroRighe=0;
		int indiceSessione=0;		
		
		// Starts from the global setting. A `$TYPE_CHROME` or `$TYPE_DATALOG` line can turn it on,
		// but nothing turns it off, so it stays on for the rest of the file once set.
		boolean scambiaAnalogici = DanasDataStructure.getInstance().getScambiaAnalogici();

		
		//Pre scan del file per trovare le prime e ultime stringhe di ciascun tipo di canale
	    System.out.println("Log:Inizio fillDSfromFile:"+(System.currentTimeMillis() - DanasDataStructure.getTempoApertura())/1000.0);
		
		FileInputStream fis2 = null;
		try {
			fis2 = new FileInputStream(f);
			InputStreamReader isr2 = new InputStreamReader(fis2);
			BufferedReader br2 = new BufferedReader(isr2);
			line = br2.readLine();
			long tempoApertura=System.currentTimeMillis();
			while (line != null) {
				// Every line is counted, including lines before the first session. The session
				// test below is a prefix match, while the second pass starts a session only on an
				// exact `$NEW SESSION` line.
				numeroRighe++;
				//Conteggio anche le new session
				if (line.startsWith("$NEW SESSION")) {
					//Per ogni sessione aggiunge un array di tanti elementi a seconda delle frequenze disponibili +1
					elencoPrimeStringhe=new String[FrequenzeDisponibili.values().length+1];
					elencoUltimeStringhe=new String[FrequenzeDisponibili.values().length+1];
					listaStringheIniziali.add(elencoPrimeStringhe);
					listaStringheFinali.add(elencoUltimeStringhe);
					for (int i=0;i<FrequenzeDisponibili.values().length+1;i++) {
						//L'elemento 0 è riservato per GPS
						elencoPrimeStringhe[i]=null;
						elencoUltimeStringhe[i]=null;
					}
				}
				
				// Lines before the first `$NEW SESSION` leave the arrays null and are not
				// recorded; the first match fills both slots and later matches move only the
				// "last" slot.
				if (elencoPrimeStringhe != null && line.startsWith("$GPS")) {
					if (elencoPrimeStringhe[0]==null) {
						elencoPrimeStringhe[0]=line;
						elencoUltimeStringhe[0]=line;
					}
					else
						elencoUltimeStringhe[0]=line;
				}
				
				for (int i=0;i<FrequenzeDisponibili.values().length;i++) {
					// The frequency is cast to int for the prefix, so a frequenza() of 100.0 gives
					// "$VAL,100,".
					String stringaFrequenza="$VAL,"+(int)FrequenzeDisponibili.values()[i].frequenza()+",";
					if (elencoPrimeStringhe != null && line.startsWith(stringaFrequenza)) {
						if (elencoPrimeStringhe[i+1]==null) {
							elencoPrimeStringhe[i+1]=line;
							elencoUltimeStringhe[i+1]=line;
						}
						else
							elencoUltimeStringhe[i+1]=line;
					}
				}
				line = br2.readLine();	
			}
			System.out.println("Eseguito pre scan in :"+(System.currentTimeMillis() - tempoApertura)/1000.0);
			fis2.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis2 != null)
				try {
					fis2.close();
				} catch (IOException e) {
				}
		}		
		
		// Starting at the highest loaded session id makes the sessions of this file follow those
		// already loaded, with unique ids. pid is the 1-based position of a session within this
		// file.
		int sid = 0;
		int pid = 0;
		int lapid = 0;
		for (DanasSession s : ds.getSessions())
			if (s.getSessionID() > sid)
				sid = s.getSessionID();

		// 1-based number of the current line, printed in per-line error messages.
		long lineNumber = 0;
		try {
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			line = br.readLine();
		    int contatoreRighe=0;
			while (line != null && terminate == false) {
				// The percentage rises by one each time the counter reaches passoProgresso-1 and
				// then restarts. For example, 9500 lines give a step of 100, so the bar moves
				// after every 99 lines, about 95 times over the file; the final 5 points and the
				// jump to 100 come after the loop.
				int passoProgresso=numeroRighe / 95;
				contatoreRighe++;
				
				if (contatoreRighe >= passoProgresso-1 && contatoreRighe <= passoProgresso+1) {
					int attuale=ds.getPercentualeApertura();
					ds.setPercentualeApertura(attuale+1);
					contatoreRighe=0;
					
				}
				lineNumber++;
				
				// `$CIRCUIT` lines are handled here and then also fall through to the tag switch,
				// where they reach the default case.
				if (line.startsWith("$CIRCUIT")) {
					try {
						// substring(9) drops the 8-character tag and the separator after it,
						// leaving text such as "T,..." or "S,...".
						String newLine=line.substring(9);
						// A T line replaces the imported circuit; an S line adds a split only if a
						// circuit is already set. Any exception is printed and the line is
						// skipped.
						if (newLine.startsWith("T,")||newLine.startsWith("t,")) {
							//Importazione circuito di tipo T
							Circuit c=new Circuit(newLine);
							DanasDataStructure.getInstance().setCircuitoImportato(c);
							System.out.println("Log:circuito trovato nel file, line="+newLine);
						}
						if (newLine.startsWith("S,")||newLine.startsWith("s,")) {
							//Importazione di uno split del circuito
							if (DanasDataStructure.getInstance().getCircuitoImportato()!=null)
								DanasDataStructure.getInstance().getCircuitoImportato().aggiungiSplit(newLine);
							System.out.println("Log:circuito trovato nel file, line="+newLine);
						}
					}
					catch (Exception e) {
						System.out.println("DEBUG: errore importazione circuito");
					}
				}
				
				// Only an exact `$NEW SESSION` line creates a session. It then sets lapid to the
				// new session's highest lap id, loads the default settings and recreates
				// canaliPresenti empty.
				if (line.compareTo("$NEW SESSION") == 0) {
					indiceSessione++;
					tipoMotoImpos=-1;
					sid = sid + 1;
					pid = pid + 1;
					newSessionParser(line, sid, pid, f.getName());
					lapid = 0;
					for (DanasLap l : ds.getSession(sid).getLaps())
						if (l.getLapID() > lapid)
							lapid = l.getLapID();
					
					//Impostazione dei settaggi di default (se presenti)
					try {
						// Default settings are loaded first with aggiornaFile false, so
						// `$SETTAGGICANALI`, `$SETTAGGIBASE` or `$SETTINGS` lines later in the
						// same session override them. A failure is printed and parsing goes on.
						parseImposFile(DanasDataStructure.getInstance().getDefaultSettingsFile(), sid, false);
					} catch (Exception ex) {
						ex.printStackTrace();
						System.err.println("ERROR defaultSettings.dfs\n");
					}
					
					//reset elenco canali presenti
					canaliPresenti=new List[FrequenzeDisponibili.values().length];
			
				}
				// Son righe diverse da null, righe non vuote e inizianti per $
				else if (!line.equals("") && line.charAt(0) == '$') {						
					// Only lines starting with `$` get here; the first comma token is the tag, or
					// the whole line if it has no comma.
					StringTokenizer st = new StringTokenizer(line, ",");
					String t = st.nextToken();
					t.replace(" ", "");
					LineDescriptor ld;
					try {
						// Any exception from valueOf or from a handler is caught below. The line
						// is printed with its number and skipped, and the loop goes on with the
						// next line.
						ld = LineDescriptor.valueOf(t);
						switch (ld) {
						case $CANALI:
							parseCanali(line);
							break;
						case $TYPE_CHROME:
							if (DanasDataStructure.getInstance().getScambiaAnalogiciChrome()==true)
								scambiaAnalogici=true;
							break;
						case $TYPE_DATALOG:
							if (DanasDataStructure.getInstance().getScambiaAnalogiciDatalog()==true)
							scambiaAnalogici=true;
							break;
						case $SETTAGGICANALI:
							// aggiornaFile true: the changed settings are written to a new temp
							// file named after the log file and sid instead of an existing
							// settings file.
							parseSettaggiCanali(line, sid,f.getName(),true,scambiaAnalogici);
							break;
						case $SETTAGGIBASE:
							parseSettaggiBase(line, sid,f.getName(),true);
							break;
						case $VAL:
							parseValori(line, sid,scambiaAnalogici);
							break;
						case $NOTE:
							parseNote(line, sid);
							break;
						case $DATE:
							parseDate(line, sid);
							break;
						case $IMPOS:
							// Replaces the global impostazioni6 on each `$IMPOS` line. Setting 17
							// is kept as the bike type code for a later `$SETTINGS` line in the
							// same session.
							DanasDataStructure.impostazioni6=new HwDasy6();
							DanasDataStructure.impostazioni6.parseImposString6(line);
							tipoMotoImpos=DanasDataStructure.impostazioni6.getSetting(17);
							System.out.println("Log:Tipo moto impos="+tipoMotoImpos);
							break;
						case $GPS:
							parseGps(line, sid);
							break;
						case $VALUE:
							parseValue(line, sid,scambiaAnalogici);
							break;
						case $FORMULE:
							parseFormule(line,sid);
							break;
						case $IR:
							// lapid is raised before the call, so each `$IR` line takes the next
							// id after the session's highest lap id.
							lapid = lapid + 1;
							parseIr(line, sid, lapid);
							break;
						case $PILOTA:
							parsePilota(line,sid);
							break;
						case $TIPO:
							parseTipo(line,sid);
							break;
						case $NEW_LAP:
							parseNewlap(line, sid);
							break;
						case $SETTINGS:
							// `$SETTINGS` builds a whole new settings object for the session,
							// replacing the defaults loaded at `$NEW SESSION`.
							parseInternalImpos(line, sid, f.getName(),scambiaAnalogici);
							ds.getSession(sid)
									.setSettaggioInterno(true);
							break;
						case $VIDEO:
							parseVideo(line, sid);
							break;
						case $OFFSET_VIDEO:
							parseOffset(line, sid);
							break;
						case $FUSO:
							parseFuso(line, sid);
							break;
						case $SESSION_COLOR:
							
							StringTokenizer st1 = new StringTokenizer(line, ",");
							String tt = st1.nextToken();
							tt = st1.nextToken();
							// The second field holds three 3-digit components, so "255000128"
							// gives Color(255, 0, 128). A shorter field or a component above 255
							// throws and the line is skipped.
							Color c = new Color(Integer.parseInt((String) tt
									.subSequence(0, 3)), Integer
									.parseInt((String) tt.subSequence(3, 6)),
									Integer.parseInt((String) tt.subSequence(6,
											9)));
							ds.getSession(sid).setColor(c);

							break;

						default:
							break;
						}
					} catch (Exception ex) {
						System.err.println("ERROR in file: "
								+ f.getAbsolutePath() + " at line: "
								+ lineNumber);
						System.err.println(line);
						ex.printStackTrace();
					}

				}
				// Checked after the line is handled, so a cancelled load keeps the line it was on.
				if (terminate) {
					terminate = false;
					break;
				}

				line = br.readLine();
			}

			// The first session becomes the default session even when it was not selected at
			// creation.
			if (ds.getSessions().size() > 0)
				ds.setDefaultSession(ds.getSessions().get(0));
			// Passes the session count as an id, the same way sessions are looked up by sid above;
			// with ids numbered 1..n this is the last session added.
			if (DanasDataStructure.getInstance().getApriUltimaSessione() == true) {
				try {
					if (ds.getSession(ds.getNSessions()) != null) {
						ds.getSession(ds.getNSessions()).select();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// cerca di ricostruire i giri IR completi a partire dai civ
			// mancanti
			for (DanasSession dans : ds.getSessions()) {
				// A session that has `$IR` marks but no `$NEW_LAP` laps gets its laps rebuilt from
				// the IR data.
				if (dans.getAllIRData().size() > 0 && dans.getLaps().size() == 0) {
					System.out.println("Giri IR creati");
					dans.createLaps(false);
				}
			}

			// Controllo di presenza di un giro di default
			if (ds.getNSessions() > 0 && ds.getDefaultLap() == null)
				for (DanasSession das : ds.getSessions())
					if (das.getNumberOfLaps() > 0) {
						// seleziona il primo giro
						ds.setDefaultLap(das.getLaps().get(0));
						break;
					}
			// A default lap is picked only if none is set: the first lap of the first session that
			// has any laps.
			int attuale=ds.getPercentualeApertura();
			ds.setPercentualeApertura(attuale+5);
			try {
			    
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			// 100 is set only after sessions, laps and defaults are all set, so an observer of the
			// percentage sees completion last.
			ds.setPercentualeApertura(100);
			fis.close();

		} catch (FileNotFoundException e) {
			// Only failures to open or read the file reach these handlers; errors inside single
			// lines are handled in the loop. Each handler finishes the progress bar, shows a
			// dialog and calls clearDataStructure.
			System.err.println("ERROR file: " + f.getAbsolutePath()
					+ " not found");
			ds.setPercentualeApertura(100);
			JOptionPane.showMessageDialog(new JPanel(), "File not found!\n"
					+ f.getAbsolutePath(), "Error", JOptionPane.ERROR_MESSAGE);
			ds.clearDataStructure();
		} catch (IOException e) {
			System.err.println("ERROR in file: " + f.getAbsolutePath()
					+ " I/O error");
			ds.setPercentualeApertura(100);
			JOptionPane.showMessageDialog(new JPanel(), " I/O error!\n"
					+ f.getAbsolutePath(), "Error", JOptionPane.ERROR_MESSAGE);
			ds.clearDataStructure();
		}
	}

	/**
	 * Returns the time field of a line: the second field for GPS lines (`$GPS,time,...`) and the
	 * third for value lines (`$VAL,freq,time,...`).
	 */
	private double parseTempoFrase(String line,boolean isGps) 
	{
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		
		t = st.nextToken();
		if (isGps==false)
			t = st.nextToken();
		
		return Double.parseDouble(t);
	}

	/**
	 * Parses `$VAL,freq,time,v1,v2,...`. Each value goes to the channel at the same position in
	 * the list set up by `$CANALI` for that frequency, mapped through getPosizioneCanale.
	 */
	private void parseValori(String line, int sid,boolean scambia) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t=st.nextToken();
		double f=Double.parseDouble(t);
		FrequenzeDisponibili frequenza=FrequenzeDisponibili.F_1;
		// Maps the numeric frequency to its enum constant; getFrequenza is called on F_1 only as
		// an instance. A frequency with no constant drops the line.
		frequenza=frequenza.getFrequenza(f);
		if (frequenza==null)
			return;
		int indice=0;
		//Capire lista dei canali
		List<ValueType> listaCanali=canaliPresenti[frequenza.ordinal()];
		// Senza linee $CANALI per questa frequenza la riga viene scartata
		if (listaCanali==null)
			return;
		
		t = st.nextToken();
		double tempo = Double.parseDouble(t);
		while(st.hasMoreTokens()){
			t = st.nextToken();
			double valore=Double.valueOf(t);
			// For example, after `$CANALI,f,3,7` the line `$VAL,f,12.5,1.0,2.0` stores 1.0 for
			// ValueType index 3 and 2.0 for index 7 at time 12.5. A value with no matching channel
			// throws, but values already added from the line are kept.
			ValueType vt=DanasDataStructure.getInstance().getPosizioneCanale(listaCanali.get(indice),scambia);
			indice++;
			ds.getSession(sid).aggiungiValorePro(vt,tempo,f,valore);
		}
	}

	/**
	 * Parses `$CANALI,freq,i,j,...`, where each index selects a ValueType by ordinal. A second
	 * `$CANALI` line for the same frequency in a session appends to the list rather than replacing
	 * it.
	 */
	private void parseCanali(String line) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t=st.nextToken();
		double f=Double.parseDouble(t);
		FrequenzeDisponibili frequenza=FrequenzeDisponibili.F_1;
		frequenza=frequenza.getFrequenza(f);
		if (frequenza==null)
			return;
		
		//Controllare se per quela frequenza ci sono già canali definiti
		List<ValueType> listaCanali=canaliPresenti[frequenza.ordinal()];
		if (listaCanali==null) {
			//Crea la lista
			listaCanali=new ArrayList<ValueType>();
			canaliPresenti[frequenza.ordinal()]=listaCanali;
		}
		while(st.hasMoreTokens()){
			t= st.nextToken();
			// An index outside ValueType.values() throws, and the line is logged and skipped by
			// the caller.
			listaCanali.add(ValueType.values()[Integer.parseInt(t)]);
		}
		System.out.println("Log:Aggiunti canale a frquenza="+frequenza+" trovati:"+listaCanali.size());
	}
	

	/**
	 * Each field after the tag has the form `n;name;min;max`. This version writes straight into
	 * the given settings, with no channel swap and no file save.
	 */
	public static void parseSettaggiCanali(String line, DanasSessionSettings settaggioAttuale) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken(),dato;
		while(st.hasMoreTokens()){
			t = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(t, ";");
			dato=st2.nextToken();
			int numeroCanale=Integer.parseInt(dato);
			
			String nome = st2.nextToken();
			dato=st2.nextToken();
			float min = Float.valueOf(dato);
			dato=st2.nextToken();
			float max = Float.valueOf(dato);
			ValueType vt=ValueType.values()[numeroCanale];
			settaggioAttuale.setNome(vt,nome);
			settaggioAttuale.setMinimo(vt,min);
			settaggioAttuale.setMassimo(vt,max);
			
		}
	}
	
	/**
	 * Used while loading a log. The channel number goes through getPosizioneCanale, so swapped
	 * analog inputs get the right names and ranges. The settings are saved once per
	 * `n;name;min;max` entry.
	 */
	public static void parseSettaggiCanali(String line, int sid,String fileName, boolean aggiornaFile,boolean scambia) {
		DanasSession s = ds.getSession(sid);
		if (s == null)
			return;
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken(),dato;
		while(st.hasMoreTokens()){
			t = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(t, ";");
			dato=st2.nextToken();
			int numeroCanale=Integer.parseInt(dato);
			
			String nome = st2.nextToken();
			dato=st2.nextToken();
			float min = Float.valueOf(dato);
			dato=st2.nextToken();
			float max = Float.valueOf(dato);
			DanasSessionSettings set = s.getSessionSettings();
			// A channel number outside ValueType.values() throws before anything is stored for
			// that entry.
			ValueType vt=DanasDataStructure.getInstance().getPosizioneCanale(ValueType.values()[numeroCanale],scambia);
			set.setNome(vt,nome);
			set.setMinimo(vt,min);
			set.setMassimo(vt,max);
			// With aggiornaFile true a new temp file is created for every entry, and the settings
			// file name ends up as the last temp file written; a failure to create it falls back
			// to the current settings file name.
			File fileSettingInterno = new File(set.getSettingsFileName());
			try {
				if (aggiornaFile)
					fileSettingInterno = File.createTempFile(fileName+"-"
							+ sid + "-", ".tmp");
			} catch (IOException e) {
				e.printStackTrace();
			}
			set.setSettingsFileName(fileSettingInterno
					.getAbsolutePath());
			set.saveSettingsToFile(fileSettingInterno);
			s.setSessionSettings(set);
			ds.getSession(sid)
			.setSettaggioInterno(true);
		}
	}
	
	
	/**
	 * Same entry format as above but without the channel swap; parseImposFile uses it when reading
	 * a settings file.
	 */
	public static void parseSettaggiCanali(String line, int sid,String fileName, boolean aggiornaFile) {
		DanasSession s = ds.getSession(sid);
		if (s == null)
			return;
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken(),dato;
		while(st.hasMoreTokens()){
			t = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(t, ";");
			dato=st2.nextToken();
			int numeroCanale=Integer.parseInt(dato);
			
			String nome = st2.nextToken();
			dato=st2.nextToken();
			float min = Float.valueOf(dato);
			dato=st2.nextToken();
			float max = Float.valueOf(dato);
			DanasSessionSettings set = s.getSessionSettings();
			ValueType vt=ValueType.values()[numeroCanale];
			set.setNome(vt,nome);
			set.setMinimo(vt,min);
			set.setMassimo(vt,max);
			// The name "Default", set by parseImposFile, stands for defaultSettings.dfs, resolved
			// relative to the working directory.
			File fileSettingInterno = new File(set.getSettingsFileName().equals("Default") ? "defaultSettings.dfs" : set.getSettingsFileName());
			try {
				if (aggiornaFile)
					fileSettingInterno = File.createTempFile(fileName+"-"
							+ sid + "-", ".tmp");
			} catch (IOException e) {
				e.printStackTrace();
			}
			set.setSettingsFileName(fileSettingInterno
					.getAbsolutePath());
			set.saveSettingsToFile(fileSettingInterno);
			s.setSessionSettings(set);
			ds.getSession(sid)
			.setSettaggioInterno(true);
		}
	}

	/**
	 * Expects `$SETTAGGIBASE,tipo,g1..g6,p1,co1,ci1,p2,co2,ci2`, 14 fields after the tag; a
	 * missing field throws NoSuchElementException. In this version every count must be a plain
	 * integer.
	 */
	public static void parseSettaggiBase(String line,DanasSessionSettings settaggioAttuale) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t= st.nextToken();
		int tipo=Integer.parseInt(t);
		float[] marce=new float[6]; 
		for(int i = 0; i<6; i++){
			t=st.nextToken();
			marce[i]=Float.valueOf(t);
		}
		t=st.nextToken();
		int p1=Integer.parseInt(t);
		t=st.nextToken();
		int co1=Integer.parseInt(t);
		t=st.nextToken();
		int ci1=Integer.parseInt(t);
		t=st.nextToken();
		int p2=Integer.parseInt(t);
		t=st.nextToken();
		int co2=Integer.parseInt(t);
		t=st.nextToken();
		int ci2=Integer.parseInt(t);

		settaggioAttuale.setTipoMoto(tipo);
		settaggioAttuale.setGears(marce);
		settaggioAttuale.setPinion(1,p1);
		settaggioAttuale.setGearTeeth(1,co1);
		settaggioAttuale.setCircumference(1,ci1);
		settaggioAttuale.setPinion(2,p2);
		settaggioAttuale.setGearTeeth(2,co2);
		settaggioAttuale.setCircumference(2,ci2);
	}
	
	/**
	 * Same field layout as the version above, but stores into session sid's settings and saves
	 * them to a file, as parseSettaggiCanali does.
	 */
	public static void parseSettaggiBase(String line, int sid,String fileName, boolean aggiornaFile) {
		DanasSession s = ds.getSession(sid);
		if (s == null)
			return;
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t= st.nextToken();
		int tipo=Integer.parseInt(t);
		float[] marce=new float[6]; 
		for(int i = 0; i<6; i++){
			t=st.nextToken();
			marce[i]=Float.valueOf(t);
		}
		t=st.nextToken();
		int p1=Integer.parseInt(t);
		t=st.nextToken();
		int co1=Integer.parseInt(t);
		t=st.nextToken();
		// ci1, co2 and ci2 are read as floats and truncated, so "1950.7" becomes 1950; p1, co1 and
		// p2 must still be integers.
		int ci1=(int) Float.parseFloat(t);
		t=st.nextToken();
		int p2=Integer.parseInt(t);
		t=st.nextToken();
		int co2=(int)Float.parseFloat(t);
		t=st.nextToken();
		int ci2=(int)Float.parseFloat(t);

		DanasSessionSettings set=s.getSessionSettings();
		
		set.setTipoMoto(tipo);
		set.setGears(marce);
		set.setPinion(1,p1);
		set.setGearTeeth(1,co1);
		set.setCircumference(1,ci1);
		set.setPinion(2,p2);
		set.setGearTeeth(2,co2);
		set.setCircumference(2,ci2);
		// "Default" maps to defaultSettings.dfs; with aggiornaFile true a new temp file is used
		// instead.
		File fileSettingInterno = new File(set.getSettingsFileName().equals("Default") ? "defaultSettings.dfs" : set.getSettingsFileName());
		try {
			if (aggiornaFile)
				fileSettingInterno = File.createTempFile(fileName+"-"
						+ sid + "-", ".tmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		set.setSettingsFileName(fileSettingInterno
				.getAbsolutePath());
		set.saveSettingsToFile(fileSettingInterno);
		s.setSessionSettings(set);
		ds.getSession(sid)
		.setSettaggioInterno(true);
	}

	/**
	 * Only the second comma field is kept, so a comma in the note text cuts it short.
	 */
	private void parseNote(String line, int sid) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t = st.nextToken();
		// '#' stands for a line break, so "dry#windy" is stored as "dry\nwindy".
		t = t.replace('#', '\n');
		ds.getSession(sid).setNotes(t);
	}

	/**
	 * Stores the second field as the video file name, so a comma in the name cuts it short.
	 */
	private void parseVideo(String line, int sid) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t = st.nextToken();
		ds.getSession(sid).setVideoFilename(t);
	}

	/**
	 * Offset must be an integer; anything else throws and the line is skipped.
	 */
	private void parseOffset(String line, int sid) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t = st.nextToken();
		ds.getSession(sid).setOffsetVideoSessione(Integer.parseInt(t));
	}

	/**
	 * Integer time-zone value; a non-integer throws and the line is skipped.
	 */
	private void parseFuso(String line, int sid) {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t = st.nextToken();
		ds.getSession(sid).setFusoSessione(Integer.parseInt(t));
	}

	/**
	 * Records only the telemetry time of the mark, and flags the session as having manual laps.
	 */
	private void parseIr(String line, int sid,int lapid) throws Exception{
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		DanasIRData irData = new DanasIRData();
		t = st.nextToken();
		irData.setTelemetry(Double.parseDouble(t));
		ds.getSession(sid).getAllIRData().add(irData);
		ds.getSession(sid).setGiriManual(true);
	}
	
	/**
	 * Expects `$NEW_LAP,start,end,RRRGGGBBB,lapid,selected`. The colour uses the same
	 * 3-digit-per-component layout as `$SESSION_COLOR`, and the last field is read with
	 * Boolean.parseBoolean.
	 */
	private void parseNewlap(String line, int sid) throws Exception {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		double start = Double.parseDouble(st.nextToken());
		double end = Double.parseDouble(st.nextToken());
		t = st.nextToken();
		int a = Integer.parseInt(t.substring(0, 3));
		int b = Integer.parseInt(t.substring(3, 6));
		int c = Integer.parseInt(t.substring(6, 9));
		Color d = new Color(a, b, c);
		int lapid = Integer.parseInt(st.nextToken());
		boolean s = Boolean.parseBoolean(st.nextToken());
		DanasLap l = new DanasLap(ds.getSession(sid), start, end, d, lapid, s);
		ds.getSession(sid).getLaps().add(l);
	}
	
	/**
	 * A `$PILOTA` line with no second field throws NoSuchElementException here; it is caught and
	 * printed, and the pilot name is left as it was.
	 */
	private void parsePilota(String line, int sid) throws Exception {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		DanasSession sess;
		sess = ds.getSession(sid);
		try {
			t = st.nextToken();
			if (t==null || t=="")
				return;
			sess.setPilota(t);
		} catch (Exception ex) {
			System.err.println("Errore nel parsing della linea:" + line);
		}
	}
	
	/**
	 * The second field must be an integer. A missing or non-numeric field is caught here and
	 * printed when the session exists.
	 */
	private void parseTipo(String line, int sid) throws Exception {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		DanasSession sess;
		sess = ds.getSession(sid);
		try {
			t = st.nextToken();
			if (t==null || t=="")
				return;
			Integer tipo = Integer.valueOf(t);
			sess.setTipo(tipo);
		} catch (Exception ex) {
			if (sess != null)
				System.err.println("Errore nel parsing della linea:" + line);;
		}
	}

	
	/**
	 * Splits on ';' and stores up to nine formulas by position. The first piece still carries the
	 * 8-character tag and one separator, which substring(9) strips. With fewer than nine pieces
	 * the formulas already stored are kept.
	 */
	private void parseFormule(String line, int sid) throws Exception {
		StringTokenizer st = new StringTokenizer(line, ";");
		DanasSession sess;
		sess = ds.getSession(sid);
		try {
			// Index i is the formula slot, 0..8.
			for(int i=0; i<9; i++){
				t = st.nextToken();
				if (t==null)
					return;
				if(i==0 && t.length()>9)
					t = t.substring(9,t.length());
				sess.setFormulaMath(t, i);
			}
			
		} catch (Exception ex) {
			System.err.println("Errore nel parsing della linea:" + line+" valore scartato");
		}
	}
	
	/**
	 * Parses the fixed layout `$VALUE,time,front,rear,speed1,speed2,rpm,env,thermo,a1,a2` and then
	 * up to eleven optional fields. A missing or bad required field throws, and the catch below
	 * drops the whole line.
	 */
	private void parseValue(String line, int sid,boolean scambia) throws Exception{
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		
		boolean parsingIncompleto;
		parsingIncompleto=false;
		
		DanasValueData valueData = new DanasValueData();
		
		try
		{		
			t = st.nextToken();
			String tempoT=t;
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			// Front and rear are stored both as their own fields and as analog positions 3 and 4,
			// mapped by getPosizioneValueAnalogico.
			valueData.setFront(Double.parseDouble(t));
			valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(3,scambia));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setRear(Double.parseDouble(t));
			valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(4,scambia));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setSpeed1(Double.parseDouble(t));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setSpeed2(Double.parseDouble(t));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setRPM(Integer.parseInt(t));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setEnv_temp(Double.parseDouble(t));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setThermocouple_temp(Double.parseDouble(t));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(1,scambia));
			t = st.nextToken();
			if ( t==null || t=="") 
				parsingIncompleto=true;
			valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(2,scambia));
			// An optional field that is present is parsed; an empty one stands for "0", or "-1"
			// for the multi-TPMS channel.
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if ((t==null || t==""))
					t = "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(5,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(6,scambia)); 
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(7,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(8,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), 9);
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(10,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(11,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setBattito(Double.parseDouble(t));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(12,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "0";
				valueData.setAnalogs(Double.parseDouble(t), DanasDataStructure.getInstance().getPosizioneValueAnalogico(13,scambia));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				if (t==null || t=="")
					t= "-1";
				valueData.setCanaleMultiTpms(Double.parseDouble(t));
			}

			// Extra fields beyond the known layout are reported, but the sample is still kept.
			if (st.hasMoreTokens())
				System.err.println("too many analog values at line "+line);
			
			valueData.setTelemetryTime(Double.parseDouble(tempoT));
			
			// A sample older than the last accepted one is dropped; an equal time is accepted.
			if (Double.parseDouble(tempoT)<lastValueTelemetry) {
				 System.err.println(line+"\nValue not in order\nLast telemetry time: "+lastValueTelemetry);
				 return;
			}
			// Accepted samples set the ordering mark and also mark the session as using the old
			// data format.
			if (parsingIncompleto==false) {
				lastValueTelemetry=Double.parseDouble(tempoT);
				
			}
			if (parsingIncompleto==false) {
				ds.getSession(sid).getAllValueData().add(valueData);
				ds.getSession(sid).setDatiFormatoVecchio(true);
				
			}
		} catch (Exception ex)
		{
			System.err.println("Errore nel parsing della linea:" + line+" valore scartato");
		}
	}

	/**
	 * Expects `$GPS,time,status,lat,N|S,lon,E|W[,speed][,gpstime][,elev]`. Any status other than
	 * "A" drops the point, and lines with no time or status return without storing anything.
	 */
	private void parseGps(String line, int id) throws Exception{
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		GPSPoint punto = new GPSPoint();
		try
		{
			if (!st.hasMoreTokens()) 
				return;
			t=st.nextToken();
			String tempo=t;
			punto.setTelemetry_time(Double.parseDouble(t));
			
			if (!st.hasMoreTokens()) 
				return;
			t = st.nextToken();
			if (!t.equals("A")) 
				return;

			double lat = 0;
			String s = st.nextToken();
			// Zero-padding to 4 integer digits puts the minutes in the last two: 4530.1234 gives
			// "45", "30" and "1234". That yields 45*60*10000 + 30.1234*10000 = 27301234
			// ten-thousandths of a minute.
			s = String.format(Locale.ROOT, "%09.4f", Double.parseDouble(s));
			StringTokenizer st2 = new StringTokenizer(s, ".");
			String temp0 = st2.nextToken(); 
			String temp1 = temp0.substring(0, temp0.length() - 2); 
			String temp2 = temp0.substring(temp0.length() - 2);
			String temp3 = st2.nextToken();
			lat = Double.parseDouble(temp1) * 60
					* 10000.0
					+ Double.parseDouble(temp2 + "." + temp3)
					* 10000.0;

			// Any hemisphere letter other than "N" makes the latitude negative.
			if (!st.nextToken().equals("N"))
				lat *= -1;

			double lon = 0;
			s = st.nextToken();
			// Longitude is padded to 5 integer digits for 3-digit degrees: 912.5 becomes
			// "00912.5000", giving 9*600000 + 12.5*10000 = 5525000.
			s = String.format(Locale.ROOT, "%010.4f", Double.parseDouble(s));
			st2 = new StringTokenizer(s, ".");
			temp0 = st2.nextToken();
			temp1 = temp0.substring(0, temp0.length() - 2);
			temp2 = temp0.substring(temp0.length() - 2);
			temp3 = st2.nextToken();
			
			lon = Double.parseDouble(temp1) * 60* 10000.0+ Double.parseDouble(temp2 + "." + temp3)* 10000.0;

			// Any letter other than "E" makes the longitude negative; both coordinates are then
			// rounded to whole units.
			if (!st.nextToken().equals("E"))
				lon *= -1;

			lat = Math.round(lat);
			lon = Math.round(lon);
			
			punto.setLat(lat);
			punto.setLon(lon);

			if (st.hasMoreTokens()) {
				t = st.nextToken();
				punto.setSpeed(Double.parseDouble(t));
			}
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				punto.setGps_time(t);
			}

			// A missing or unreadable elevation is stored as NaN instead of dropping the point.
			try
			{
				t = st.nextToken();
				punto.setElev(Double.parseDouble(t));
			} catch (Exception e)
			{
				punto.setElev(Double.NaN);
			}
			
			// Ordering is checked only after the point is built; an earlier time drops it, and an
			// equal time is accepted.
			if (Double.parseDouble(tempo)<lastGPSTelemetry) {
				 System.err.println(line+"\nGPSData not in order\nLast telemetry time: "+lastGPSTelemetry);
				 return;
			}
			lastGPSTelemetry=Double.parseDouble(tempo);
			ds.getSession(id).aggiungiPuntoGps(punto);
		
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.err.println("Errore nel parsing della linea:" + line+" valore scartato");
		}
	}

	/**
	 * Creates session id and sets both ordering marks back to 0, so the time checks in the new
	 * session start fresh.
	 */
	private void newSessionParser(String line, int id, int pid,String fileName) {
		DanasSession dss = new DanasSession();
		lastGPSTelemetry=0;
		lastValueTelemetry=0;
		dss.setDanasDataStructure(ds);
		dss.setSessionID(id);
		dss.setSessionName("Session" + id);
		dss.setFilename(fileName);
		dss.setFilePosition(pid);
		// Each colour component is a random integer from 0 to 254.
		dss.setColor(new Color((int) (Math.random() * 255),
				(int) (Math.random() * 255), (int) (Math.random() * 255)));
		// The new session is selected only when no session exists yet and getApriPrimaSessione is
		// true; otherwise it starts deselected.
		if (DanasDataStructure.getInstance().getNSessions() > 0
				|| ds.getApriPrimaSessione() == false)
			dss.deselect();
		else
			dss.select();
		ds.addSession(dss);
	}

	/**
	 * The second field must be six digits: day, month, two-digit year. A parse failure throws and
	 * the main loop skips the line.
	 */
	private void parseDate(String line, int index) throws Exception {
		StringTokenizer st = new StringTokenizer(line, ",");
		String t = st.nextToken();
		t = st.nextToken();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
		Date date = sdf.parse(t);
		ds.getSession(index).setDate(date);
	}


	/**
	 * Crea un file temporaneo per i settaggi interni al file.
	 * @param line stringa letta con le impostazioni interne al file
	 * @param sid session id
	 * @param fileName nome del file del quale si stanno creando le impostazioni
	 */
	public static final void parseInternalImpos(String line, int sid,
			String fileName,boolean scambia) {
		// Expects the tag, then 8 name/min/max triples for analog channels 1..8, then
		// circumference, pinion and teeth for two wheels, 6 gear ratios and a bike type, with up
		// to two optional groups of two more triples. The result is a new settings object saved to
		// a temp file. On a parse error a dialog is shown and the settings filled so far are still
		// set on the session without being saved.
		DanasSession s = DanasDataStructure.getInstance().getSession(
				sid);

		DanasSessionSettings dImp = new DanasSessionSettings();
		dImp.setSessionID(sid);
		File fileSettingInterno = null;
		try {
			// The temp file name joins the log file name and sid, so each session gets its own
			// settings file.
			fileSettingInterno = File.createTempFile(fileName + "-" + sid
					+ "-", ".tmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		dImp.setSettingsFileName(fileSettingInterno.getAbsolutePath());

		StringTokenizer st = new StringTokenizer(line, ",");
		try {
			String t = st.nextToken();

			// Channel i+1 is taken from getValueAnalogico and mapped through getPosizioneCanale,
			// so swapped inputs get the right names and ranges.
			for (int i = 0; i < 8; i++) {
				t = st.nextToken();
				dImp.setNome(DanasDataStructure.getInstance().getPosizioneCanale(dImp.getValueAnalogico(i+1),scambia), t);
				t = st.nextToken();
				dImp.setMinimo(DanasDataStructure.getInstance().getPosizioneCanale(dImp.getValueAnalogico(i+1),scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setMassimo(DanasDataStructure.getInstance().getPosizioneCanale(dImp.getValueAnalogico(i+1),scambia), Float.parseFloat(t));
			}

			// Circumference may have decimals and is truncated; pinion and teeth must be integers.
			t = st.nextToken();
			dImp.setCircumference(1, (int) Double.parseDouble(t));
			t = st.nextToken();
			dImp.setPinion(1, Integer.parseInt(t));
			t = st.nextToken();
			dImp.setGearTeeth(1, Integer.parseInt(t));

			t = st.nextToken();
			dImp.setCircumference(2, (int) Double.parseDouble(t));
			t = st.nextToken();
			dImp.setPinion(2, Integer.parseInt(t));
			t = st.nextToken();
			dImp.setGearTeeth(2, Integer.parseInt(t));

			// Gear slots run from 1 to 6.
			for (int i = 1; i < 7; i++) {
				t = st.nextToken();
				dImp.setGears(Float.parseFloat(t), i);
			}

			t = st.nextToken();
			// The bike type field is always consumed, but when an earlier `$IMPOS` line in the
			// session set tipoMotoImpos, its code is converted by getSettingsMoto and used
			// instead.
			if (tipoMotoImpos!=-1) {
				System.out.println("Stringa tipo moto="+tipoMotoImpos);
				dImp.setTipoMoto(getSettingsMoto(tipoMotoImpos));
			}
			else
			dImp.setTipoMoto(Integer.valueOf(t));
			
			// The first optional group holds 6 fields for EXT1 and EXT2; if only part of them is
			// present, the missing ones throw.
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				dImp.setNome(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT1,scambia), t);
				t = st.nextToken();
				dImp.setMinimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT1,scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setMassimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT1,scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setNome(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT2,scambia), t);
				t = st.nextToken();
				dImp.setMinimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT2,scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setMassimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT2,scambia), Float.parseFloat(t));
			}

			// The second optional group holds EXT3 and EXT4, in the same layout as the first.
			if (st.hasMoreTokens()) {
				t = st.nextToken();
				dImp.setNome(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT3,scambia), t);
				t = st.nextToken();
				dImp.setMinimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT3,scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setMassimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT3,scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setNome(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT4,scambia), t);
				t = st.nextToken();
				dImp.setMinimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT4,scambia), Float.parseFloat(t));
				t = st.nextToken();
				dImp.setMassimo(DanasDataStructure.getInstance().getPosizioneCanale(ValueType.EXT4,scambia), Float.parseFloat(t));
			}

			// The save happens only when every field parsed, because it is the last step inside
			// the try.
			dImp.saveSettingsToFile(fileSettingInterno);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Errore Parsing file interno");
			JOptionPane.showMessageDialog(null,
					"Error parsing internal file!", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		// Runs even after a parse error, so the session always gets the new object, and
		// NEW_SETTINGS is announced.
		ds.getSession(sid).setSessionSettings(dImp);
		ds.setChange(ChangeType.NEW_SETTINGS);
	}

	// Converte il tipo moto letto dalla stringa $IMPOS nel tipo moto dei settaggi
	static int getSettingsMoto(int tipoCan) {
		// Maps an `$IMPOS` bike code to a settings bike type. Several codes share a result (2 and
		// 3 give 16, 4 and 5 give 18), and any code not listed returns 8, the same as code 0.
		switch (tipoCan) {
		case 0:
			return 8;
		case 1:
			return 14;
		case 2:
			return 16;
		case 3:
			return 16;
		case 4:
			return 18;
		case 5:
			return 18;
		case 6:
			return 19;
		case 7:
			return 20;
		case 8:
			return 22;
		case 10:
			return 29;
		case 14:
			return 39;
		case 15:
			return 40;
		case 16:
			return 43;
		case 17:
			return 44;
		case 18:
			return 45;
		case 19:
			return 46;
		case 21:
			return 47;
		case 27:
			return 55;
		default:
			return 8;
		}
	}
	
	
	
	/**
	 * Legge il file passato, e crea la data structure interna per parsare le impostazioni
	 * @param fileName file da parsare
	 * @param sid session id
	 * @param aggiornaFile true se il file deve venire creato, false solo in caso di prova
	 * @throws IOException
	 */
	public static final void parseImposFile(String fileName, int sid,
			boolean aggiornaFile) throws IOException {
		// Updates session sid's existing settings object in place; the session must already exist.
		// Only `$SETTAGGICANALI` and `$SETTAGGIBASE` lines are applied, through the non-swapping
		// versions, and other lines are ignored.
		DanasSession s = DanasDataStructure.getInstance().getSession(sid);
		 
		DanasSessionSettings dImp =DanasDataStructure
		.getInstance().getSession(sid).getSessionSettings();
		
		dImp.setSessionID(sid);
		File f = new File(fileName);
		// defaultSettings.dfs and missing files are recorded as "Default". A missing file is then
		// created empty, so nothing is read and the settings stay as they are.
		if (f.getName().equals("defaultSettings.dfs") || f.exists() == false)
			dImp.setSettingsFileName("Default");
		else
			dImp.setSettingsFileName(fileName);
		if (f.exists() == false)
			f.createNewFile();
		FileInputStream fis = new FileInputStream(f);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader br;
		br = new BufferedReader(isr);

		try {
		String line = br.readLine();
		while (line != null) {

			line.replace(" ", "");
			// Each of these calls may save the settings and change their file name: to a temp file
			// when aggiornaFile is true, otherwise to the named file, with "Default" meaning
			// defaultSettings.dfs.
			if (line.startsWith("$SETTAGGICANALI"))
				parseSettaggiCanali(line, sid,f.getName(),aggiornaFile);
			if (line.startsWith("$SETTAGGIBASE"))
				parseSettaggiBase(line, sid,f.getName(),aggiornaFile);
			
			line = br.readLine();
		}
		dImp.toString();
		// Sets the same object back on the session and announces NEW_SETTINGS even when the file
		// had no settings lines.
		ds.getSession(sid).setSessionSettings(dImp);
		ds.setChange(ChangeType.NEW_SETTINGS);
		} finally {
		br.close();
		}
	}

}
