/*
 * Holds one set of pulse, sampling, start-condition, threshold, serial and GPS settings and
 * converts it to and from a comma-separated $IMPOS string. parseImposString6 reads fields by
 * position and unpacks one bit-packed field into four start flags. createImposString6 builds the
 * string from the shared DanasDataStructure.impostazioni6, reading each value through getSetting
 * with the index constants. dasyx records whether the last parsed string carried the extra
 * tipoMoto field.
 */
package i2m.Dialog;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;

import java.util.StringTokenizer;

public class HwDasy6 {
	/**
	 * Indices for getSetting, each naming one private field below.
	 */
	public static final int RPM_PULSE = 0,VEL1_PULSE = 1,VEL2_PULSE = 2,T_CAMPIONAMNETO = 3,START_GPS = 4,START_RPM = 5,
	START_REMOTO = 6,START_VEL1 = 7,START_VEL2 = 8,VELOCITA_MINIMA = 9,VELOCITA_GPS_MINIMA = 10,RPM_MINIMA = 11,
	RITARDO = 12,USA_AND = 13, BAUD1 = 14,BAUD2 = 15, FREQUENZA_GPS = 16,TIPO_MOTO = 17;

	private int rpm = 1,vel1 = 1,vel2 = 1,tempo = 1,sGps = 1,sRpm = 1,sRemoto = 1,sVel1 = 1,velocitaMinima1 = 65535,
	velocitaMinimaGPS = 5,rpmMinima = 65535,centesimiRitardo = 300,utilizzaAnd = 1,
	baudRate1 = 0,baudRate2 = 0,frequenzaGPS = 1,tipoMoto = 0;

	private boolean dasyx = false;

	public HwDasy6() {}

	/**
	 * Sets every field except tipoMoto, which stays 0. In the argument list, startVel1 and
	 * startRemoto come before startRpm.
	 */
	public HwDasy6(int prpm,int pvel1,int pvel2 ,int campionamento,int startGps, int startVel1,int startRemoto, int startRpm,
			int velMin1, int velMinGPS,int rpmMin, int Ritardo, int useAnd, int baud1, int baud2, int freqGPS) {
		this.rpm = prpm;
		this.vel1 = pvel1;
		this.vel2 = pvel2;
		this.tempo = campionamento;
		this.sGps = startGps;
		this.sRpm = startRpm;
		this.sRemoto = startRemoto;
		this.sVel1 = startVel1;
		this.velocitaMinima1 = velMin1;
		velocitaMinimaGPS = velMinGPS;
		rpmMinima = rpmMin;
		centesimiRitardo = Ritardo;
		utilizzaAnd = useAnd;
		baudRate1 = baud1;
		baudRate2 = baud2;
		frequenzaGPS = freqGPS;
	}

	public HwDasy6(int prpm,int pvel1,int pvel2 ,int campionamento,int startGps, int startVel1,int startRemoto, int startRpm,
			int velMin1, int velMinGPS,int rpmMin, int Ritardo, int useAnd, int baud1, int baud2, int freqGPS, int tipo) {
		this.rpm = prpm;
		this.vel1 = pvel1;
		this.vel2 = pvel2;
		this.tempo = campionamento;
		this.sGps = startGps;
		this.sRpm = startRpm;
		this.sRemoto = startRemoto;
		this.sVel1 = startVel1;
		this.velocitaMinima1 = velMin1;
		velocitaMinimaGPS = velMinGPS;
		rpmMinima = rpmMin;
		centesimiRitardo = Ritardo;
		utilizzaAnd = useAnd;
		baudRate1 = baud1;
		baudRate2 = baud2;
		frequenzaGPS = freqGPS;
		tipoMoto = tipo;
	}

	/**
	 * The arguments are the two speeds first, then rpm.
	 */
	public void setSettingsBase(int impulseSpeed1, int impulseSpeed2, int impulseRpm) {
		this.rpm = impulseRpm;
		this.vel1 = impulseSpeed1;
		this.vel2 = impulseSpeed2;
	}

