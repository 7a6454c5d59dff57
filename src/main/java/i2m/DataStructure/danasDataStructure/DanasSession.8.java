package i2m.DataStructure.danasDataStructure;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SelectionFlag;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.grafico.ContenitoreGrafico;
import java.io.File;
import java.util.List;
import java.util.StringTokenizer;

public class DanasSession {

	/**
	 * Per-channel arrays are indexed by ValueType ordinal.
	 */
	double[] frequenzeCanali = new double[ValueType.values().length];
	ArrayDouble[] valoriCanali = new ArrayDouble[ValueType.values().length];
	double[] tempiIniziali = new double[ValueType.values().length];
	double risoluzioneTemporale = 0.05;
	List<Double> canaleSpazio;
	List<Integer> canalePosizioniStechio;
	List<Boolean> canaleUsaInStechio;
	double tempoPrimoDato = 0.0;
	boolean sessioneVuota = true;
	double percentualeGasAperto = 0.0;
	double percentualeM1 = 0.0;
	double percentualeM2 = 0.0;
	double percentualeM3 = 0.0;
	double percentualeM4 = 0.0;
	/**
	 * One formula per Math slot. "0" marks an unused slot, as set by azzeraFunzioniMath.
	 */
	String[] formuleMath = { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };

	public double getTimeSpazioAtTime(double time, BoundLap t) {

		if (sessioneVuota)
			return 0;
		List<Double> valori = getValoriSpazio();
		if (valori.size() == 0)
			return 0;

		double inizio = getTempoPrimoDato();

		if (time <= inizio)
			return inizio;

		// Snaps time onto the space grid, which starts at the first data time. With start 10, step
		// 0.05 and time 10.12, the index is 2.4: NEXT gives 10.15, PREVIOUS gives 10.10 and
		// NEAREST gives 10.10. Any other bound leaves the index at 0 and returns the start.
		double indiceDouble = (time - inizio) / risoluzioneTemporale;
		int indice = 0;

		if (t == BoundLap.NEXT)
			indice = (int) Math.ceil(indiceDouble);
		if (t == BoundLap.PREVIOUS)
			indice = (int) Math.floor(indiceDouble);
		if (t == BoundLap.NEAREST)
			indice = (int) Math.round(indiceDouble);
		// Times past the last sample clamp to the last grid time.
		if (indice >= valori.size())
			return (valori.size() - 1) * risoluzioneTemporale + inizio;
		return indice * risoluzioneTemporale + inizio;

	}

	public double getTempoPrimoDato() {
		// An empty session reports 0 whatever tempoPrimoDato holds.
		if (sessioneVuota)
			return 0;
		return tempoPrimoDato;
	}

	public int getIndexSpazioTempoInizio(ValueType vt) {

		double tempoInizio = tempiIniziali[vt.ordinal()];
		double tempoInizioAssoluto = getTempoPrimoDato();

		// These GPS-derived channels are shifted by the GPS offset before the index is taken.
		if (vt == ValueType.VEL_GPS || vt == ValueType.dVEL_GPS || vt == ValueType.LAT || vt == ValueType.LONG
				|| vt == ValueType.GPS_TIME || vt == ValueType.ALTITUDE || vt == ValueType.ACC_LAT
				|| vt == ValueType.DELAY || vt == ValueType.DDS || vt == ValueType.ANGLE_GPS)
			tempoInizio = tempiIniziali[vt.ordinal()] + DanasDataStructure.getOffsetGps();

		// Truncates toward zero. A channel starting before the first data time gives a negative
		// index.
		return (int) ((tempoInizio - tempoInizioAssoluto) / risoluzioneTemporale);

	}

	public double getRisoluzioneTemporale() {
		return risoluzioneTemporale;
	}

	public Double getStartTelemetryTime() {
		return getTempoPrimoDato();
	}

	public double getEndTelemetryTime() {
		double count;
		if (!sessioneVuota) {
			List<Double> valori = getValoriSpazio();
			int size = valori.size();
			double deltaTempo = risoluzioneTemporale;
			// With start 10, 201 samples and step 0.05, the end is 20.
			count = getTempoPrimoDato() + (size - 1.0) * deltaTempo;
			return count;
		} else
			return 0.0;
	}

