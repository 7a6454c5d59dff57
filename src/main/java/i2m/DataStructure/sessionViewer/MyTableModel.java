package i2m.DataStructure.sessionViewer;

/**
 * Model of the lap viewer's tables; same rules as the session viewer's model, with one row
 * per lap.
 */
public class MyTableModel extends MyTableModelSess {

	private static final long serialVersionUID = 1L;

	public MyTableModel() {
		super();
	}
}
