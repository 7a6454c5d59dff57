/*
 * Computes the maximum, minimum and average of each channel shown in the chart info, for every
 * session and every lap of the shared DanasDataStructure, and stores the results on those objects.
 * For ANALOG1 it also stores the share of samples above 95. stateChanged only clears the
 * per-channel "analysed" marks. The forzaAggiornamento methods then run a background thread that
 * recomputes unmarked channels, shows progress in a static dialog and refreshes the viewers at the
 * end. A new request interrupts the running thread and waits for it, so at most one pass writes
 * results and progress at a time.
 */
package i2m.DataStructure.danasDataStructure;

import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.DataStructure.sessionViewer.SessionViewer;
import i2m.DataStructure.sessionViewer.SessionViewerGiri;
import i2m.Language;
import i2m.grafico.ContenitoreGrafico;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Calcola il max min ed average del valore di alcuni valori (normalmente i piu' importanti)
 * i risultati sono usabili in giri e sessioni
 */

public class DanasGenericDataAnalysys implements ChangeListener {
	
	/**
	 * Shared singleton: source of sessions and laps, and of the change type read in stateChanged.
	 */
	private DanasDataStructure ds;
	/**
	 * Current background pass; null until the first forced update, replaced by each new one.
	 */
	private Thread aggiornaThread=null;
	/**
	 * Static and rebuilt by each constructor call; the update methods only toggle its visibility.
	 */
	private static JDialog frame;
	/**
	 * Assigned inside the PannelloAvanzamento constructor, so a DanasGenericDataAnalysys must be
	 * built before any pass reads it.
	 */
	private static JProgressBar progressBar;
	
	public DanasGenericDataAnalysys(){
		
		ds=DanasDataStructure.getInstance();
		ds.addChangeListener(this);
		
		createAndShowGUI();
		
	}
	/**
	 * Unlike attendiFineAggiornamento, this halts the thread at once instead of letting it finish
	 * its session or lap, then waits at most one second.
	 */
	public void stop(){
		
		if(aggiornaThread!=null && aggiornaThread.isAlive()) aggiornaThread.stop();
		
		try {
			
			if(aggiornaThread!=null)aggiornaThread.join(1000);
			
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the running pass to end and waits for it. It ends after the session or lap it is
	 * working on, so each channel it has marked as analysed has its results stored.
	 */
	private void attendiFineAggiornamento(){
		
		// Callers check aggiornaThread is non-null and alive before calling this.
		aggiornaThread.interrupt();
		
		try {
			
			aggiornaThread.join();
			
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}
	
	public void forzaAggiornamentoSess(){
		
		System.out.println("DataGeneric: aggiornamento forzato sess");
		
		// Waiting here keeps the old pass from writing results or progress alongside the new one.
		if(aggiornaThread!=null &&  aggiornaThread.isAlive()) attendiFineAggiornamento();
		
		// Hidden first so the dialog is also closed when no update turns out to be needed.
		frame.setVisible(false);
		
		System.out.println("DataGeneric: controllo se devo aggiornare");
		
		if(! isAggiornamentoRichiestoSess()) return;
		
		System.out.println("Avvio aggiornamento sess");
		
		frame.setVisible(true);
		
		aggiornaThread=new Thread(){
			
			public void run(){
				
				// per is how far this pass moves the bar, added to the value the bar holds when
				// the pass starts.
				updateAnalisysSessions(100);   //progressBar da 0 a 100
				// An interrupted pass skips the viewer refresh; the request that interrupted it
				// hides the dialog itself.
				if(isInterrupted()) return;
		
				DanasDataStructure.getInstance().setAggiornaViewer(false);

				// Viewer refresh and dialog changes run on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
		   			public void run() {

		   				SessionViewer.refreshAll();

		   				progressBar.setValue(105);

		   				frame.setVisible(false);
		   			}
				});
			}
		};
		
		aggiornaThread.start();
		
	}
	
	public void forzaAggiornamentoLap(){
		
		System.out.println("DataGeneric: aggiornamento forzato lap");
		
		if(aggiornaThread!=null &&  aggiornaThread.isAlive()) attendiFineAggiornamento();
		
		frame.setVisible(false);
		
		if(! isAggiornamentoRichiestoLap()) return;
		
		System.out.println("Avvio aggiornamento lap");
		
		frame.setVisible(true);
		
		aggiornaThread=new Thread(){
			
			public void run(){
				
				updateAnalisysLaps(100);
				if(isInterrupted()) return;
				
				DanasDataStructure.getInstance().setAggiornaViewer(false);

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						SessionViewerGiri.refreshAll();

						progressBar.setValue(105);

						frame.setVisible(false);
					}
				});
			}
		};
		
		aggiornaThread.start();
	}
	                       
	/**
	 * Data, session, settings and refresh changes clear the marks of sessions and laps; SET_GOAL
	 * clears only the lap marks; any other change keeps them. Nothing is recomputed here, only at
	 * the next forced update.
	 */
	public void stateChanged(ChangeEvent e) {
	
		if(ds.getChange()==ChangeType.NEW_DATA ||
		   ds.getChange()==ChangeType.REMOVE_DATA ||
		   ds.getChange()==ChangeType.REMOVE_SESSION ||
		   ds.getChange()==ChangeType.NEW_SETTINGS ||
		   ds.getChange()==ChangeType.REFRESH_ALL){

			//deve cambiare tutto la global analisys
			DanasDataStructure.getInstance().azzeraCanaliAnalizzatiGiriSessioni();
			DanasDataStructure.getInstance().azzeraCanaliAnalizzatiGiri();
		}
		else if(ds.getChange()==ChangeType.SET_GOAL){

			//deve cambiare la global di tutti i giri
			DanasDataStructure.getInstance().azzeraCanaliAnalizzatiGiri();
		}
		
	}
	/**
	 * Runs in two phases: first it sums the sample counts of unanalysed visible channels to size
	 * the progress, then it computes and stores the values.
	 */
	private void updateAnalisysSessions(int per){
		
		System.out.println("Analisi sessioni");
		
		ContenitoreGrafico grafico=DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
		
		long tot=0;
		long completed=0;
		int pre=progressBar.getValue();
		// Used only for the log output.
		int numero=0;
		
		for(DanasSession s:ds.getSessions()){
			
			numero++;
		
            for(ValueType t:ValueType.values()){
             
				// SIM1 and SIM2 are never analysed.
				if(t!=ValueType.SIM1 && t!=ValueType.SIM2)
				
					if(grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t))){
				
						if(s.isCanaleAnalizzato(t)) continue;
				
						ArrayDouble out=s.getAllValueData(t,false);
				
						if(out!=null){
							tot+=out.size();
						}
						else{
							continue;
						}
				
					}
			
			}
		}
		
		// With nothing to analyse the bar jumps by per (e.g. pre 0, per 100 gives 100) and no
		// session is touched.
		if(tot==0){
			
			progressBar.setValue(pre+per);
			return;
		}
		else{
			// The first 5 units mark the counting phase; the remaining per-5 are spread over the
			// samples.
			progressBar.setValue(pre+5);		
		}
		
         numero=0;
         
		for(DanasSession s:ds.getSessions()){
			
			// Checked once per session, so an interrupt takes effect only after the current
			// session is stored.
			if(Thread.currentThread().isInterrupted()) return;
			numero++;
			
			System.out.println("analisi sessione=" + numero);
			
			try{
				
				// Rows indexed by ValueType ordinal, columns max, min, avg; rows of skipped or
				// hidden channels stay 0.0 in the array that is stored.
				double gva[][]= new double[ValueType.values().length][3]; 
				
				for(ValueType t:ValueType.values()){
					
					if(t==ValueType.SIM1 || t==ValueType.SIM2)continue;
				
					if(grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t))){
				 
				    // Already analysed: copy the stored values, since the whole array is replaced
				    // below.
				    if(s.isCanaleAnalizzato(t)){
					    gva[t.ordinal()][0]=s.getGenericValueAnalisys()[t.ordinal()][0];//max
					    gva[t.ordinal()][1]=s.getGenericValueAnalisys()[t.ordinal()][1];//min
					    gva[t.ordinal()][2]=s.getGenericValueAnalisys()[t.ordinal()][2];//avg
					}
					else{
						
						// NaN start: the first non-NaN sample seeds max and min, and comparisons
						// with NaN are false, so NaN samples never change them. Samples NaN, 3, 7,
						// 2 give max 7, min 2, avg 12/3 = 4; if every sample is NaN, max and min
						// stay NaN and avg is 0.
						double max=Double.NaN;
						double min=Double.NaN;
						int gasAperto=0;
						
						int numeroValoriMedia=0;
						double valoreSomma=0;
						int dimensione=0;
						
						ArrayDouble out=s.getAllValueData(t,true);
						if(out!=null) dimensione=out.size();
							
						for(int i=0;i<dimensione;i++){
								
							if((Double.isNaN(max) && !Double.isNaN(out.get(i))) || out.get(i)>max){
								
								max=out.get(i);
							} 
							
							if((Double.isNaN(min) && !Double.isNaN(out.get(i))) || out.get(i)<min){
								
								min=out.get(i);
							}
							
							if(!Double.isNaN(out.get(i))) {
								
								numeroValoriMedia++;
								valoreSomma+=out.get(i);
								
							}
						
							// Counts ANALOG1 samples strictly above 95.0; NaN samples are not
							// counted.
							if(t==ValueType.ANALOG1){
								
								//95 percento è l'inizio del gas aperto
								if(out.get(i)>95.0){
									
									gasAperto++;
								}
							}
							
							// Counts every sample, NaN included, to match the totals from the
							// first phase.
							completed++;
						}
					
						gva[t.ordinal()][0]=max;
						gva[t.ordinal()][1]=min;
						
						if(numeroValoriMedia!=0) gva[t.ordinal()][2]=valoreSomma/numeroValoriMedia;
						else                     gva[t.ordinal()][2]=0;
						
						// Example: pre 0, per 100, tot 1000, completed 400 gives 5 + (int)(0.4 ×
						// 95) = 43.
						progressBar.setValue(pre+5+(int)((float)completed/tot*(per-5)));											
						
						s.setCanaleAnalizzato(t);
					
						if(t==ValueType.ANALOG1) {
							
							// A fraction from 0 to 1 over all samples, NaN included: 30 of 200
							// gives 0.15. An empty channel leaves the old value and avoids
							// division by zero.
							if(dimensione!=0) s.setPercentualeGasAperto((double)gasAperto/out.size());
							
							
						}
					}
				}
			}

			// Stored once per session, after all of its channels are done.
			s.setGenericValueAnalisys(gva);
			
		}
			catch(Exception e){
			
				// An exception skips storing this session's array, and the loop goes on with the
				// next session.
				e.printStackTrace();
			}
	  }
	 	
	}
	
	/**
	 * True as soon as one session reports that an update is needed; laps are not checked here.
	 */
	private boolean isAggiornamentoRichiestoSess(){
		
		for(DanasSession s:ds.getSessions()){
			
			if(s.isAggiornamentoAnalisiRichiesto(false)) return true;
		}
		
		return false;
	}
	
    /**
     * Checks only the laps' flags, with the same early return on the first match.
     */
    private boolean isAggiornamentoRichiestoLap(){
		
    	ContenitoreGrafico grafico=DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
    	
			
		for(DanasSession s:ds.getSessions()){
			
			for(DanasLap l:s.getLaps()){
		
				if(l.isAggiornamentoAnalisiRichiesto(false)) return true;
			} 
		}
		
	
		
		return false;
	}
    
	/**
	 * Same two phases as for sessions, using each lap's start-to-end slice of its session.
	 * Counting uses getSelectionValueData and analysis uses getSelectionValueDataFiltrati. The try
	 * wraps the whole loop, so an exception ends the pass for every remaining lap.
	 */
	private void updateAnalisysLaps(int per){
		
		long tot=0;
		long completed=0;
		int pre=progressBar.getValue();
        
		
   		ContenitoreGrafico grafico=DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
   	   System.out.println("Analizzo giri in DanasGenericData");
		for(DanasSession s:ds.getSessions()){
		
			for(DanasLap l:s.getLaps()){
			
				for(ValueType t:ValueType.values()){
		
					if(t!=ValueType.SIM1 && t!=ValueType.SIM2)
						
						if(grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t))){
					
							if(l.isCanaleAnalizzato(t)) continue;
					
							List<Double> out=s.getSelectionValueData(t,l.getStart(),l.getEnd(),false);
					
							if(out!=null){
				
							tot+=out.size();
							}
							else{
					
								continue;
							}
						}
				}
			}
		}
		
		if(tot==0){
			
			progressBar.setValue(pre+per);
			return;
		}
		else{
			
			progressBar.setValue(pre+5);		
		}
		
		try{
			//ora faccio roba vera e analizzo
		    System.out.println("Analizzo giri in DanasGenericData seconda parte");
			for(DanasSession s:ds.getSessions()){
		
				for(DanasLap l:s.getLaps()){
		
					// Checked per lap, so the current lap is always finished and stored.
					if(Thread.currentThread().isInterrupted()) return;
					double gva[][]= new double[ValueType.values().length][3]; 
			
					for(ValueType t:ValueType.values()){
			
						if(t==ValueType.SIM1 || t==ValueType.SIM2)continue;
				
						if(grafico.isChannelOnInfo(MeasuresUtil.getPositionType(t))){
  					       	
						if(l.isCanaleAnalizzato(t)){
							
							gva[t.ordinal()][0]=l.getGenericValueAnalisys()[t.ordinal()][0];//max
							gva[t.ordinal()][1]=l.getGenericValueAnalisys()[t.ordinal()][1];//min
							gva[t.ordinal()][2]=l.getGenericValueAnalisys()[t.ordinal()][2];//avg
						}
							else{
					
							double max=Double.NaN;
							double min=Double.NaN;
							int gasAperto=0;
							int numeroValoriMedia=0;
							double valoreSomma=0;
							int dimensione=0;
							List<Double> out=s.getSelectionValueDataFiltrati(t,l.getStart(),l.getEnd(),true);
						
							if(out!=null) dimensione=out.size();
						
							for(int i=0;i<dimensione;i++){
						
								if((Double.isNaN(max) && !Double.isNaN(out.get(i))) || out.get(i)>max) max=out.get(i);
						
								if((Double.isNaN(min) && !Double.isNaN(out.get(i))) || out.get(i)<min) min=out.get(i);
						
								if(!Double.isNaN(out.get(i))) {
									numeroValoriMedia++;
									valoreSomma+=out.get(i);
							
									}
						
									if(t==ValueType.ANALOG1) {
								
									//95 percento è l'inizio del gas aperto
									if(out.get(i)>95.0) gasAperto++;
								}
							
								completed++;
				}
					
							// Same NaN rules as for sessions: all-NaN gives NaN max and min and a
							// 0 average.
							gva[t.ordinal()][0]=max;
							gva[t.ordinal()][1]=min;
				
							if(numeroValoriMedia!=0) gva[t.ordinal()][2]=valoreSomma/numeroValoriMedia;
							else                     gva[t.ordinal()][2]=0;
						
							// Same progress formula as for sessions, over the lap sample total.
							progressBar.setValue(pre+5+(int)((float)completed/tot*(per-5)));											

							l.setCanaleAnalizzato(t);
						
							if(t==ValueType.ANALOG1) {
							
								// Fraction of the lap's samples above 95, set only for a non-empty
								// slice.
								if(dimensione!=0) l.setPercentualeGasAperto((double)gasAperto/out.size());
							}
						}
							
					}
			
			}
			l.setGenericValueAnalisys(gva);
			}
		}
		System.out.println("Fine analisi giri");
	}
	catch(Exception e){
		
		// After an exception, run still clears the viewer flag and refreshes the lap viewers,
		// because the thread is not interrupted.
		e.printStackTrace();
	}
}

	/**
	 * Builds the progress dialog, owned by the main frame, always on top and not closable by the
	 * user; it stays hidden until a forced update shows it.
	 */
	private static void createAndShowGUI() {
    	//finestra "elaborazione generale dati "
        frame = new JDialog(DanasDataStructure.getInstance().getMainFrame(), Language.string("Elaborazione..  "));
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
       
        frame.setResizable(false);
      	frame.setLocationRelativeTo(null);
        frame.setResizable(false);
      	//Create and set up the content pane.
        JComponent newContentPane = new PannelloAvanzamento();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        frame.pack();
        frame.setAlwaysOnTop(true);
       
    }
	/**
	 * Its constructor also assigns the static progressBar, so building this panel is what makes
	 * the bar available to the update passes.
	 */
	public static class PannelloAvanzamento extends JPanel {
    	
	    private static final long serialVersionUID = 1L;

		private PannelloAvanzamento() {
          
            super(new BorderLayout());
            // Wait cursor while the pointer is over the dialog.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
       
    		// The 0–100 range matches the per value of 100 passed by both forced updates.
    		progressBar= new JProgressBar(0,100);
          
    		progressBar.setValue(0);

    		progressBar.setStringPainted(true);
    
            JPanel panel=new JPanel();
            
            panel.setLayout(new GridLayout(2,1));
            panel.add(new JLabel(Language.string("Caricamento in corso..")));
            panel.add(progressBar);

            add(panel, BorderLayout.PAGE_START);
            setBorder(BorderFactory.createEmptyBorder(10,20,20,20));
           
          
        }

		
	}


}