	public long getDuration(SelectionFlag f, DataType t) {
		double count;
		if (!sessioneVuota) {
			List<Double> valori = getValoriSpazio();
			int size = valori.size();
			double deltaTempo = risoluzioneTemporale;
			// Ten times the span of the space grid, truncated: 201 samples at 0.05 give 100.
			count = 10.0 * (size - 1.0) * deltaTempo;
			return (long) count;
		} else
			return -1;
	}

	public long getDuration() {
		double count;
		if (!sessioneVuota) {
			List<Double> valori = getValoriSpazio();
			int size = valori.size();
			double deltaTempo = risoluzioneTemporale;
			count = 10.0 * (size - 1.0) * deltaTempo;
			return (long) count;
		} else
			return -1;
	}

	public double getDistanceCovered(DataType t) {
		double sessionDistance = 0.0;
		double partialDistance = 0.0;

		switch (t) {

		case GPS:
			for (int i = 1; i < getDimensioneCanale(ValueType.LAT); i++) {
				partialDistance = calculateDistanceGPS(getPointAtIndex(i - 1), getPointAtIndex(i));
				sessionDistance += partialDistance;
			}
			return sessionDistance;

		case VALUE:
			if (!sessioneVuota) {
				List<Double> valori = getValoriSpazio();
				int size = valori.size();
				// Takes the last space value as the distance covered.
				return valori.get(size - 1);
			} else
				return 0.0;

		default:
			System.err.println("Error: GPS or VALUE");
			return -1;
		}
	}

	public double calcolaDistanzaInizioSessione(ValueType vt, double time) {
		double dist;
		if (getFrequenzaCanale(ValueType.LAT) != 0 && getDimensioneCanale(ValueType.LAT) != 0
				&& vt != ValueType.SPEED1) {
			double tempoLetto = getTimeSpazioAtTime(time, BoundLap.PREVIOUS);
			// Adds the distance run since the previous grid point (speed there times elapsed time)
			// to the space stored at that point. GPS speed is used only when LAT has both a
			// frequency and samples and vt is not SPEED1.
			dist = getDatoAtTime(ValueType.VEL_GPS, time, BoundLap.PREVIOUS, true) * (time - tempoLetto) / 100.0 / 3.6;

			return dist + getSpazioAtTime(time, BoundLap.PREVIOUS);

		} else {
			double tempoLetto = getTimeSpazioAtTime(time, BoundLap.PREVIOUS);
			dist = getDatoAtTime(ValueType.SPEED1, time, BoundLap.PREVIOUS, true) * (time - tempoLetto) / 100.0 / 3.6;

			return dist + getSpazioAtTime(time, BoundLap.PREVIOUS);

		}
	}

