/*
 * Modal dialog for editing the GPS offset, which its label gives as a delay in hundredths of a
 * second. It opens showing DanasDataStructure.getOffsetGps() in an integer field. OK writes the
 * entered value to DanasDataStructure and to DanasPreferences, then calls mf.calcolaNuoviGiri(0)
 * and aggiornaOffset on the data structure instance, in that order. Esci closes the dialog, while
 * OK leaves it open.
 */
package i2m.Dialog;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;
import i2m.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OffsetDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	JButton annullaB;
	JButton okB;

	private javax.swing.JFormattedTextField ritardo;
	private MainFrame mf;
	
	public OffsetDialog(MainFrame padre){
		super(padre,"Offset GPS",true);
		this.mf=padre;
		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		setContentPane(pannelloPrincipale);	
		// This is only a starting size; pack at the end of the constructor replaces it with the
		// preferred size.
		setSize(new Dimension(400,120));

		pannelloPrincipale.add(Box.createRigidArea(new Dimension(20,10)),BorderLayout.NORTH);
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(20,30)),BorderLayout.EAST);
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(20,30)),BorderLayout.WEST);

		JPanel pannelloCentrale = new JPanel();
		pannelloCentrale.setLayout(new BoxLayout(pannelloCentrale,BoxLayout.Y_AXIS));
		
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1,BoxLayout.X_AXIS));

		// The translated text is wrapped in html so its <br> breaks the label into two lines.
		JLabel l=new JLabel("<html>"+Language.string("Attenzione:leggere le istruzioni prima di procedere.<br>Ritardo in centesimi di secondo.")+"</html>");

		panel1.setAlignmentX(RIGHT_ALIGNMENT);
		panel1.add(l);
		panel1.add(Box.createRigidArea(new Dimension(1,30)));
		
       // Shows the value as a plain integer with US symbols, no fraction digits and no grouping,
       // e.g. 1500 rather than 1,500.
       NumberFormat formato = NumberFormat.getNumberInstance(Locale.US);
        formato.setMaximumIntegerDigits(10);
        formato.setMaximumFractionDigits(0);
        formato.setGroupingUsed(false);
		
		ritardo = new javax.swing.JFormattedTextField(formato);
		ritardo.setHorizontalAlignment(JTextField.TRAILING);
		ritardo.setMaximumSize(new Dimension(80,25));
		ritardo.setPreferredSize(new Dimension(80, 25));
		DanasDataStructure.getInstance();
		// The offset is read once here, so later changes to the stored offset are not shown while
		// the dialog is open.
		ritardo.setValue(DanasDataStructure.getOffsetGps());

		


		annullaB = new JButton(Language.string("Esci"));
		

		
	okB = new JButton("OK");
		
		       okB.setMinimumSize(new Dimension(90,25));
		        okB.setMaximumSize(new Dimension(90,25));
		       
		
		annullaB.addActionListener(this);
		okB.addActionListener(this);
		annullaB.setMinimumSize(new Dimension(90,25));
		annullaB.setMaximumSize(new Dimension(90,25));
	
		
	
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		
		panel.add(ritardo);
		panel.add(Box.createRigidArea(new Dimension(10,40)));
		panel.add(annullaB);
		panel.add(Box.createRigidArea(new Dimension(5,40)));
		panel.add(okB);


		panel1.setAlignmentX(LEFT_ALIGNMENT);
		panel.setAlignmentX(LEFT_ALIGNMENT);


		pannelloCentrale.add(panel1);
		pannelloCentrale.add(panel);

		pannelloCentrale.setAlignmentX(LEFT_ALIGNMENT);
		pannelloPrincipale.add(pannelloCentrale,BorderLayout.CENTER);


		DanasPreferences.getPrefDirectory("openVideo");
		pack();
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(annullaB)){
			this.dispose();
		}
		
		if (e.getSource().equals(okB)){
			
			DanasDataStructure.getInstance();
			// The committed value is turned into an Integer through its string form, and the same
			// number is written to the in-memory offset and to the saved preference.
			DanasDataStructure.setOffsetGps(Integer.valueOf(this.ritardo.getValue().toString()));
			DanasPreferences.setPrefOffsetGPS(Integer.valueOf(this.ritardo.getValue().toString()));
			
			// These two calls run after the offset has been stored in both places.
			mf.calcolaNuoviGiri(0);	
			
			DanasDataStructure.getInstance().aggiornaOffset();
		}
		
	}

}
