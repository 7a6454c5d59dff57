/*
 * Modal dialog that asks for a name, prefilled with NUOVO, and appends it to the owner frame's
 * title. Salva cuts the text to 20 characters, warning if it was longer, and sets the title to
 * getTitolo() followed by a dash and the name. Esci closes without touching the title.
 */
package i2m.Dialog;

import i2m.Language;
import i2m.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

	public class InserisciNomeDanas extends JDialog implements ActionListener {

		private static final long serialVersionUID = 1L;
		JButton salvaB;
		JButton esciB;
		JTextField nomeTF;
		String nome = null;
		MainFrame padre;
		
	
		
		public InserisciNomeDanas(MainFrame owner) {

			super(owner,Language.string("Inserisci nome "), true);
			this.padre=owner;


			JPanel pannelloPrincipale = new JPanel(new BorderLayout());
			setContentPane(pannelloPrincipale);

			salvaB = new JButton(Language.string("Salva"));
			salvaB.addActionListener(this);

			esciB = new JButton(Language.string("Esci"));
			esciB.addActionListener(this);


			JPanel pannelloBottoni = new JPanel();
			pannelloBottoni.add(salvaB);
			pannelloBottoni.add(esciB);
			pannelloBottoni.setBorder(BorderFactory.createEtchedBorder(
					EtchedBorder.RAISED));
			pannelloPrincipale.add(pannelloBottoni,BorderLayout.SOUTH);



		
			

		
			// The field does not limit what is typed; the 20-character cap is applied only when
			// Salva is pressed.
			nomeTF = new JTextField ("NUOVO",20);
			
			nomeTF.setHorizontalAlignment(JTextField.TRAILING);
			nomeTF.setMaximumSize(new Dimension(200,20));
			
			
			JLabel nomeLabel = new JLabel(Language.string( "    Nome :  "));
			nomeLabel.setLabelFor(nomeTF);				
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
			panel.add(nomeLabel);				
			panel.add(nomeTF);
			panel.add(new JLabel(" "));

			

			pannelloPrincipale.add(panel,BorderLayout.CENTER);
			

			// setSize after pack replaces the packed size with a fixed 300×150.
			pack();
			setResizable(false);
			setSize(new Dimension(300,150));           
			       


		}



		public void actionPerformed(ActionEvent e) {
			// The cast relies on only the two buttons being registered with this listener.
			JButton source = (JButton) (e.getSource());


			if (source.equals(esciB)){
				this.nome = null;
				this.dispose();
			}



			if(source.equals(salvaB)){
				// The text is cut before the warning and the name is still saved, so a
				// 25-character entry ends up as its first 20 characters.
				if(nomeTF.getText().length()>20){
					nomeTF.setText(nomeTF.getText().substring(0, 20));
					JOptionPane.showMessageDialog(this,
							Language.string("Nome troppo lungo: massimo 20 caratteri!"), 
							Language.string("ATTENZIONE"),
							JOptionPane.ERROR_MESSAGE);


				}

				

				// An empty field still appends the dash, leaving the title ending in '-'.
				padre.setTitle(padre.getTitolo()+"-"+nomeTF.getText());
										       

				this.dispose();
			}

		}
	}
