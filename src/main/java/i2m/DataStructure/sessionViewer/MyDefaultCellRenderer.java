package i2m.DataStructure.sessionViewer;

/**
 * Renderer of the lap viewer's cells, marking each channel's lowest and highest lap value like
 * the session viewer's renderer.
 */
public class MyDefaultCellRenderer extends MyDefaultCellRendererSess {

	private static final long serialVersionUID = 1L;

	public MyDefaultCellRenderer(boolean isBordered) {
		super(isBordered);
	}
}
