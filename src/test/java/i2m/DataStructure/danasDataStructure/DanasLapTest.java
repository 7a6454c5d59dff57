/*
 * Builds one DanasLap directly. A lap from 1000 to 2250.5 hundredths has a duration of 12505 ms.
 * Each sector runs from the previous split, or from the lap start, to the next split, and the last
 * sector ends at the finish.
 */
package i2m.DataStructure.danasDataStructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import org.junit.jupiter.api.Test;

/** Tempi di giro e di settore: in centesimi, durate in millisecondi, split mancanti. */
class DanasLapTest {

	@Test
	void settoriDagliSplitFinoAlTraguardo() {
		DanasLap giro = new DanasLap(new DanasSession(), 1000, 2250.5, Color.red, 1, true);
		assertEquals(12505, giro.getDuration());
		assertEquals(0, giro.getNSplit());

		// Two splits make three sectors. Sector 1 is 1400 - 1000 = 400. A null split makes both
		// sectors next to it report Double.MAX_VALUE.
		giro.addSplit(1400.0);
		giro.addSplit(null);
		assertEquals(3, giro.getNSplit());
		assertEquals(400, giro.getSplitTime(1));
		assertEquals(Double.MAX_VALUE, giro.getSplitTime(2));
		assertEquals(Double.MAX_VALUE, giro.getSplitTime(3));
		assertNull(giro.getTempiSplit().get(1));

		giro.removeAllSplit();
		giro.addSplit(1400.0);
		giro.addSplit(1900.0);
		assertEquals(500, giro.getSplitTime(2));
		// The last sector runs from the split at 1900 to the end at 2250.5, which is 350.5.
		assertEquals(350.5, giro.getSplitTime(3), 1e-9);
	}
}
