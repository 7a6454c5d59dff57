/*
 * Holds the shared x-axis range, width, two cursor positions (in axis units and in time) and three
 * translation offsets, and broadcasts changes to registered ChangeListeners. Setters for offsets
 * and the setAggiorna methods raise one pending flag, call every listener synchronously on the
 * caller's thread, then clear all flags. A listener calls getTipoEvento inside stateChanged to
 * learn which kind of change fired and then reads the values it needs. Cursor, range and width
 * setters only store, so callers set values first and then call the matching setAggiorna method.
 */
package i2m.grafico;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SincronizzatoreGrafico {

    private double minAsseX = 0;
    private double maxAsseX = 100;

    /**
     * Pending-event flags: one is set just before a notification, read by getTipoEvento during the
     * callbacks, and all are reset once every listener has run.
     */
    private boolean aggiornaAssex = false;
    private boolean aggiornaCursore = false;
    private boolean aggiornaCursore2 = false;
    private boolean aggiornaFuturoAssex = false;
    private boolean aggiornaTraslazione = false;
    private boolean aggiornaTraslazioneRapida = false;
    private boolean aggiornaModo = false;
    private boolean rimuoviCursore2 = false;

    private int larghezza;

    private double posizioneCursore = 0.0;//Posizione del cursore in unita dell'asse X
    /**
     * The second cursor mirrors the first; its setters do not notify either, so changes are
     * announced with setAggiornaPosizioneCursore2 or setAggiornaCursore2.
     */
    private double posizioneCursore2 = 0.0;
    private double tempoPosizioneCursore = 0.0;//Posizione del cursore in unita di tempo
    private double tempoPosizioneCursore2 = 0.0;

    /**
     * offsetAttuale is the committed translation and offsetAttualeTemporaneo a provisional amount
     * added on top until consolidaOffset folds it in; offsetAttualeRapido is kept apart and never
     * included in getOffesetAttuale.
     */
    private double offsetAttuale = 0.0;
    private double offsetAttualeRapido = 0.0;
    private double offsetAttualeTemporaneo = 0.0;

    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    // Tipi di evento restituiti da getTipoEvento()
    public static final int ASSE_X = 0;
    public static final int CURSORE = 1;
    public static final int FUTURO_ASSE_X = 2;
    public static final int TRASLAZIONE = 3;
    public static final int TRASLAZIONE_RAPIDA = 4;
    public static final int CURSORE_2 = 5;
    public static final int MODO = 6;
    public static final int RIMUOVI_CURSORE2 = 7;

    public SincronizzatoreGrafico() {
    }

    //posizione del cursore in termini di tempo
    public double getTempoPosizioneCursore() {
        return tempoPosizioneCursore;
    }

    /**
     * Stores only; set the time before flagging the cursor so listeners read the new value.
     */
    public void setTempoPosizioneCursore(double tempo) {
        tempoPosizioneCursore = tempo;
    }

    public double getPosizioneCursore() {
        return posizioneCursore;
    }

    public void setPosizioneCursore(double posizione) {
        posizioneCursore = posizione;
    }

    public double getTempoPosizioneCursore2() {
        return tempoPosizioneCursore2;
    }

    public void setTempoPosizioneCursore2(double tempo) {
        tempoPosizioneCursore2 = tempo;
    }

    public double getPosizioneCursore2() {
        return posizioneCursore2;
    }

    public void setPosizioneCursore2(double posizione) {
        posizioneCursore2 = posizione;
    }

    public double getOffesetAttualeRapido() {
        return offsetAttualeRapido;
    }

    public void setOffsetAttualeRapido(double offset) {
        offsetAttualeRapido = offset;
        aggiornaTraslazioneRapida = true;
        notifyStateChanged();
    }

    /**
     * Committed plus provisional offset, e.g. 10 committed and 2.5 provisional give 12.5, the same
     * total before and after consolidaOffset.
     */
    public double getOffesetAttuale() {
        return offsetAttuale + offsetAttualeTemporaneo;
    }

    public void setOffsetAttuale(double offset) {
        offsetAttuale = offset;
        aggiornaTraslazione = true;
        notifyStateChanged();
    }

    /**
     * Replaces rather than accumulates: calling with 3 and then 5 leaves 5 on top of
     * offsetAttuale.
     */
    public void setOffsetAttualeTemporaneo(double offset) {
        offsetAttualeTemporaneo = offset;
        aggiornaTraslazione = true;
        notifyStateChanged();
    }

    // Da notare che il valore temporaneo viene sommato all'offset attuale
    public void consolidaOffset() {
        // Example: 10 and 2.5 become 12.5 and 0, so the visible total is unchanged, yet a
        // TRASLAZIONE event is still fired.
        offsetAttuale = offsetAttuale + offsetAttualeTemporaneo;
        offsetAttualeTemporaneo = 0;
        aggiornaTraslazione = true;
        notifyStateChanged();
    }

    public double getMin() {
        return minAsseX;
    }

    /**
     * setMin, setMax and setLarghezza do not notify; follow them with setAggiornaAsse(true) so
     * listeners redraw the axis.
     */
    public void setMin(double min) {
        this.minAsseX = min;
    }

    public double getMax() {
        return maxAsseX;
    }

    public void setMax(double max) {
        this.maxAsseX = max;
    }

    public int getLarghezza() {
        return larghezza;
    }

    public void setLarghezza(int width) {
        this.larghezza = width;
    }

    /**
     * Passing false still fires an event with no flag set, so listeners see ASSE_X.
     */
    public void setAggiornaFuturoAsse(boolean aggiorna) {
        aggiornaFuturoAssex = aggiorna;
        notifyStateChanged();
    }

    public void setAggiornaModo(boolean aggiorna) {
        aggiornaModo = aggiorna;
        notifyStateChanged();
    }

    /**
     * Writes the same flag as setAggiornaCursore, so both produce a CURSORE event.
     */
    public void setAggiornaPosizioneCursore(boolean aggiorna) {
        this.aggiornaCursore = aggiorna;
        notifyStateChanged();
    }
    
    public void setAggiornaPosizioneCursore2(boolean aggiorna) {
        aggiornaCursore2 = aggiorna;
        notifyStateChanged();
    }

    public void setAggiornaAsse(boolean aggiorna) {
        aggiornaAssex = aggiorna;
        notifyStateChanged();
    }

    public void setAggiornaCursore(boolean aggiorna) {
        aggiornaCursore = aggiorna;
        notifyStateChanged();
    }
    
    public void setAggiornaCursore2(boolean aggiorna) {
        aggiornaCursore2 = aggiorna;
        notifyStateChanged();
    }

    /**
     * One-shot request: the flag is cleared right after the listeners run.
     */
    public void rimuoviCursore2() {
        rimuoviCursore2 = true;
        notifyStateChanged();
    }

    /**
     * Only meaningful while notifyStateChanged is calling listeners; afterwards every flag is
     * false and ASSE_X is returned. The if-chain order decides the answer if several flags were
     * ever set together.
     */
    public int getTipoEvento() {
        if (aggiornaAssex) {
            return ASSE_X;
        }
        if (aggiornaTraslazione) {
            return TRASLAZIONE;
        }
        if (aggiornaTraslazioneRapida) {
            return TRASLAZIONE_RAPIDA;
        }
        if (aggiornaFuturoAssex) {
            return FUTURO_ASSE_X;
        }
        if (aggiornaCursore) {
            return CURSORE;
        }
        if (aggiornaCursore2) {
            return CURSORE_2;
        }
        if (aggiornaModo) {
            return MODO;
        }
        if (rimuoviCursore2) {
            return RIMUOVI_CURSORE2;
        }
        return ASSE_X;
    }

    /**
     * Add a <code>ChangeListener</code>.
     *
     * @param l The listener to add.
     */
    public void addChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Remove a <code>ChangeListener</code>.
     *
     * @param l The listener to remove.
     */
    public void removeChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private void notifyStateChanged() {
        // A single event, with this synchronizer as source, is shared by all listeners.
        ChangeEvent e = new ChangeEvent(this);
        synchronized (listeners) {
            for (ChangeListener l : listeners) {
                l.stateChanged(e);
            }
            // Reset happens only after the loop, so every listener sees the same event type; if a
            // listener throws, the loop and this reset are skipped.
            aggiornaAssex = false;
            aggiornaFuturoAssex = false;
            aggiornaCursore = false;
            aggiornaCursore2 = false;
            aggiornaTraslazione = false;
            aggiornaTraslazioneRapida = false;
            aggiornaModo = false;
            rimuoviCursore2 = false;
        }
    }
}
