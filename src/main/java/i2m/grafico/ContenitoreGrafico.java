/*
 * Keeps the current modo's per-channel settings in parallel arrays indexed by channel position,
 * and rebuilds every Grafico2D in ricarica from them. The cursor is kept both as an X-axis
 * position and as a time, so it survives a change between time and distance. Data and synchroniser
 * notices are merged by ricaricaDifferita into one rebuild on the event thread. Chart gestures
 * come back through spostaCursore, spostaCursore2, zoom and fineTraslazione. Toolbar actions store
 * their preference, then refresh the controls and rebuild; aggiornandoControlli silences
 * actionPerformed while controls are set from code, and notificando stops this panel's own cursor
 * notice from coming back.
 */
package i2m.grafico;

import i2m.DanasPreferences;
import i2m.DanasPreferences.OpzioniGenerali;
import i2m.Language;
import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.DataStructure.danasDataStructure.ArrayDouble;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasLap;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.DataStructure.sessionViewer.SessionViewer;
import i2m.DataStructure.sessionViewer.SessionViewerGiri;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * The chart panel of the main window. It holds the configuration of the current modo (channels
 * drawn and shown in the info strip, their order, layout and options as DanasPreferences stores
 * them), builds the curves of the selected sessions or laps from DanasDataStructure and draws
 * them in one or more Grafico2D sharing a SincronizzatoreGrafico. The time cursor is exchanged
 * with the map, the video and the dialogs through the SincronizzatoreMappaGraficoVideo, as time
 * in hundredths from the session start (sessions view) or from the lap start plus the lap's time
 * offset (laps view).
 */
public class ContenitoreGrafico extends JPanel implements ChangeListener, ActionListener {

	private static final long serialVersionUID = 1L;

	// viste
	private static final int CURVE = 0;
	/**
	 * The values follow the item order of vistaCB, because vista is assigned its selected index
	 * directly.
	 */
	private static final int XY = 1;
	private static final int ISTOGRAMMA = 2;

	/**
	 * Modi run from 1 to NUMERO_MODI; modoCB item i is modo i+1.
	 */
	private static final int NUMERO_MODI = 10;
	/**
	 * The channel arrays are indexed by channel position from 0 to getNumeroCurve() inclusive.
	 */
	private static final int NUMERO_CANALI = MeasuresUtil.getNumeroCurve() + 1;

	private SincronizzatoreMappaGraficoVideo sincroMultiplo;
	private SincronizzatoreGrafico sincro = new SincronizzatoreGrafico();
	private DanasDataStructure ds = DanasDataStructure.getInstance();

	/**
	 * One-based; the general and per-channel preferences take it as is, the XY and histogram ones
	 * take modoAttuale - 1.
	 */
	private int modoAttuale = 1;
	// letto anche dal thread di analisi: l'array viene sostituito, mai modificato
	private volatile boolean[] canaliInfo = new boolean[NUMERO_CANALI];
	private boolean[] canaliGrafico = new boolean[NUMERO_CANALI];
	/**
	 * Sort key for the drawing order: a lower value is drawn first, see getCanaliOrdinati.
	 */
	private int[] posizioneCanali = new int[NUMERO_CANALI];
	/**
	 * Plot chosen for the channel in the double layout; ricarica clamps it to 0 or 1.
	 */
	private int[] pianoCanali = new int[NUMERO_CANALI];
	private boolean modoSpazio = false;
	private boolean fftMode = false;
	private boolean doppio = false;
	private boolean multi = false;
	private boolean divisi = false;
	private boolean grigliaH = true;
	private boolean grigliaV = true;
	private Color sfondo = Color.black;

	private boolean visualizzazioneSessioni = true;
	private int vista = CURVE;
	/**
	 * -1 matches no axis type, so the first rebuild that has data always fits the X axis to all of
	 * it.
	 */
	private int tipoAsseAttuale = -1;

	// cursori in unita' dell'asse X (tempo o spazio), tempo in centesimi
	private double posizioneCursore = 0;
	/**
	 * Kept alongside posizioneCursore so the cursor can be converted again when the axis unit
	 * changes.
	 */
	private double tempoCursore = 0;
	/**
	 * Separate cursor in frequency units, so turning FFT on and off does not lose the time or
	 * distance cursor.
	 */
	private double cursoreFft = 0;
	private boolean selezioneAttiva = false;
	private double selezioneFine = 0;
	/**
	 * True while this panel writes to sincroMultiplo; stateChanged then ignores the notice it
	 * caused.
	 */
	private boolean notificando = false;
	/**
	 * True while a rebuild is queued on the event thread; further requests only add to
	 * zoomRichiesto.
	 */
	private boolean ricaricaRichiesta = false;
	private boolean zoomRichiesto = false;

	private Vector<Grafico2D> grafici = new Vector<Grafico2D>();
	private JPanel pannelloGrafici = new JPanel(new GridLayout(0, 1));
	private PannelloInfo info = new PannelloInfo();
	/**
	 * Filtered values per "sessionID-ordinal", filled lazily by the info strip and emptied at each
	 * rebuild.
	 */
	private HashMap<String, ArrayDouble> valoriInfo = new HashMap<String, ArrayDouble>();

