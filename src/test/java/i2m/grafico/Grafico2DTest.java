package i2m.grafico;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Tempi in centesimi scritti come m:ss.cc, come li mostra l'elenco dei giri manuali. */
class Grafico2DTest {

	@Test
	void tempoInMinutiSecondiCentesimi() {
		assertEquals("1:23.50", Grafico2D.stampaSpazioTempo(8350, Grafico2D.TEMPO));
		assertEquals("0:00.00", Grafico2D.stampaSpazioTempo(0, Grafico2D.TEMPO));
		assertEquals("12:05.07", Grafico2D.stampaSpazioTempo(72507.4, Grafico2D.TEMPO));
		assertEquals("-0:01.50", Grafico2D.stampaSpazioTempo(-150, Grafico2D.TEMPO));
		assertEquals("1257", Grafico2D.stampaSpazioTempo(1256.9, Grafico2D.SPAZIO));
	}
}
