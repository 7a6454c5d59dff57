/*
 * Shows the per-lap minimum, maximum and average of each enabled chart channel in three stacked
 * tables, one row per lap across all sessions. The constructor builds the three tables and
 * registers the panel as a listener on the DanasDataStructure singleton. refreshAll clears the
 * three models, rebuilds the columns from the channels switched on in the chart container (leaving
 * out SIM1 and SIM2 values), adds one row per lap and then calls calcolaEstremi on each model.
 * Tables, models, channel flags and ds are static, so every instance shares them and the models
 * from the last constructor call are the ones refreshed. setDataStructure must run before a
 * refresh gets past the model checks, since refreshAll reads ds.
 */
package i2m.DataStructure.sessionViewer;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Language;
import i2m.grafico.ContenitoreGrafico;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SessionViewerGiri extends JPanel implements ChangeListener{

	private static final long serialVersionUID = 1L;
	private static DanasDataStructure ds;
	
	private static JScrollPane viewerScrollPaneMinimo;
	private static JScrollPane viewerScrollPaneMassimo;
	private static JScrollPane viewerScrollPaneAvg;
	
	private static JTable tableMinimo;  
	private static JTable tableMassimo;
	private static JTable tableAvg;
	
	private static MyTableModel modelloMinimo;
	private static MyTableModel modelloMassimo;
	private static MyTableModel modelloAvg;
	
	/**
	 * Both the channel count and the flag array size are read once, when the class is initialized,
	 * so the main frame and its chart container must already be reachable at that moment; a later
	 * change in the number of curves is not seen here.
	 */
	static int NUM_CURVE = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().getNumCurve(); 
	/**
	 * Per-channel flags from the last refresh: true means the channel has a column in all three
	 * tables.
	 */
	static boolean[] canaliGiri = new boolean[DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().getNumCurve()];
	/**
	 * Number of channel columns after the "Laps" column, recounted on each refresh.
	 */
	static int canaliAttivi=0;
	
    /**
     * Each of the three tables gets a MyDefaultCellRenderer(true) for all Object cells and has
     * column reordering disabled.
     */
    public SessionViewerGiri() {
		modelloMinimo = new MyTableModel();
		modelloMassimo = new MyTableModel();
		modelloAvg = new MyTableModel();
		
		tableMinimo = new JTable(modelloMinimo);
		tableMinimo.getTableHeader().setReorderingAllowed(false);
		tableMinimo.setDefaultRenderer(Object.class, new MyDefaultCellRenderer(true));
	    tableMinimo.setFillsViewportHeight(true);
	    
	    tableMassimo = new JTable(modelloMassimo);
	    tableMassimo.getTableHeader().setReorderingAllowed(false);
		tableMassimo.setDefaultRenderer(Object.class, new MyDefaultCellRenderer(true));
	    tableMassimo.setFillsViewportHeight(true);
	    
	    tableAvg = new JTable(modelloAvg);
	    tableAvg.getTableHeader().setReorderingAllowed(false);
		tableAvg.setDefaultRenderer(Object.class, new MyDefaultCellRenderer(true));
	    tableAvg.setFillsViewportHeight(true);
	    
		// From here on stateChanged is called on data-structure changes.
		DanasDataStructure.getInstance().addChangeListener(this);
		
		// One row, equal in height, for each of the minimum, maximum and average panels, in that
		// order.
		setLayout(new GridLayout(3,1));
		JPanel pannelloMinimo = new JPanel();
		JPanel pannelloMassimo = new JPanel();
		JPanel pannelloAvg = new JPanel();
    	
	    viewerScrollPaneMinimo = new JScrollPane(tableMinimo);
	    viewerScrollPaneMassimo = new JScrollPane(tableMassimo);
	    viewerScrollPaneAvg = new JScrollPane(tableAvg);
	    
	    Font font = new Font("sansserif", Font.BOLD, 24);
	    JLabel labelMinimo = new JLabel(Language.string("Valori minimi"));
	    labelMinimo.setFont(font);
	    
	    JLabel labelMassimo = new JLabel(Language.string("Valori Massimi"));
	    labelMassimo.setFont(font);
	    
	    JLabel labelAvg = new JLabel(Language.string("Valori medi"));
	    labelAvg.setFont(font);
	    
	    pannelloMinimo.setLayout(new BorderLayout());
	    pannelloMinimo.add(labelMinimo, BorderLayout.PAGE_START);
	    pannelloMinimo.add(viewerScrollPaneMinimo, BorderLayout.CENTER);
	    
	    pannelloMassimo.setLayout(new BorderLayout());
	    pannelloMassimo.add(labelMassimo, BorderLayout.PAGE_START);
	    pannelloMassimo.add(viewerScrollPaneMassimo, BorderLayout.CENTER);
	    
	    pannelloAvg.setLayout(new BorderLayout());
	    pannelloAvg.add(labelAvg, BorderLayout.PAGE_START);
	    pannelloAvg.add(viewerScrollPaneAvg, BorderLayout.CENTER);
	    
	    add(pannelloMinimo);
	    add(pannelloMassimo);
	    add(pannelloAvg);
	    
		
    }
    
    public static void updateView(){
    	System.out.println("SessionViewerGiri: chiamo update");
    	
    	/*look for the first channel whose state differs from the boolean list*/
        int i=0;
        for(i=0; i<NUM_CURVE; i++){
        	if(canaliGiri[i]!= DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().isChannelOnInfo(i))
        		break;
        }
    	
    	// Rebuilds all three tables from the current channel state.
    	refreshAll();
    }
    
    public static void refreshAll(){
    	
    	// Returns silently until a constructor has created the models.
    	if(modelloMinimo == null)
			return;
		if(modelloMassimo == null)
			return;
		if(modelloAvg == null)
			return;
		
		// The tables are emptied before the session check, so with no default session they stay
		// empty.
		modelloMinimo.svuotaTabella();
		modelloMassimo.svuotaTabella();
		modelloAvg.svuotaTabella();
		
		if(ds.getDefaultSession() == null)
			return;

		System.out.println("Aggiorno sessionViewer giri");
		ContenitoreGrafico grafico = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
		
		/*load boolean list*/
        for(int i=0; i<NUM_CURVE; i++){
        	canaliGiri[i] = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().isChannelOnInfo(i);
        	 //non vengono caricati i dati di simulazione
        	if(MeasuresUtil.getValueType(i) == DanasDataStructureConstants.ValueType.SIM1 || MeasuresUtil.getValueType(i) == DanasDataStructureConstants.ValueType.SIM2)
        		canaliGiri[i]=false;
        }
       
        canaliAttivi=0;
		//valori generali
		modelloMinimo.addColunmName("Laps");
		modelloMassimo.addColunmName("Laps");
		modelloAvg.addColunmName("Laps");
		
		for(int i=0; i<NUM_CURVE; i++){
			if(canaliGiri[i]){
				canaliAttivi++;
				modelloMinimo.addColunmName(grafico.getNomeAsse(i));
				modelloMassimo.addColunmName(grafico.getNomeAsse(i));
				modelloAvg.addColunmName(grafico.getNomeAsse(i));
			}
		}

		String[] valoriMin = new String[canaliAttivi + 1];
		String[] valoriMax = new String[canaliAttivi + 1];
		String[] valoriAvg = new String[canaliAttivi + 1];
		int colonna=0;

		for(DanasSession s : ds.getSessions()){
			for(DanasLap dl : s.getLaps()){

				// A new set of arrays is made for each lap instead of refilling the previous row's
				// arrays.
				valoriMin = new String[canaliAttivi + 1];
				valoriMax = new String[canaliAttivi + 1];
				valoriAvg = new String[canaliAttivi + 1];

				// The label is built the same way for all three tables: session name, a dash, the
				// lap ID, then the lap duration cast to int inside parentheses.
				valoriMin[0] = s.getSessionName() + "-" + dl.getLapID() + 
						" ( "+ MeasuresUtil.timeToHumanReadable((int)dl.getDuration()) + " )";
				valoriMax[0] = s.getSessionName() + "-" + dl.getLapID() + 
						" ( "+ MeasuresUtil.timeToHumanReadable((int)dl.getDuration()) + " )";
				valoriAvg[0] = s.getSessionName() + "-" + dl.getLapID() + 
						" ( "+ MeasuresUtil.timeToHumanReadable((int)dl.getDuration()) + " )";

				// colonna advances only for enabled channels, so each value lands under the header
				// added for that channel.
				colonna=1;
				for(int i=0; i<NUM_CURVE; i++){
					if(canaliGiri[i]){
						// Minimum and maximum are formatted by value type through getValorePulito,
						// while the average goes through valueToHumanReadable with argument 2.
						valoriMin[colonna] = MeasuresUtil.getValorePulito(MeasuresUtil.getValueType(i), dl.getMinGenericData(MeasuresUtil.getValueType(i)));
						valoriMax[colonna] = MeasuresUtil.getValorePulito(MeasuresUtil.getValueType(i), dl.getMaxGenericData(MeasuresUtil.getValueType(i)));
						valoriAvg[colonna] = MeasuresUtil.valueToHumanReadable(dl.getAvgGenericData(MeasuresUtil.getValueType(i)), 2);

						colonna++;
					}
				}
				
				modelloMinimo.addRow(valoriMin);
				modelloMassimo.addRow(valoriMax);
				modelloAvg.addRow(valoriAvg);
			}
		}

		// Called only after every lap row has been added, so each model works on the complete
		// table.
		modelloMinimo.calcolaEstremi();
		modelloMassimo.calcolaEstremi();
		modelloAvg.calcolaEstremi();
    }
    
    /**
     * Sets the static reference shared by all instances and by the static refresh methods.
     */
    public void setDataStructure(DanasDataStructure dds) {
		ds = dds;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Only REMOVE_DATA rebuilds the tables; it then runs on into the SEL_SESSION break. Every
		// other listed type is ignored, and an unlisted type is only reported on standard error.
		DanasDataStructureConstants.ChangeType ct = ds.getChange();
    	
    	switch (ct) {
		case REMOVE_DATA:
			refreshAll();
		case SEL_SESSION:
			break;
		case DESEL_SESSION:
			break;
		case SEL_LAP:
			break;
		case DESEL_LAP:
			break;
		case SEL_ALL_SESSION:
			break;
		case DESEL_ALL_SESSION:
			break;
		case SEL_ALL_LAP:
			break;
		case DESEL_ALL_LAP:
			break;
		case SESSION_COLOR:
			break;
		case LAP_COLOR:
			break;
		case REFRESH_ALL:
			break;
		case NEW_SETTINGS:
			break;
		case NEW_DATA:
			break;
		case NOTES:
			break;
		default:
			System.err.println("SessionViewer: Unknown ChangeType");
		}
		
	}
    
}
