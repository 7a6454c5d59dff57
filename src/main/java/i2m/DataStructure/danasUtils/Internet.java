/*
 * Checks for and installs software updates over HTTP. gestisciAggiornamentoSoftware drives the
 * flow on a background thread: it probes the update host with a socket, reads an integer version
 * from a text file and compares it with the running version. If the user agrees, it downloads the
 * new jar into a temp file with downloadFile, and copy then overwrites the file in the working
 * directory; the older JVM path also fetches a language file. Every remote path is appended to the
 * base address from indirizzoAggiornamenti.
 */
package i2m.DataStructure.danasUtils;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.GridLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class Internet {

    /**
     * Streams the URL body to localFile in 1 KB chunks and returns true on success. A malformed
     * URL or any IO failure, including opening or writing the local file, is printed and returns
     * false instead of propagating.
     */
    public static boolean downloadFile(String remoteFile, String localFile) throws IOException {
        final int BUFFER = 1024;
        try {
          URL url = new URL(remoteFile);
          try (BufferedInputStream in = new BufferedInputStream(url.openStream());
               FileOutputStream fos = new FileOutputStream(localFile);
               BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER)) {
          byte data[] = new byte[BUFFER];
          int count = 0;
          // The loop ends when read returns -1 at end of stream.
          while ((count = in.read(data, 0, BUFFER)) > 0) {
            bout.write(data, 0, count);
          }
          }
          System.out.println(remoteFile + " - Download Successful.");
          return true; 
        } catch (MalformedURLException e) {
          e.printStackTrace();
          return false;
        } catch (IOException e) {
          System.out.println("The file " + remoteFile + " doesn't exist.");
          return false;
        }
    }

    /**
     * Returns the server's version number, or 0 when the download fails, the file is empty, the
     * first line is not an integer or anything else throws; callers treat 0 as an error. newJvm
     * picks the file under DanasProJvm/ instead of versionePro.txt. Only the trimmed first line is
     * parsed, so " 42 " gives 42.
     */
    public static int getVersioneInternet(boolean newJvm) {
        int versione = 0;
                    try {
                        File temp = File.createTempFile("tempfileVersione", ".tmp");
                        boolean res;
                        if (newJvm)
                          res = downloadFile(indirizzoAggiornamenti() + "DanasProJvm/versioneProJvm.txt", temp.getAbsolutePath());
                        else 
                          res = downloadFile(indirizzoAggiornamenti() + "versionePro.txt", temp.getAbsolutePath());
                        if (res==false) return 0;
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(temp)))) {
                        String line = in.readLine();
                        if (line != null) {
                            versione = Integer.valueOf(line.trim());
                            System.out.println("Log:linea internet=" + line + " versione=" + versione);
                        }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        return versione;
    }

    
    // Indirizzo da cui si scaricano versione e aggiornamenti; si cambia con -DupdateBaseUrl=...
    public static String indirizzoAggiornamenti() {
        // The property is read on every call. The default ends with a slash because callers append
        // file names directly.
        return System.getProperty("updateBaseUrl", "https://updates.example/download/");
    }

    /**
     * Only tests reachability by opening a TCP connection to the update host, without fetching
     * anything. With no explicit port the scheme's default is used, 443 for the https default, and
     * a malformed address counts as no connection.
     */
    public static boolean testConnessioneInternet () {
        try {
            URL url = new URL(indirizzoAggiornamenti());
            return testInet(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    /**
     * Connects with a 3-second timeout and closes the socket in finally. Any IOException,
     * including an unresolved host name, gives false.
     */
    public static boolean testInet(String site, int porta)
    {
        Socket sock = new Socket();
        System.out.println("creo InetSocketAddress");
        InetSocketAddress addr = 
                new InetSocketAddress(site, porta);
        System.out.println("creato InetSocketAddress");
        try {
            sock.connect(addr, 3000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {sock.close();}
            catch (IOException e) {}
        }
    }

    /**
     * Runs the whole check on a new thread so the caller is not blocked by network access. With
     * background true, connection and version errors and the already-updated case stay silent, but
     * the update offer and the download dialog still appear. Closing the offer or answering No
     * stops the update.
     */
    public static void gestisciAggiornamentoSoftware(final boolean background, final boolean nuovaJvm) {
    		Thread t1 = new Thread(new Runnable() {
      		    public void run() { 
      		        if (!testConnessioneInternet ()) {
      		            if (!background) JOptionPane.showMessageDialog(null, Language.string("Connessione a internet non rilevata."), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
      		            return;
      		        }
      		        int versione = getVersioneInternet (nuovaJvm);
      		        if (versione==0) {
      		            if (!background) JOptionPane.showMessageDialog(null, Language.string("Errore durante la lettura della versione software"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
      		            return;
      		        }
      		        System.out.println("Versione attuale="+DanasDataStructure.getInstance().getMainFrame().getVersioneSofware());
      		        // Only a strictly higher remote version triggers the offer; equal or lower
      		        // ones reach the already-updated message.
      		        if (versione > DanasDataStructure.getInstance().getMainFrame().getVersioneSofware()) {
      		            int res = JOptionPane.showConfirmDialog(null, Language.string("E'disponibile una versione pi\u00f9 recente. Aggiornare?"), Language.string("Attenzione"), JOptionPane.YES_NO_OPTION);
      		            if (res==JOptionPane.CLOSED_OPTION) return;
      		            if (res==JOptionPane.NO_OPTION) return;
      		            //finestra di download
      	            final JDialog dlg = new JDialog(DanasDataStructure.getInstance().getMainFrame(), "Download", false);
      	            // The user cannot close this modeless dialog; only the download thread hides
      	            // it, after success or an IOException.
      	            dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      	            dlg.setResizable(true);
      	            JProgressBar progressBar = new JProgressBar(0, 500);
      	            progressBar.setIndeterminate(true);
      	            JPanel panel = new javax.swing.JPanel();
      	                 panel.setLayout(new GridLayout(2,1));
                         panel.add(new JLabel(Language.string("Download in corso..")));
                         panel.add(progressBar);
      	                 dlg.add(panel, java.awt.BorderLayout.PAGE_START);
      	                 panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
                     dlg.setLocationRelativeTo(null);
                     dlg.setSize(400, 150);
                     dlg.pack();
                     dlg.setVisible(true);
                     final String s = Language.string("Riavviare Danas per rendere operativi gli aggiornamenti.");
                     Language.string("Riavviare nuovamente Danas per rendere effettive le modifiche");
      	            // Downloads go to temp files and are copied over the installed jar only when
      	            // the download succeeded, so a failed download leaves the current jar in
      	            // place.
      	            Thread t = new Thread(new Runnable() {
                         public void run() {
                             try {
                                 System.out.println("INIZIO DOWNLOAD aggiornamenti");
                                 //aggiorno jar
                                   File temp = File.createTempFile("tempDownloadDanas", ".tmp");
                                   boolean ok;
                                   if (nuovaJvm) {
                                     ok = downloadFile(indirizzoAggiornamenti() + "DanasProJvm/DanasPro-1.0-SNAPSHOT.jar", temp.getAbsolutePath());
                                     if (ok)
                                       copy(temp, new File("./DanasPro-1.0-SNAPSHOT.jar"));
                                   } else {
                                     ok = downloadFile(indirizzoAggiornamenti() + "DanasPro.jar", temp.getAbsolutePath());
                                     if (ok)
                                       copy(temp, new File("./DanasPro.jar"));
                                     //aggiorno la lingua
                                     File tempLingua = File.createTempFile("tempDownloadLingua", ".tmp");
                                     // A failed language download is ignored, because ok reflects
                                     // only the jar.
                                     if (downloadFile(indirizzoAggiornamenti() + "language.en", tempLingua.getAbsolutePath()))
                                       copy(tempLingua, new File("./lang/languageNew.en"));
                                   }
                                 System.out.println("FINE DOWNLOAD");
                                 // Throwing here reuses the catch block, which hides the dialog
                                 // without showing the restart message.
                                 if (!ok) throw new IOException("Download failed");
                                 //download completato
                                 dlg.setVisible(false);
                                 JOptionPane.showMessageDialog(null, s, Language.string("Attenzione"), JOptionPane.INFORMATION_MESSAGE);
                             } catch (IOException e) {
                                 e.printStackTrace();
                                 dlg.setVisible(false);
                             }
                         }
                      });
                     t.start();
      		        } else {
      		            if (!background) JOptionPane.showMessageDialog(null, Language.string("Il software è già aggiornato."), Language.string("Attenzione"), JOptionPane.INFORMATION_MESSAGE);		          
      		        }
      		    }
      		});
      		t1.start();
    }
    
    /**
     * Overwrites dst with the bytes of src through a 1 KB buffer. dst is truncated first, so an
     * error mid-copy leaves it partial; both streams close even on failure.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        }
    }   

}
