package i2m.DataStructure.danasDataStructure;

import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ChangeType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.DataType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Un giro di una sessione. Inizio, fine, split e offsetTempo sono tempi di sessione in centesimi;
 * getDuration() e' in millisecondi; le distanze sono in metri.
 */
public class DanasLap {

	private DanasSession session;
	private double start;
	private double end;
	private Color color;
	private int lapID;
	private boolean selected;
	private boolean traslabile = false;
	private double offsetTempo = 0;

	// tempi assoluti degli split; null se lo split manca nel giro
	private Vector<Double> split = new Vector<Double>();

	// distanza dall'inizio del giro, un valore ogni session.getRisoluzioneTemporale() centesimi
	private List<Double> valoriSpazio = new ArrayList<Double>();
	private double distanzaInizio = 0;

	private double[][] GenericValueAnalisys = new double[ValueType.values().length][3];
	private boolean[] canaliAnalizzati = new boolean[ValueType.values().length];
	private double percentualeGasAperto = 0;

	public DanasLap(DanasSession s, double start, double end, Color c, int lapID, boolean selected) {
		this.session = s;
		this.start = start;
		this.end = end;
		this.color = c;
		this.lapID = lapID;
		this.selected = selected;
	}

	public DanasSession getSession() {
		return session;
	}

	public int getLapID() {
		return lapID;
	}

	public double getStart() {
		return start;
	}

	public double getEnd() {
		return end;
	}

	/** Durata in millisecondi. */
	public long getDuration() {
		return Math.round((end - start) * 10);
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		DanasDataStructure.getInstance().setChange(selected ? ChangeType.SEL_LAP : ChangeType.DESEL_LAP, getNome());
	}

	/** Cambia la selezione senza notifiche. */
	public void setSelected2(boolean selected) {
		this.selected = selected;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		DanasDataStructure.getInstance().setChange(ChangeType.LAP_COLOR, getNome());
	}

	private String getNome() {
		return session.getSessionID() + "-" + lapID;
	}

	public boolean getTraslabile() {
		return traslabile;
	}

	public void setTraslabile(boolean traslabile) {
		this.traslabile = traslabile;
	}

	public double getOffsetTempo() {
		return offsetTempo;
	}

	public void setOffsetTempo(double offsetTempo) {
		this.offsetTempo = offsetTempo;
	}

	public void addSplit(Double tempo) {
		split.add(tempo);
	}

	public void removeAllSplit() {
		split.clear();
	}

	/** Numero di settori: 0 senza split, altrimenti split + 1 (l'ultimo arriva al traguardo). */
	public int getNSplit() {
		return split.isEmpty() ? 0 : split.size() + 1;
	}

	private Double getLimiteSettore(int i) {
		if (i == 0)
			return start;
		if (i > split.size())
			return end;
		return split.get(i - 1);
	}

	/** Tempo del settore i (da 1) in centesimi; MAX_VALUE se uno dei due split manca. */
	public double getSplitTime(int i) {
		Double da = getLimiteSettore(i - 1);
		Double a = getLimiteSettore(i);
		if (da == null || a == null)
			return Double.MAX_VALUE;
		return a - da;
	}

	/** I tempi dei settori in centesimi, null per un settore incompleto. */
	public Vector<Double> getTempiSplit() {
		Vector<Double> tempi = new Vector<Double>();
		for (int i = 1; i <= getNSplit(); i++) {
			double t = getSplitTime(i);
			tempi.add(t == Double.MAX_VALUE ? null : t);
		}
		return tempi;
	}

	public List<Double> getValoriSpazio() {
		return valoriSpazio;
	}

	public double getDistanzaInizio() {
		return distanzaInizio;
	}

	/** Ricalcola le distanze dall'inizio del giro dai valori di spazio della sessione. */
	public void calcolaTempiDistanze() {
		double risoluzione = session.getRisoluzioneTemporale();
		distanzaInizio = session.getSpazioAtTime(start, BoundLap.NEAREST);
		List<Double> valori = new ArrayList<Double>();
		int n = (int) Math.round((end - start) / risoluzione);
		for (int i = 0; i <= n; i++)
			valori.add(session.getSpazioAtTime(start + i * risoluzione, BoundLap.NEAREST) - distanzaInizio);
		valoriSpazio = valori;
	}

	public double getSpazioAtTime(double time, BoundLap t) {
		if (valoriSpazio.isEmpty())
			return 0;
		double indice = (time - start) / session.getRisoluzioneTemporale();
		int i;
		if (t == BoundLap.NEXT)
			i = (int) Math.ceil(indice);
		else if (t == BoundLap.PREVIOUS)
			i = (int) Math.floor(indice);
		else
			i = (int) Math.round(indice);
		i = Math.max(0, Math.min(valoriSpazio.size() - 1, i));
		return valoriSpazio.get(i);
	}

	/** Tempo dall'inizio del giro (centesimi) al quale si e' percorsa la distanza data. */
	private double getTempoAtSpazio(double spazio) {
		for (int i = 0; i < valoriSpazio.size(); i++)
			if (valoriSpazio.get(i) >= spazio)
				return i * session.getRisoluzioneTemporale();
		return end - start;
	}

	public double getDistanceCovered(DataType t) {
		if (t == DataType.GPS) {
			double distanza = 0;
			int inizio = session.getIndiceAtTime(ValueType.LAT, start, BoundLap.NEXT);
			int fine = session.getIndiceAtTime(ValueType.LAT, end, BoundLap.PREVIOUS);
			for (int i = Math.max(inizio, 0) + 1; i <= fine; i++)
				distanza += session.calculateDistanceGPS(session.getPointAtIndex(i - 1), session.getPointAtIndex(i));
			return distanza;
		}
		if (valoriSpazio.isEmpty())
			return 0;
		return valoriSpazio.get(valoriSpazio.size() - 1);
	}

