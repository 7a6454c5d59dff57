/*
 * Standalone demo. It picks a whole zoom level and a pixel size that fit a fixed
 * latitude/longitude box, requests a satellite image of that area from a static map service, and
 * shows it in a window at twice the 401-pixel target width.
 */
package i2m.Dialog;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class GoogleMapsDemo {

	public static void main(final String[] args) throws IOException {
		final JFrame test = new JFrame("Google Maps");

		URL url = null;

		int larghezzaPixel=401;
			
		final double conversioneGradiRad = Math.PI / 180;

		final double bordoN = 45.083335;
		final double bordoS = 45.08622166666667;
		final double bordoW = 10.301548333333335;
		final double bordoE = 10.315018333333333;

		final double centroH = (bordoE + bordoW) / 2;
		final double centroV = (bordoN + bordoS) / 2;

		System.out.println("centroH=" + centroH + " centroV=" + centroV);

		final double deltaH = Math.abs((bordoW - bordoE)) * 1.1;
		final double deltaV = Math.abs((bordoN - bordoS)) * 1.1;

		System.out.println("deltaH=" + deltaH + " deltaV=" + deltaV + " larghezza=" + larghezzaPixel);

		final double gradiPerPixelH = deltaH / larghezzaPixel;
		// 1.40625 is 360/256, the degrees per pixel at zoom 0. Here deltaH ≈ 0.014817 gives about
		// 3.695e-5 degrees per pixel, a ratio near 38058.
		final double zoomDoubleH = Math.abs(1.40625 / gradiPerPixelH);

		System.out.println("zoomDoubleH=" + zoomDoubleH);
		// The cast truncates log2 ≈ 15.2 to 15, so pixelH below never exceeds larghezzaPixel.
		int zoomIntero = (int) (Math.log(zoomDoubleH) / Math.log(2));
		System.out.println("zoomInteroH=" + zoomIntero);

		// 256 pixels cover 360 degrees at zoom level 0
		int pixelH = (int) (deltaH * (256.0 / 360) * Math.pow(2,
				zoomIntero));
		// Vertical degrees are divided by the cosine of the centre latitude: 73.99 / 0.706 gives
		// pixelV 104, while pixelH is 345.
		int pixelV = (int) (deltaV * (256.0 / 360)
				* Math.pow(2, zoomIntero) / Math.abs(Math.cos(centroV
				* conversioneGradiRad)));

		System.out.println("pixelH=" + pixelH + " pixelV=" + pixelV + " zoom="
				+ zoomIntero);

		// L'indirizzo del servizio di mappe statiche si cambia con -DstaticMapBaseUrl=...
		String imageUrl = System.getProperty("staticMapBaseUrl", "https://maps.googleapis.com/maps/api/staticmap") + "?center="
				+ centroV
				+ ","
				+ centroH
				+ "&zoom="
				+ zoomIntero
				+ "&size="
				+ pixelH + "x" + pixelV + "&scale=4&maptype=satellite";

		System.out.println("S=" + imageUrl);

		url = new URL (imageUrl);
		ImageIcon imageIcon = new ImageIcon(url);
	
		// 401 / 345 ≈ 1.162, so the final height 2 × 1.162 × 104 ≈ 241 keeps the aspect ratio at
		// width 802.
		double fattoreScala = (double) larghezzaPixel / pixelH;
		
		System.out.println("fattoreScala="+ fattoreScala);

		test.add(new JLabel(new ImageIcon(imageIcon.getImage()
				.getScaledInstance(2 * larghezzaPixel,
						(int) (2 * fattoreScala
								* pixelV), Image.SCALE_SMOOTH))));
		
		test.setVisible(true);

		test.pack();

	}

}