	public void parseImposString6(String imposString) throws Exception {
		StringTokenizer st = new StringTokenizer(imposString, ",");
		try {
			// Drops the first two fields: the tag and the value createImposString6 writes as 1000.
			// StringTokenizer treats a run of commas as one separator, so empty fields are skipped
			// rather than read as tokens.
			st.nextElement();
			st.nextToken();
			tempo = Integer.parseInt(st.nextToken());

			vel1 = Integer.parseInt(st.nextToken());
			vel2 = Integer.parseInt(st.nextToken());
			rpm = Integer.parseInt(st.nextToken());

			// Drops the field createImposString6 always writes as 1.
			st.nextToken();

			int val = Integer.parseInt(st.nextToken());

			// Unpacks val from bit 32 down. Bits 32 and 4 are discarded, 16 sets sGps, 8 sets
			// sRpm, 2 sets sVel1 and 1 sets sRemoto. For 26 (16+8+2) the first three flags become
			// 1 and sRemoto 0, while 63 sets all four.
			int rest = val;
			if (rest / 32 > 0)  rest = rest - 32;

			if (rest / 16 > 0) {
				rest = rest - 16;
				sGps = 1;
			}
			else
				sGps = 0;

			if (rest / 8 > 0) {
				rest = rest - 8;
				sRpm = 1;
			}
			else
				sRpm = 0;

			if (rest / 4 > 0) rest = rest - 4;

			if (rest / 2 > 0) {
				rest = rest - 2;
				sVel1 = 1;
			}
			else
				sVel1 = 0;

			if (rest / 1 > 0) {
				rest = rest - 1;
				sRemoto = 1;
			}
			else
				sRemoto = 0;


			dasyx = false;


			velocitaMinima1 = Integer.parseInt(st.nextToken());
			velocitaMinimaGPS = Integer.parseInt(st.nextToken());
			rpmMinima = Integer.parseInt(st.nextToken());

			centesimiRitardo = Integer.parseInt(st.nextToken());
			utilizzaAnd =Integer.parseInt(st.nextToken());

			baudRate1 = Integer.parseInt(st.nextToken());
			baudRate2 = Integer.parseInt(st.nextToken());
			frequenzaGPS =Integer.parseInt(st.nextToken());

			// A field after the GPS frequency is read as tipoMoto and marks dasyx. The 16-field
			// default string from createImposString6 stops at the frequency, so it leaves dasyx
			// false.
			if (st.hasMoreTokens()) {

				tipoMoto =Integer.parseInt(st.nextToken());

				dasyx = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Parser error: " + ex);
		}
	}

	public boolean isDasyx() {
		return dasyx;
	}

	/**
	 * When impostazioni6 is null, a fixed 16-field default is returned instead.
	 */
	public static String createImposString6() {
		
		
		DanasDataStructure.getInstance();
	if (DanasDataStructure.impostazioni6 == null) {
			return "$IMPOS,1000,10,29,5,2,1,63,65535,3,65535,300,0,0,0,1";
		} else {
			DanasDataStructure.getInstance();
				HwDasy6 impos = DanasDataStructure.impostazioni6;
			String impos_str = new String("$IMPOS");
			impos_str = impos_str + ",1000";
			impos_str = impos_str + ","+impos.getSetting(T_CAMPIONAMNETO);
			impos_str = impos_str + ","+impos.getSetting(VEL1_PULSE);
			impos_str = impos_str + ","+impos.getSetting(VEL2_PULSE);
			impos_str = impos_str + ","+impos.getSetting(RPM_PULSE);

			// Packs the flags back into the bits that parse reads: remote 1, speed 2, rpm 8, GPS
			// 16. All four set gives 27, and only a value of exactly 1 counts as set.
			int auto_start_val = 0;

			if (impos.getSetting(START_REMOTO) == 1)
				auto_start_val ++;

			if (impos.getSetting(START_VEL1) == 1)
				auto_start_val = auto_start_val + 2;

			if (impos.getSetting(START_RPM) == 1)
				auto_start_val = auto_start_val + 8;

			if (impos.getSetting(START_GPS) == 1)
				auto_start_val = auto_start_val + 16;
			
			impos_str = impos_str + ",1";
			impos_str = impos_str + ","+auto_start_val;
			impos_str = impos_str + ","+impos.getSetting(VELOCITA_MINIMA);
			impos_str = impos_str + ","+impos.getSetting(VELOCITA_GPS_MINIMA);
			impos_str = impos_str + ","+impos.getSetting(RPM_MINIMA);
			impos_str = impos_str + ","+impos.getSetting(RITARDO);
			impos_str = impos_str + ","+impos.getSetting(USA_AND);
			impos_str = impos_str + ","+impos.getSetting(BAUD1);
			impos_str = impos_str + ","+impos.getSetting(BAUD2);
			impos_str = impos_str + ","+impos.getSetting(FREQUENZA_GPS);
			// tipoMoto is always written, so parsing this string sets dasyx. The five trailing
			// empty fields are skipped by the tokenizer.
			impos_str = impos_str + ","+impos.getSetting(TIPO_MOTO);
		
			impos_str = impos_str + ",,,,,";
			
			
			

			return impos_str;
		}

	}


	/**
	 * Unknown indices fall through to 0, which can't be told apart from a field holding 0.
	 */
	public int getSetting(int tipo) {
		
		switch(tipo) {
		case RPM_PULSE:
			return rpm;
		case VEL1_PULSE:
			return vel1;
		case VEL2_PULSE:
			return vel2;
		case T_CAMPIONAMNETO:
			return tempo;
		case START_GPS:
			return sGps;
		case START_RPM:
			return sRpm;
		case START_REMOTO:
			return sRemoto;
		case START_VEL1:
			return sVel1;
		case VELOCITA_MINIMA:
			return velocitaMinima1;
		case VELOCITA_GPS_MINIMA:
			return velocitaMinimaGPS;
		case RPM_MINIMA:
			return rpmMinima;
		case RITARDO:
			return centesimiRitardo;
		case USA_AND:
			return utilizzaAnd;
		case BAUD1:
			return baudRate1;
		case BAUD2:
			return baudRate2;
		case FREQUENZA_GPS:
			return frequenzaGPS;
		case TIPO_MOTO:
			return tipoMoto;
		}
		return 0;

	}

}