	/**
	 * True while combos are filled or selected from code, whose action events must not be taken as
	 * user choices.
	 */
	private boolean aggiornandoControlli = false;
	private JComboBox<String> modoCB = new JComboBox<String>();
	private JComboBox<String> visualizzazioneCB = new JComboBox<String>();
	private JComboBox<String> vistaCB = new JComboBox<String>();
	private JComboBox<String> asseCB = new JComboBox<String>();
	private JCheckBox fftCB = new JCheckBox("FFT");
	private JButton canaliB = new JButton();
	private JButton zoomB = new JButton();
	private JToggleButton traslaTB = new JToggleButton();
	private JComboBox<String> splitCB = new JComboBox<String>();
	private JPanel pannelloXY = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
	private JComboBox<String> canaleXCB = new JComboBox<String>();
	private JComboBox<String> canaleYCB = new JComboBox<String>();
	private JComboBox<String> canaleZCB = new JComboBox<String>();
	private JCheckBox monoCB = new JCheckBox();
	private JPanel pannelloIstogramma = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
	private JComboBox<String> canaleIstogrammaCB = new JComboBox<String>();
	private JTextField stepTF = new JTextField(3);
	/**
	 * Channel position for each item of the four channel combos, in the same order.
	 */
	private Vector<Integer> canaliDisponibili = new Vector<Integer>();

	public ContenitoreGrafico(SincronizzatoreMappaGraficoVideo sincro) {
		sincroMultiplo = sincro;
		setLayout(new BorderLayout());

		for (int m = 1; m <= NUMERO_MODI; m++)
			modoCB.addItem(DanasPreferences.getModoName(m));
		visualizzazioneCB.addItem(Language.string("Sessions"));
		visualizzazioneCB.addItem(Language.string("Laps"));
		vistaCB.addItem(Language.string("Curves"));
		vistaCB.addItem("XY");
		vistaCB.addItem(Language.string("Histogram"));
		asseCB.addItem(Language.string("Time"));
		asseCB.addItem(Language.string("Distance"));
		canaliB.setText(Language.string("Channels..."));
		zoomB.setText(Language.string("Zoom all"));
		traslaTB.setText(Language.string("Shift laps"));
		splitCB.addItem(Language.string("Align: off"));
		// Item index 0 means off and index i means split i; the index is stored as the split
		// number.
		for (int i = 1; i <= 9; i++)
			splitCB.addItem(Language.string("Align split") + " " + i);
		monoCB.setText(Language.string("Single colour"));

		JPanel barra = new JPanel(new GridLayout(2, 1));
		JPanel riga1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		JPanel riga2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		barra.add(riga1);
		barra.add(riga2);
		riga1.add(modoCB);
		riga1.add(visualizzazioneCB);
		riga1.add(vistaCB);
		riga1.add(asseCB);
		riga1.add(fftCB);
		riga1.add(canaliB);
		riga2.add(zoomB);
		riga2.add(traslaTB);
		riga2.add(splitCB);
		pannelloXY.add(new JLabel("X"));
		pannelloXY.add(canaleXCB);
		pannelloXY.add(new JLabel("Y"));
		pannelloXY.add(canaleYCB);
		pannelloXY.add(new JLabel(Language.string("Colour")));
		pannelloXY.add(canaleZCB);
		pannelloXY.add(monoCB);
		riga2.add(pannelloXY);
		pannelloIstogramma.add(canaleIstogrammaCB);
		pannelloIstogramma.add(new JLabel(Language.string("Steps")));
		pannelloIstogramma.add(stepTF);
		riga2.add(pannelloIstogramma);

		JPanel nord = new JPanel(new BorderLayout());
		nord.add(barra, BorderLayout.NORTH);
		nord.add(info, BorderLayout.CENTER);
		add(nord, BorderLayout.NORTH);
		add(pannelloGrafici, BorderLayout.CENTER);

		// Listeners are added after the combos are filled, so filling them does not trigger
		// actions.
		JComponent[] controlli = {modoCB, visualizzazioneCB, vistaCB, asseCB, fftCB, canaliB, zoomB, traslaTB, splitCB,
				canaleXCB, canaleYCB, canaleZCB, monoCB, canaleIstogrammaCB, stepTF};
		for (JComponent c : controlli) {
			if (c instanceof JComboBox)
				((JComboBox<?>)c).addActionListener(this);
			else if (c instanceof JTextField)
				((JTextField)c).addActionListener(this);
			else
				((javax.swing.AbstractButton)c).addActionListener(this);
		}

		// caricaModo must run first: aggiornaCanaliDisponibili reads the canaliGrafico and
		// canaliInfo it fills.
		caricaModo();
		aggiornaCanaliDisponibili();
		ds.addChangeListener(this);
		sincroMultiplo.addChangeListener(this);
		// le curve si chiedono alla finestra principale, che a questo punto non ha ancora il grafico
		ricaricaDifferita(true);
	}

	public int getNumCurve() {
		return MeasuresUtil.getNumeroCurve();
	}

	/**
	 * True when channel pos is shown in the info strip. Safe from any thread.
	 */
	public boolean isChannelOnInfo(int pos) {
		// Reads the current array reference; caricaModo replaces the whole array, never its
		// elements.
		return canaliInfo[pos];
	}

	public String getNomeAsse(int pos) {
		return MeasuresUtil.getNomeCanale(pos);
	}

	/**
	 * true when the X axis is distance, false when it is time.
	 */
	public boolean getModoSpazio() {
		return modoSpazio;
	}

	public int getModoAttuale() {
		return modoAttuale;
	}

	/**
	 * Switches to modo: its chart settings and filters, then a REFRESH_ALL to everyone.
	 */
	public void setModoAttuale(int modo) {
		// Assigned before caricaModo, which reads the settings of modoAttuale.
		modoAttuale = modo;
		caricaModo();
		DanasPreferences.aggiornaFiltri(modo);
		ds.setChange(ChangeType.REFRESH_ALL);
		SessionViewer.updateView();
		SessionViewerGiri.updateView();
	}

	public boolean getFftMode() {
		return fftMode;
	}

	/**
	 * true when the spectrum is computed between the two cursors only.
	 */
	public boolean getFftSelezione() {
		return selezioneAttiva;
	}

	public double getFftStart() {
		return posizioneCursore;
	}

	public double getFftStop() {
		return selezioneFine;
	}

