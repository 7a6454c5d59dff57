/*
 * Shared cursor and range positions linking map, chart and video views, plus flags for which views
 * should refresh and an id for the view that produced the change. Accessors synchronize on the
 * instance. Listeners sit in a separate list with its own lock and are notified only through
 * setAggiornaPosizioneCursore.
 */
package i2m;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SincronizzatoreMappaGraficoVideo {
	private double posizioneCursore = 0;
	private boolean aggiornaVideo = false;
	private boolean aggionrnaMappaGrafico = true;
	private boolean aggionrnaRange  = true;
	private double offsetVideo = 0;
	private int generatore = 0;
	/**
	 * Values passed to setGeneratore to say which view produced the change.
	 */
	public final int VIDEO = 0;
	public final int MAPPA = 1;
	public final int GRAFICO = 2;
	private double posizioneInizio = 0;
	private double posizioneFine = 0;
	private List<ChangeListener> listeners =
            new ArrayList<ChangeListener>();
	
	
	public synchronized void setGeneratore(int sorgente){
		generatore = sorgente;
	}
	
	public synchronized int getGeneratore(){
		return generatore;
	}
	
	public synchronized void setOffsetVideo(double offset){
		offsetVideo = offset;
	}
	/**
	 * The total is the stored offset plus the preference delay plus the default session's offset.
	 * The session part counts as 0 when there is no default session, and the singleton is read
	 * again on every call.
	 */
	public synchronized double getOffsetVideo(){
		int ritardoSessione = 0;
		if(DanasDataStructure.getInstance().getDefaultSession() != null)
			ritardoSessione = DanasDataStructure.getInstance().getDefaultSession().getOffsetVideoSessione();
		return offsetVideo + DanasPreferences.getRitardoVideo() + ritardoSessione;
	}
	
	public synchronized double getPosizioneCursoreDecimale(){
		
		return posizioneCursore;
	}
	
	/**
	 * The cast truncates toward zero, so 12.7 gives 12.0 and -1.5 gives -1.0;
	 * getPosizioneCursoreDecimale keeps the fraction. getInizio and getFine work the same way.
	 */
	public synchronized double getPosizioneCursore(){
		int pos = (int)posizioneCursore;
		return  pos;
	}
	
	public synchronized double getInizio(){
		int pos = (int)posizioneInizio;
		return  pos;
	}
	
	public synchronized double getFine(){
		int pos = (int)posizioneFine;
		return  pos;
	}
	
	public synchronized void setPosizioneCursore(double posizione){
		posizioneCursore = posizione;
	}
	
	
	public synchronized void setPosizioneInizioFine(double inizio, double fine){
		posizioneInizio = inizio;
		posizioneFine = fine;
	}
	
	public synchronized void setAggiornaVideo(boolean aggiorna){
		aggiornaVideo = aggiorna;
	}
	
	public synchronized boolean getAggiornaVideo(){
		return aggiornaVideo;
	}
	
	public synchronized void setAggionrnaMappaGrafico(boolean aggiorna){
		aggionrnaMappaGrafico = aggiorna;
	}
	
	public synchronized boolean getAggionrnaMappaGrafico(){
		return aggionrnaMappaGrafico;
	}
	
	public synchronized void setAggionrnaRange(boolean aggiorna){
		aggionrnaRange = aggiorna;
	}
	
	public synchronized boolean getAggionrnaRange(){
		return aggionrnaRange;
	}
	
	/**
	 * Sends one ChangeEvent to every registered listener, on the calling thread.
	 */
	public void setAggiornaPosizioneCursore(boolean aggiorna){
		notifyStateChanged();
	}
	
	public void addChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add( l );
        }
    }

    public void removeChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove( l );
        }
    }
	
	 /**
	  * Listeners run while the list lock is held, so add or remove calls from other threads wait
	  * until every listener has returned.
	  */
	 private void notifyStateChanged() {
	        ChangeEvent e = new ChangeEvent( this );

	        synchronized (listeners) {
	            for (ChangeListener l : listeners) {
	                l.stateChanged( e );
	            }
	        }
	    }
			

}
