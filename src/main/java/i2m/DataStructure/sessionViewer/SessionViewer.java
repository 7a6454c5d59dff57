/*
 * Shows three stacked tables of per-session minimum, maximum and average values for the channels
 * enabled in the chart. Tables, models and channel flags are static, so refreshAll and updateView
 * act on the last instance built, and the main frame's chart must exist when the class first
 * loads. setDataStructure must supply the data structure before any refresh. The view rebuilds on
 * a REMOVE_DATA change event, or when updateView finds the chart's channel selection differs from
 * the one cached at the last rebuild.
 */
package i2m.DataStructure.sessionViewer;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants;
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

public class SessionViewer extends JPanel implements ChangeListener {
  
  private static final long serialVersionUID = 1L;

  /**
   * Set only by setDataStructure, but static, so all instances share it.
   */
  private static DanasDataStructure ds;
  
  private static JScrollPane viewerScrollPaneMinimo, viewerScrollPaneMassimo, viewerScrollPaneAvg;
  private static JTable tableMinimo, tableMassimo, tableAvg;
  private static MyTableModelSess modelloMinimo, modelloMassimo, modelloAvg;
  
  /**
   * Both are read once at class load from the singleton's chart. canali then holds the channel
   * flags used at the last rebuild.
   */
  static int NUM_CURVE = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().getNumCurve();
  static boolean [] canali = new boolean [DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().getNumCurve()];
  /**
   * Number of true entries in canali, which is the table width minus the Laps column.
   */
  static int canaliAttivi=0;
  
  /**
   * Each construction replaces the static models and tables and registers one more change listener
   * with the singleton.
   */
  public SessionViewer () {
    
    modelloMinimo = new MyTableModelSess();
    modelloMassimo = new MyTableModelSess();
    modelloAvg = new MyTableModelSess();
    tableMinimo = new JTable(modelloMinimo);
    tableMinimo.getTableHeader().setReorderingAllowed(false);
    tableMinimo.setDefaultRenderer(Object.class, new MyDefaultCellRendererSess(true));
    tableMinimo.setFillsViewportHeight(true);
    tableMassimo = new JTable(modelloMassimo);
    tableMassimo.getTableHeader().setReorderingAllowed(false);
    tableMassimo.setDefaultRenderer(Object.class, new MyDefaultCellRendererSess(true));
    tableMassimo.setFillsViewportHeight(true);
    tableAvg = new JTable(modelloAvg);
    tableAvg.getTableHeader().setReorderingAllowed(false);
    tableAvg.setDefaultRenderer(Object.class, new MyDefaultCellRendererSess(true));
    tableAvg.setFillsViewportHeight(true);

    DanasDataStructure.getInstance().addChangeListener(this);

    //questo è il layout generale
    this.setLayout(new GridLayout(3,1));

    JPanel pannelloMinimo = new JPanel();
    JPanel pannelloMassimo = new JPanel();
    JPanel pannelloAvg = new JPanel();

    //uso le scroll pane
    viewerScrollPaneMinimo = new JScrollPane(tableMinimo);
    viewerScrollPaneMassimo = new JScrollPane(tableMassimo);
    viewerScrollPaneAvg = new JScrollPane(tableAvg);
    
    Font font = new Font("sansserif", Font.BOLD, 24);
    JLabel labelMinimo = new JLabel (Language.string("Valori minimi"));
    labelMinimo.setFont(font);
    JLabel labelMassimo = new JLabel (Language.string("Valori Massimi"));
    labelMassimo.setFont(font);
    JLabel labelAvg = new JLabel (Language.string("Valori medi"));
    labelAvg.setFont(font);

    //ora faccio il layout interno dei pannelli
    pannelloMinimo.setLayout(new BorderLayout());
    pannelloMinimo.add(labelMinimo, BorderLayout.PAGE_START);
    pannelloMinimo.add(viewerScrollPaneMinimo, BorderLayout.CENTER);
    pannelloMassimo.setLayout(new BorderLayout());
    pannelloMassimo.add(labelMassimo, BorderLayout.PAGE_START);
    pannelloMassimo.add(viewerScrollPaneMassimo, BorderLayout.CENTER);
    pannelloAvg.setLayout(new BorderLayout());
    pannelloAvg.add(labelAvg, BorderLayout.PAGE_START);
    pannelloAvg.add(viewerScrollPaneAvg, BorderLayout.CENTER);

    //e ora infine tutto al pannello
    this.add(pannelloMinimo);
    this.add(pannelloMassimo);
    this.add(pannelloAvg);

  }
  
  //se cambiano i canali attivi ridisegno le colonne
  public static void updateView () {
    // Rebuilds only when some channel's on state in the chart differs from its cached flag; the
    // first mismatch is enough.
    boolean refresh = false;
    for (int i=0; i<NUM_CURVE; i++) {
      if (canali[i]!=DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().isChannelOnInfo(i)) {
        refresh = true;
        break;
      }
    }
    if (refresh) refreshAll();
  }
  
