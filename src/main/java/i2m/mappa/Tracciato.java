/*
 * Draws a path on the map from point arrays, either as one polyline in a single colour or as one
 * short segment per point coloured by its value. The constructor swaps the x and y inputs,
 * converts x in place through Mappa2D.convertiX, records the data's value range and builds both
 * drawing forms. setModoColore chooses which form is attached, setMinimo and setMassimo recolour
 * against a new scale, and draw sets the geometry and refreshes styles when the shared line width
 * changes.
 */
package i2m.mappa;

import java.awt.Color;

import no.geosoft.cc.graphics.GObject;
import no.geosoft.cc.graphics.GSegment;
import no.geosoft.cc.graphics.GStyle;

public class Tracciato extends GObject {

    GObject oggetto;
    GSegment segmento;
    GSegment elencoSegmenti[];

    GStyle lineStyle;
    double[] xx;
    double[] yy;
    double[] time;
    double[] valore;
    double minimo;
    double massimo;
    double rapporto;
    boolean monocolore;
    Color colore;
    int spessore;
    double valoreMinimo;
    double valoreMassimo;
    String nome = null;

    public Tracciato(double[] x, double[] y, double[] t, double val[], float min, float max, Color col, boolean singoloColore, String name) {

        // The arrays are swapped: the x field takes the y parameter and vice versa. Both fields
        // point at the caller's arrays, so the conversion below overwrites the caller's y array.
        xx = y;
        yy = x;
        time = t;
        valore = val;
        monocolore = singoloColore;
        minimo = min;
        massimo = max;
        colore = col;
        nome = name;
        // On empty or mismatched arrays the constructor stops here, leaving styles, segments and
        // the value range unset.
        if ((xx.length == 0) || (yy.length == 0) || (xx.length != yy.length)) {
            return;
        }

        // The value array must be at least as long as the points; the range is seeded with its
        // first element.
        valoreMinimo = valore[0];
        valoreMassimo = valore[0];

        for (int i = 0; i < xx.length; i++) {
            // convertiX receives both coordinates of the point and its result replaces xx[i].
            xx[i] = Mappa2D.convertiX(xx[i], yy[i]); // converte la coordinata x tramite Mappa2D
            if (valore[i] < valoreMinimo) {
                valoreMinimo = valore[i];
            }
            if (valore[i] > valoreMassimo) {
                valoreMassimo = valore[i];
            }
        }

        lineStyle = new GStyle();
        lineStyle.setForegroundColor(colore);
        lineStyle.setBackgroundColor(null);
        lineStyle.setLineWidth(Mappa2D.spessoreLinea);
        // Both forms are built up front and only the one for the current mode is attached, so
        // switching mode needs no rebuild.
        elencoSegmenti = new GSegment[xx.length];
        for (int j = 0; j < xx.length; j++) {
            elencoSegmenti[j] = new GSegment();
            if (!monocolore) {
                addSegment(elencoSegmenti[j]);
            }
        }

        aggiornaColori();

        segmento = new GSegment();
        segmento.setStyle(lineStyle);

        if (monocolore) {
            addSegment(segmento);
        }

    }

    public double getValoreMinimo() {
        return valoreMinimo;
    }

    public double getValoreMassimo() {
        return valoreMassimo;
    }

    private void aggiornaColori()
    {
        GStyle stileSegmento;
        for (int j = 0; j < xx.length; j++) {
            stileSegmento = new GStyle();
            if ((valore[j] > minimo) && (valore[j] < massimo)) {
                // Example: minimo 0, massimo 200, value 50 give 0.25, inverted to 0.75, hue
                // 0.5175; values at or past the limits clamp to red (hue 0) or blue (0.69).
                rapporto = (valore[j] - minimo) / (massimo - minimo);
                rapporto = 1 - rapporto; //valore minimo in blu, valore massimo in rosso
                stileSegmento.setForegroundColor(Color.getHSBColor((float) rapporto * 0.69f, 1, 1));
            }
            if (valore[j] >= massimo) {
                stileSegmento.setForegroundColor(Color.getHSBColor(0f, 1, 1));
            }
            if (valore[j] <= minimo) {
                stileSegmento.setForegroundColor(Color.getHSBColor(0.69f, 1, 1));
            }
            stileSegmento.setBackgroundColor(null);
            stileSegmento.setLineWidth(Mappa2D.spessoreLinea);
            // Records the width used, so draw can tell when Mappa2D.spessoreLinea has changed.
            spessore = Mappa2D.spessoreLinea;
            elencoSegmenti[j].setStyle(stileSegmento);
        }
    }

    public void setMinimo(float min) {
        this.minimo = min;
        aggiornaColori();
    }

    public void setMassimo(float max) {
        this.massimo = max;
        aggiornaColori();
    }

    public void setId(String id) {
        this.nome = id;
    }

    public String getId() {
        return nome;
    }

    public void setModoColore(boolean mono) {
        // Detaches every segment, then attaches only those of the new mode; geometry is set by the
        // next draw.
        this.removeSegments();
        monocolore = mono;
        if (monocolore) {
            addSegment(segmento);
        } else {
            for (int i = 0; i < xx.length; i++) {
                addSegment(elencoSegmenti[i]);
            }
        }
    }

    /**
     * Only the single-colour line is restyled; per-point segments keep their value colours.
     */
    public void setColore(Color col) {
        colore = col;
        lineStyle.setForegroundColor(colore);
        segmento.setStyle(lineStyle);
        this.draw();
    }

    public void print() {
        for (int j = 0; j < xx.length; j++) {
            System.out.println("x=" + xx[j] + "y=" + yy[j]);
        }
    }

    @Override
    public void draw() {
        //se è stato cambiato lo spessore della linea
        if (spessore != Mappa2D.spessoreLinea) {
            aggiornaColori();
        }
        if (lineStyle != null) {
            lineStyle.setLineWidth(Mappa2D.spessoreLinea);
            segmento.setStyle(lineStyle);
        }
        if (monocolore) {
            if (segmento != null) {
                segmento.setGeometry(xx, yy);

            }
        } else {
            // The first segment runs from point 0 to itself and each later one joins point j-1 to
            // j, so n points make n segments.
            double x0 = xx[0];
            double y0 = yy[0];
            for (int j = 0; j < xx.length; j++) {
                elencoSegmenti[j].setGeometry(x0, y0, xx[j], yy[j]);
                x0 = xx[j];
                y0 = yy[j];
            }
        }
    }
}
