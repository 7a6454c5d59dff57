/*
 * Modal dialog plus static lookups over the circuits in ./defaultCircuits.cir. The dialog loads
 * the file and sorts the circuits by name through Circuit.compareTo. On Apri it hands the selected
 * circuit to the map with importaTraguardi, asks DanasDataStructure to recompute lap values, and
 * closes. The static methods reread and reparse the whole file on every call, and test only each
 * circuit's first crossing: both decimal coordinates must be within 7000 of the point. They return
 * the first match, all matches, their count, or the first match's index in file order.
 */
package i2m.traguardi;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;
import i2m.mappa.Mappa2D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;

public class SceltaCircuitoDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;
JButton openB,esciB;
DefaultListModel  elencoCircuitiLM;
JList list;
Circuit circuitoSelezionato;
/**
 * Receives the chosen circuit's crossings; set once in the constructor and used only by
 * actionPerformed.
 */
Mappa2D mappa;

public SceltaCircuitoDialog(Frame owner,Mappa2D map) {
  super(owner,Language.string("Scelta circuito"),true);
  mappa=map;
  //elencoCircuitiLM is the listmodel for the list, Model View Controller coding style
  elencoCircuitiLM = new DefaultListModel();
  elencoCircuitiLM.clear();
  JPanel pannelloPrincipale = new JPanel(new BorderLayout());
  this.setContentPane(pannelloPrincipale);
  openB= new JButton(Language.string("Apri"));
  openB.addActionListener(this);
  esciB= new JButton(Language.string("Esci"));
  esciB.addActionListener(this);
  JPanel pannelloBottoni = new JPanel();
  pannelloBottoni.add(openB);
  pannelloBottoni.add(esciB);
  pannelloBottoni.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
  pannelloPrincipale.add(pannelloBottoni, BorderLayout.SOUTH);
  //ListScroller deve essere una scrollpane
  //Create the list and put it in a scroll pane.
  list = new JList(elencoCircuitiLM);
  list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  list.setLayoutOrientation(JList.VERTICAL);

  JScrollPane listScroller = new JScrollPane(list);
  listScroller.setPreferredSize(new Dimension(150, 100));
  listScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
  pannelloPrincipale.add(listScroller, BorderLayout.CENTER);
  list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  try {
    File f=new File("./defaultCircuits.cir"); 
	System.out.println(f.toString());
    caricaDaFile(f);
    // Sorting comes only after the whole file is read, because caricaDaFile attaches each split to
    // the last list element, which must be the circuit just added.
    sort(elencoCircuitiLM);
  } catch (NullPointerException ex) {
    JOptionPane.showMessageDialog(this,Language.string("File dei circuiti corrotto o inesistente!"),Language.string("ATTENZIONE"),javax.swing.JOptionPane.ERROR_MESSAGE);
  }
  // An empty list disables Apri, leaving Esci as the only action.
  if (elencoCircuitiLM.size()>0) list.setSelectedIndex(0);
  else
    openB.setEnabled(false);
  
  pack();
  this.setResizable(false);
  this.setSize(new Dimension(230,230));

}
public void ricaricaCircuiti() {
  // Clearing first keeps a reload from duplicating circuits. Unlike the constructor, this
  // re-enables Apri when circuits are found, since an earlier empty load may have disabled it.
  elencoCircuitiLM.clear();
  try {
    File f=new File("./defaultCircuits.cir"); 
	System.out.println(f.toString());
	caricaDaFile(f);
    sort(elencoCircuitiLM);
  } catch (NullPointerException ex) {
    JOptionPane.showMessageDialog(this,Language.string("File dei circuiti corrotto o inesistente!"),Language.string("ATTENZIONE"),javax.swing.JOptionPane.ERROR_MESSAGE);
  }
  if (elencoCircuitiLM.size()>0) { list.setSelectedIndex(0); openB.setEnabled(true); }
  else
    openB.setEnabled(false);
  
}

/**
 * Same parse as in ModificaCircuito: "T,"/"t," starts a circuit, "S,"/"s," adds a split to the
 * last circuit, and other lines are skipped. An IOException, including a missing file, is only
 * printed, and circuits read before it stay in the list.
 */
