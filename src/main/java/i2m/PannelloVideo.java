/*
 * Decodes an mp4 file with jcodec on a daemon worker thread and paints the last decoded frame in a
 * Swing panel. The event thread never decodes: vaiA, riproduci, pausa and chiudi only change the
 * fields guarded by blocco (a pending seek, the play flag, the end flag) and wake the worker with
 * notifyAll. The worker seeks or decodes, paces playback against the wall clock, and publishes the
 * image and its time through volatile fields that paintComponent reads. apri must come first; it
 * calls chiudi, which stops and joins the previous worker before its channel is released.
 */
package i2m;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.DoubleConsumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;

/**
 * Riquadro che mostra un file mp4 (H.264) decodificato in Java. vaiA mostra il fotogramma di un
 * istante; riproduci avanza al ritmo di DanasPreferences.getVideoRate() e passa il tempo di ogni
 * fotogramma a chi ascolta. Un solo thread per file legge e decodifica.
 */
public class PannelloVideo extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Monitor guarding richiesta, inRiproduzione and fine, and the one the worker waits on; each
	 * change to those fields is followed by notifyAll so a waiting worker sees it.
	 */
	private final Object blocco = new Object();
	private FileChannelWrapper canale;
	private FrameGrab grab;
	private Thread lavoro;
	private String nomeFile;
	/**
	 * When not null this text is painted instead of the "out of video" notice; the worker also
	 * writes it on a decoding error, hence volatile.
	 */
	private volatile String messaggio;
	private double durata = 0;
	/**
	 * Written by the worker through mostra and read on the event thread in paintComponent; null
	 * leaves the panel black.
	 */
	private volatile BufferedImage immagine;
	private volatile double tempo = Double.NaN;
	/**
	 * Pending seek in seconds, NaN when there is none; the worker takes it and puts NaN back, so
	 * only the latest of several quick vaiA calls is carried out.
	 */
	private double richiesta = Double.NaN;
	private boolean inRiproduzione = false;
	/**
	 * Tells the worker to return; set by chiudi, cleared by apri before a new worker starts.
	 */
	private boolean fine = false;
	private DoubleConsumer ascoltatore;

	public PannelloVideo() {
		setBackground(Color.BLACK);
		setPreferredSize(new Dimension(320, 240));
	}

	/** Chiamato sul thread grafico con il tempo (secondi) di ogni fotogramma riprodotto. */
	public void setAscoltatore(DoubleConsumer a) {
		ascoltatore = a;
	}

	/**
	 * Apre il file; con null o un file non leggibile il riquadro resta vuoto con un messaggio.
	 */
	public void apri(String nome) {
		// Stops the previous worker and frees its channel before the fields are reused for the new
		// file.
		chiudi();
		nomeFile = nome;
		if (nome == null) {
			messaggio = Language.string("Nessun video");
			repaint();
			return;
		}
		try {
			canale = NIOUtils.readableChannel(new File(nome));
			grab = FrameGrab.createFrameGrab(canale);
			// Seconds, from the track metadata; the worker shows nothing for seeks outside
			// 0..durata.
			durata = grab.getVideoTrack().getMeta().getTotalDuration();
			messaggio = null;
		} catch (Exception e) {
			e.printStackTrace();
			// The file stays unopened: grab is null, so isAperto is false, getDurata is 0 and
			// riproduci does nothing.
			NIOUtils.closeQuietly(canale);
			canale = null;
			grab = null;
			messaggio = Language.string("Video non leggibile: ") + new File(nome).getName();
			repaint();
			return;
		}
		// chiudi left fine true; without clearing it here the new worker would return on its first
		// pass.
		synchronized (blocco) {
			fine = false;
			richiesta = Double.NaN;
			inRiproduzione = false;
		}
		// The worker keeps its own reference, so it keeps decoding with the grab it was started
		// for even after chiudi sets the field to null.
		final FrameGrab g = grab;
		lavoro = new Thread(() -> lavora(g), "video " + new File(nome).getName());
		lavoro.setDaemon(true);
		lavoro.start();
	}

	/** Ferma la riproduzione e rilascia il file. */
	public void chiudi() {
		// Taken before waking the worker; the join waits at most two seconds for it to return
		// before the channel is closed.
		Thread t = lavoro;
		synchronized (blocco) {
			fine = true;
			inRiproduzione = false;
			blocco.notifyAll();
		}
		if (t != null) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared.
				Thread.currentThread().interrupt();
			}
		}
		lavoro = null;
		NIOUtils.closeQuietly(canale);
		canale = null;
		grab = null;
		nomeFile = null;
		immagine = null;
		tempo = Double.NaN;
		messaggio = null;
		repaint();
	}

	public boolean isAperto() {
		return grab != null;
	}

	public String getNomeFile() {
		return nomeFile;
	}

	/** Durata in secondi, 0 senza file. */
	public double getDurata() {
		return grab == null ? 0 : durata;
	}

	/** Tempo in secondi del fotogramma mostrato, NaN se non ce n'e'. */
	public double getTempo() {
		return tempo;
	}

	/** Mostra il fotogramma del secondo indicato; fuori dal video il riquadro resta nero. */
	public void vaiA(double secondi) {
		// A seek also stops playback; the worker gives a pending seek priority over playing.
		synchronized (blocco) {
			inRiproduzione = false;
			richiesta = secondi;
			blocco.notifyAll();
		}
	}

	public void riproduci() {
		synchronized (blocco) {
			if (grab == null)
				return;
			inRiproduzione = true;
			blocco.notifyAll();
		}
	}

	public void pausa() {
		synchronized (blocco) {
			inRiproduzione = false;
			blocco.notifyAll();
		}
	}

	public boolean isInRiproduzione() {
		synchronized (blocco) {
			return inRiproduzione;
		}
	}

	/**
	 * Each pass waits until a seek, playback or close is pending, then does one seek or decodes
	 * one frame. A played frame is held until its due time and dropped if a pause, seek or close
	 * arrives meanwhile.
	 */
	private void lavora(FrameGrab g) {
		long inizioReale = 0;
		double inizioVideo = 0;
		// While false, the next played frame re-anchors the clock: inizioReale (nanoTime) and
		// inizioVideo (frame seconds) are the pair every later due time is measured from.
		boolean avviato = false;
		try {
			while (true) {
				double s;
				synchronized (blocco) {
					while (!fine && Double.isNaN(richiesta) && !inRiproduzione) {
						avviato = false;
						blocco.wait();
					}
					if (fine)
						return;
					s = richiesta;
					richiesta = Double.NaN;
				}
				if (!Double.isNaN(s)) {
					avviato = false;
					// Out-of-range time: mostra with null clears the image and sets tempo to NaN,
					// so the panel shows the "out of video" notice.
					if (s < 0 || s > durata) {
						mostra(null, s);
						continue;
					}
					g.seekToSecondPrecise(s);
					PictureWithMetadata p = g.getNativeFrameWithMetadata();
					// With no frame after the seek the image is cleared and tempo becomes NaN.
					mostra(p == null ? null : AWTUtil.toBufferedImage(p.getPicture()), p == null ? s : p.getTimestamp());
					continue;
				}
				PictureWithMetadata p = g.getNativeFrameWithMetadata();
				// End of stream: with looping on, jump back to 0 and re-anchor the clock;
				// otherwise stop playing and wait.
				if (p == null) {
					if (DanasPreferences.getVideoLoop()) {
						g.seekToSecondPrecise(0);
						avviato = false;
					} else {
						synchronized (blocco) {
							inRiproduzione = false;
						}
					}
					continue;
				}
				double t = p.getTimestamp();
				if (!avviato) {
					avviato = true;
					inizioReale = System.nanoTime();
					inizioVideo = t;
				}
				float velocita = DanasPreferences.getVideoRate();
				// Nanoseconds still to wait; a non-positive rate counts as 1. Example: anchor
				// frame at 10.0 s, this frame at 10.5 s, rate 2 gives a due time 0.25 s after
				// inizioReale; if that is already past the value is negative and there is no wait.
				long attesa = inizioReale + (long) ((t - inizioVideo) / (velocita > 0 ? velocita : 1) * 1e9) - System.nanoTime();
				synchronized (blocco) {
					if (attesa > 0)
						blocco.wait(attesa / 1000000, (int) (attesa % 1000000));
					// The decoded frame is dropped; the loop goes round again to close, wait or
					// seek.
					if (fine || !inRiproduzione || !Double.isNaN(richiesta))
						continue;
				}
				mostra(AWTUtil.toBufferedImage(p.getPicture()), t);
				final double tf = t;
				// The listener runs on the event thread later; the tempo check skips it when a
				// seek has already replaced this frame.
				SwingUtilities.invokeLater(() -> {
					// non se nel frattempo e' stato chiesto un altro istante
					if (ascoltatore != null && tempo == tf)
						ascoltatore.accept(tf);
				});
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// Any other failure ends the worker for this file and leaves the error text on the
			// panel.
			e.printStackTrace();
			messaggio = Language.string("Errore nel video: ") + e.getMessage();
			repaint();
		}
	}

	private void mostra(BufferedImage img, double secondi) {
		immagine = img;
		// Without an image tempo is NaN, so getTempo reports that no frame is shown.
		tempo = img == null ? Double.NaN : secondi;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage img = immagine;
		if (img != null) {
			int w = getWidth();
			int h = getHeight();
			// Keeps the aspect ratio, centred. Example: a 640x360 frame in a 320x240 panel gives
			// scala min(0.5, 0.667) = 0.5, drawn 320x180 at y 30. Otherwise the frame is stretched
			// to fill.
			if (DanasPreferences.getVideoOriginal()) {
				double scala = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
				int iw = (int) (img.getWidth() * scala);
				int ih = (int) (img.getHeight() * scala);
				g.drawImage(img, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
			} else {
				g.drawImage(img, 0, 0, w, h, null);
			}
		}
		g.setColor(Color.WHITE);
		if (messaggio != null)
			g.drawString(messaggio, 10, 20);
		else if (img == null && grab != null)
			g.drawString(Language.string("Fuori dal video"), 10, 20);
	}
}