  public static void refreshAll () {

    // Does nothing until a constructor has built the models.
    if (modelloMinimo==null) return;
    if (modelloMassimo==null) return;
    if (modelloAvg==null) return;
    
    modelloMinimo.svuotaTabella();
    modelloMassimo.svuotaTabella();
    modelloAvg.svuotaTabella();
    
    // When there is no default session the tables stay empty, without columns. ds must already be
    // set by setDataStructure when this line runs.
    if (ds.getDefaultSession()==null) return;
    System.out.println("Aggiorno sessionViewer");
    ContenitoreGrafico grafico = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
    for (int i=0; i<NUM_CURVE; i++) {
      //abilita solo i canali mostrati in alto
      canali[i]=DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico().isChannelOnInfo(i);
      // SIM1 and SIM2 value types never get a column, even when shown in the chart.
      if (MeasuresUtil.getValueType(i)==DanasDataStructureConstants.ValueType.SIM1 || MeasuresUtil.getValueType(i)==DanasDataStructureConstants.ValueType.SIM2) canali[i]=false;
    }
    // Columns are Laps and then one per enabled channel in index order. For example, channels 0..3
    // with 1 off give Laps, name0, name2, name3 and canaliAttivi 3.
    canaliAttivi = 0;
    modelloMinimo.addColunmName("Laps");
    modelloMassimo.addColunmName("Laps");
    modelloAvg.addColunmName("Laps");
    for (int i=0; i<NUM_CURVE; i++) {
      if (canali[i]) {
        canaliAttivi++;
        modelloMinimo.addColunmName(grafico.getNomeAsse(i)); 
        modelloMassimo.addColunmName(grafico.getNomeAsse(i));
        modelloAvg.addColunmName(grafico.getNomeAsse(i));
      }
    }
    String [] valoriMin = new String [canaliAttivi+1];
    String [] valoriMax = new String [canaliAttivi+1];
    String [] valoriAvg = new String [canaliAttivi+1];
    
    int colonna = 0;
    //riempio le righe
    for (DanasSession s : ds.getSessions()) {
      // Each session gets fresh row arrays of canaliAttivi+1 cells, with cell 0 holding the
      // session name and start hour. colonna advances only on enabled channels, so the cells line
      // up with the headers.
      valoriMin = new String [canaliAttivi+1];
      valoriMax = new String [canaliAttivi+1];
      valoriAvg = new String [canaliAttivi+1];
      
      valoriMin [0] = s.getSessionName() + " ( " + MeasuresUtil.timeToHumanHours(s.getSessionStartHour())  + " )";
      valoriMax [0] = s.getSessionName() + " ( " + MeasuresUtil.timeToHumanHours(s.getSessionStartHour())  + " )";
      valoriAvg [0] = s.getSessionName() + " ( " + MeasuresUtil.timeToHumanHours(s.getSessionStartHour())  + " )";
      colonna = 1;
      for (int j=0; j<NUM_CURVE; j++) {
        if (canali[j]) {
          // Min and max go through getValorePulito with the channel's value type. The average is
          // formatted by valueToHumanReadable with 2 as its second argument.
          valoriMin [colonna] = MeasuresUtil.getValorePulito(MeasuresUtil.getValueType(j), s.getMinGenericData(MeasuresUtil.getValueType(j)));
          valoriMax [colonna] = MeasuresUtil.getValorePulito(MeasuresUtil.getValueType(j), s.getMaxGenericData(MeasuresUtil.getValueType(j)));
          valoriAvg [colonna] = MeasuresUtil.valueToHumanReadable(s.getAvgGenericData(MeasuresUtil.getValueType(j)), 2);
          colonna++;
        }
      }
      modelloMinimo.addRow(valoriMin);
      modelloMassimo.addRow(valoriMax);
      modelloAvg.addRow(valoriAvg);
      
    }
    
    // calcolaEstremi runs once per model, after every row has been added.
    modelloMinimo.calcolaEstremi();
    modelloMassimo.calcolaEstremi ();
    modelloAvg.calcolaEstremi ();

  }
  
  public void setDataStructure (DanasDataStructure dds) {
    ds = dds;
  }

  /**
   * Only REMOVE_DATA rebuilds the tables. Every other known change type is ignored, and an unknown
   * one is only logged.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    DanasDataStructureConstants.ChangeType ct = ds.getChange();
    switch (ct){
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
      case REMOVE_DATA:
        refreshAll();
        break;
      case NOTES:
        break;
      default:
        System.err.println("SessionViewer: Unknown ChangeType");
        break;
    }
  }
}