	public void aggiornaAnalisi() {

		ContenitoreGrafico grafico = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();

		// Any exception abandons the whole pass. setGenericValueAnalisys is then not called, but
		// percentages already assigned keep their new values.
		try {

		double[][] gva = new double[ValueType.values().length][3];
		// A Math channel not shown in the info panel gets -1 as its percentage. A shown one is
		// overwritten below only if it has samples.
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_1)))
			percentualeM1 = -1;
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_2)))
			percentualeM2 = -1;
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_3)))
			percentualeM3 = -1;
		if (!grafico.isChannelOnInfo(MeasuresUtil.getPositionType(ValueType.MATH_4)))
			percentualeM4 = -1;


		for (ValueType t : ValueType.values()) {

			if ((t == ValueType.SIM1 || t == ValueType.SIM2))
				continue;

			// ANALOG1 is always scanned, shown or not, so the gas-open percentage stays current.
			// Channels not scanned keep 0 for max, min and mean in gva.
			if (grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t))
					|| t == ValueType.ANALOG1) {
				double max = Double.NaN;
				double min = Double.NaN;
				int gasAperto = 0;
				int m1 = 0;
				int m2 = 0;
				int m3 = 0;
				int m4 = 0;
				int numeroValoriMedia = 0;
				double valoreSomma = 0;
				int dimensione = 0;
				ArrayDouble out = getAllValueDataFiltrati(t, true);

				if (out != null) {
					dimensione = out.size();
				}
				for (int i = 0; i < dimensione; i++) {

					// The first non-NaN sample seeds max. Later NaN samples never replace it,
					// because comparisons with NaN are false. If every sample is NaN, max stays
					// NaN.
					if ((Double.isNaN(max) && !Double.isNaN(out.get(i))) || out.get(i) > max) {
						max = out.get(i);

					}
					if ((Double.isNaN(min) && !Double.isNaN(out.get(i))) || out.get(i) < min)
						min = out.get(i);

					if (!Double.isNaN(out.get(i))) {
						numeroValoriMedia++;
						valoreSomma += out.get(i);
					}
					if (t == ValueType.ANALOG1 && out.get(i) > 95) {
						gasAperto++;
					}
					if (t == ValueType.MATH_1 && out.get(i) > 0) {
						m1++;
					}
					if (t == ValueType.MATH_2 && out.get(i) > 0) {
						m2++;
					}
					if (t == ValueType.MATH_3 && out.get(i) > 0) {
						m3++;
					}
					if (t == ValueType.MATH_4 && out.get(i) > 0) {
						m4++;
					}
				}
				gva[t.ordinal()][0] = max;
				gva[t.ordinal()][1] = min;
				if (numeroValoriMedia != 0)
					gva[t.ordinal()][2] = valoreSomma / numeroValoriMedia;
				else
					gva[t.ordinal()][2] = 0;

				if (t == ValueType.ANALOG1 && dimensione != 0)
					percentualeGasAperto = (double) gasAperto / (double) out.size();
				if (t == ValueType.MATH_1 && dimensione != 0)
					percentualeM1 = (double) m1 / (double) out.size();
				if (t == ValueType.MATH_2 && dimensione != 0)
					percentualeM2 = (double) m2 / (double) out.size();
				if (t == ValueType.MATH_3 && dimensione != 0)
					percentualeM3 = (double) m3 / (double) out.size();
				if (t == ValueType.MATH_4 && dimensione != 0)
					percentualeM4 = (double) m4 / (double) out.size();

			}
		}

		setGenericValueAnalisys(gva);
		}
		catch (Exception e) {
		}

	}


	public int getFattoreInterpolazione(ValueType vt) {
		// The frequency is truncated to int first. At 50, 100 and 200 the frequency times the
		// factor is 400; any other frequency gets factor 1.
		switch ((int) frequenzeCanali[vt.ordinal()]) {
		case 50:return 8;
		case 100:return 4;
		case 200:return 2;
		default:return 1;
		}
	}
	
	
	public void azzeraUsoePosizioni() {

		if(canaleSpazio==null)
			return;
		
		int dimensione = canaleSpazio.size();

		// Rebuilds both lists to the space channel's length, with every position 0 and every
		// sample marked as used. Does nothing before the space channel exists.
		canalePosizioniStechio.clear();
		canaleUsaInStechio.clear();
		for (int i = 0; i < dimensione; i++) {
			canalePosizioniStechio.add(0);
			canaleUsaInStechio.add(true);
		}
	}

	public void azzeraPosizioniValide() {

		// Resets positions only and leaves canaleUsaInStechio as it is. canaleSpazio must already
		// be set.
		int dimensione = canaleSpazio.size();

		canalePosizioniStechio.clear();
		for (int i = 0; i < dimensione; i++) {
			canalePosizioniStechio.add(0);
		}
	}

	

	public String getNomeVariabileCanale(ValueType vt) {
		switch (vt) {
		case RPM:
			return "rpm";

		case SPEED1:
			return "spd1";
		case SPEED2:
			return "spd2";
		case ANALOG1:
			return "An1";
		case ANALOG2:
			return "An2";
		case ANALOG3:
			return "An3";
		case ANALOG4:
			return "An4";
		case ANALOG5:
			return "An5";
		case ANALOG6:
			return "An6";
		case ANALOG7:
			return "An7";
		case ANALOG8:
			return "An8";
		case EXT1:
			return "Ext1";
		case EXT2:
			return "Ext2";
		case EXT3:
			return "Ext3";
		case EXT4:
			return "Ext4";
		case VEL_GPS:
			return "gpsS";
		case dVEL_GPS:
			return "dgpsS";
		case ACC_LAT:
			return "lacc";
		case ANGLE_GPS:
			return "ang";
		case ALTITUDE:
			return "alt";
		case dRPM:
			return "drpm";
			
		case dSPEED1:
			return "dspd1";
		case dSPEED2:
			return "dspd2";
		case dANALOG1:
			return "dAn1";
		case dANALOG2:
			return "dAn2";
		case dANALOG3:
			return "dAn3";
		case dANALOG4:
			return "dAn4";
		case dANALOG5:
			return "dAn5";
		case dANALOG6:
			return "dAn6";
		case dANALOG7:
			return "dAn7";
		case dANALOG8:
			return "dAn8";
		case MULTI:
			return "mu1";
		case MULTI2:
			return "mu2";
		case MULTI3:
			return "mu3";
		case MULTI4:
			return "mu4";
		case MULTI5:
			return "mu5";
		case MULTI6:
			return "mu6";
		case MULTI7:
			return "mu7";
		case MULTI8:
			return "mu8";
		case MULTI9:
			return "mu9";
		case MULTI10:
			return "mu10";
		case dEXT1:
			return "dExt1";
		case dEXT2:
			return "dExt2";
		case dEXT3:
			return "dExt3";
		case dEXT4:
			return "dExt4";
		case P_ANT:
			return "pAnt";
		case T_ANT:
			return "tAnt";
		case P_POST:
			return "pPost";
		case T_POST:
			return "tPost";

		default:
			// CAN channels are named by their one-based position, zero-padded, so CAN1 gives
			// can001. Channels with no name return null and are skipped by formula matching.
			if (vt.ordinal() >= ValueType.CAN1.ordinal() && vt.ordinal() <= ValueType.CAN128.ordinal())
				return String.format("can%03d", vt.ordinal() - ValueType.CAN1.ordinal() + 1);
		}
		return null;
	}

	public void creaArrayMath(int index) {
		double frequenza = 0;
		double tempoIniziale = 0;

		boolean[] canaliPresenti = new boolean[ValueType.values().length];

		for (int i = 0; i < canaliPresenti.length; i++)
			canaliPresenti[i] = false;

		ValueType canaleFrequenzaMax = ValueType.RPM;
		String funzione = DanasPreferences.getFormulaMath(index, false);
		String funzionePulita = funzione;
		boolean vuoto = true;

		// Controllo se sono canali utilizzati
		if (funzione.startsWith("JavaScript(")) {
			// Skips the 11 characters of "JavaScript(". The text up to the first comma is the
			// script path, or empty if there is none.
			String percorsoFile = funzione.substring(11);
			StringTokenizer st = new StringTokenizer(percorsoFile, ",");
			if (st.hasMoreTokens())
				percorsoFile = st.nextToken();
			else
				percorsoFile = "";

			canaliPresenti = getCanaliPresenti(new File(percorsoFile));
		} else {
			for (int i = 0; i < ValueType.values().length; i++) {
				String nome = getNomeVariabileCanale(ValueType.values()[i]);
				if (nome == null)
					continue;

				// Matching is by substring, so a formula naming dAn1, dspd1 or mu10 also marks
				// An1, spd1 or mu1 as present.
				if (funzionePulita.contains(nome)) {

					if (ValueType.values()[i] == ValueType.ANGLE_GPS || ValueType.values()[i] == ValueType.ACC_LAT) {
						// presente ANGLE_GPS o ACC_LAT accedere a tutti i punti della traccia
						// per calcolare il raggio di curvatura, velocità angolare e accelerazione laterale
						// Tale calcolo va eseguito una sola volta

						if (!getAngoliCalcolati())
							calcolaRaggi();
					}

					canaliPresenti[i] = true;
				}
			}
		}

		// Ricerca canale con maggiont frequenza
		for (int i = 0; i < canaliPresenti.length; i++) {
			// Strictly greater keeps the first channel on a tie. That channel's sample count sets
			// the Math array length.
			if (canaliPresenti[i] && getFrequenzaCanale(ValueType.values()[i]) > frequenza) {
				frequenza = getFrequenzaCanale(ValueType.values()[i]);
				tempoIniziale = getTempoIniziale(ValueType.values()[i]);
				canaleFrequenzaMax = ValueType.values()[i];
				vuoto = false;
			}
		}

		// When no channel is found, the grid falls back to the highest frequency and the first
		// data time, with size still taken from RPM.
		if (vuoto) {
			frequenza = getMaxFrequenza();
			tempoIniziale = getTempoPrimoDato();
		}

		// With no frequency, the Math slot keeps its previous data and formula.
		if (frequenza == 0)
			return;

		double[] mathData;
		int size = getDimensioneCanale(canaleFrequenzaMax);

		// Math Frizione
		if (funzione.startsWith("FRIZIONE(")) {
			mathData = calcolaFunzioneFrizione(frequenza, tempoIniziale, size, funzione);
		} else if (funzione.startsWith("TAGLIO(") || funzione.startsWith("ENGINE_BRAKE(")) {
			// Math Taglio e brake
			mathData = calcolaFunzioneTaglioBrake(frequenza, tempoIniziale, size, funzione);
		} else {
			if (funzione.startsWith("JavaScript(")) {
				mathData = calcolaFunzioneScript(canaliPresenti, frequenza, tempoIniziale, size, funzione);
			} else {
				mathData = calcolaFunzione(canaliPresenti, frequenza, tempoIniziale, size, funzione);
			}
		}

		// index picks one of the ten Math slots counted from MATH_1, matching formuleMath.
		frequenzeCanali[ValueType.MATH_1.ordinal() + index] = frequenza;
		tempiIniziali[ValueType.MATH_1.ordinal() + index] = tempoIniziale;
		valoriCanali[ValueType.MATH_1.ordinal() + index] = new ArrayDouble();

		for (int i = 0; i < mathData.length; i++)
			valoriCanali[ValueType.MATH_1.ordinal() + index].add(mathData[i]);

		formuleMath[index] = funzione;

		// Runs only after frequency, start time and values of the new channel are all set.
		consolidaArrayDati();
	}

	public void azzeraFunzioniMath() {
		for (int i = 0; i < 10; i++)
			formuleMath[i] = "0";
	}

	public double[] calcolaFunzioneFrizione(double frequenza, double tempoIniziale, int dimensione, String funzione) {
		double marcia = -1, rpm, marciaInserita;

		double[] valori = MeasuresUtil.estraiParametriFrizione(funzione);
		double[] mathData;

		mathData = new double[dimensione];

		for (int i = 0; i < dimensione; i++) {
			// Samples at steps of 100/frequenza from the start, so at 50 the step is 2.
			double time = tempoIniziale + i * 100 / frequenza;

			marciaInserita = (int) getDatoAtTime(ValueType.MULTI7, time, BoundLap.NEAREST, true);
			rpm = getDatoAtTime(ValueType.RPM, time, BoundLap.NEAREST, true);

			// Gears 1 to 6 read their ratio from valori[0] to valori[5]. Any other gear yields -1,
			// and a configured ratio of exactly -1 is also treated as no gear.
			switch ((int) marciaInserita) {
			case 1:
				marcia = valori[0];
				break;
			case 2:
				marcia = valori[1];
				break;
			case 3:
				marcia = valori[2];
				break;
			case 4:
				marcia = valori[3];
				break;
			case 5:
				marcia = valori[4];
				break;
			case 6:
				marcia = valori[5];
				break;
			default:
				marcia = -1;
			}

			// Rpm / 1.000.000 * 60 / pulsesRev / marcia * (primary / secondary) * (trip
			// correction)

			if (marcia == -1) {
				// -1 marks no gear. Zero divisors give 0 rather than infinity.
				mathData[i] = -1;
			} else if ((marcia != 0) && (valori[6] != 0) && (valori[8] != 0))
				mathData[i] = (rpm / 1000000 * 60 / valori[6] / marcia) * (valori[7] / valori[8]) * valori[9];
			else
				mathData[i] = 0;

		}

		return mathData;
	}

	public double[] calcolaFunzioneTaglioBrake(double frequenza, double tempoIniziale, int dimensione,
			String funzione) {
		double[] mathData = new double[dimensione];
		boolean brake = false;

		if (funzione.startsWith("ENGINE_BRAKE("))
			brake = true;

		int[] canali = MeasuresUtil.estraiParametriTaglioBrake(funzione, brake);

		for (int i = 0; i < dimensione; i++) {
			double time = tempoIniziale + i * 100 / frequenza;

			double valore1 = getDatoAtTime(getCanaleTaglioBrake(canali[0]), time, BoundLap.NEAREST,true);
			double valore2 = getDatoAtTime(getCanaleTaglioBrake(canali[1]), time, BoundLap.NEAREST, true);

			// ENGINE_BRAKE keeps only the positive part of valore1 - valore2, and TAGLIO only the
			// positive part of valore2 - valore1. Otherwise the result is 0.
			if (brake) {
				if (valore1 - valore2 > 0) {
					mathData[i] = valore1 - valore2;
				} else
					mathData[i] = 0;

			} else if (valore1 - valore2 < 0) {
				mathData[i] = valore2 - valore1;
			} else
				mathData[i] = 0;

		}

		return mathData;
	}

}
