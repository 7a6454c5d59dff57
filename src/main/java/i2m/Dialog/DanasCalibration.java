/*
 * A wizard dialog that walks through a fixed sequence of steps, one per status constant, to
 * compute a whole-number result from a value recorded on an SD data file. Each Next, Previous or
 * skip click changes the shared status field, disposes the dialog and rebuilds its content through
 * getContent. getContent then asks getStepPanel for the widgets of that step and getButtonsPanel
 * for a button bar whose labels and actions depend on the same status. The SD_SETUP step
 * overwrites the chosen file with a "$CALIB" header, and SD_ASK reads back the number after
 * "$IMPULSI". ADDITIONAL_DATA_ASK combines that number with the entered turns and gear teeth, and
 * RESULT displays the outcome. The input widgets are kept in fields and copied on each rebuild, so
 * text the user typed survives moving between steps.
 */
package i2m.Dialog;

import i2m.Language;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Holds the wizard state for a single run; showDialog must be called before any of the button
 * handlers can work, because they all use the dialog field.
 */
public class DanasCalibration {
    /**
     * Created in showDialog and reused across every step rebuild; the listeners dispose it and
     * show it again.
     */
    private JDialog dialog = null;
    /**
     * May be null; in that case closing the wizard through NONE ends the whole JVM in
     * windowClosed.
     */
    private Frame parent = null;
    
    /**
     * The step constants are consecutive integers in wizard order, so status++ and status-- move
     * exactly one step forward or back; NONE marks a cancelled or finished wizard.
     */
    public static final int NONE = -1;
    public static final int OVERVIEW = 0;
    public static final int SD_SETUP = 1;
    public static final int INSTRUCTIONS = 2;
    public static final int SD_ASK = 3;
    public static final int ADDITIONAL_DATA_ASK = 4;
    public static final int RESULT = 5;
    /**
     * Current step, read by every builder and listener; it decides which panel and which Next
     * action apply.
     */
    private int status = OVERVIEW;
    
    /**
     * Filled by readCalib when Next is pressed on SD_ASK, then used as the numerator in
     * calculateResult.
     */
    private double calibration_value = 0.0;
    /**
     * Set by calculateResult on leaving ADDITIONAL_DATA_ASK and shown on the RESULT panel.
     */
    private int result_value = 0;
    
    // File widgets
    private JTextField fileTextField = null;
    /**
     * Recreated on every rebuild of the SD_SETUP or SD_ASK step, so it always points at the button
     * currently on screen.
     */
    private JButton selectFileButton = null;
    // Additional data ask widgets
    private JTextField pinionField = null;
    /**
     * Like pinionField, replaced on each rebuild by a new field that copies the previous text.
     */
    private JTextField ringGearField = null;
    // Instructions widgets
    private JTextField turnsField = null;
    
    /**
     * Test entry point: a visible frame is passed as parent, so finishing the wizard does not call
     * System.exit.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test");
        frame.setVisible(true);
        
        DanasCalibration calib = new DanasCalibration(frame);
        calib.showDialog();
    }
    
    /**
     * Only records the parent and resets the step; no widgets exist until showDialog runs.
     */
    public DanasCalibration(Frame _parent) {
        status = OVERVIEW;
        parent = _parent;
    }
    
    /**
     * Builds the window for the current status and shows it modally, so setVisible blocks the
     * caller until the dialog is hidden or disposed.
     */
    public void showDialog() {
        dialog = new JDialog(parent, "Danas Auto Calibration Tool");
        dialog.setResizable(false);
        dialog.addWindowListener(new WindowListener() {
            public void windowActivated(WindowEvent e) { }

            // windowClosed also fires for the dispose calls made during step changes; those leave
            // status at a step value and are ignored here, so only a real cancel or finish, which
            // sets NONE, reaches this branch.
            public void windowClosed(WindowEvent e) {
                if(status == NONE) {
                    if(parent == null) {
                        System.exit(0);
                    }
                    dialog.setEnabled(false);
            	}
            }

            // The window close box behaves like Cancel: it marks NONE before disposing so
            // windowClosed treats it as the end of the wizard.
            public void windowClosing(WindowEvent e) {
                status = NONE;
                dialog.dispose();
            }

            public void windowDeactivated(WindowEvent e) { }
            public void windowDeiconified(WindowEvent e) { }
            public void windowIconified(WindowEvent e) { }
            public void windowOpened(WindowEvent e) { }
        });
        
        // Content reflects the status at this moment; every later step change rebuilds it through
        // getContent again.
        dialog.getContentPane().add(getContent());
        dialog.setSize(new Dimension(500, 350));
        dialog.setModal(true);
        dialog.setVisible(true);
    }
    
