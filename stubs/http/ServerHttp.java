/*
 * STAND-IN, not part of the program: a plain local HTTP server that replaces the outside update
 * server and the outside static map service the program calls.
 *
 *  - Any path is served as a file from the folder given on the command line (the version file
 *    DanasProJvm/versioneProJvm.txt, DanasProJvm/DanasPro-1.0-SNAPSHOT.jar, versionePro.txt,
 *    DanasPro.jar, language.en, ...). A missing file gives 404.
 *  - A path ending in "staticmap" answers with a PNG of (width*scale) x (height*scale) pixels,
 *    taken from the request's size=WxH and scale=N. The picture is computed from the request:
 *    center=lat,lon and zoom give each pixel's coordinates (Web Mercator, 256-pixel tiles), the
 *    ground is a checkerboard of cells aligned to round degree values, with labelled grid lines,
 *    a cross at the centre and the request written in a corner. No real imagery.
 *
 * Start (JDK 11 or later, no build needed):
 *     java stubs/http/ServerHttp.java <folder> [port]
 * port 0 takes a free port. The first line printed is "listening on http://127.0.0.1:<port>/";
 * then one line per request. Point the program at it with
 *     -DupdateBaseUrl=http://127.0.0.1:<port>/  -DstaticMapBaseUrl=http://127.0.0.1:<port>/staticmap
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServerHttp {

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		if (args.length < 1) {
			System.err.println("usage: java stubs/http/ServerHttp.java <folder> [port]");
			System.exit(2);
		}
		final Path cartella = Paths.get(args[0]).toAbsolutePath().normalize();
		int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", scambio -> {
			try {
				rispondi(scambio, cartella);
			} catch (RuntimeException e) {
				e.printStackTrace();
				invia(scambio, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + cartella);
		System.out.flush();
	}

	private static void rispondi(HttpExchange scambio, Path cartella) throws IOException {
		String percorso = scambio.getRequestURI().getPath();
		if (percorso.endsWith("staticmap")) {
			Map<String, String> parametri = parametri(scambio.getRequestURI().getRawQuery());
			byte[] png = mappa(parametri);
			log(scambio, 200);
			invia(scambio, 200, "image/png", png);
			return;
		}
		Path file = cartella.resolve(percorso.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(cartella) || !Files.isRegularFile(file)) {
			log(scambio, 404);
			invia(scambio, 404, "text/plain", ("not found: " + percorso).getBytes(StandardCharsets.UTF_8));
			return;
		}
		log(scambio, 200);
		invia(scambio, 200, "application/octet-stream", Files.readAllBytes(file));
	}

	private static void log(HttpExchange scambio, int codice) {
		System.out.println(scambio.getRequestMethod() + " " + scambio.getRequestURI() + " " + codice);
		System.out.flush();
	}

	private static void invia(HttpExchange scambio, int codice, String tipo, byte[] corpo) throws IOException {
		scambio.getResponseHeaders().set("Content-Type", tipo);
		boolean head = "HEAD".equals(scambio.getRequestMethod());
		scambio.sendResponseHeaders(codice, head ? -1 : corpo.length);
		try (OutputStream out = scambio.getResponseBody()) {
			if (!head)
				out.write(corpo);
		}
	}

	private static Map<String, String> parametri(String query) {
		Map<String, String> m = new HashMap<>();
		if (query == null)
			return m;
		for (String coppia : query.split("&")) {
			int i = coppia.indexOf('=');
			if (i > 0)
				m.put(coppia.substring(0, i), URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The picture for a static map request: size, scale, center and zoom come from the request. */
	static byte[] mappa(Map<String, String> p) throws IOException {
		String[] dim = p.getOrDefault("size", "256x256").split("x");
		int scala = Integer.parseInt(p.getOrDefault("scale", "1"));
		int w = Integer.parseInt(dim[0]) * scala;
		int h = Integer.parseInt(dim[1]) * scala;
		String[] centro = p.getOrDefault("center", "0,0").split(",");
		double lat = Double.parseDouble(centro[0]);
		double lon = Double.parseDouble(centro[1]);
		int zoom = Integer.parseInt(p.getOrDefault("zoom", "0"));

		// pixels of the whole world at this zoom and scale; centre in world pixels
		double mondo = 256.0 * Math.pow(2, zoom) * scala;
		double cx = (lon + 180) / 360 * mondo;
		double cy = yMondo(lat) * mondo;
		double x0 = cx - w / 2.0;
		double y0 = cy - h / 2.0;

		// grid step: a round number of degrees giving a few cells across the shorter side
		double span = Math.min(w, h) / mondo * 360;
		double passo = Math.pow(10, Math.floor(Math.log10(span / 2)));
		if (span / passo > 10)
			passo *= 2;

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		double[] latRiga = new double[h];
		for (int j = 0; j < h; j++)
			latRiga[j] = latDaY((y0 + j + 0.5) / mondo);
		for (int i = 0; i < w; i++) {
			double lonP = (x0 + i + 0.5) / mondo * 360 - 180;
			long cellaX = (long) Math.floor(lonP / passo);
			for (int j = 0; j < h; j++) {
				long cellaY = (long) Math.floor(latRiga[j] / passo);
				boolean scura = ((cellaX + cellaY) & 1) == 0;
				int verde = scura ? 0x3d6b35 : 0x5b8a4a;
				img.setRGB(i, j, verde);
			}
		}

		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int carattere = Math.max(10, Math.min(w, h) / 18);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, carattere));
		g.setStroke(new BasicStroke(Math.max(1, scala / 2f)));
		g.setColor(new Color(230, 230, 200));
		int cifre = Math.max(0, (int) -Math.floor(Math.log10(passo)));
		double lonMin = x0 / mondo * 360 - 180;
		double lonMax = (x0 + w) / mondo * 360 - 180;
		for (double l = Math.ceil(lonMin / passo) * passo; l <= lonMax; l += passo) {
			int x = (int) Math.round((l + 180) / 360 * mondo - x0);
			g.drawLine(x, 0, x, h);
			g.drawString(String.format(Locale.ROOT, "%." + cifre + "f", l), x + 3, h - 4);
		}
		double latMax = latDaY(y0 / mondo);
		double latMin = latDaY((y0 + h) / mondo);
		for (double l = Math.ceil(latMin / passo) * passo; l <= latMax; l += passo) {
			int y = (int) Math.round(yMondo(l) * mondo - y0);
			g.drawLine(0, y, w, y);
			g.drawString(String.format(Locale.ROOT, "%." + cifre + "f", l), 3, y - 3);
		}
		g.setColor(Color.RED);
		int c = Math.max(6, carattere);
		g.drawLine(w / 2 - c, h / 2, w / 2 + c, h / 2);
		g.drawLine(w / 2, h / 2 - c, w / 2, h / 2 + c);
		g.setColor(new Color(0, 0, 0, 150));
		g.fillRect(0, 0, w, carattere * 2 + 6);
		g.setColor(Color.WHITE);
		g.drawString(String.format(Locale.ROOT, "stand-in map  center %.6f,%.6f  zoom %d", lat, lon, zoom), 4, carattere + 1);
		g.drawString(String.format(Locale.ROOT, "size %sx%s  scale %d  -> %dx%d px", dim[0], dim[1], scala, w, h), 4, 2 * carattere + 3);
		g.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Web Mercator: latitude to the 0..1 fraction of the world height, 0 at the top. */
	private static double yMondo(double lat) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
	}

	private static double latDaY(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