public void caricaDaFile(File f) {
    try {
      // Metodo LINEA PER LINEA
      String line=null;
      // Create input stream
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      try {
      while ((line = in.readLine()) != null) {
        if ((line.startsWith("T,")) || (line.startsWith("t,"))) {
          Circuit c = new Circuit(line);
          elencoCircuitiLM.addElement(c);
        }
        if ((line.startsWith("S,") || line.startsWith("s,"))) {
          ((Circuit)elencoCircuitiLM.elementAt(elencoCircuitiLM.size()-1)).aggiungiSplit(line);
        }
      }
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
}
// ritorna il primo circuito vicino al punto indicato, null se non ce ne sono
public static Circuit trovaCircuito(double latitudine, double longitudine) {
  // Works on a local Vector so the static method needs no dialog and leaves any dialog's model
  // untouched.
  Vector<Circuit> elencoCircuiti = new Vector<Circuit>();
  int i;
  double latitudineTraguardo;
  double longitudineTraguardo;
  Circuit c;
  
  try {
    File f=new File("./defaultCircuits.cir");
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    try {
    String line=null;
    // carica tutti i traguardi
    while ((line = in.readLine()) != null) {
      if ((line.startsWith("T,")) || (line.startsWith("t,"))) {
        c = new Circuit(line);
        elencoCircuiti.addElement(c);
      }
      if ((line.startsWith("S,") || line.startsWith("s,"))) {
        elencoCircuiti.elementAt(elencoCircuiti.size()-1).aggiungiSplit(line);
      }
    }
    } finally {
      in.close();
    }
  } catch (IOException ex) {
    System.out.println("Errore nel caricamento dei circuiti");
    ex.printStackTrace();
    // A read failure returns null, the same value as no nearby circuit, so the result alone does
    // not separate the two cases.
    return null;
  }
  
  for (i = 0; i<elencoCircuiti.size(); i++) {
    latitudineTraguardo = 0;
    longitudineTraguardo = 0;
    latitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
    longitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
    // The bound is strict on each axis: differences of 3000 and 6999.9 match, 3000 and 7000 do
    // not. Circuits are tested in file order, so the earliest match in the file is returned.
    if (Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000) {
      return elencoCircuiti.get(i);
    }
  }
  return null;
}
  // ritorna l'elenco dei circuiti vicino al punto indicato
public static Vector<Circuit> trovaElencoCircuiti(double latitudine, double longitudine) {
  // Uses the same load and test as trovaCircuito but collects every match in file order. Returns
  // an empty Vector when nothing matches and null only when reading fails.
  Vector<Circuit> elencoCircuiti = new Vector<Circuit>();
  Vector<Circuit> elencoCircuitiTrovati = new Vector<Circuit>();
  int i;
  double latitudineTraguardo;
  double longitudineTraguardo;
  Circuit c;
  
  try {
    File f=new File("./defaultCircuits.cir");
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    try {
    String line=null;
    // carica tutti i traguardi
    while ((line = in.readLine()) != null) {
      if ((line.startsWith("T,")) || (line.startsWith("t,"))) {
        c = new Circuit(line);
        elencoCircuiti.addElement(c);
      }
      if ((line.startsWith("S,") || line.startsWith("s,"))) {
        elencoCircuiti.elementAt(elencoCircuiti.size()-1).aggiungiSplit(line);
      }
    }
    } finally {
      in.close();
    }
  } catch (IOException ex) {
    System.out.println("Errore nel caricamento dei circuiti");
    ex.printStackTrace();
    return null;
  }
  
  for (i = 0; i<elencoCircuiti.size(); i++) {
    latitudineTraguardo = 0;
    longitudineTraguardo = 0;
    latitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
    longitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
    if (Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000) {
      elencoCircuitiTrovati.addElement(elencoCircuiti.get(i));
    }
  }
  return elencoCircuitiTrovati;
}
// ritorna il numero di circuiti nelle vicinanze del punto indicato
public static int numeroCircuitiVicini(double latitudine, double longitudine) {
  // Counts matches with the same test; a read failure returns 0, the same as having no nearby
  // circuit.
  int numeroCircuiti=0;
  Vector<Circuit> elencoCircuiti = new Vector<Circuit>();
  int i;
  double latitudineTraguardo;
  double longitudineTraguardo;
  Circuit c;
  
  try {
    File f=new File("./defaultCircuits.cir");
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    try {
    String line=null;
    // carica tutti i traguardi
    while ((line = in.readLine()) != null) {
      if ((line.startsWith("T,")) || (line.startsWith("t,"))) {
        c = new Circuit(line);
        elencoCircuiti.addElement(c);
      }
      if ((line.startsWith("S,") || line.startsWith("s,"))) {
        elencoCircuiti.elementAt(elencoCircuiti.size()-1).aggiungiSplit(line);
      }
    }
    } finally {
      in.close();
    }
  } catch (IOException ex) {
    System.out.println("Errore nel caricamento dei circuiti");
    ex.printStackTrace();
    return 0;
  }
  
  for (i = 0; i<elencoCircuiti.size(); i++) {
    latitudineTraguardo = 0;
    longitudineTraguardo = 0;
    latitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
    longitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
    if (Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000) {
      numeroCircuiti++;
    }
  }
  return numeroCircuiti;
}

// ritorna il numero del primo circuito alle coordinate indicate, -1 se non ci sono
public static int numeroPrimoCircuitoVicino(double latitudine, double longitudine) {
  // The result counts circuits in file order, one per "T,"/"t," line, not positions in the
  // dialog's sorted list. Both a read failure and no match give -1.
  int numeroCircuito=-1;
  Vector<Circuit> elencoCircuiti = new Vector<Circuit>();
  int i;
  double latitudineTraguardo;
  double longitudineTraguardo;
  Circuit c;
  
  try {
    File f=new File("./defaultCircuits.cir");
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    try {
    String line=null;
    // carica tutti i traguardi
    while ((line = in.readLine()) != null) {
      if ((line.startsWith("T,")) || (line.startsWith("t,"))) {
        c = new Circuit(line);
        elencoCircuiti.addElement(c);
      }
      if ((line.startsWith("S,") || line.startsWith("s,"))) {
        elencoCircuiti.elementAt(elencoCircuiti.size()-1).aggiungiSplit(line);
      }
    }
    } finally {
      in.close();
    }
  } catch (IOException ex) {
    System.out.println("Errore nel caricamento dei circuiti");
    ex.printStackTrace();
    return -1;
  }
  
  for (i = 0; i<elencoCircuiti.size(); i++) {
    latitudineTraguardo = 0;
    longitudineTraguardo = 0;
    latitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
    longitudineTraguardo = elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
    if (Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000) {
      return i;
    }
  }
  return -1;
}


/**
 * Copies the model to an array, sorts it by the elements' natural order (for Circuit, the name
 * ignoring case) and refills the model. Arrays.sort on objects is stable, so circuits with the
 * same name keep their file order.
 */
void sort(DefaultListModel dlm)
	    {
	        Object[] dlma = dlm.toArray();
	        Arrays.sort(dlma);
	        dlm.clear();
	        for (Object x : dlma)
	            dlm.addElement(x);
	    }
@Override
public void actionPerformed(ActionEvent e) {
   JButton source=(JButton) e.getSource();
        if (source.equals(esciB)) dispose();
    if (source.equals(openB))
    {
    	circuitoSelezionato=(Circuit)list.getSelectedValue();
    	// getSelectedValue is null when nothing is selected; the dialog then stays open.
    	if (circuitoSelezionato==null) return;
    	// The import runs first, so ricalcolaValoriGiri runs after the new crossings have already
    	// been handed to the map.
    	mappa.importaTraguardi(circuitoSelezionato);
        DanasDataStructure.getInstance().ricalcolaValoriGiri();
        System.out.println("DEBUG: tempo minimo scelta circuito:"+circuitoSelezionato.getTempoMinimo());
        dispose();
    }
}
}
