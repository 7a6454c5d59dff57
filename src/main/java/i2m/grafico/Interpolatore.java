package i2m.grafico;

/**
 * Numeric helpers of the charts: resampling of analog channels and magnitude spectra.
 */
public class Interpolatore {

	/**
	 * Static routines over real sample arrays. The spectrum is computed with a radix-2 transform
	 * on the real and imaginary parts kept in two arrays.
	 */
	public static class Complex {

		/**
		 * Resamples dati at fattore times its rate. The result has dati.length*fattore values and
		 * out[k*fattore] equals dati[k]; the values in between follow a cubic through the
		 * neighbouring samples (Catmull-Rom), so the curve and its derivative stay continuous.
		 * After the last sample the value is held. Every value is rounded to decimali decimals.
		 */
		public static double[] interpola(double[] dati, double fattore, int decimali) {
			int f = (int)Math.round(fattore);
			if (f < 1)
				f = 1;
			int n = dati.length;
			double[] out = new double[n * f];
			double scala = Math.pow(10, decimali);
			if (f == 1) {
				for (int i = 0; i < n; i++)
					out[i] = Math.round(dati[i] * scala) / scala;
				return out;
			}
			for (int k = 0; k < n; k++) {
				double p0 = dati[Math.max(k - 1, 0)];
				double p1 = dati[k];
				double p2 = dati[Math.min(k + 1, n - 1)];
				double p3 = dati[Math.min(k + 2, n - 1)];
				for (int j = 0; j < f; j++) {
					double v;
					if (k == n - 1) {
						v = p1;
					} else {
						double u = (double)j / f;
						v = 0.5 * ((2 * p1) + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u
								+ (-p0 + 3 * p1 - 3 * p2 + p3) * u * u * u);
					}
					out[k * f + j] = Math.round(v * scala) / scala;
				}
			}
			return out;
		}

		/**
		 * Amplitude spectrum of val. The samples are zero-padded to N = 2*Integer.highestOneBit(n)
		 * points (1000 gives 1024, 1024 gives 2048) and the result holds N values: bin i stands for
		 * the frequency i*fs/N. The values are in the units of the channel: |X_0|/n for the mean
		 * and 2|X_i|/n for the other bins.
		 */
		public static double[] absFFT(double[] val) {
			int n = val.length;
			int numeroPunti = 2 * Integer.highestOneBit(Math.max(n, 1));
			double[] re = new double[numeroPunti];
			double[] im = new double[numeroPunti];
			for (int i = 0; i < n; i++)
				re[i] = val[i];
			fft(re, im);
			double[] out = new double[numeroPunti];
			for (int i = 0; i < numeroPunti; i++) {
				double modulo = Math.sqrt(re[i] * re[i] + im[i] * im[i]);
				out[i] = (i == 0 ? modulo : 2 * modulo) / Math.max(n, 1);
			}
			return out;
		}

		// Trasformata in place, lunghezza potenza di 2
		private static void fft(double[] re, double[] im) {
			int n = re.length;
			for (int i = 1, j = 0; i < n; i++) {
				int bit = n >> 1;
				for (; (j & bit) != 0; bit >>= 1)
					j ^= bit;
				j ^= bit;
				if (i < j) {
					double t = re[i];
					re[i] = re[j];
					re[j] = t;
					t = im[i];
					im[i] = im[j];
					im[j] = t;
				}
			}
			for (int lunghezza = 2; lunghezza <= n; lunghezza <<= 1) {
				double angolo = -2 * Math.PI / lunghezza;
				double wRe = Math.cos(angolo);
				double wIm = Math.sin(angolo);
				for (int i = 0; i < n; i += lunghezza) {
					double curRe = 1;
					double curIm = 0;
					for (int k = 0; k < lunghezza / 2; k++) {
						int a = i + k;
						int b = i + k + lunghezza / 2;
						double vRe = re[b] * curRe - im[b] * curIm;
						double vIm = re[b] * curIm + im[b] * curRe;
						re[b] = re[a] - vRe;
						im[b] = im[a] - vIm;
						re[a] += vRe;
						im[a] += vIm;
						double nRe = curRe * wRe - curIm * wIm;
						curIm = curRe * wIm + curIm * wRe;
						curRe = nRe;
					}
				}
			}
		}
	}
}