    /**
     * Lays out two rows: the step panel gets all extra vertical space (weighty 1) and the button
     * bar below only stretches horizontally.
     */
    private JPanel getContent() {
        System.out.println("Creating calibration dialog content...");
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(0, 0, 0, 0);
        int pos = 0;
        
        // Adding Step label and widgets
        gc.gridx = 0;
        gc.gridy = pos++;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        panel.add(getStepPanel(status), gc);
        
        // Adding buttons
        gc.gridx = 0;
        gc.gridy = pos++;
        gc.weightx = 1;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        // The button bar is built after the step panel, so its Next handler sees the widgets the
        // step panel just stored in the fields.
        panel.add(getButtonsPanel(), gc);

        System.out.println("Ok, calibration dialog completed...");
        
        return panel;
    }
    
    /**
     * Row 0 holds a separator spanning four columns; row 1 holds Cancel, a spacer with weightx 1
     * that pushes Previous and Next to the right, then Previous and Next.
     */
    private JPanel getButtonsPanel() {
        // Creating buttons panel
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        int pos = 0;
        
        // Adding line to separate buttons panel from widgets panel
        JSeparator line = new JSeparator();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 4;
        gc.weighty = 0;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(line, gc);
        
        // Adding cancel button
        JButton cancel = new JButton(Language.string("Cancel"));
        // Cancel sets NONE before disposing so windowClosed ends the wizard instead of treating
        // the close as a step change.
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                status = NONE;
                dialog.dispose();
            }
        });
        gc.gridx = pos++;
        gc.gridy = 1;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.gridwidth = 1;
        gc.insets = new Insets(10, 10, 10, 10);
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(cancel, gc);
        
        // Adding spacer
        JPanel spacer = new JPanel();
        gc.gridx = pos++;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(spacer, gc);
        
        // Adding previous button
        JButton previous = new JButton("< " + Language.string("Previous"));
        // Previous steps back without any validation or file work; dispose, removeAll, add and
        // setVisible must run in this order so the old widgets are dropped before the rebuilt
        // content is shown.
        previous.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                status--;
                dialog.dispose();
                dialog.getContentPane().removeAll();
                dialog.getContentPane().add(getContent());
                dialog.setVisible(true);
            }
        });
        // Disabling Previous on the first step keeps status from dropping below OVERVIEW through
        // this button.
        if(status == OVERVIEW) {
            previous.setEnabled(false);
        }
        gc.gridx = pos++;
        gc.gridy = 1;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(previous, gc);
        
        // Adding next button
        JButton next = new JButton(Language.string("Next") + " >");
        // Setting next button text
        if(status == RESULT) {
            next.setText(Language.string("Finish"));
        } else if(status == SD_ASK) {
            next.setText(Language.string("Load"));
        } else if(status == SD_SETUP) {
            next.setText(Language.string("Write"));
        }
        // Adding next action
        next.addActionListener(new ActionListener() {
            // Each branch does the work of the current step; any failure returns before status++,
            // so the wizard stays on the same step with its entered values intact. RESULT is
            // handled separately because it ends the wizard instead of advancing.
            public void actionPerformed(ActionEvent e) {
                // Here all the check and calculation code when moving to next status
                if(status == SD_SETUP) {
                    String msg = Language.string("All data in the SD file will be lost! Are you sure you want to write ");
                    // Any answer other than Yes, including closing the confirmation box, aborts
                    // before the file is touched.
                    int ch = JOptionPane.showConfirmDialog(dialog, msg + fileTextField.getText() + "?", "Setup SD", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        		    if(ch != JOptionPane.YES_OPTION) {
        		        return;
        		    }
                    // writeCalib already shows its own error dialog, so a failure here only needs
                    // to stop the step change.
                    try {
                        writeCalib();
                    } catch(Exception ex) {
                        return;
                    }
                } else if(status == SD_ASK) {
                    // readCalib reports its own errors to the user; the exception is only used to
                    // stay on SD_ASK.
                    try {
                        calibration_value = readCalib();
                        System.out.println("Calibration value is " + calibration_value);
                    } catch(Exception ex) {
                        return;
                    }
                } else if(status == ADDITIONAL_DATA_ASK) {
                    // calculateResult puts a user-facing text in its exception message, which is
                    // shown here as is.
                    try {
                        result_value = calculateResult();
                    } catch(Exception ex) {
                        JOptionPane.showMessageDialog(dialog, ex.getMessage(), Language.string("Error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else if(status == INSTRUCTIONS) {
                    try {
                        // checkTurnsValue reports bad input by returning false; it is turned into
                        // an exception so both cases reach the same error message below.
                        if(!checkTurnsValue()) {
                            throw new Exception();
                        }
                    } catch(Exception ex) {
                        String msg1 = Language.string("Turns value is incorrect");
                        String msg2 = Language.string("It should be an integer greater then 0");
                        JOptionPane.showMessageDialog(dialog, msg1 + " (" + turnsField.getText() + ")\n " + msg2 + ".", Language.string("Wrong_number"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else if(status == RESULT) {
                    status = NONE;
                    dialog.dispose();
                    return;
                }
                
                // For example, a successful Write on SD_SETUP (1) moves to INSTRUCTIONS (2) and
                // rebuilds the dialog for that step.
                status++;
                dialog.dispose();
                dialog.getContentPane().removeAll();
                dialog.getContentPane().add(getContent());
                dialog.setVisible(true);
            }
        });
        gc.gridx = pos++;
        gc.gridy = 1;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(next, gc);

        return panel;
    }
    
    /**
     * Returns a fresh panel for the given step; the input widgets it creates are stored in the
     * fields so the Next handler and the calculation can read them after the rebuild.
     */
    private JPanel getStepPanel(int step) {
        System.out.println("Calibration dialog showing step " + step);
        // Creating step panel
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        
        // Creating step describing text area
        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setOpaque(false);
        text.setFont(new Font("Helvetica", Font.PLAIN, 14));
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        
        // Filling the panel depending on the actual status
        switch(step) {
        
            // Overview
            case OVERVIEW:
                String msg1 = Language.string("Welcome to Danas Auto Calibration Tool:");
                String msg2 = Language.string("The following wizard will guide you into your Dasy4 speed calibration");
                String msg3 = Language.string("The_calibration_requires a motorbike with a Dasy4 telemetry installed on");
                String msg4 = Language.string("Click") + " " + Language.string("Next") + " " + Language.string("to begin the calibration process");
                
                // Adding Label
                gc.gridx = 0;
                gc.gridy = 0;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.insets = new Insets(20, 20, 20, 20);
                gc.fill = GridBagConstraints.BOTH;
                panel.add(new JLabel("<html>" + msg1 + "<br><br>" + msg2 + ". " + msg3 + ".<br>" + msg4 + ".</html>"), gc);
                break;
                
        	// SD Setup
            case SD_SETUP:
                String msg5 = Language.string("SDSetup:");
                String msg6 = Language.string("Now, insert your SD and specify the path to your SD data file in the form below");
                
                // Adding Label
                gc.gridx = 0;
                gc.gridy = 0;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.gridwidth = 3;
                gc.insets = new Insets(20, 20, 20, 20);
                gc.fill = GridBagConstraints.BOTH;
                panel.add(new JLabel("<html>" + msg5 + "<br>" + msg6 + ".</html>"), gc);
                
                // Adding label
                gc.gridx = 0;
                gc.gridy = 1;
                gc.weighty = 0;
                gc.weightx = 0;
                gc.gridwidth = 1;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.insets = new Insets(5, 5, 5, 5);
        	JLabel saveFileLabel = new JLabel("    SD File:");
                panel.add(saveFileLabel, gc);
                
                // Adding save file text field
                gc.gridx = 1;
                gc.weightx = 1;
                // Rebuilding makes a new field; copying the old text keeps the path already
                // entered. The first time, the default is the absolute path of the working
                // directory.
                if(fileTextField != null) {
                    fileTextField = new JTextField(fileTextField.getText());
                } else {
                    fileTextField = new JTextField(new File("").getAbsolutePath());
                }
                fileTextField.setEditable(true);
        	fileTextField.setColumns(20);
                panel.add(fileTextField, gc);
                
                // Adding select file button
                gc.gridx = 2;
                selectFileButton = new JButton(Language.string("Browse"));
                selectFileButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JFileChooser fc = new JFileChooser();
                        fc.setCurrentDirectory(new File("."));
                        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        fc.setMultiSelectionEnabled(false);
                        fc.showOpenDialog(dialog);
                        File f = fc.getSelectedFile();
                        try {
                            f.setReadable(true);
                        } catch(Exception ex) { }
                        // The field text changes only when a file was actually chosen; cancelling
                        // the chooser keeps the previous path.
                        if(f != null) {
                            fileTextField.setText(f.getPath());
                        }
                    }
                });
                panel.add(selectFileButton, gc);
                
                // Adding skip button (only for this step)
                JButton skip = new JButton(Language.string("If you already have a SD with the calibration value you can skip this step"));
                // The long label needs a fixed 480-pixel width so it fits the 500-pixel dialog
                // instead of being sized by its text.
                skip.setMinimumSize(new Dimension(480, 25));
                skip.setPreferredSize(new Dimension(480, 25));
                skip.setToolTipText(Language.string("If you already have a SD with the calibration value you can skip this step"));
                skip.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        status++;
                        dialog.dispose();
                        dialog.getContentPane().removeAll();
                        dialog.getContentPane().add(getContent());
                        dialog.setVisible(true);
                    }
                });
                gc.gridx = 0;
                gc.gridy = 2;
                gc.gridwidth = 3;
                gc.weighty = 0;
                gc.weightx = 0;
                gc.fill = GridBagConstraints.NONE;
                panel.add(skip, gc);
                
                // Adding spacer to push things to top
                gc.gridx = 0;
                gc.gridy = 3;
                gc.weighty = 1;
                gc.gridwidth = 3;
                gc.fill = GridBagConstraints.BOTH;
                JPanel setup_spacer = new JPanel();
                setup_spacer.setOpaque(false);
                panel.add(setup_spacer, gc);
                
                break;
               
            // Instructions
            case INSTRUCTIONS:
                String msg7 = Language.string("Insert the SD into the Dasy4 telemetry and turn it on:");
                String msg8 = Language.string("Then make the rear wheel perform a number of complete turns, the more the better (a good number starts from 10).");
                String msg9 = Language.string("You could chalk the starting position to help yourself take note of the exact number of turns.");
                String msg10 = Language.string("When you have finished, wait for the telemetry to write on the SD and then turn it off.");
                String msg11 = Language.string("Write in the field below the exact number of turns you performed.");
                String msg12 = Language.string("Then click") + " " + Language.string("Next") + " " + Language.string("to continue");
                text.append(msg7 + ".\n" + msg8 + ".\n" + msg9 + ".\n" + msg10 + ".\n" + msg11 + ".\n" + msg12 + ".");
                
                gc.gridx = 0;
                gc.gridy = 0;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.gridwidth = 3;
                gc.insets = new Insets(20, 20, 20, 20);
                gc.fill = GridBagConstraints.BOTH;
                panel.add(new JLabel("<html>" + msg7 + "<br>" + msg8 + "<br>" + msg9 + "<br>" + msg10 + "<br>" + msg11 + "<br>" + msg12 + ".</html>"), gc);
                
                // Adding label
                gc.gridx = 0;
                gc.gridy = 1;
                gc.weighty = 0;
                gc.weightx = 1;
                gc.gridwidth = 1;
                gc.anchor = GridBagConstraints.EAST;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.insets = new Insets(5, 5, 5, 5);
        	JLabel turnsLabel = new JLabel(Language.string("     Turns") + ": ");
                panel.add(turnsLabel, gc);
                
                // Adding turns text field
                gc.gridx = 1;
                gc.anchor = GridBagConstraints.WEST;
                gc.fill = GridBagConstraints.NONE;
                // The turn count typed earlier is carried over on each rebuild; the first time the
                // field starts at "10".
                if(turnsField != null) {
                    turnsField = new JTextField(turnsField.getText());
                } else {
                    turnsField = new JTextField("10", 15);
                }
                turnsField.setEditable(true);
        	// setColumns(3) overrides the width of 15 given to the constructor, and the minimum
        	// size keeps the field from collapsing in the layout.
        	turnsField.setColumns(3);
        	turnsField.setMinimumSize(new Dimension(50, 20));
                panel.add(turnsField, gc);
                
                // spacer
                gc.gridx = 0;
                gc.gridy = 2;
                gc.weighty = 1;
                gc.gridwidth = 3;
                gc.fill = GridBagConstraints.BOTH;
                JPanel instructions_spacer = new JPanel();
                instructions_spacer.setOpaque(false);
                panel.add(instructions_spacer, gc);
                break;   
        
            // SD Reading
            case SD_ASK:
                String msg13 = Language.string("SD Reading");
                String msg14 = Language.string("Now we are going to read the data recorded by your telemetry");
                String msg15 = Language.string("Insert your SD again and specify the path to your SD data file in the form below");
                text.append(msg13 + "\n\n" + msg14 + ".\n" + msg15 + ":");
                
                gc.gridx = 0;
                gc.gridy = 0;
                gc.gridwidth = 3;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.insets = new Insets(20, 20, 20, 20);
                gc.fill = GridBagConstraints.BOTH;
                panel.add(new JLabel("<html>" + msg13 + "<br><br>" + msg14 + "<br>" + msg15 + ".</html>"), gc);
                
                // Adding label
                gc.gridx = 0;
                gc.gridy = 1;
                gc.weighty = 0;
                gc.weightx = 0;
                gc.gridwidth = 1;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.insets = new Insets(5, 5, 5, 5);
        	JLabel loadFileLabel = new JLabel("     SD File:");
                panel.add(loadFileLabel, gc);
                
                // Adding load file text field
                gc.gridx = 1;
                gc.weightx = 1;
                // SD_SETUP and SD_ASK share fileTextField, so the path entered during setup
                // reappears here unless the user changes it.
                if(fileTextField != null) {
                    fileTextField = new JTextField(fileTextField.getText());
                } else {
                    fileTextField = new JTextField(new File(".").getAbsolutePath());
                }
                fileTextField.setEditable(true);
        	fileTextField.setColumns(20);
                panel.add(fileTextField, gc);

                // Adding select file button
                gc.gridx = 2;
                selectFileButton = new JButton(Language.string("Browse"));
                selectFileButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JFileChooser fc = new JFileChooser();
                        fc.setCurrentDirectory(new File("."));
                        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        fc.setMultiSelectionEnabled(false);
                        fc.showOpenDialog(dialog);
                        File f = fc.getSelectedFile();
                        try {
                            f.setReadable(true);
                        } catch(Exception ex) { }
                        if(f != null) {
                            fileTextField.setText(f.getPath());
                        }
                    }
                });
                panel.add(selectFileButton, gc);
                
                // Adding spacer to push things to top
                gc.gridx = 0;
                gc.gridy = 2;
                gc.weighty = 1;
                gc.gridwidth = 3;
                gc.fill = GridBagConstraints.BOTH;
                JPanel ask_spacer = new JPanel();
                ask_spacer.setOpaque(false);
                panel.add(ask_spacer, gc);
                break;
                
            // Ask for Pinion and Ring Gear Teeth
            case ADDITIONAL_DATA_ASK:
                String msg16 = Language.string("Additional data are required to calculate how many pinion impulses are given by your motorbike:");
                text.append(msg16 + ".");
                
                gc.gridx = 0;
                gc.gridy = 0;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.gridwidth = 2;
                gc.insets = new Insets(20, 20, 20, 20);
                gc.fill = GridBagConstraints.BOTH;
                panel.add(new JLabel("<html>" + msg16 + ".</html>"), gc);
                
                // Adding pinion teeth label
                gc.gridy = 1;
        	gc.gridx = 0;
        	gc.gridwidth = 1;
        	gc.anchor = GridBagConstraints.WEST;
        	gc.fill = GridBagConstraints.HORIZONTAL;
        	gc.weighty = 0;
        	JLabel vel1PinionLabel = new JLabel(Language.string("Pinion Teeth") + ": ");
        	panel.add(vel1PinionLabel, gc);

        	// Filling pinion field
        	gc.gridx = 1;
        	gc.anchor = GridBagConstraints.CENTER;
                // Both teeth fields default to "1" the first time, so the ratio is 1 until the
                // user edits them.
                if(pinionField != null) {
                    pinionField = new JTextField(pinionField.getText());
                } else {
                    pinionField = new JTextField("1");
                }
        	pinionField.setColumns(5);
        	panel.add(pinionField, gc);

        	// Adding ringgear teeth label
        	gc.gridy = 2;
        	gc.gridx = 0;
        	gc.anchor = GridBagConstraints.WEST;
        	JLabel vel1RingGearLabel = new JLabel(Language.string("Ring Gear Teeth") + ": ");
        	panel.add(vel1RingGearLabel, gc);

        	// Filling ringgear field
        	gc.gridx = 1;
        	gc.anchor = GridBagConstraints.CENTER;
                if(ringGearField != null) {
                    ringGearField = new JTextField(ringGearField.getText());
                } else {
                    ringGearField = new JTextField("1");
                }
        	ringGearField.setColumns(5);
        	panel.add(ringGearField, gc);

        	// Adding spacer to push things to top
                gc.gridx = 0;
                gc.gridy = 3;
                gc.weighty = 1;
                gc.gridwidth = 3;
                gc.fill = GridBagConstraints.BOTH;
                JPanel additional_spacer = new JPanel();
                additional_spacer.setOpaque(false);
                panel.add(additional_spacer, gc);
                break;
                
                
            // Result
            case RESULT:
                String msg17 = Language.string("Result:");
                String msg18 = Language.string("The pinion impulses for your motorbike are");
                text.append(msg17 + "\n\n" + msg18 + " " + result_value);
                
                gc.gridx = 0;
                gc.gridy = 0;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.insets = new Insets(20, 20, 20, 20);
                gc.fill = GridBagConstraints.BOTH;
                panel.add(new JLabel("<html>" + msg17 + "<br><br>" + msg18 + " " + result_value + "</html>"), gc);
        	break;
                
            // Any other step value, such as NONE, leaves the panel empty.
            default:
                text = new JTextArea();
                break;
        } // End switch statement
        
        return panel;
    }
    
    /**
     * Passes only when both checks hold: the file's name is dati.txt, ignoring case, and its first
     * line starts with "$CALIB". For example, DATI.TXT whose first line is "$CALIB..." passes. An
     * empty file yields a null first line and fails, and any I/O error or wrong name is printed
     * and gives false.
     */
    public boolean checkCalib() {
        // Check that this is a calibration file named dati.txt (it should start with $CALIB)
        String str = "";
        try {
            File file = new File(fileTextField.getText());
            RandomAccessFile f = new RandomAccessFile(file, "r");
            f.seek(0);
            str = f.readLine();
            f.close();
            // The name is checked after reading, so the file must exist and be readable even when
            // its name is wrong.
            if(!file.getName().equalsIgnoreCase("dati.txt")) {
                throw new Exception("Invalid file name (should be dati.txt)");
            }
        } catch(Exception ex) {
            System.err.println(ex);
            return false;
        }
        return str != null && str.startsWith("$CALIB");
    }

    
    /**
     * After checkCalib passes, scans lines until the first one that starts with "$IMPULSI" and
     * parses the text between its first and second commas. For example, "$IMPULSI,1234,..." yields
     * 1234.0. A line with no second comma makes indexOf return -1, so substring throws and the
     * error path below runs.
     */
    public double readCalib() throws Exception {
        if(!checkCalib()) {
            JOptionPane.showMessageDialog(dialog, Language.string("This is not a valid calibration file") + "! (" + fileTextField.getText() + ")", Language.string("Wrong file"), JOptionPane.ERROR_MESSAGE);
            throw new Exception("Wrong calib file format!");
        }

        // val stays at -1 when no matching line is found, which is how the check after the loop
        // detects that case.
        double val = -1;
        String str;
        FileLoader loader = null;
        
        try {
            loader = new FileLoader(fileTextField.getText());

            while((str = loader.getNextLine()) != null) {
            	if(str.startsWith("$IMPULSI")) {
                    int start = str.indexOf(",") + 1;
                    String val_str = str.substring(start, str.indexOf(",", start));
                    val = Double.parseDouble(val_str);
                    break;
                }
            } // end while

            loader.close();

            if(val == -1) {	// no $IMPULSI value found
            	throw(new Exception());
            }
        } catch(Exception ex) {
            // The loader is closed on the error path too, then the exception is rethrown so the
            // Next handler stays on SD_ASK.
            if(loader != null) {
                loader.close();
            }
            String msg = Language.string("Unable to load the calibration value from the selected SD file");
            JOptionPane.showMessageDialog(dialog, msg + ": " + fileTextField.getText(), Language.string("Error"), JOptionPane.ERROR_MESSAGE);
            throw(ex);
        }
        
        return val;
    }

    
    /**
     * Opens the file in "rws" mode, so each write reaches the device synchronously and the file is
     * created if missing. It writes "$CALIB" at offset 0 and then truncates the file to those 6
     * bytes, so all earlier content is lost. This leaves exactly the header that checkCalib later
     * looks for.
     */
    public void writeCalib() throws Exception {
        String impos_str = "<not_created>";
        RandomAccessFile f = null;
        
        try {
        	// $CALIB
            impos_str = "$CALIB";
            f = new RandomAccessFile(new File(fileTextField.getText()), "rws");
            f.seek(0);
            f.write(impos_str.getBytes());
            f.setLength(impos_str.getBytes().length);
            f.close();
        } catch(Exception ex) {
            // The file is closed before the error message is shown, then the exception is rethrown
            // to keep the wizard on SD_SETUP.
            if(f != null) { 
            	f.close();
        	}
            JOptionPane.showMessageDialog(dialog, Language.string("Unable to write calib") + " (" + impos_str + ") " + Language.string("on_the_selected_SD") + ": " + fileTextField.getText(), Language.string("Error"), JOptionPane.ERROR_MESSAGE);
            throw(ex);
        }
    }
    
    /**
     * Returns true only for a positive integer. A parse failure and a value of 0 or below are both
     * caught inside, so "0" or "abc" give false, "12" gives true, and no exception actually leaves
     * the method.
     */
    public boolean checkTurnsValue() throws Exception {
        boolean result = false;
        try {
            int turns = Integer.parseInt(turnsField.getText());
            if(turns <= 0) {
                throw new Exception();
            }
            result = true;
        } catch(Exception ex) { }
        return result;
    }

    
    /**
     * Validates turns, ring gear teeth and pinion teeth in that order and throws with a message
     * for the first invalid one. Otherwise it returns calibration_value divided by (turns ×
     * ringgearteeth / pinionteeth), truncated toward zero. For example, calibration 1200, 10
     * turns, 40 ring teeth and 15 pinion teeth give 400 / 15 = 26.67, and 1200 / 26.67 = 45.
     */
    public int calculateResult() throws Exception {
        int turns = 1;
        int ringgearteeth = 1;
        int pinionteeth = 1;
            
        try {
            turns = Integer.parseInt(turnsField.getText());
            if(turns <= 0) {
                throw new Exception();
            }
        } catch(Exception ex) {
            throw new Exception("Invalid Turns number (" + turnsField.getText() + ").\nShould be an integer value greater then 0.");
        }
        
        try {
            ringgearteeth = Integer.parseInt(ringGearField.getText());
            if(ringgearteeth <= 0) {
               throw new Exception(); 
            }
        } catch(Exception ex) {  
            throw new Exception("Invalid Ring Gear Teeth number (" + ringGearField.getText() + ").\nShould be an integer value greater then 0.");
        }
        
        try {
            pinionteeth = Integer.parseInt(pinionField.getText());
            if(pinionteeth <= 0) {
               throw new Exception(); 
            }
        } catch(Exception ex) {  
            throw new Exception("Invalid Pinion Teeth number (" + pinionField.getText() + ").\nShould be an integer value greater then 0.");
        }
        
        // Casting turns to double first makes the product and the division floating-point. In
        // integer math, 400 / 15 would be 26 and the example would give 46 instead of 45.
        return (int) (calibration_value / (((double)turns * ringgearteeth) / pinionteeth));
    }
}