	/**
	 * true when the chart shows whole sessions, false for laps.
	 */
	public boolean getVisualizzazioneGrafico() {
		return visualizzazioneSessioni;
	}

	/**
	 * Aligns the translatable selected laps on the reference lap at the split chosen with
	 * DanasDataStructure.setAllienamentoSPlit: each gets the time offset that puts its split at
	 * the same chart time as the reference lap's.
	 */
	public void traslaCurve() {
		// Example: split 2, reference splits 30.0 and 25.0 give 55.0; a lap with 32.0 and 26.0
		// gives 58.0 and gets offset -3.0, so its second split lands at the same chart time. Split
		// 0 (align off), no reference lap, or a split the reference lap does not have leaves the
		// offsets unchanged.
		int split = ds.getAllienamentoSPlit();
		DanasLap riferimento = ds.getDefaultLap();
		if (split <= 0 || riferimento == null || split >= riferimento.getNSplit())
			return;
		double tempoRiferimento = getTempoSplit(riferimento, split);
		if (tempoRiferimento == Double.MAX_VALUE)
			return;
		for (DanasSession s : ds.getSessions()) {
			if (!s.isSelected())
				continue;
			for (DanasLap l : s.getLaps()) {
				// The reference lap itself and laps without this split keep their offset.
				if (l == riferimento || !l.getSelected() || !l.getTraslabile() || split >= l.getNSplit())
					continue;
				double tempo = getTempoSplit(l, split);
				if (tempo != Double.MAX_VALUE)
					l.setOffsetTempo(tempoRiferimento - tempo);
			}
		}
		// false keeps the current zoom.
		ricaricaDifferita(false);
	}

	// tempo dall'inizio del giro al passaggio dello split
	private double getTempoSplit(DanasLap l, int split) {
		// Sums splits 1..split; any split marked Double.MAX_VALUE makes the total MAX_VALUE, which
		// callers treat as unknown.
		double tempo = 0;
		for (int i = 1; i <= split; i++) {
			double settore = l.getSplitTime(i);
			if (settore == Double.MAX_VALUE)
				return Double.MAX_VALUE;
			tempo += settore;
		}
		return tempo;
	}

