package i2m.Dialog;

import i2m.Language;
import i2m.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog to edit the video delay of a session, in hundredths of a second. OK keeps the
 * edited value, Annulla the value the dialog was given.
 */
public class RitardoVideo extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	JButton annullaB;
	JButton okB;

	private JFormattedTextField ritardo;
	private int ritardoSessione = 0;
	private int valoreRitardo = 0;

	public RitardoVideo(MainFrame padre){
		super(padre,Language.string("Offset video"),true);
		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		setContentPane(pannelloPrincipale);

		pannelloPrincipale.add(Box.createRigidArea(new Dimension(20,10)),BorderLayout.NORTH);
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(20,30)),BorderLayout.EAST);
		pannelloPrincipale.add(Box.createRigidArea(new Dimension(20,30)),BorderLayout.WEST);

		JPanel pannelloCentrale = new JPanel();
		pannelloCentrale.setLayout(new BoxLayout(pannelloCentrale,BoxLayout.Y_AXIS));

		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1,BoxLayout.X_AXIS));
		JLabel l=new JLabel(Language.string("Ritardo del video in centesimi di secondo."));
		panel1.add(l);
		panel1.add(Box.createRigidArea(new Dimension(1,30)));

		// cifre semplici, senza separatore delle migliaia
		NumberFormat formato = NumberFormat.getNumberInstance(Locale.US);
		formato.setMaximumIntegerDigits(10);
		formato.setMaximumFractionDigits(0);
		formato.setGroupingUsed(false);

		ritardo = new JFormattedTextField(formato);
		ritardo.setHorizontalAlignment(JTextField.TRAILING);
		ritardo.setMaximumSize(new Dimension(80,25));
		ritardo.setPreferredSize(new Dimension(80, 25));
		ritardo.setValue(ritardoSessione);

		annullaB = new JButton(Language.string("Annulla"));
		okB = new JButton("OK");
		okB.setMinimumSize(new Dimension(90,25));
		okB.setMaximumSize(new Dimension(90,25));
		annullaB.setMinimumSize(new Dimension(90,25));
		annullaB.setMaximumSize(new Dimension(90,25));
		annullaB.addActionListener(this);
		okB.addActionListener(this);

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
		pannelloPrincipale.add(pannelloCentrale,BorderLayout.CENTER);

		pack();
	}

	/**
	 * The delay the dialog starts from, in hundredths of a second.
	 */
	public void setRitardoSessione(int r){
		ritardoSessione = r;
		valoreRitardo = r;
		ritardo.setValue(r);
	}

	/**
	 * The edited delay after OK, otherwise the starting one.
	 */
	public int getValoreRitardo(){
		return valoreRitardo;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(annullaB)){
			valoreRitardo = ritardoSessione;
			this.dispose();
		}
		if (e.getSource().equals(okB)){
			// il testo scritto vale anche se il campo non ha perso il fuoco
			try {
				ritardo.commitEdit();
			} catch (ParseException e1) {
				// testo non numerico: resta l'ultimo valore valido
			}
			valoreRitardo = ((Number) ritardo.getValue()).intValue();
			this.dispose();
		}
	}
}