	/** Distanza dall'inizio del giro allo split i (da 1); l'ultimo settore finisce al traguardo. */
	public double getDistanceSplit(int i) {
		Double t = getLimiteSettore(i);
		if (t == null)
			return Double.NaN;
		return getSpazioAtTime(t, BoundLap.NEAREST);
	}

	public boolean isGpsPresent() {
		return session.getFrequenzaCanale(ValueType.LAT) != 0 && session.getDimensioneCanale(ValueType.LAT) > 0;
	}

	/**
	 * Riscala le distanze, a tratti lineari, perche' agli split e al traguardo valgano quelle del
	 * giro di riferimento, partendo da quelle della sessione; con un numero di split diverso riscala solo sul totale.
	 */
	public void normalizzaDistanze(Vector<Double> riferimento) {
		calcolaTempiDistanze();
		if (valoriSpazio.isEmpty() || riferimento.isEmpty())
			return;
		int n = getNSplit();
		double[] propri;
		double[] obiettivo;
		boolean completi = n == riferimento.size();
		for (int i = 1; completi && i <= n; i++)
			completi = !Double.isNaN(getDistanceSplit(i)) && riferimento.get(i - 1) != null;
		if (completi) {
			propri = new double[n];
			obiettivo = new double[n];
			for (int i = 1; i <= n; i++) {
				propri[i - 1] = getDistanceSplit(i);
				obiettivo[i - 1] = riferimento.get(i - 1);
			}
		} else {
			propri = new double[]{valoriSpazio.get(valoriSpazio.size() - 1)};
			obiettivo = new double[]{riferimento.get(riferimento.size() - 1)};
		}
		List<Double> valori = new ArrayList<Double>(valoriSpazio.size());
		for (double d : valoriSpazio) {
			int k = 0;
			while (k < propri.length - 1 && d > propri[k])
				k++;
			double da = k == 0 ? 0 : propri[k - 1];
			double daObiettivo = k == 0 ? 0 : obiettivo[k - 1];
			double tratto = propri[k] - da;
			double scala = tratto > 0 ? (obiettivo[k] - daObiettivo) / tratto : 1;
			valori.add(daObiettivo + (d - da) * scala);
		}
		valoriSpazio = valori;
	}

	/**
	 * Scrive nel canale DELAY, per i punti del giro, il distacco in secondi dal giro di
	 * riferimento alla stessa distanza (0 per il riferimento stesso).
	 */
	public void calcolaRitardi() {
		DanasLap riferimento = DanasDataStructure.getInstance().getDefaultLap();
		if (riferimento == null)
			return;
		if (valoriSpazio.isEmpty())
			calcolaTempiDistanze();
		if (riferimento.getValoriSpazio().isEmpty())
			riferimento.calcolaTempiDistanze();
		int inizio = Math.max(0, session.getIndiceAtTime(ValueType.DELAY, start, BoundLap.NEXT));
		int fine = session.getIndiceAtTime(ValueType.DELAY, end, BoundLap.PREVIOUS);
		for (int i = inizio; i <= fine; i++) {
			double ritardo = 0;
			if (riferimento != this) {
				double t = session.getTimeAtIndex(ValueType.DELAY, i) - start;
				double tempoRiferimento = riferimento.getTempoAtSpazio(getSpazioAtTime(t + start, BoundLap.NEAREST));
				ritardo = (t - tempoRiferimento) / 100.0;
			}
			session.scriviRitardo(ritardo, i);
		}
	}

	public double[][] getGenericValueAnalisys() {
		return GenericValueAnalisys;
	}

	public void setGenericValueAnalisys(double[][] genericValueAnalisys) {
		GenericValueAnalisys = genericValueAnalisys;
	}

	public double getMaxGenericData(ValueType t) {
		return GenericValueAnalisys[t.ordinal()][0];
	}

	public double getMinGenericData(ValueType t) {
		return GenericValueAnalisys[t.ordinal()][1];
	}

	public double getAvgGenericData(ValueType t) {
		return GenericValueAnalisys[t.ordinal()][2];
	}

	public void azzeraCanaliAnalizzati() {
		for (int i = 0; i < canaliAnalizzati.length; i++)
			canaliAnalizzati[i] = false;
	}

	public boolean isCanaleAnalizzato(ValueType val) {
		return canaliAnalizzati[val.ordinal()];
	}

	public void setCanaleAnalizzato(ValueType val) {
		canaliAnalizzati[val.ordinal()] = true;
	}

	public void setPercentualeGasAperto(double percentuale) {
		percentualeGasAperto = percentuale;
	}

	/** Come DanasSession: serve un aggiornamento se un canale e' mostrato ma non analizzato o viceversa. */
	public boolean isAggiornamentoAnalisiRichiesto(boolean analizzaAn1) {
		i2m.grafico.ContenitoreGrafico grafico = DanasDataStructure.getInstance().getMainFrame().getContenitoreGrafico();
		for (ValueType t : ValueType.values()) {
			if (t == ValueType.SIM1 || t == ValueType.SIM2)
				continue;
			boolean mostrato = grafico.isChannelOnInfo(i2m.DataStructure.danasUtils.MeasuresUtil.getPositionType(t));
			if (mostrato != isCanaleAnalizzato(t))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "Lap " + getNome() + " start=" + start + " end=" + end;
	}
}
