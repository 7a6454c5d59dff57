/*
 * Holds one dynamic-map entry as two positions and five integer parameters, built either from
 * values or by parsing a file line, and written back by getStringa in the layout the parsing
 * constructor reads. Entries sort by GPS position, then by position.
 */
package i2m.Dialog;

import java.util.StringTokenizer;

/**
 * Una voce della mappa dinamica (DDS): posizione lungo il giro e i cinque parametri.
 * Riga su file: DDS_S,spazio,spazioGps,p1,p2,p3,p4,p5,
 */
public class SettaggioCurva implements Comparable<SettaggioCurva> {

    private final int spazio;
    private final int spazioGps;
    private final int[] parametri;

    public SettaggioCurva(int spazio, int spazioGps, int p1, int p2, int p3, int p4, int p5) {
        this.spazio = spazio;
        this.spazioGps = spazioGps;
        this.parametri = new int[]{p1, p2, p3, p4, p5};
    }

    /**
     * The first token is skipped whatever it says; StringTokenizer drops empty tokens, a missing
     * token throws NoSuchElementException and a non-number NumberFormatException.
     */
    public SettaggioCurva(String riga) {
        StringTokenizer st = new StringTokenizer(riga, ",");
        st.nextToken(); // DDS_S
        spazio = Integer.parseInt(st.nextToken().trim());
        spazioGps = Integer.parseInt(st.nextToken().trim());
        parametri = new int[5];
        for (int i = 0; i < 5; i++) {
            parametri[i] = Integer.parseInt(st.nextToken().trim());
        }
    }

    /**
     * With spazio 120, spazioGps 118 and parameters 1 to 5 the result is
     * "DDS_S,120,118,1,2,3,4,5,", trailing comma included.
     */
    public String getStringa() {
        StringBuilder s = new StringBuilder("DDS_S," + spazio + "," + spazioGps + ",");
        for (int p : parametri) {
            s.append(p).append(',');
        }
        return s.toString();
    }

    public int getSpazio() {
        return spazio;
    }

    public int getSpazioGps() {
        return spazioGps;
    }

    public int getParametroUno() {
        return parametri[0];
    }

    public int getParametroDue() {
        return parametri[1];
    }

    public int getParametroTre() {
        return parametri[2];
    }

    public int getParametroQuattro() {
        return parametri[3];
    }

    public int getParametroCinque() {
        return parametri[4];
    }

    @Override
    public int compareTo(SettaggioCurva altro) {
        // Integer.compare avoids the overflow a subtraction could give; equal GPS positions fall
        // back to spazio.
        if (spazioGps != altro.spazioGps) {
            return Integer.compare(spazioGps, altro.spazioGps);
        }
        return Integer.compare(spazio, altro.spazio);
    }
}
