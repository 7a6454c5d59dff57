package i2m.DataStructure.danasTable;
class ColorEditorLap extends javax.swing.DefaultCellEditor { ColorEditorLap() { super(new javax.swing.JTextField()); } }
