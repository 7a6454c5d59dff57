/*
 * Draws a colour-scale legend: ten stacked coloured bands beside three labels for the maximum,
 * midpoint and minimum value. The constructor creates the segments and their styles once;
 * setValoreMinimo and setValoreMassimo rewrite the labels and recompute the midpoint. draw places
 * everything in device pixels from the top-left corner of the scene's world extent, shifted right
 * by offsetOrizzontale.
 */
package i2m.mappa;

import java.awt.Color;

import no.geosoft.cc.geometry.Geometry;
import no.geosoft.cc.graphics.GObject;
import no.geosoft.cc.graphics.GScene;
import no.geosoft.cc.graphics.GSegment;
import no.geosoft.cc.graphics.GStyle;
import no.geosoft.cc.graphics.GText;

public class Legenda extends GObject {

    GSegment minimo;
    GSegment centro;
    GSegment massimo;
    GSegment barraColori[] = new GSegment[10];
    GScene scene;
    Float valoreMinimo = 0.0f;
    Float valoreMassimo = 200.0f;
    GText textMinimo;
    GText textMassimo;
    GText textCentro;
    Float valoreCentrale;
    int offsetOrizzontale = 0;

    public Legenda(GScene scena)
    {

        scene = scena;

        minimo = new GSegment();
        centro = new GSegment();
        massimo = new GSegment();
        addSegment(minimo);
        addSegment(centro);
        addSegment(massimo);
        // Midpoint of the range: defaults 0 and 200 give 100.0.
        valoreCentrale = (valoreMassimo - valoreMinimo) / 2 + valoreMinimo;
        textMinimo = new GText(valoreMinimo.toString(), 64);
        textCentro = new GText(valoreCentrale.toString(), 64);
        textMassimo = new GText(valoreMassimo.toString(), 64);
        textMinimo.setStyle(Mappa2D.textStyle);
        textCentro.setStyle(Mappa2D.textStyle);
        textMassimo.setStyle(Mappa2D.textStyle);
        minimo.setText(textMinimo);
        centro.setText(textCentro);
        massimo.setText(textMassimo);

        // disegna la scala del colore
        for (Integer i = 0; i < 10; i = i + 1) {
            barraColori[i] = new GSegment();
            addSegment(barraColori[i]);
            GStyle colorStyle = new GStyle();
            Float f= Float.valueOf(i.toString());
            colorStyle.setBackgroundColor(Color.getHSBColor(f/12.8f, 1f, 1f));
            colorStyle.setForegroundColor(Color.BLACK);
            barraColori[i].setStyle(colorStyle);
        }
    }

    public void setValoreMinimo(Float min) {
        // The midpoint is rebuilt from the stored values so all three labels agree; it uses the
        // current maximum, so the order of the two setters does not matter.
        valoreMinimo = Mappa2D.getNumeroPulito(min);
        textMinimo.setText(valoreMinimo.toString());
        valoreCentrale = Mappa2D.getNumeroPulito((valoreMassimo - valoreMinimo) / 2 + valoreMinimo);
        textCentro.setText(valoreCentrale.toString());
    }

    public void setValoreMassimo(Float max) {
        valoreMassimo = Mappa2D.getNumeroPulito(max);
        textMassimo.setText(valoreMassimo.toString());
        valoreCentrale = Mappa2D.getNumeroPulito((valoreMassimo - valoreMinimo) / 2 + valoreMinimo);
        textCentro.setText(valoreCentrale.toString());
    }

    public float getValoreMinimo() {
        return valoreMinimo;
    }

    public float getValoreMassimo() {
        return valoreMassimo;
    }

    /**
     * Redraws at once so the shift shows without waiting for a scene repaint.
     */
    public void setOffsetOrizzontale(int offset) {
        offsetOrizzontale = offset;
        draw();
    }

    @Override
    public void draw() {

        // w0 is the bottom-left corner; adding the height gives the top edge, converted to device
        // pixels in d.
        double altezza = scene.getWorldExtent().getHeight();
        double[] w0 = scene.getWorldExtent().get(0); //coordinate del punto basso-sinistra dell'immagine
        int[] d = scene.getTransformer().worldToDevice(w0[0], w0[1] + altezza);

        // disegna il colore della barra di colore
        for (int i = 0; i < 10; i = i + 1) {
            // Each band is 40 by 12 pixels, starting 10 pixels in; i=0 begins at d[1]+10 and i=9
            // at d[1]+118, so the bar ends at d[1]+130.
            barraColori[i].setGeometry(Geometry.createRectangle(d[0] + offsetOrizzontale + 10, d[1] + 10 + 12 * i, 40, 12) );
        }

        // disegna il testo della legenda
        massimo.setStyle(Mappa2D.textStyle);
        centro.setStyle(Mappa2D.textStyle);
        minimo.setStyle(Mappa2D.textStyle);
        // Labels start at +50, just right of the bar spanning +10 to +50; y offsets 20, 70 and 120
        // fall near its top, middle and bottom.
        massimo.setGeometry(d[0] + offsetOrizzontale + 50, d[1] + 20);
        centro.setGeometry(d[0] + offsetOrizzontale + 50, d[1] + 70);
        minimo.setGeometry(d[0] + offsetOrizzontale + 50, d[1] + 120);
    }
}
