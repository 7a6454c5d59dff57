package i2m.grafico;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Spettro e ricampionamento con le lunghezze e le posizioni che DanasDataStructure si aspetta. */
class InterpolatoreTest {

	@Test
	void spettroSuPotenzaDiDueSuccessivaConPiccoAlBinGiusto() {
		assertEquals(1024, Interpolatore.Complex.absFFT(new double[1000]).length);
		assertEquals(2048, Interpolatore.Complex.absFFT(new double[1024]).length);
		assertEquals(2, Interpolatore.Complex.absFFT(new double[1]).length);
		// 1024 campioni, 32 periodi: con N=2048 il picco cade nel bin 64, ampiezza 1
		double[] val = new double[1024];
		for (int i = 0; i < val.length; i++)
			val[i] = Math.sin(2 * Math.PI * 32 * i / 1024.0);
		double[] fft = Interpolatore.Complex.absFFT(val);
		int picco = 0;
		for (int i = 0; i < fft.length / 2; i++)
			if (fft[i] > fft[picco])
				picco = i;
		assertEquals(64, picco);
		assertEquals(1.0, fft[64], 1e-9);
		// la media resta nel bin 0
		assertEquals(3.0, Interpolatore.Complex.absFFT(new double[] {3, 3, 3})[0], 1e-9);
	}

	@Test
	void interpolaMoltiplicaICampioniETieneIValoriOriginali() {
		double[] dati = {0, 1.23456, 4, 9, 2};
		double[] out = Interpolatore.Complex.interpola(dati, 4, 3);
		assertEquals(20, out.length);
		for (int k = 0; k < dati.length; k++)
			assertEquals(Math.round(dati[k] * 1000) / 1000.0, out[k * 4], 0);
		// tra 4 e 9 la curva sale senza salti
		for (int j = 9; j < 12; j++)
			assertEquals(true, out[j] > out[j - 1]);
		assertEquals(2, out[19], 0);
		assertArrayEquals(new double[] {0, 1.235, 4, 9, 2}, Interpolatore.Complex.interpola(dati, 1, 3), 0);
	}
}
