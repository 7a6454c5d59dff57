/*
 * Checks two MeasuresUtil helpers. estraiParametriFrizione must read all ten numbers even when the
 * closing parenthesis is missing, leaving the eleventh slot at 0. fitAnalog is called with the
 * boolean set to true.
 */
package i2m.DataStructure.danasUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Formula della frizione e scala dei canali derivati. */
class MeasuresUtilTest {

	@Test
	void laFormulaConDieciNumeriLiLeggeTutti() {
		assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0},
				MeasuresUtil.estraiParametriFrizione("FRIZIONE(1,2,3,4,5,6,7,8,9,10"), 1e-9);
	}

	@Test
	void laDerivataConMinimoSopraIlMassimoNonHaScostamento() {
		// With arguments 5 and 0, a raw 0 gives 0 and a raw 1023 gives -5, so there is no offset.
		assertEquals(0.0, MeasuresUtil.fitAnalog(0, 5, 0, true), 1e-9);
		assertEquals(-5.0, MeasuresUtil.fitAnalog(1023, 5, 0, true), 1e-9);
	}
}
