/*
 * Shows the sessions, laps and notes held by the shared DanasDataStructure in three tabs, and
 * passes user edits back to it. Most state is static: table models, tables, labels, buttons and
 * guard flags, so static refresh methods can rebuild the rows from the static ds field without an
 * instance. Table edits reach the data structure through model listeners. Changes raised on the
 * data structure come back through stateChanged, which switches on the ChangeType and refreshes
 * only the affected tables and labels. The constructor must run, and setDataStructure must be
 * called, before any static setter or refresh method is used, since both touch fields created
 * there.
 */
package i2m.DataStructure.danasTable;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SelectionFlag;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasUtils.ExcelAdapter;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class TableWindow extends JPanel implements ActionListener, ChangeListener, TableModelListener{

		private static final long serialVersionUID = 1L;
	
		public static int pubCIndex = 0;
		
		// variabili per la finestra dei risultati
		static boolean allFlag = false;
		/**
		 * allFlag is raised while stateChanged rewrites the session checkboxes, so the session
		 * model listener does not run a per-session select for each row. allFlag2 does the same
		 * for the lap listener while the lap table is rebuilt in bulk.
		 */
		static boolean allFlag2 = false;
		
	  /**
	   * Set only through setDataStructure and read by the refresh methods and the session
	   * listener; the other handlers call DanasDataStructure.getInstance() directly instead.
	   */
	  private static DanasDataStructure ds;

	  private static JComponent panel3;
		/**
		 * Hidden dialog built by createAndShowGUI; setAlwaysOnTop, getTableWindowDialog and
		 * PannelloAttesa.setVisibleB all work on it, so it must exist before they are called.
		 */
		private static JDialog frame;
		
		 
		// table 1
		static int textToSave = 0;
		/**
		 * True only while refreshNotes rebuilds the session list, so list selection events fired
		 * during the rebuild do not load notes into the text area.
		 */
		static boolean ref = false;
	  /**
	   * Session table model; column 0 is the selected checkbox, 1 the colour, 2 the session ID, 10
	   * the pilot and 11 the session type.
	   */
	  private static MyTableModelSession tablemod1;
	  
		// table 2	
	  private static MyTableModelLap tablemod2;
	  
		// Buttoni
		private static JButton button1;
		/**
		 * button1's label is both its caption and its state: the click handler picks select or
		 * deselect from the current text.
		 */
		private static JButton button2;
		private static JButton nextLapB;
		private static JButton prevLapB;

	  /**
	   * When ticked, the default lap stays selected as a reference while the best, previous and
	   * next buttons move the selection among the other laps.
	   */
	  private static JCheckBox confrontaDefault;
		// per i buttoni di box 1
		private static JLabel l2;
		/**
		 * l2 holds the total time and l4 the total distance of the selected sessions, both written
		 * by refreshSessionLabels.
		 */
		private static JLabel l4;
		
		// per i buttoni box 2
		private static JLabel l6;
		/**
		 * l6 shows the average, l7 the best and l8 the ideal lap time of the selected laps, all
		 * written by refreshLapLabels.
		 */
		private static JLabel l7;
		private static JLabel l8;
	  // notes
		private static JTextArea textArea;		
		/**
		 * Backs listSession; entry i is read as the session with ID i+1 by the list and key
		 * listeners.
		 */
		private static DefaultListModel sessionNames= new DefaultListModel();
	  private static JList listSession = new JList(sessionNames);
	  /**
	   * Filled by refreshNotes with each session's notes, in the same order as the list entries.
	   */
	  private static Vector <String> vss = new Vector<String>();
	  
	  public static JTable table1;
	  /**
	   * Lap table; its column 2 holds the "sessionID-lapID" string that the listeners parse back
	   * into ids.
	   */
	  private static JTable table; 
	  
		// scrivi il tempo Totale
		public static void setTotalTimeLabelValue(String tt){
			// l2 is created in makePanel1, so this works only after a TableWindow has been
			// constructed.
			l2.setText(tt);
		}
		
		// scrivi la distanza Totale
		public static void setTotalDistanceLabelValue(String td){
			l4.setText(td);
		}
		
		// crea la finestra principale
		private static void createAndShowGUI() {
			// The dialog is owned by the main frame returned by the data structure.
			frame = new JDialog(DanasDataStructure.getInstance().getMainFrame(),"Data analysis");
			
	    // The wait dialog cannot be closed by the user; it is shown and hidden only through code.
	    frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE );
			frame.setResizable(false);
			frame.setLocationRelativeTo(null);
	    frame.setResizable(false);
	    
	    JComponent newContentPane = new PannelloAttesa();
	    newContentPane.setOpaque(true); 
	    frame.setContentPane(newContentPane);
	    frame.pack();
	    frame.setAlwaysOnTop(true);
	    // Built hidden; PannelloAttesa.setVisibleB shows it.
	    frame.setVisible(false);
			}
		public static void setAlwaysOnTop(boolean sopra){
			frame.setAlwaysOnTop(sopra);
		}
		
		public static JDialog getTableWindowDialog(){return frame;}

		/**
		 * Waiting panel: wait cursor over the whole panel and a loading label above a progress
		 * bar.
		 */
		private static class PannelloAttesa extends JPanel {
			private static final long serialVersionUID = 1L;
			
			private PannelloAttesa() {
	        super(new BorderLayout());
	        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        JProgressBar progressBar = new JProgressBar(0, 100);
	        progressBar.setValue(0);
	        progressBar.setStringPainted(true);
	        // In indeterminate mode the bar animates instead of showing the value 0 set above.
	        progressBar.setIndeterminate(true);
	        
	        JPanel panel = new JPanel();
	        panel.setLayout(new GridLayout(2, 1));
	        panel.add(new JLabel(Language.string("Caricamento in corso..")));
	        panel.add(progressBar);

	        add(panel, BorderLayout.PAGE_START);
	        setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
	    }
			
			/**
			 * Static, so it toggles the outer frame dialog rather than anything about this panel
			 * instance.
			 */
			public static  void setVisibleB(boolean b ){
				frame.setVisible(b);
			}
	    
		}
		
		/**
		 * l7 is created in makePanel2, so this needs a constructed TableWindow.
		 */
		public static void setBestLabelValue(String tb){
			l7.setText(tb);
		}
		
		public static void setIdealLabelValue(String ti){
			l8.setText(ti);
		}
		
		public static void setAverageLabelValue(String ta){
			l6.setText(ta);
		}
		
		// costruttore
		public TableWindow() {
			super();
	    // Registers this panel so every change raised on the data structure reaches stateChanged.
	    DanasDataStructure.getInstance().addChangeListener(this);		
	    // Builds frameAttesa, which the session-table listener shows while it selects or deselects
	    // a session.
	    createAndShowGUIAttesa();
			//Create a TabbedPane
			this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			JTabbedPane tabbedPane = new JTabbedPane();
	    // Creates tablemod1, table1, button1 and the total labels, which later static methods rely
	    // on.
	    JComponent panel1 = makePanel1("Panel #1");
			tabbedPane.addTab(Language.string("Sessions"), null, panel1, Language.string("View all sessions"));

			JComponent panel2 = makePanel2("Panel #2");
			tabbedPane.addTab(Language.string("Laps"), null, panel2, Language.string("View all laps and splits"));

			// Kept in a static field because refreshNotes sets it focusable on each rebuild.
			panel3 = makePanel3("Panel #3");
			panel3.setFocusable(true);
			tabbedPane.addTab(Language.string("Notes"), null, panel3, Language.string("View all notes"));
			this.add(tabbedPane);
		}
		
		public static MyTableModelSession getSessionTable(){return tablemod1;}

		/**
		 * Delegates to the lap model; tablemod2 exists only after makePanel2 has run.
		 */
		public static void removeAllSplits(){
			tablemod2.remAllSplits();
		}
		public static MyTableModelLap getLapTable(){return tablemod2;}
		/**
		 * Must be called before any refresh method, which all read sessions through this field.
		 */
		public static void setDataStructure(DanasDataStructure ds){
			TableWindow.ds=ds;			
		}
		
		private JDialog frameAttesa;
		/**
		 * Second wait dialog, with an extra line warning about the wait; it is packed but left
		 * hidden until a session checkbox changes.
		 */
		private void createAndShowGUIAttesa() {
			frameAttesa = new JDialog(DanasDataStructure.getInstance().getMainFrame(),"Data analysis");

			frameAttesa.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			frameAttesa.setResizable(false);
			frameAttesa.setLocationRelativeTo(null);
			frameAttesa.setResizable(false);
			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(2, 1));
			panel.add(new JLabel(Language.string("Caricamento in corso..")));
			panel.add(new JLabel(Language.string("L'operazione potrebbe richiedere 1 minuto")));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
			frameAttesa.setContentPane(panel);
			
			frameAttesa.pack();
			frameAttesa.setAlwaysOnTop(true);
		}
		
		/**
		 * Written by the session listener and read later by its deferred Runnable, so they are
		 * fields rather than locals of the listener.
		 */
		private boolean sessioneSelezionataTabella =false;
		private int numeroSessione = 0;

		protected JComponent makePanel1( String text) {
			JPanel panel = new JPanel(false);
			
			// annoto il modello dei dati
			tablemod1 = new MyTableModelSession();
			// Reacts to checkbox edits in the session table and applies them to the data
			// structure.
			tablemod1.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					// solo se è stata selezionata da GUI
					if (!allFlag) {
						// Only column 0 (the checkbox) matters here; pilot and type edits are
						// handled by this class's own tableChanged.
						if (e.getColumn() == 0) {
							MyTableModelSession ms = (MyTableModelSession) e.getSource();
							// prendo il valore della session ID
							sessioneSelezionataTabella = (boolean) ms.getValueAt(e.getFirstRow(), 0);
							numeroSessione = (int) ms.getValueAt(e.getFirstRow(), 2);
							// disabilito la tabella durante l'aggiornamento
							table1.setEnabled(false);
							frameAttesa.setVisible(true);
							
							// Queued on the event thread so the disabled table and wait dialog can
							// repaint before the selection work starts.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (sessioneSelezionataTabella) {
										// prendi la sessione e selezionala
										System.out.println("session: "
												+ numeroSessione);
										// On selection, the default lap moves only when all of
										// these hold: a default exists, it belongs to another
										// session, that session is not selected, and the new
										// session has laps. Example: default in deselected session
										// 2, user ticks session 3 with 5 laps, so the first of
										// session 3's laps becomes the default.
										TableWindow.ds.getSession(numeroSessione).select();
										// va selezionato il best se la sessione corrente
										// non è selezionata
										if (TableWindow.ds.getDefaultLap() != null)
											if (TableWindow.ds.getDefaultLap().getSession()
													.getSessionID() != numeroSessione)
												if (!TableWindow.ds
														.getSession(
																TableWindow.ds.getDefaultLap()
																		.getSession()
																		.getSessionID())
														.isSelected())
													if (TableWindow.ds
															.getSession(numeroSessione)
															.getNumberOfLaps() > 0)
														TableWindow.ds
																.setDefaultLap(TableWindow.ds
																		.getSession(
																				numeroSessione)
																		.getLaps().get(0));
									} else {
										// disabilita la sessione corrente
										TableWindow.ds.getSession(numeroSessione).deselect();
										// Deselecting a session also clears every lap selection
										// inside it.
										TableWindow.ds.getSession(numeroSessione)
												.deselectAllLaps();

										// se hanno disabilitato lap di sessione in cui c'era
										// il best allora assegna il nuovo best
										if (TableWindow.ds.getDefaultLap() != null)
											if (TableWindow.ds.getDefaultLap().getSession()
													.getSessionID() == numeroSessione) {
												// cerca una sessione selezionata con giri
												for (DanasSession sess : TableWindow.ds.getSessions()) {
													// The first selected session in getSessions order
													// that has laps gives its first lap as the new
													// default; if none qualifies, the default is left
													// unchanged.
													if (sess.isSelected()
															&& sess.getNumberOfLaps() > 0) {
														TableWindow.ds.setDefaultLap(sess.getLaps().get(
																0));
														break;
													}
												}
											}
									}
									// abilita la tabella
									TableWindow.table1.setEnabled(true);
									// nasconde la finestra attesa
									frameAttesa.setVisible(false);
								}
							});
						}
					}
				}
			});

		table1 = new JTable(tablemod1);
		// blocca riposizionamento astina
		table1.getTableHeader().setReorderingAllowed(false);
		// With sorting on, view rows can differ from model rows; the mouse handler reads through
		// table1.getValueAt, which uses view rows like rowAtPoint.
		table1.setAutoCreateRowSorter(true);
		table1.setBackground(panel.getBackground());
		// Column 0 is the checkbox, held to 30 pixels.
		table1.getColumnModel().getColumn(0).setPreferredWidth(30);
		table1.getColumnModel().getColumn(0).setMaxWidth(30);

		// Create the scroll pane and add the table to it.
		table1.setPreferredScrollableViewportSize(new Dimension(500, 70));
		table1.setFillsViewportHeight(true);
		final JScrollPane scrollPane = new JScrollPane(table1);

		// colori
		table1.setDefaultRenderer(Color.class, new ColorRenderer(true));
		table1.setDefaultEditor(Color.class, new ColorEditorSession());
		// icona video session
		table1.setDefaultRenderer(ImageIcon.class, new VideoRenderer(true));
		table1.setDefaultEditor(ImageIcon.class, new VideoEditor());
		table1.setDefaultRenderer(String.class, new ImposRenderer(true));
		table1.setDefaultEditor(String.class, new ImposEditor());
		// Column 11 edits the session type; tableChanged maps the chosen text to 0, 1 or 2.
		TableColumn colonna = table1.getColumnModel().getColumn(11);
		JComboBox comboBox = new JComboBox();
		comboBox.addItem("Test");
		comboBox.addItem(Language.string("Prove"));
		comboBox.addItem(Language.string("Gara"));
		colonna.setCellEditor(new DefaultCellEditor(comboBox));
		
		// Column 10 edits the pilot name, centred in a 15-column text field.
		TableColumn colonna2 = table1.getColumnModel().getColumn(10);
		JTextField testoNome = new JTextField(15); 
		testoNome.setHorizontalAlignment(JTextField.CENTER);
		colonna2.setCellEditor(new DefaultCellEditor(testoNome));
		
		DefaultCellRenderer rightRenderer = new DefaultCellRenderer(false);
		rightRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		// Columns 2 to 11 get a per-column centred renderer, which JTable uses in place of the
		// class default renderers set for those columns.
		for (int i = 2; i < 12; ++i) {
		table1.getColumnModel().getColumn(i).setCellRenderer(rightRenderer);
		}

		table1.setDefaultRenderer(Integer.class, new DefaultCellRenderer(true));
		table1.setDefaultRenderer(Double.class, new DefaultCellRenderer(true));
		table1.setDefaultRenderer(Boolean.class, new DefaultCellRenderer(true));
			
		// Second listener on the session model; it stores pilot and type edits, while the
		// anonymous one above handles the checkbox.
		table1.getModel().addTableModelListener(this);
		
			// aggiungi listener per il mouse
			table1.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Falls back to column 2 when no header matches the "Session" label; the loop
					// keeps the last matching index.
					int column = 2;
					
					if (SwingUtilities.isRightMouseButton(e)) {
						
						if (table1.getRowCount() > 0){
							int rowNumber = table1.rowAtPoint(e.getPoint());
            
							// trova colonna id sessione
							for (int i=0; i< table1.getColumnCount();i++){
								if ( (table1.getColumnName(i)).equalsIgnoreCase(Language.string("Session")) )
									column = i;
							}							
							if (rowNumber >= 0 && column >= 0){
								// The cell in the session column is cast to int, so that column
								// must hold Integer values.
								int s = (int) table1.getValueAt(rowNumber,column);
								JPopupMenu menu = new JPopupMenu();
								// Right-click menu offering to make the clicked session the
								// default.
								menu.add(new SelectDefaultSession(table1, s));
								// Converts from the event's component to table coordinates so the
								// popup opens at the click point.
								Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), table1);
								menu.show(table1, pt.x, pt.y);
							}
						}
					}
				} // fine MouseClicked
				});	
			
			panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
			panel.add(scrollPane);			

			JPanel form2 = new JPanel(new SpringLayout());
			button1 = new JButton(Language.string("Desel. all"));
			button1.setPreferredSize(new Dimension(120,27));
			button1.setMaximumSize(new Dimension(120,27));
			button1.setMinimumSize(new Dimension(120,27));
			button1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The label decides the action: "Desel. all" deselects every session and every
					// lap, anything else selects every session.
					if(button1.getText()==Language.string("Desel. all")){						
						button1.setText(Language.string("Select all"));
						// Deselecting sessions does not clear their laps by itself, so the loop
						// below clears each selected lap in every session.
						ds.deselectAllSessions();
						// se tolgo tutte le sessioni, tolgo anche i giri
						for (DanasSession dss :ds.getSessions()){
							if (dss.getNumberOfLaps()>0) {
								for(DanasLap dll :dss.getLaps()){
									if(dll.getSelected() ){
										dll.setSelected(false);
									}
								}
							}
						}
					}
					else{
						button1.setText(Language.string("Desel. all"));
						// Only sessions are selected; lap selections are left as they are.
						ds.selectAllSessions();
					}
				}
			});
			
			JLabel l1 = new JLabel(Language.string("TOTAL TIME:"));

			l2 = new JLabel("00:00:00");
			l2.setForeground(Color.blue);
			
			JLabel l3 = new JLabel(Language.string("TOTAL DISTANCE:"));
	
			l4 = new JLabel("0.0");
			l4.setSize(100,20);
			l4.setPreferredSize(new Dimension(100,20));
			l4.setMaximumSize(new Dimension(100, 20));
			l4.setMinimumSize(new Dimension(100, 20));

			l4.setForeground(Color.blue);
			
			form2.add(button1);
			form2.add(l1);
			form2.add(l2);
			form2.add(l3);
			form2.add(l4);
			
			// One row of five cells, matching the five components added above.
			SpringUtilities.makeCompactGrid(form2,
																				1, 5, // rows, cols
																				6, 6, // initX, initY
																				6, 6); // xPad, yPad

			panel.add(form2);

			return panel;
		}
		
		/**
		 * Builds the lap tab: lap table, select-all and remove-splits buttons, best/ideal/average
		 * labels, previous/next buttons and the compare-with-default box.
		 */
		protected JComponent makePanel2(String text) {
			JPanel panel = new JPanel(false);
			tablemod2 = new MyTableModelLap();
			// Applies checkbox edits in the lap table to the matching lap unless a bulk rebuild
			// has raised allFlag2.
			tablemod2.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					
					if(!allFlag2){
						DanasDataStructure ds = DanasDataStructure.getInstance();
						MyTableModelLap ms = (MyTableModelLap) e.getSource();
						//prendo il valore della session ID
						String sidl = "";
						int sid = 0;
						int lid=0;
						if (e.getColumn() == 0) {
							// Column 2 holds "sessionID-lapID"; for "3-12" the parts around the
							// first dash give session 3 and lap 12.
							sidl = (String) ((MyTableModelLap) e.getSource()).getValueAt(e.getFirstRow(), 2);
							sid = Integer.parseInt(sidl.substring(0,sidl.indexOf("-")));
							
							lid = Integer.parseInt(sidl.substring(sidl.indexOf("-")+1,sidl.length()));
							
							// The new checkbox value, read back from the model, becomes the lap's
							// selected state.
							if ((boolean) ms.getValueAt(e.getFirstRow(), 0)) {
									// seleziona lap
									ds.getSession(sid).getLap(lid).setSelected(true);
							} else {
									// deseleziona lap
									ds.getSession(sid).getLap(lid).setSelected(false);
							} // fine else
						}//fine if
					}
				}
			});

			// Create a table with the data
			table = new JTable(tablemod2);
			// blocca riposizionamento astina
			table.getTableHeader().setReorderingAllowed(false);
			table.setAutoCreateRowSorter(true);
			table.setBackground(panel.getBackground());
			new ExcelAdapter(table);
			table.getColumnModel().getColumn(0).setPreferredWidth(30);
			table.getColumnModel().getColumn(0).setMaxWidth(30);

			// Create the scroll pane and add the table to it.
			table.setPreferredScrollableViewportSize(new Dimension(500, 70));
			table.setFillsViewportHeight(true);
			final JScrollPane scrollPane = new JScrollPane(table);

			// Lap colours get their own editor, while the renderer is the same class as in the
			// session table.
			table.setDefaultRenderer(Color.class, new ColorRenderer(true));
			table.setDefaultEditor(Color.class, new ColorEditorLap());
			table.setDefaultRenderer(Boolean.class, new DefaultCellRenderer(true));
			table.setDefaultRenderer(String.class, new DefaultCellRenderer(true));
				
			// aggiungi listener per il mouse
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A left click matters only in translation mode, where it toggles whether a
					// selected lap is marked translatable.
					if (SwingUtilities.isLeftMouseButton(e)){
						boolean trasla = true; 
						
						if (trasla){
							if (table.getRowCount() > 0){

								// rowAtPoint gives -1 for a click below the last row, which the
								// check below rejects.
								int rowNumber = table.rowAtPoint(e.getPoint());
								// Defaults to column 0 when no header matches the "Session-Lap"
								// label.
								int column = 0;            
								// trova colonna id sessione
								for (int i=0; i< table.getColumnCount();i++){
									if ( (table.getColumnName(i)).equalsIgnoreCase(Language.string("Session-Lap")))
										column = i;
								}
									
								if (rowNumber >= 0 && column >= 0){
									String s = (String) table.getValueAt(rowNumber, column);
									// Splits "sessionID-lapID" into its two ids, for example "2-7"
									// into session 2, lap 7.
									String[] stemp = s.split("-");
									int sid = Integer.parseInt(stemp[0]);
									int lid = Integer.parseInt(stemp[1]);
									//seleziona è deseleziona
									if (DanasDataStructure.getInstance().getModTraslazione()){	
										// A selected lap that is already translatable is cleared;
										// otherwise a selected lap is marked translatable, but
										// never the default lap.
										if (DanasDataStructure.getInstance().getSession(sid).getLap(lid).getTraslabile() && DanasDataStructure.getInstance().getSession(sid).getLap(lid).getSelected())
										{
											DanasDataStructure.getInstance().getSession(sid).getLap(lid).setTraslabile(false);
											table.repaint();
										}
										else {
											if (!DanasDataStructure.getInstance().getSession(sid).getLap(lid).equals(DanasDataStructure.getInstance().getDefaultLap())){
												if (DanasDataStructure.getInstance().getSession(sid).getLap(lid).getSelected())	
													DanasDataStructure.getInstance().getSession(sid).getLap(lid).setTraslabile(true);
												table.repaint();
											}
										}
									}//attiva traslazione	
								}// fine rowNumber >= 0
							}//fine lunghezza
						}//fine traslazione
				 }
					// Right click opens a menu for the clicked lap; the translation branch above
					// does not affect it.
					int column = 0;
					// evento su destra mouse
					if (SwingUtilities.isRightMouseButton(e)) {
						if (table.getRowCount() > 0) {
							// restituisce numero di riga su cui si trova
							int rowNumber = table.rowAtPoint(e.getPoint());
								// trova colonna id sessione
							for (int i = 0; i < table.getColumnCount(); i++) {
								if ((table.getColumnName(i)).equalsIgnoreCase(Language
										.string("Session-Lap")))
									column = i;
							}
							// controlla se hai descorso il pulsante in una riga e in una colonna valida
							if (rowNumber >= 0 && column >= 0) {
								String s = (String) table.getValueAt(rowNumber, column);
								JPopupMenu menu = new JPopupMenu();
								// Setting the default lap is always offered; choosing the lap for
								// video comparison only while video comparison is active in the
								// main frame.
								menu.add(new SelectDefaultLap(table, s));
								
								// aggiungi il menu solo se siamo in modalità video
								if (DanasDataStructure.getInstance().getMainFrame()
										.isVideoCompareActive())
									menu.add(new SelectVideoCompareLap(table, s));
								Point pt = SwingUtilities.convertPoint(e.getComponent(),
										e.getPoint(), table);
								menu.show(table, pt.x, pt.y);
							}
						}
					}// fine destra
				}
			});

			//Add the scroll pane to this panel.
			panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
			panel.add(scrollPane);	
			
			JPanel form2 = new JPanel(new SpringLayout());
			button2 = new JButton(Language.string("Select all"));
			button2.setPreferredSize(new Dimension(120,27));
			button2.setMaximumSize(new Dimension(120,27));
			button2.setMinimumSize(new Dimension(120,27));
  			
			button2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Same label-as-state toggle as button1, but only laps of selected sessions
					// are changed, through setSelected2.
					if(button2.getText()==Language.string("Select all")){						
						button2.setText(Language.string("Desel. all"));
						for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  						if(dss.isSelected()){
  							for(DanasLap dl:dss.getLaps()){
  								if(!dl.getSelected())
  									dl.setSelected2(true);
  								
  							}
  						}
  					}							
						// One SEL_ALL_LAP change is raised after the loop, so stateChanged
						// rebuilds the lap table once, under allFlag2.
						DanasDataStructure.getInstance().setChange(ChangeType.SEL_ALL_LAP);									
					}

					else{						
						button2.setText(Language.string("Select all"));
						for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  						if(dss.isSelected()){
  							for(DanasLap dl:dss.getLaps()){
  								if(dl.getSelected())
  									dl.setSelected2(false);
  							}
  						}
  					}    	
						DanasDataStructure.getInstance().setChange(ChangeType.DESEL_ALL_LAP);
					}
				}
			});
			
			
			JButton button3 = null;
			button3 = new JButton(Language.string("Rem. all splits"));
			button3.setPreferredSize(new Dimension(120,27));
			button3.setMaximumSize(new Dimension(120,27));
			button3.setMinimumSize(new Dimension(120,27));
			
			button3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Same action as the static removeAllSplits.
					tablemod2.remAllSplits();
      		
				}
			});
			
			
			JLabel l1 = new JLabel("BEST:");
			l7 = new JLabel("00:00:00");
			l7.setForeground(Color.blue);
			JLabel l3 = new JLabel("IDEAL:");
			l8 = new JLabel("00:00:00");
			l8.setForeground(Color.blue);
			JLabel l5 = new JLabel("AVERAGE:");
			l6 = new JLabel("00:00:00");
			l6.setForeground(Color.blue);
						
			form2.add(button2);
			form2.add(button3);
			form2.add(l1);
			form2.add(l7);
			form2.add(l3);
			form2.add(l8);
			form2.add(l5);
			form2.add(l6);
			
			URL ImgUrl = getClass().getResource("/pix/sx.png");
			prevLapB = new JButton(new ImageIcon(ImgUrl));
			prevLapB.setToolTipText("Prev. Lap");
			prevLapB.setPreferredSize(new Dimension(27,27));

			prevLapB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					prevPremuto();
				}//fine actionperformed
			});
			form2.add(prevLapB);
			
			// form2 joins the panel before its last three components; the grid is laid out only at
			// the end, once all of them are in.
			panel.add(form2);	
			
			ImgUrl = getClass().getResource("/pix/dx.png");
			nextLapB = new JButton(new ImageIcon(ImgUrl));
			nextLapB.setToolTipText("Next Lap");
			nextLapB.setPreferredSize(new Dimension(27,27));

			nextLapB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					nextPremuto();
				}
			});
			form2.add(nextLapB);	
			
			confrontaDefault = new JCheckBox();
			confrontaDefault.setSelected(false);
			confrontaDefault.setLabel(Language.string("Confronta con default"));
			form2.add(confrontaDefault);
			// Mirrors the checkbox into the data structure each time it is clicked.
			confrontaDefault.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().setConfrontaDefault(true);	
					else DanasDataStructure.getInstance().setConfrontaDefault(false);	
				}//fine actionperformed
			});
		
			// mette insieme i tasti nel layout
			SpringUtilities.makeCompactGrid(form2,
																				1, 11, // rows, cols
																				4, 4, // initX, initY
																				4, 4); // xPad, yPad

			return panel;
		}
		

		
		/**
		 * Selects only the fastest lap among selected sessions, ignoring laps shorter than their
		 * session's getTempoMinimo, and returns how many laps those sessions hold. Laps are
		 * numbered 1..N across sessions in iteration order. Example: durations 80 and 75 in
		 * session A, 65 and 78 in B, both with minimum 70: 65 is skipped, 75 wins at position 2.
		 */
		public int bestPremuto(){
			// se attivato confronta default e premuto best allora deseleziona referenza
  		int numeroGiri =0;
  		int giriPresenti=0; 
  		int indiceGiro=0;
  		double best = Double.MAX_VALUE;
  		// Assumes a default lap exists whenever the box is ticked; it is deselected here and
  		// selected again after the search.
  		if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().getDefaultLap().setSelected(false);

  		for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  			if(dss.isSelected()){
  				for(DanasLap dl:dss.getLaps()){
  					numeroGiri++;
  					if ((dl.getDuration()<best) && (dl.getDuration()>=dss.getTempoMinimo())) {
  						best = dl.getDuration();
  						indiceGiro=numeroGiri;  						
  					}
  					// Each selected lap is cleared in the same pass, so only the best lap ends up
  					// selected.
  					if (dl.getSelected()) dl.setSelected2(false);  					
  				}
  			}
  		}
  		
  		giriPresenti = numeroGiri;;
  		
  		// With no laps in selected sessions nothing is refreshed and 0 is returned.
  		if (numeroGiri!=0)
  		{
	 			numeroGiri=0;
	 			// indiceGiro stays 0 when every lap is under its minimum, leaving all laps
	 			// deselected.
	 			if (indiceGiro>=1)
	 			{
	 				for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
	 					if(dss.isSelected()){
	  						for(DanasLap dl:dss.getLaps()){
	  							numeroGiri++;
	  	  				if (numeroGiri==indiceGiro) {
	  	  					dl.setSelected2(true);
	  	  					// se opzione abilita colore speciale
	  	  					if (DanasPreferences.getOpzioneColoreConfronto()){
	  	  						// With the comparison colour option on, the best lap is recoloured
	  	  						// with colour preference 1.
	  	  						dl.setColor(new Color(DanasPreferences.getPrefColoreConfronto(1)));
	  	  					}
	  	  				}
	  	  			}
	  	  		}
	 				}
	 			}
  		
  			// se attivato confronta default allora abilita referenza
  			if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().getDefaultLap().setSelected(true);
  		
	 			// Labels, then lap rows, then a model refresh, then a LAP_COLOR change for other
	 			// listeners.
	 			refreshLapLabels();
	  		refreshLapTable();
	  		System.out.println("refresh lap table 1");
	  	
				tablemod2.fireTableDataChanged();

	 			DanasDataStructure.getInstance().setChange(ChangeType.LAP_COLOR);
  		}
	 		
  		return giriPresenti;
		}		

		
		
		/**
		 * Moves the selection to the lap before the first selected one, across selected sessions
		 * in order. Example: laps 1..5 with lap 3 selected ends with only lap 2 selected. With
		 * nothing selected, lap 1 is chosen. At lap 1 it beeps, reselects lap 1 and skips the
		 * refresh.
		 */
		public void prevPremuto(){
			if (DanasDataStructure.getInstance().getDefaultLap()==null) return;
			
			int shift =1;
			System.out.println("tasto prev");
  		int numeroGiri =0; 
  		int indiceGiro=0;
  		boolean beep = false;
  		boolean defaultSelected = false;
  		boolean noGiri = false;
  		defaultSelected = DanasDataStructure.getInstance().getDefaultLap().getSelected();
  		// Deselected first so the default lap is not taken as the current position among the
  		// others.
  		if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().getDefaultLap().setSelected2(false);

  		for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  			if(dss.isSelected()){
  				for(DanasLap dl:dss.getLaps()){
  					numeroGiri++;
  					if (dl.getSelected()) 
  					{
  						dl.setSelected2(false);
  						if (indiceGiro==0) indiceGiro=numeroGiri;//contatore giro premuto
  					}
  				}
  			}
  		}
  		
  		// noGiri marks that neither an ordinary lap nor the default was selected; it forces the
  		// refresh even after a beep.
  		if (indiceGiro==0 && !defaultSelected) noGiri = true;
  		  // With comparison on and no other lap selected, the default is selected and scanned
  		  // again, so navigation starts from the default's own position.
  		  if (indiceGiro==0 && (confrontaDefault.isSelected())){
  			numeroGiri=0;
  			indiceGiro=0;
	  		DanasDataStructure.getInstance().getDefaultLap().setSelected(true);

  			for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  	  			if(dss.isSelected()){
  	  				for(DanasLap dl:dss.getLaps()){
  	  					numeroGiri++;
  	  					if (dl.getSelected()) 
  	  					{
  	  						dl.setSelected2(false);
  	  						if (indiceGiro==0) indiceGiro=numeroGiri;//contatore giro premuto
  	  					}
  	  				}
  	  			}
  	  		}	  		  
			}
  		
 			if (numeroGiri!=0 && indiceGiro>=0)
 			{
 				// No selected lap found: 2 makes the loop below select position 1.
 				if (indiceGiro==0) indiceGiro=2;
 				if (indiceGiro==1){
 					Toolkit.getDefaultToolkit().beep();
 					beep=true;
 					indiceGiro=2;
 				}
 				numeroGiri=0;
 				for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
 					if(dss.isSelected()){
  						for(DanasLap dl:dss.getLaps()){
  							numeroGiri++;
  	  				// Selects the lap one position before indiceGiro; with indiceGiro 4 and shift
  	  				// 1 that is position 3.
  	  				if (numeroGiri==indiceGiro-shift) 
  	  					dl.setSelected2(true);
  	  			}
  	  		}
 	
 				}
 			}
 			
 			// Selection was reset above, so the default reference is restored on every press.
 			if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().getDefaultLap().setSelected2(true);
 			
 			// After a beep the selection is rewritten to the same lap, so the refresh is skipped
 			// unless noGiri is set.
 			if (!beep || noGiri)
 			{
 		  	refreshLapLabels();
 		  	refreshLapTable();
 		  	
 		  	System.out.println("refresh lap table 1");
 				tablemod2.fireTableDataChanged();

 		 		DanasDataStructure.getInstance().setChange(ChangeType.LAP_COLOR);
 			}
		}
		
		
		/**
		 * Mirror of prevPremuto going forward: the lap after the first selected one is chosen.
		 * Example: 5 laps with lap 2 selected ends with lap 3. With nothing selected, position 0+1
		 * picks lap 1. At the last lap it beeps and keeps that lap, skipping the refresh.
		 */
		public void nextPremuto(){
			int shift =1;
  		int numeroGiri =0;
  		int indiceGiro=0;
  		boolean beep = false;
  		boolean defaultSelected = false;
  		boolean noGiri = false;
  		// Returns before touching anything when no default lap exists.
  		if (DanasDataStructure.getInstance().getDefaultLap()==null) return;
  		defaultSelected = DanasDataStructure.getInstance().getDefaultLap().getSelected();
  		if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().getDefaultLap().setSelected2(false);
  		
  		for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  			if(dss.isSelected()){
  				for(DanasLap dl:dss.getLaps()){
  					numeroGiri++;
  					if (dl.getSelected()) 
  					{
  						dl.setSelected2(false);
  						if (indiceGiro==0) indiceGiro=numeroGiri;
  					}
  				}
  			}
  		}
  		if (indiceGiro==0 && !defaultSelected) noGiri = true;
  		
  		// As in prevPremuto, the default's position becomes the starting point when only the
  		// default was selected.
  		if (indiceGiro==0 && confrontaDefault.isSelected()){
  			numeroGiri=0;
  			indiceGiro=0;
	  		DanasDataStructure.getInstance().getDefaultLap().setSelected(true);
  			for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  	  			if(dss.isSelected()){
  	  				for(DanasLap dl:dss.getLaps()){
  	  					numeroGiri++;
  	  					if (dl.getSelected()) 
  	  					{
  	  						dl.setSelected2(false);
  	  						if (indiceGiro==0) indiceGiro=numeroGiri;//contatore giro premuto
  	  					}
  	  				}
  	  			}
  	  		}  		  
			}

  		if (numeroGiri!=0 && indiceGiro<=numeroGiri)
  		{
  			// At the last lap, indiceGiro is moved back one so that indiceGiro+shift reselects the
  			// same last lap.
  			if (indiceGiro==numeroGiri){
  				Toolkit.getDefaultToolkit().beep();
  				beep=true;
  				indiceGiro=numeroGiri-1;  				
  			}
 
	 			numeroGiri=0;
	 			
	 			for(DanasSession dss:DanasDataStructure.getInstance().getSessions()){
  				if(dss.isSelected()){
  						for(DanasLap dl:dss.getLaps()){
  							numeroGiri++;
  	    				// Selects the lap one position after indiceGiro; with indiceGiro 2 and
  	    				// shift 1 that is position 3.
  	    				if (numeroGiri==indiceGiro+shift) 
  	    				{
  	    					dl.setSelected2(true);
  	    				}
  	    			}
  	    		}
  			}
  		}
  		
  			// se ho selezionato il default riseleziona il default perchè viene reset ad ogni premuto
    		if (confrontaDefault.isSelected()) DanasDataStructure.getInstance().getDefaultLap().setSelected2(true);

  			// Refresh only when no beep occurred or nothing had been selected.
  			if (!beep || noGiri)
	 			{
  				refreshLapLabels();
	  			refreshLapTable();
	  			System.out.println("refresh lap table 2");
	  			tablemod2.fireTableDataChanged();
	  			DanasDataStructure.getInstance().setChange(ChangeType.LAP_COLOR);
	  			
	 		}
		}// fine nextPremuto
		
		/**
		 * Notes tab: the session list on the left and an editable notes area on the right of a
		 * split pane.
		 */
		protected JComponent makePanel3(String text) {
			JPanel panel = new JPanel(false);
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

			// Single selection, so one session's notes are shown and edited at a time.
			listSession.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			listSession.setSelectedIndex(0);

			listSession.addListSelectionListener(
	         new ListSelectionListener(){
	         // List row i is read as session ID i+1, so this relies on getSessions giving IDs 1,
	         // 2, ... in list order; skipped while no sessions exist or refreshNotes is
	         // rebuilding.
	         public void valueChanged(ListSelectionEvent e){
						System.out.println("Table: value changed");
	        	 		if (DanasDataStructure.getInstance().getNSessions()>0 && !ref){
	        	 			JList list2 = (JList) e.getSource();
	        	 			textArea.setText(DanasDataStructure.getInstance().getSession(list2.getSelectedIndex()+1).getNotes());
	        	 		}
	         }
	       });

			JScrollPane listScrollPane = new JScrollPane(listSession);

			textArea = new JTextArea();
			
			
			textArea.setLineWrap(true);			
			textArea.setWrapStyleWord(true);

			// Enabled only by NEW_DATA or REMOVE_DATA when at least one session exists.
			textArea.setEnabled(false);
			
			// salva le note della sessione selezionata ad ogni tasto rilasciato
			KeyListener keyListener = new KeyListener() { 
				public void keyPressed(KeyEvent keyEvent) {}        
				// The whole text is stored on every key release; with no list selection the index
				// -1 becomes 0 and is clamped to session 1.
				public void keyReleased(KeyEvent keyEvent) {
					if (DanasDataStructure.getInstance().getNSessions()>0){
						int listi = listSession.getSelectedIndex()+1;
						if (listi<=0 ) listi=1;
						DanasDataStructure.getInstance().getSession(listi).setNotes(textArea.getText());
					}
				}
				public void keyTyped(KeyEvent keyEvent) {}   
			};
			textArea.addKeyListener(keyListener);
						
			

			JScrollPane noteScrollPane = new JScrollPane(textArea);
			noteScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

			//Create a split pane with the two scroll panes in it.
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					listScrollPane, noteScrollPane);
			splitPane.setOneTouchExpandable(true);
			// The list pane starts 150 pixels wide; both sides keep a 100x50 minimum.
			splitPane.setDividerLocation(150);
			
			//Provide minimum sizes for the two components in the split pane
			Dimension minimumSize = new Dimension(100, 50);
			listScrollPane.setMinimumSize(minimumSize);
			noteScrollPane.setMinimumSize(minimumSize);

			//Provide a preferred size for the split pane
			splitPane.setPreferredSize(new Dimension(400, 200));

			
			panel.setLayout(new GridLayout(1,1));
			panel.add(splitPane);
			
			return panel;
		}

		/**
		 * Rebuilds both tables, the totals and the notes list in that order; any exception is
		 * printed, stops the remaining steps and is not passed on.
		 */
		public static void refreshAll(){
			try
			{
				System.out.println("TableWindow: refresh all");
				refreshSessionTable();
				refreshLapTable();
				refreshSessionLabels();
				refreshNotes();
			}
			catch (Exception e)
			{
				System.out.println("Table Window:errore in refreshAll");
				e.printStackTrace();
			}
		}

		/**
		 * Sums distance divided by 1000 and GPS duration over selected sessions; the distance is
		 * then truncated, so 12.9 is shown as "12Km".
		 */
		public static void refreshSessionLabels(){
			System.out.println("TableWindow: refresh sessionlabel");
			long distanceT = 0, timeT = 0;
			double distanceDouble=0;
			
			for(DanasSession s:ds.getSessions()){
				if (s.isSelected()){
					distanceDouble = distanceDouble + s.getDistanceCovered(DataType.GPS)/1000;
					timeT+= s.getDuration(null, DataType.GPS);
				}
			}
			distanceT = (long) distanceDouble;
			// With no sessions at all the labels show 0.0Km and a zero time.
			if (DanasDataStructure.getInstance().getNSessions()<=0)
			{
				l4.setText("0.0Km");
				l2.setText(MeasuresUtil.timeToHumanHours(0L));
			} else
			{
				l4.setText(distanceT +"Km");
				l2.setText(MeasuresUtil.timeToHumanHours(timeT));
			}
		}

		// aggiorna il lap/laps
		public static void refreshLapLabels(){
			System.out.println("TableWindow: refresh lap label");

			if (DanasDataStructure.getInstance().getBestLap(SelectionFlag.SELECTED)==null)
			{setBestLabelValue("" + MeasuresUtil.timeToHumanReadable(0L));}
			else
			{setBestLabelValue("" + MeasuresUtil.timeToHumanReadable( (int) DanasDataStructure.getInstance().getBestLap(SelectionFlag.SELECTED).getDuration()));}
			
			// The ideal label is also guarded by the best-lap check, not by the ideal value
			// itself.
			if (DanasDataStructure.getInstance().getBestLap(SelectionFlag.SELECTED)==null) 
			{setIdealLabelValue("" + MeasuresUtil.timeToHumanReadable(0L));}
			else
			{setIdealLabelValue("" + MeasuresUtil.timeToHumanReadable( (int) DanasDataStructure.getInstance().getIdealTime(SelectionFlag.SELECTED)));}
			
			if (DanasDataStructure.getInstance().getAvgLap(SelectionFlag.SELECTED)<0) 
			{setAverageLabelValue("" + MeasuresUtil.timeToHumanReadable(0L));}
			else 
			{setAverageLabelValue("" +  MeasuresUtil.timeToHumanReadable( (int) DanasDataStructure.getInstance().getAvgLap(SelectionFlag.SELECTED)));}
			
			// Select-all for laps is enabled only while the lap table has rows.
			if (tablemod2.getRowCount()>0) button2.setEnabled(true);
			else button2.setEnabled(false);
		}

		//	aggiorna la tabella delle sessioni e ricarica tutto
		public static void refreshSessionTable(){
			
			System.out.println("TableWindow: refresh session table");
			
	    // Sorting is turned off during the clear and refill and turned back on once the rows are
	    // in.
	    tablemod1.attivaRawSorter(false);
			getSessionTable().clear();
			
			System.out.println("TableWindow: Cancellata tabella sessioni");

			URL ImgUrl;
			ImageIcon video;
			// One settings icon is loaded once and shared by every row.
			ImageIcon settIcon=     new ImageIcon(TableWindow.class.getResource("/pix/settings.png"));

			for (DanasSession s : ds.getSessions()) {
				
				// The video icon shows whether a video file is attached to the session.
				if (s.getVideoFilename() != null) {
					ImgUrl = TableWindow.class.getResource("/pix/video1.png");
					video = new ImageIcon(ImgUrl);
				} 
				else {
					ImgUrl = TableWindow.class.getResource("/pix/no_video1.png");
					video = new ImageIcon(ImgUrl);
				}

				// tempo totale=fineSessione-inizioSessione
				long time = 
					s.getSessionEndHour() - s.getSessionStartHour();
				int best=0;
				
				// Best lap here uses SelectionFlag.ALL, so it does not depend on which laps are
				// selected.
				if (s.getBestLap(SelectionFlag.ALL)==null) best=0;
				else best = (int) s.getBestLap(SelectionFlag.ALL).getDuration();
				//gestione formato data
				String date;
				// A null date or one at epoch 0 shows "unknown"; otherwise Date.getYear() counts
				// years from 1900 and getMonth() starts at 0, hence +1900 and +1 in year/month/day
				// order.
				if(s.getDate()==null) date="unknown";
				else if(s.getDate().getTime()==0) date="unknown";
				else date = String.format("%d/%02d/%02d", s.getDate().getYear()+1900, s.getDate().getMonth()+1, s.getDate().getDate());

				TableRowSession tr = 
				new TableRowSession(s.isSelected(),
						s.getSessionID(), 
						"" + s.getFilename(),
						date,
			  		"" + MeasuresUtil.timeToHumanHours(s.getSessionStartHour()),
						"" + MeasuresUtil.timeToHumanHours(time),
						MeasuresUtil.valueToHumanReadableDouble(s.getDistanceCovered(DataType.GPS)/1000,2),
						s.getNumberOfLaps(),
						"" + MeasuresUtil.timeToHumanReadable(best),
						s.getColor(),
						video,settIcon,s.getPilota(),s.getTipo());
				getSessionTable().addRow(tr);
			}
			tablemod1.attivaRawSorter(true);
		}
		
		
		// aggiorna la tabella 2
		public static void refreshLapTable(){
			// Rebuilds the lap table from the laps of selected sessions only, then recalculates
			// the lap labels.
			System.out.println("TableWindow: refresh lap table");

			TableRowLap tr2;
			
			// cancella tutto se non è fatto dalla chiamata precedente
			getLapTable().clear();
			
			for(DanasSession s: ds.getSessions()){
				if (s.isSelected())
				{
					for(DanasLap lap: s.getLaps()){
						tr2 =
						new TableRowLap(lap.getSelected(), 
								"" + s.getSessionID() + "-" + lap.getLapID(),
  							"" + MeasuresUtil.timeToHumanReadable((int)lap.getDuration()),
  							"" + MeasuresUtil.valueToHumanReadable(lap.getDistanceCovered(DataType.GPS)/1000,3),
  							lap.getTempiSplit(),
  							lap.getColor());

						getLapTable().addRow(tr2);
					}
				}
			}
			
			// aggiorna anche le informazioni
			refreshLapLabels();
		}
		
		public static void refreshNotes(){
			System.out.println("TableWindow: refresh notes");
			// ref stays true for the whole rebuild so list selection events are ignored.
			ref = true;

			listSession.removeAll();
			// Clearing the model empties the list; removeAll only drops child components.
			sessionNames.clear();
			vss.clear();
			textToSave = 0;

			for (DanasSession s : ds.getSessions()) {
				
				
				String date;
				if(s.getDate()==null) date="unknown";
				else if(s.getDate().getTime()==0) date="unknown";
				else date = String.format("%d/%02d/%02d", s.getDate().getYear()+1900, s.getDate().getMonth()+1, s.getDate().getDate());
				// Entries follow getSessions order, which the list listeners map to session ID
				// index+1.
				sessionNames.addElement("Session" + s.getSessionID() + "  (" +date + " " + 
						MeasuresUtil.timeToHumanHours(s.getSessionStartHour()) +")");			
				vss.add(s.getNotes());//inserisci il testo nel vettore

				panel3.setFocusable(true);
			}
			ref = false;
		}

		/**
		 * Dispatches on the data structure's current change type; the parameter, when used, is
		 * read from getChangeParameter.
		 */
		@SuppressWarnings("incomplete-switch")
		public void stateChanged(ChangeEvent e) {
			
			System.out.println("TableWindow: state changed...");
			DanasDataStructure ds = DanasDataStructure.getInstance();
			
			ChangeType ct = ds.getChange();
			 int sessID=0;
			
			switch (ct) {
			
				case SEL_SESSION:
					
					// Selecting a session updates the totals and rebuilds the lap rows to include
					// its laps.
					refreshSessionLabels();
					refreshLapTable();
					System.out.println("refresh lap table 4");
	    
	      break;
		
	    case DESEL_SESSION:
	    	// For DESEL_SESSION the parameter is the session ID as text.
	    	sessID = Integer.parseInt(ds.getChangeParameter());
				
				refreshSessionLabels();
				refreshLapTable();
				System.out.println("refresh lap table 5");
				break;

	    case SEL_LAP:
	    	String v = ds.getChangeParameter();
	    	// estrae l'id della sessione
	    	sessID = Integer.parseInt((String) v.subSequence(0, v.lastIndexOf("-")));
				refreshLapLabels();							
				tablemod2.fireTableDataChanged();
	      break;
				
	    case DESEL_LAP:
	    	refreshLapLabels();							
	    	tablemod2.fireTableDataChanged();
	      break;
			
	    case SEL_ALL_SESSION:
	    	// cambia il titolo del bottone
	    	button1.setText(Language.string("Desel. all"));
	    	// allFlag keeps the session model listener from running the full per-session select
	    	// for each checkbox written below.
	    	allFlag = true;
		  	// metti a true selected di tutte le righe
		  	for(int i=0;i<tablemod1.getRowCount();i++){					
		  		// Only rows still unchecked are written, so already-selected rows fire no event.
		  		if(!((boolean)tablemod1.getValueAt(i, 0))) tablemod1.setValueAt(true, i, 0);
				}			  	
					
		  	refreshLapLabels();
				refreshLapTable();
				System.out.println("refresh lap table 6");
				
				refreshSessionLabels();
				allFlag = false;
	      break;

	     case SET_REF_LAP:
			   refreshLapLabels();
				 refreshLapTable();				
				 System.out.println("refresh lap table 7");

				 
				break;

	    // A reference session change rebuilds both tables and both sets of labels.
	    case SET_REF_SESSION: // Session
	    	refreshSessionLabels();
	    	refreshSessionTable();
	    	refreshLapLabels();
	    	refreshLapTable();				
	    	  System.out.println("refresh lap table 8");
					
				break;
	    case DESEL_ALL_SESSION:
	    	
	    	// cambia il titolo del bottone
	    	button1.setText(Language.string("Select all"));
	    	// Same guard as SEL_ALL_SESSION, here while clearing checked rows.
	    	allFlag = true;
	    	
		  	// metti a false selected di tutte le righe
		  	if (tablemod1.getRowCount() > 0){
		  		for(int i=0;i<tablemod1.getRowCount();i++){					
		  			if((boolean)tablemod1.getValueAt(i, 0)) tablemod1.setValueAt(false, i, 0);
		  		}
		  	}
				refreshLapLabels();
				refreshLapTable();
				System.out.println("refresh lap table 9");
				
				refreshSessionLabels();
				allFlag = false;
	      break;
				
	    case SEL_ALL_LAP:
	    	
	    	// allFlag2 guards the lap listener while the lap rows are rebuilt after a bulk lap
	    	// selection.
	    	allFlag2 = true;
			refreshLapTable();
			System.out.println("refresh lap table 10");
			
			refreshLapLabels();
			allFlag2 = false;
	      break;
				
	    case DESEL_ALL_LAP:

		  	allFlag2 = true;
				refreshLapTable();
				System.out.println("refresh lap table 11");
				refreshLapLabels();
				allFlag2 = false;
								
  		break;			
				 	
  	case REFRESH_ALL:
  		System.out.println("TableWindow state chenged refresh all table 4");

  		refreshAll();
  		break;
			
	    // The parameter is a session ID; the first model row whose column 2 matches gets that
	    // session's colour written into column 1.
	    case SESSION_COLOR:
	    	{
					int i = 0;
	    	
					for (i = 0; i < tablemod1.getRowCount(); i++) {
						if (((Integer) tablemod1.getValueAt(i, 2))==Integer.parseInt(ds.getChangeParameter())) {
							tablemod1.setValueAt(
									ds.getSession(Integer.parseInt(ds.getChangeParameter())).getColor(),
									i, 1);
							break;
						}
					}
	    	}
				break;
				
	    // The parameter is "sessionID-lapID"; each row's key is split at the last dash, and the
	    // first row whose key equals the parameter gets that lap's colour in column 1.
	    case LAP_COLOR:
	    	{
		    	int i = 0;
		    	int sid = 0;
		    	int lid = 0;	
		    	String ssid = "";
		    	
					for (i = 0; i < tablemod2.getRowCount(); i++) {
						ssid=(String) tablemod2.getValueAt(i, 2);
						// estrae id sessione e id giro
						sid = Integer.parseInt((String) ssid.subSequence(0, ssid.lastIndexOf("-")));
						lid = Integer.parseInt( (String) ssid.subSequence(ssid.lastIndexOf("-")+1, ssid.length()));
			    		if (ds.getChangeParameter().equals(tablemod2.getValueAt(i, 2))) {
							tablemod2.setValueAt(
								ds.getSession(sid).getLap(lid).getColor(),
								i, 1);
							break;
			    		}
					}
	    	}
	    	
	    	
				break;			
				
	    case NEW_SETTINGS:
				break;
		
	    // The notes area is enabled only when sessions exist, then the list is rebuilt for the new
	    // data.
	    case NEW_DATA:
	    	if (DanasDataStructure.getInstance().getNSessions()>0) textArea.setEnabled(true);
	    	else textArea.setEnabled(false);
				
	    	refreshNotes();
				break;
								
	    case NOTES:
	    	break;

	    // Same handling as NEW_DATA after sessions are removed.
	    case REMOVE_DATA:
	    	if (DanasDataStructure.getInstance().getNSessions()>0) textArea.setEnabled(true);
	    	else textArea.setEnabled(false);	    			
		    refreshNotes();
				break;
			default:
				 System.out.println("TableWindow: Unknown ChangeType");
				 break;
			}
	}

		/**
		 * Required by ActionListener; every button here has its own listener.
		 */
		public void actionPerformed(ActionEvent e) {}

		
		/* gestore pulsanti riga tabella Sessions
		 */
		public void tableChanged(TableModelEvent e) {
				
			// For whole-table updates getColumn() returns TableModelEvent.ALL_COLUMNS (-1), so
			// neither branch below runs.
			int col = e.getColumn();
			int row = e.getFirstRow();
			int sid;
			// se viene premuto in colonna 11 la colonna con contenuto tipo eccetera
			if (col == 11) {
				sid = (Integer) tablemod1.getValueAt(row, 2);
				
				String tipoStringa = (String) tablemod1.getValueAt(row, col);
				int tipo=0;
				
				
 					// "Prove" maps to 1, "Gara" to 2; any other text, "Test" included, stays 0.
 					if (tipoStringa.equals(Language.string("Prove"))) tipo=1;
 					if (tipoStringa.equals(Language.string("Gara"))) tipo=2;
				
				DanasDataStructure.getInstance().getSession(sid).setTipo(tipo);
			}
			// se viene premuto colonna pilota
			if (col ==10){
					sid = (Integer) tablemod1.getValueAt(row, 2);
				
					String pilota = (String) tablemod1.getValueAt(row, col);
				
					DanasDataStructure.getInstance().getSession(sid).setPilota(pilota);
			}
		}
}