	/**
	 * Reads the settings of the current modo from the preferences.
	 */
	private void caricaModo() {
		int modo = modoAttuale;
		modoSpazio = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.TEMPO_SPAZIO, modo);
		fftMode = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.FFT, modo);
		doppio = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.DOUBLLE, modo);
		multi = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.MULTI, modo);
		divisi = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.DIVISI, modo);
		grigliaH = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.GRIGLIA_H, modo);
		grigliaV = DanasPreferences.getOpzioniGenerali(OpzioniGenerali.GRIGLIA_V, modo);
		sfondo = new Color(DanasPreferences.getOpzioneSfondo(modo));
		// Filled in a local array and published with one assignment, so a reader on another thread
		// never sees a half-loaded array.
		boolean[] info = new boolean[NUMERO_CANALI];
		for (int i = 0; i < NUMERO_CANALI; i++) {
			canaliGrafico[i] = DanasPreferences.getOpzioniGrafico(1, i, modo);
			info[i] = DanasPreferences.getOpzioniGrafico(2, i, modo);
			pianoCanali[i] = DanasPreferences.getOpzioniComboGrafico(0, i, modo);
			posizioneCanali[i] = DanasPreferences.getPrefPosizioneCanale(i, modo);
		}
		canaliInfo = info;
		// The new modo may use the other axis unit, so the old selection would be in the wrong
		// units.
		selezioneAttiva = false;
		aggiornaControlli();
	}

	private void aggiornaControlli() {
		aggiornandoControlli = true;
		// setSelectedIndex fires actionPerformed, which returns at once while aggiornandoControlli
		// is true.
		modoCB.setSelectedIndex(modoAttuale - 1);
		visualizzazioneCB.setSelectedIndex(visualizzazioneSessioni ? 0 : 1);
		vistaCB.setSelectedIndex(vista);
		asseCB.setSelectedIndex(modoSpazio ? 1 : 0);
		fftCB.setSelected(fftMode);
		traslaTB.setSelected(ds.getModTraslazione());
		// Clamped to the last item so a stored split beyond 9 does not throw.
		splitCB.setSelectedIndex(Math.min(ds.getAllienamentoSPlit(), splitCB.getItemCount() - 1));
		asseCB.setVisible(vista != XY);
		fftCB.setVisible(vista == CURVE);
		traslaTB.setVisible(vista == CURVE && !visualizzazioneSessioni);
		splitCB.setVisible(vista == CURVE && !visualizzazioneSessioni);
		zoomB.setVisible(vista == CURVE);
		pannelloXY.setVisible(vista == XY);
		pannelloIstogramma.setVisible(vista == ISTOGRAMMA);
		int indice = modoAttuale - 1;
		selezionaCanale(canaleXCB, DanasPreferences.getOpzioniCanaleXY(1, indice));
		selezionaCanale(canaleYCB, DanasPreferences.getOpzioniCanaleXY(2, indice));
		selezionaCanale(canaleZCB, DanasPreferences.getOpzioniCanaleXY(3, indice));
		monoCB.setSelected(DanasPreferences.getOpzioniCheckXY(5, indice));
		selezionaCanale(canaleIstogrammaCB, DanasPreferences.getOpzioniCanaleIstogramma(1, indice));
		stepTF.setText(DanasPreferences.getOpzioniStepIstogramma(indice));
		aggiornandoControlli = false;
	}

	private void selezionaCanale(JComboBox<String> cb, int posizione) {
		// A channel that is not in the list leaves the combo's selection as it was.
		int i = canaliDisponibili.indexOf(posizione);
		if (i >= 0)
			cb.setSelectedIndex(i);
	}

	private int getCanaleSelezionato(JComboBox<String> cb) {
		int i = cb.getSelectedIndex();
		// With nothing selected channel position 0 is used.
		return i < 0 ? 0 : canaliDisponibili.get(i);
	}

	/**
	 * Channels offered in the choosers: those recorded in some session, the math channels with a
	 * formula and those already chosen; every channel when nothing is loaded.
	 */
	private void aggiornaCanaliDisponibili() {
		canaliDisponibili.clear();
		for (int i = 0; i < NUMERO_CANALI; i++) {
			ValueType vt = MeasuresUtil.getValueType(i);
			// A channel is offered when nothing is loaded, when the modo draws or shows it, when
			// any session recorded it, or for a math channel whose formula is not "0".
			boolean presente = ds.getNSessions() == 0 || canaliGrafico[i] || canaliInfo[i];
			for (DanasSession s : ds.getSessions())
				presente = presente || s.isCanaleUsato(vt);
			if (vt.ordinal() >= ValueType.MATH_1.ordinal() && vt.ordinal() <= ValueType.MATH_10.ordinal())
				presente = presente || !DanasPreferences.getFormulaMath(vt.ordinal() - ValueType.MATH_1.ordinal(), false).equals("0");
			if (presente)
				canaliDisponibili.add(i);
		}
		// removeAllItems and addItem fire action events, silenced here; aggiornaControlli then
		// reselects the stored channels.
		aggiornandoControlli = true;
		JComboBox<?>[] combo = {canaleXCB, canaleYCB, canaleZCB, canaleIstogrammaCB};
		for (JComboBox<?> cb : combo) {
			@SuppressWarnings("unchecked")
			JComboBox<String> c = (JComboBox<String>)cb;
			c.removeAllItems();
			for (int p : canaliDisponibili)
				c.addItem(getNomeAsse(p));
		}
		aggiornandoControlli = false;
		aggiornaControlli();
	}

	/**
	 * Channels drawn in the chart, in the order of the current modo.
	 */
	private Vector<Integer> getCanaliOrdinati() {
		Vector<Integer> elenco = new Vector<Integer>();
		for (int i = 0; i < NUMERO_CANALI; i++) {
			if (!canaliGrafico[i])
				continue;
			int k = 0;
			// Stable insertion: equal keys go after the ones already placed. Example: keys ch0=2,
			// ch3=0, ch5=2 give the order 3, 0, 5.
			while (k < elenco.size() && posizioneCanali[elenco.get(k)] <= posizioneCanali[i])
				k++;
			elenco.add(k, i);
		}
		return elenco;
	}

	private int getTipoAsse() {
		// FFT overrides the time or distance choice.
		if (fftMode)
			return Grafico2D.FREQUENZA;
		return modoSpazio ? Grafico2D.SPAZIO : Grafico2D.TEMPO;
	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == sincroMultiplo) {
			// Ignored while this panel is the sender or when the synchroniser does not ask the
			// chart to update; otherwise handled on the event thread.
			if (notificando || !sincroMultiplo.getAggionrnaMappaGrafico())
				return;
			final double tempo = sincroMultiplo.getPosizioneCursoreDecimale();
			if (SwingUtilities.isEventDispatchThread())
				seguiCursore(tempo);
			else
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						seguiCursore(tempo);
					}
				});
			return;
		}
		if (e.getSource() == ds) {
			ChangeType c = ds.getChange();
			// Any change other than notes rebuilds; only new or removed data refits the X axis,
			// and changes of data or settings also refresh the channel choosers.
			if (c == ChangeType.NOTES)
				return;
			boolean nuoviDati = c == ChangeType.NEW_DATA || c == ChangeType.REMOVE_DATA || c == ChangeType.REMOVE_SESSION
					|| c == ChangeType.NEW_SETTINGS || c == ChangeType.REFRESH_ALL;
			ricaricaDifferita(c == ChangeType.NEW_DATA || c == ChangeType.REMOVE_DATA);
			if (nuoviDati)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						aggiornaCanaliDisponibili();
					}
				});
		}
	}

	/**
	 * Rebuilds the curves once on the event thread, however many notices arrive before.
	 */
	private synchronized void ricaricaDifferita(boolean zoomTutto) {
		// The zoom request is remembered even when a rebuild is already queued.
		zoomRichiesto = zoomRichiesto || zoomTutto;
		if (ricaricaRichiesta)
			return;
		ricaricaRichiesta = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (ContenitoreGrafico.this) {
					// Cleared before ricarica runs, so a notice arriving during the rebuild queues
					// another one.
					ricaricaRichiesta = false;
				}
				ricarica();
			}
		});
	}

	/**
	 * Builds the plots of the current view from the selected sessions or laps.
	 */
	private void ricarica() {
		valoriInfo.clear();
		// Old plots stop listening to the shared synchroniser before they are discarded.
		for (Grafico2D g : grafici)
			sincro.removeChangeListener(g);
		grafici.clear();
		pannelloGrafici.removeAll();
		int tipoAsse = getTipoAsse();
		if (vista == XY) {
			Grafico2D g = nuovoGrafico();
			int x = getCanaleSelezionato(canaleXCB);
			int y = getCanaleSelezionato(canaleYCB);
			int z = getCanaleSelezionato(canaleZCB);
			g.setCurveXY(ds.getCurvaSelectedLapXY(MeasuresUtil.getValueType(x), MeasuresUtil.getValueType(y), MeasuresUtil.getValueType(z),
					DanasPreferences.getOpzioniCanaleXY(4, modoAttuale - 1), monoCB.isSelected()), getNomeAsse(x), getNomeAsse(y));
		} else if (vista == ISTOGRAMMA) {
			Grafico2D g = nuovoGrafico();
			int canale = getCanaleSelezionato(canaleIstogrammaCB);
			ValueType vt = MeasuresUtil.getValueType(canale);
			// Default 40; text that is not a number is put back to the value used, and values
			// below 1 become 1.
			int step = 40;
			try {
				step = Math.max(1, Integer.parseInt(stepTF.getText().trim()));
			} catch (NumberFormatException ex) {
				stepTF.setText("" + step);
			}
			// The range is ordered whichever cursor is on the left.
			double inizio = Math.min(posizioneCursore, selezioneFine);
			double fine = Math.max(posizioneCursore, selezioneFine);
			Vector<CurvaIstogramma> curve;
			if (visualizzazioneSessioni)
				curve = ds.getCurveSelectedSessionIstogramma(vt, vt, true, 0, 100, false, 0, 0, step, false, inizio, fine, selezioneAttiva);
			else
				curve = ds.getCurveSelectedLapIstogramma(vt, vt, true, 0, 100, false, 0, 0, step, inizio, fine, selezioneAttiva);
			g.setIstogrammi(curve, getNomeAsse(canale));
		} else {
			Vector<Integer> canali = getCanaliOrdinati();
			// One plot per channel in multi layout (at least one), two in double layout, otherwise
			// one.
			int numeroGrafici = multi ? Math.max(1, canali.size()) : (doppio ? 2 : 1);
			Vector<Vector<String>> nomi = new Vector<Vector<String>>();
			Vector<Vector<Vector<Curva>>> curve = new Vector<Vector<Vector<Curva>>>();
			for (int i = 0; i < numeroGrafici; i++) {
				nomi.add(new Vector<String>());
				curve.add(new Vector<Vector<Curva>>());
			}
			for (int k = 0; k < canali.size(); k++) {
				int p = canali.get(k);
				// In multi layout channel k goes to plot k; in double layout to its stored plot,
				// clamped to 0 or 1.
				int piano = multi ? k : (doppio ? Math.min(Math.max(pianoCanali[p], 0), 1) : 0);
				ValueType vt = MeasuresUtil.getValueType(p);
				nomi.get(piano).add(getNomeAsse(p));
				curve.get(piano).add(visualizzazioneSessioni ? ds.getCurvaSelected(vt) : ds.getCurvaSelectedLap(vt));
			}
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int i = 0; i < numeroGrafici; i++) {
				// In the double layout a plot that got no channels is not created.
				if (doppio && curve.get(i).size() == 0 && numeroGrafici > 1)
					continue;
				Grafico2D g = nuovoGrafico();
				g.setCurve(nomi.get(i), curve.get(i), tipoAsse);
				double[] estensione = g.getEstensione();
				if (estensione != null) {
					min = Math.min(min, estensione[0]);
					max = Math.max(max, estensione[1]);
				}
			}
			// At least one plot is always shown, even with no channels.
			if (grafici.size() == 0)
				nuovoGrafico();
			// asse X: tutto il range quando cambia il tipo di asse, arrivano nuovi dati o prima non ce n'erano
			if (min < max && (zoomRichiesto || tipoAsse != tipoAsseAttuale || sincro.getMax() < min || sincro.getMin() > max)) {
				sincro.setMin(min);
				sincro.setMax(max);
				zoomRichiesto = false;
				tipoAsseAttuale = tipoAsse;
			}
			if (fftMode) {
				// In FFT the cursor is kept in frequency units and there is no selection.
				sincro.setPosizioneCursore(cursoreFft);
			} else {
				sincro.setPosizioneCursore(posizioneCursore);
				sincro.setPosizioneCursore2(selezioneFine);
			}
			for (Grafico2D g : grafici)
				g.setCursori(sincro.getPosizioneCursore(), selezioneFine, selezioneAttiva && !fftMode);
		}
		pannelloGrafici.revalidate();
		pannelloGrafici.repaint();
		info.aggiorna();
	}

	private Grafico2D nuovoGrafico() {
		Grafico2D g = new Grafico2D(sincro, this);
		// Laps can be dragged only in the laps view and outside FFT, and only with shifting turned
		// on.
		g.setOpzioni(divisi, grigliaH, grigliaV, sfondo, ds.getModTraslazione() && !visualizzazioneSessioni && !fftMode);
		grafici.add(g);
		pannelloGrafici.add(g);
		return g;
	}

	/**
	 * Reference for converting the cursor: the default session (or lap) when selected, otherwise
	 * the first selected one.
	 */
	private DanasSession getSessioneRiferimento() {
		DanasSession s = ds.getDefaultSession();
		if (s != null && s.isSelected())
			return s;
		return ds.getfirstSessionSelected();
	}

	private DanasLap getGiroRiferimento() {
		DanasLap l = ds.getDefaultLap();
		if (l != null && l.getSelected() && l.getSession().isSelected())
			return l;
		return ds.getfirstLapSelected();
	}

	/**
	 * Time of the cursor for a position on the X axis: hundredths from the session start, or in
	 * the laps view the chart time of the laps (from the lap start, plus the lap's time offset).
	 */
	private double tempoDaPosizione(double posizione) {
		if (visualizzazioneSessioni) {
			DanasSession s = getSessioneRiferimento();
			if (!modoSpazio || s == null)
				return posizione;
			// Distance axis: the session time at that distance, made relative to the telemetry
			// start. With a time axis or no selected session the position already is the time.
			return s.getTimeAtSpazio(posizione, BoundLap.NEAREST) - s.getStartTelemetryTime();
		}
		DanasLap l = getGiroRiferimento();
		if (!modoSpazio || l == null)
			return posizione;
		// The lap-relative distance is moved to session distance with the lap's start distance;
		// the time found is made relative to the lap start and shifted by the lap's offset.
		return l.getSession().getTimeAtSpazio(posizione + l.getDistanzaInizio(), BoundLap.NEAREST) - l.getStart() + l.getOffsetTempo();
	}

	private double posizioneDaTempo(double tempo) {
		if (visualizzazioneSessioni) {
			DanasSession s = getSessioneRiferimento();
			if (!modoSpazio || s == null)
				return tempo;
			return s.getSpazioAtTime(tempo + s.getStartTelemetryTime(), BoundLap.NEAREST);
		}
		DanasLap l = getGiroRiferimento();
		if (!modoSpazio || l == null)
			return tempo;
		// Inverse of tempoDaPosizione: the offset is removed before the lap start is added back.
		return l.getSpazioAtTime(tempo + l.getStart() - l.getOffsetTempo(), BoundLap.NEAREST);
	}

	/**
	 * Moves the cursor to posizione (X units) from the chart: the other plots, the info strip, and
	 * the map, video and dialogs through the shared synchroniser.
	 */
	void spostaCursore(double posizione) {
		sincro.setPosizioneCursore(posizione);
		// In FFT only the frequency cursor moves; the map, video and info strip are not told.
		if (fftMode) {
			cursoreFft = posizione;
			sincro.setAggiornaPosizioneCursore(true);
			return;
		}
		posizioneCursore = posizione;
		tempoCursore = tempoDaPosizione(posizione);
		sincro.setTempoPosizioneCursore(tempoCursore);
		sincro.setAggiornaPosizioneCursore(true);
		// Raised so the notices these calls trigger reach stateChanged and are ignored.
		notificando = true;
		try {
			sincroMultiplo.setGeneratore(sincroMultiplo.GRAFICO);
			sincroMultiplo.setPosizioneCursore(tempoCursore);
			sincroMultiplo.setAggiornaVideo(true);
			sincroMultiplo.setAggionrnaMappaGrafico(true);
			sincroMultiplo.setAggiornaPosizioneCursore(true);
		} finally {
			notificando = false;
		}
		info.aggiorna();
	}

	/**
	 * Second cursor: with the first it bounds the selection used by FFT and histograms.
	 */
	void spostaCursore2(double posizione) {
		// No selection in FFT: the second cursor is ignored.
		if (fftMode)
			return;
		selezioneFine = posizione;
		selezioneAttiva = true;
		sincro.setPosizioneCursore2(posizione);
		sincro.setTempoPosizioneCursore2(tempoDaPosizione(posizione));
		sincro.setAggiornaPosizioneCursore2(true);
	}

	void rimuoviCursore2() {
		if (fftMode)
			return;
		selezioneAttiva = false;
		sincro.rimuoviCursore2();
	}

	private void seguiCursore(double tempo) {
		tempoCursore = tempo;
		posizioneCursore = posizioneDaTempo(tempo);
		// The cursor is drawn only in the curves view outside FFT; the info strip follows it in
		// every view.
		if (vista == CURVE && !fftMode) {
			sincro.setPosizioneCursore(posizioneCursore);
			sincro.setTempoPosizioneCursore(tempo);
			sincro.setAggiornaPosizioneCursore(true);
		}
		info.aggiorna();
	}

	void zoom(double min, double max) {
		// A range of 1e-6 or less, or an inverted one, is ignored.
		if (max - min <= 1e-6)
			return;
		sincro.setMin(min);
		sincro.setMax(max);
		sincro.setAggiornaAsse(true);
	}

	void zoomTutto() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (Grafico2D g : grafici) {
			double[] e = g.getEstensione();
			if (e != null) {
				min = Math.min(min, e[0]);
				max = Math.max(max, e[1]);
			}
		}
		// Without any data min stays above max and nothing changes.
		if (min < max)
			zoom(min, max);
	}

	/**
	 * End of a drag of the translatable laps: the shift becomes part of their time offset.
	 */
	void fineTraslazione() {
		sincro.consolidaOffset();
		// Read after consolidaOffset, so it holds the whole shift of the drag.
		double offset = sincro.getOffesetAttuale();
		for (DanasSession s : ds.getSessions()) {
			if (!s.isSelected())
				continue;
			for (DanasLap l : s.getLaps()) {
				if (l.getSelected() && l.getTraslabile())
					l.setOffsetTempo(l.getOffsetTempo() + offset);
			}
		}
		// The shift now lives in each lap's offset, so the synchroniser's is reset, and the plots
		// rebuild right away.
		sincro.setOffsetAttuale(0);
		ricarica();
	}

	public void actionPerformed(ActionEvent e) {
		if (aggiornandoControlli)
			return;
		Object o = e.getSource();
		int indice = modoAttuale - 1;
		if (o == modoCB) {
			// Only a real change of modo reloads everything.
			if (modoCB.getSelectedIndex() + 1 != modoAttuale)
				setModoAttuale(modoCB.getSelectedIndex() + 1);
			return;
		}
		if (o == visualizzazioneCB || o == asseCB) {
			// Both combos take both values, since either changes what the X axis means.
			visualizzazioneSessioni = visualizzazioneCB.getSelectedIndex() == 0;
			if (o == asseCB) {
				modoSpazio = asseCB.getSelectedIndex() == 1;
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.TEMPO_SPAZIO, modoAttuale, modoSpazio);
			}
			// cambiano le unita' dell'asse X: cursore dal suo tempo, selezione annullata
			selezioneAttiva = false;
			// The cursor keeps its time and gets the position that time has in the new units; the
			// next rebuild fits the axis.
			posizioneCursore = posizioneDaTempo(tempoCursore);
			zoomRichiesto = true;
			sincro.setAggiornaModo(true);
		} else if (o == vistaCB) {
			vista = vistaCB.getSelectedIndex();
		} else if (o == fftCB) {
			fftMode = fftCB.isSelected();
			DanasPreferences.setOpzioniGenerali(OpzioniGenerali.FFT, modoAttuale, fftMode);
		} else if (o == canaliB) {
			// The dialog is modal; on OK it reloads and rebuilds itself, so nothing more is done
			// here.
			new ConfigurazioneDialog().setVisible(true);
			return;
		} else if (o == zoomB) {
			zoomTutto();
			return;
		} else if (o == traslaTB) {
			DanasDataStructure.setModTraslazione(traslaTB.isSelected());
		} else if (o == splitCB) {
			DanasDataStructure.setAllienamentoSPlit(splitCB.getSelectedIndex());
			// traslaCurve queues its own rebuild.
			traslaCurve();
			return;
		} else if (o == canaleXCB || o == canaleYCB || o == canaleZCB) {
			DanasPreferences.setOpzioniCanaleXY(1, indice, getCanaleSelezionato(canaleXCB));
			DanasPreferences.setOpzioniCanaleXY(2, indice, getCanaleSelezionato(canaleYCB));
			DanasPreferences.setOpzioniCanaleXY(3, indice, getCanaleSelezionato(canaleZCB));
		} else if (o == monoCB) {
			DanasPreferences.setOpzioniCheckXY(5, indice, monoCB.isSelected());
		} else if (o == canaleIstogrammaCB) {
			DanasPreferences.setOpzioniCanaleIstogramma(1, indice, getCanaleSelezionato(canaleIstogrammaCB));
		} else if (o == stepTF) {
			DanasPreferences.setOpzioniStepIstogramma(indice, stepTF.getText().trim());
		}
		// Shows or hides the controls of the chosen view, then rebuilds at once.
		aggiornaControlli();
		ricarica();
	}

	/**
	 * Values of the info channels at the cursor, one line per selected session or lap.
	 */
	private class PannelloInfo extends JComponent {

		private static final long serialVersionUID = 1L;
		/**
		 * At most eight lines of 15 pixels each are shown.
		 */
		private static final int RIGHE_MASSIME = 8;
		private Vector<DanasSession> sessioni = new Vector<DanasSession>();
		private Vector<DanasLap> giri = new Vector<DanasLap>();

		/**
		 * In the laps view sessioni and giri are parallel, the session repeated for each selected
		 * lap; in the sessions view giri stays empty and each line has no lap.
		 */
		void aggiorna() {
			sessioni.clear();
			giri.clear();
			boolean[] info = canaliInfo;
			boolean presente = false;
			for (boolean b : info)
				presente = presente || b;
			// With no info channel both lists stay empty and the strip collapses to zero height.
			if (presente) {
				for (DanasSession s : ds.getSessions()) {
					if (!s.isSelected())
						continue;
					if (visualizzazioneSessioni) {
						sessioni.add(s);
						continue;
					}
					for (DanasLap l : s.getLaps()) {
						if (l.getSelected()) {
							sessioni.add(s);
							giri.add(l);
						}
					}
				}
			}
			int righe = Math.min(sessioni.size(), RIGHE_MASSIME);
			// Example: three lines give 3 * 15 + 4 = 49 pixels.
			setPreferredSize(new Dimension(100, righe == 0 ? 0 : righe * 15 + 4));
			revalidate();
			repaint();
		}

		private String getValore(DanasSession s, DanasLap l, ValueType vt) {
			double tempo;
			// Turns the cursor position into session time: distance through the session (plus the
			// lap's start distance), or time plus the telemetry start, or for a lap minus its
			// offset plus its start.
			if (l == null)
				tempo = modoSpazio ? s.getTimeAtSpazio(posizioneCursore, BoundLap.NEAREST) : posizioneCursore + s.getStartTelemetryTime();
			else
				tempo = modoSpazio ? s.getTimeAtSpazio(posizioneCursore + l.getDistanzaInizio(), BoundLap.NEAREST)
						: posizioneCursore - l.getOffsetTempo() + l.getStart();
			// Cached per session and channel until the next rebuild clears valoriInfo.
			String chiave = s.getSessionID() + "-" + vt.ordinal();
			ArrayDouble valori = valoriInfo.get(chiave);
			if (valori == null) {
				valori = s.getAllValueDataFiltrati(vt, true);
				valoriInfo.put(chiave, valori);
			}
			int indice = s.getIndiceAtTime(vt, tempo, BoundLap.NEAREST);
			// "-" when the channel has no data or the time has no sample.
			if (valori == null || indice < 0 || indice >= valori.size())
				return "-";
			return MeasuresUtil.getValorePulito(vt, valori.get(indice));
		}

		protected void paintComponent(Graphics g) {
			g.setColor(sfondo);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(getFont().deriveFont(Font.PLAIN, 11f));
			boolean[] info = canaliInfo;
			int y = 14;
			for (int r = 0; r < Math.min(sessioni.size(), RIGHE_MASSIME); r++) {
				DanasSession s = sessioni.get(r);
				// Lines beyond the laps list, as in the sessions view, get no lap.
				DanasLap l = giri.size() > r ? giri.get(r) : null;
				Color colore = l == null ? s.getColor() : l.getColor();
				g.setColor(colore == null ? Color.gray : colore);
				g.fillRect(4, y - 9, 10, 10);
				String nome = l == null ? "" + s.getSessionID() : s.getSessionID() + "-" + l.getLapID();
				StringBuilder riga = new StringBuilder(nome);
				for (int i = 0; i < info.length; i++) {
					if (info[i]) {
						ValueType vt = MeasuresUtil.getValueType(i);
						riga.append("   ").append(getNomeAsse(i)).append(": ").append(getValore(s, l, vt));
					}
				}
				g.setColor(Color.lightGray);
				g.drawString(riga.toString(), 20, y);
				y += 15;
			}
		}
	}

	/**
	 * Settings of the current modo: layout and grid, and per channel whether it is drawn, shown
	 * in the info strip, in which plot (double layout) and in which order.
	 */
	private class ConfigurazioneDialog extends JDialog implements ActionListener {

		private static final long serialVersionUID = 1L;
		private JRadioButton singoloRB = new JRadioButton(Language.string("Single chart"));
		private JRadioButton doppioRB = new JRadioButton(Language.string("Two charts"));
		private JRadioButton multiRB = new JRadioButton(Language.string("One chart per channel"));
		private JCheckBox divisiCB = new JCheckBox(Language.string("Channels in separate bands"));
		private JCheckBox grigliaHCB = new JCheckBox(Language.string("Horizontal grid"));
		private JCheckBox grigliaVCB = new JCheckBox(Language.string("Vertical grid"));
		private DefaultTableModel modello;
		private JTable tabella;
		private Vector<Integer> righe = new Vector<Integer>();
		private JButton suB = new JButton(Language.string("Up"));
		private JButton giuB = new JButton(Language.string("Down"));
		private JButton okB = new JButton("OK");
		private JButton annullaB = new JButton(Language.string("Cancel"));

		ConfigurazioneDialog() {
			super(SwingUtilities.getWindowAncestor(ContenitoreGrafico.this), DanasPreferences.getModoName(modoAttuale), ModalityType.APPLICATION_MODAL);
			ButtonGroup gruppo = new ButtonGroup();
			gruppo.add(singoloRB);
			gruppo.add(doppioRB);
			gruppo.add(multiRB);
			// Multi takes precedence over double when both are stored as true.
			singoloRB.setSelected(!doppio && !multi);
			doppioRB.setSelected(doppio && !multi);
			multiRB.setSelected(multi);
			divisiCB.setSelected(divisi);
			grigliaHCB.setSelected(grigliaH);
			grigliaVCB.setSelected(grigliaV);

			// Column 3 checked means plot 2 (pianoCanali 1) in the double layout; every column
			// except the name is an editable check box.
			modello = new DefaultTableModel(new Object[] {Language.string("Channel"), Language.string("Chart"), "Info", Language.string("Chart 2")}, 0) {
				private static final long serialVersionUID = 1L;

				public Class<?> getColumnClass(int c) {
					return c == 0 ? String.class : Boolean.class;
				}

				public boolean isCellEditable(int r, int c) {
					return c > 0;
				}
			};
			// righe nell'ordine attuale dei canali
			for (int p : canaliDisponibili) {
				int k = 0;
				while (k < righe.size() && posizioneCanali[righe.get(k)] <= posizioneCanali[p])
					k++;
				// righe gives the channel position of each table row; the Up and Down buttons move
				// both together.
				righe.add(k, p);
			}
			for (int p : righe)
				modello.addRow(new Object[] {getNomeAsse(p), canaliGrafico[p], canaliInfo[p], pianoCanali[p] == 1});
			tabella = new JTable(modello);
			tabella.getColumnModel().getColumn(0).setPreferredWidth(180);

			JPanel opzioni = new JPanel(new GridLayout(0, 1));
			opzioni.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			opzioni.add(singoloRB);
			opzioni.add(doppioRB);
			opzioni.add(multiRB);
			opzioni.add(divisiCB);
			opzioni.add(grigliaHCB);
			opzioni.add(grigliaVCB);
			JPanel pulsanti = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			pulsanti.add(suB);
			pulsanti.add(giuB);
			pulsanti.add(okB);
			pulsanti.add(annullaB);
			suB.addActionListener(this);
			giuB.addActionListener(this);
			okB.addActionListener(this);
			annullaB.addActionListener(this);
			getContentPane().add(opzioni, BorderLayout.NORTH);
			getContentPane().add(new JScrollPane(tabella), BorderLayout.CENTER);
			getContentPane().add(pulsanti, BorderLayout.SOUTH);
			setSize(460, 520);
			setLocationRelativeTo(ContenitoreGrafico.this);
		}

		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			int r = tabella.getSelectedRow();
			// Up needs a selected row other than the first, Down one other than the last.
			if ((o == suB && r > 0) || (o == giuB && r >= 0 && r < righe.size() - 1)) {
				int altra = o == suB ? r - 1 : r + 1;
				modello.moveRow(r, r, altra);
				righe.add(altra, righe.remove(r));
				tabella.setRowSelectionInterval(altra, altra);
			} else if (o == okB) {
				// Commits a check box still being edited, which would otherwise be lost.
				if (tabella.isEditing())
					tabella.getCellEditor().stopCellEditing();
				int modo = modoAttuale;
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.SINGLE, modo, singoloRB.isSelected());
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.DOUBLLE, modo, doppioRB.isSelected());
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.MULTI, modo, multiRB.isSelected());
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.DIVISI, modo, divisiCB.isSelected());
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.GRIGLIA_H, modo, grigliaHCB.isSelected());
				DanasPreferences.setOpzioniGenerali(OpzioniGenerali.GRIGLIA_V, modo, grigliaVCB.isSelected());
				for (int i = 0; i < righe.size(); i++) {
					int p = righe.get(i);
					DanasPreferences.setOpzioniGrafico(1, p, modo, (Boolean)modello.getValueAt(i, 1));
					DanasPreferences.setOpzioniGrafico(2, p, modo, (Boolean)modello.getValueAt(i, 2));
					DanasPreferences.setOpzioniComboGrafico(0, p, modo, (Boolean)modello.getValueAt(i, 3) ? 1 : 0);
					// The row index becomes the channel's new position, so the table order becomes
					// the drawing order.
					DanasPreferences.setPrefPosizioneCanale(p, i, modo);
				}
				// Reloads the modo from the stored preferences, then rebuilds the plots and
				// refreshes both session viewers.
				caricaModo();
				ricarica();
				SessionViewer.updateView();
				SessionViewerGiri.updateView();
				dispose();
			} else if (o == annullaB) {
				dispose();
			}
		}
	}
}
