package i2m.DataStructure.danasTable;

/**
 * Renderer of the text cells of the session table that have no column renderer of their own.
 */
class ImposRenderer extends DefaultCellRenderer {

	private static final long serialVersionUID = 1L;

	public ImposRenderer(boolean isBordered) {
		super(isBordered);
	}
}
