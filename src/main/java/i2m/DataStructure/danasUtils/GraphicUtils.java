/*
 * Builds Swing icons. One comes from a classpath resource; the other is a satellite image fetched
 * from a static map service, sized and zoomed to cover a longitude/latitude box and then scaled to
 * the caller's width.
 */
package i2m.DataStructure.danasUtils;

import i2m.DanasPreferences;
import i2m.DataStructure.danasTable.TableWindow;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class GraphicUtils {

  /**
   * Returns an ImageIcon, or null if the path was invalid.
   */
  public static ImageIcon createImageIcon(String path) {
    // The path is resolved relative to TableWindow's package, so paths from the classpath root
    // need a leading slash.
    URL imgURL = TableWindow.class.getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    } else {
      System.err.println("Couldn't find file: " + path);
      return null;
    }
  }
  
  public static ImageIcon createGoogleMapsBackground (int larghezza, int altezza, double longMin, double longMax, double latMin, double latMax) {

    System.currentTimeMillis();

    URL url = null;
    double conversioneGradiRad = 0.017453292519943295;
    double fattoreScalaMaxSize = 1.0;
    int larghezzaAggiornata = larghezza; // al massimo 640
    
    // Caps the requested pixel width. A wide area is limited to 640; a tall one over 630 shrinks
    // the width by the same ratio, e.g. 500x1260 gives factor 2 and width 250.
    if (larghezza >= altezza) {
      if (larghezza > 640) {
        larghezzaAggiornata = 640;
      }
    } else {
      if (altezza > 630) {
        fattoreScalaMaxSize = altezza / 630.0;
        larghezzaAggiornata = (int) (larghezza / fattoreScalaMaxSize);
      }
    }
    
    double centroH = (longMax + longMin) / 2;
    double centroV = (latMax + latMin) / 2;
    double deltaH=Math.abs(longMin-longMax); //ampiezza orizzontale di realtà
    double deltaV=Math.abs(latMin-latMax); //ampiezza verticale di realtà
    double gradiPerPixelH=deltaH/larghezzaAggiornata;

    double zoomDoubleH=Math.abs(1.40625/gradiPerPixelH);

    // Zoom is the whole part of log2(zoomDoubleH). For 0.01 degrees over 640 pixels, zoomDoubleH
    // is 90000 and log2 is about 16.46, so zoom is 16 and pixelH = 0.01*0.7111*65536 = 466.
    int zoomIntero = (int) ((Math.log(zoomDoubleH)/ Math.log(2.0)));
    //Alla formula torno con i pixel reali
    int pixelH = (int) (deltaH * 0.7111111111111111d * Math.pow(2, zoomIntero));
    // Height is divided by the cosine of the centre latitude, so the same latitude span asks for
    // more pixels farther from the equator.
    int pixelV = (int) (deltaV * 0.7111111111111111d * Math.pow(2, zoomIntero) / (Math.abs(Math.cos(centroV * conversioneGradiRad))));
    
    // indirizzo del servizio di mappe statiche, si cambia con -DstaticMapBaseUrl=...
    String imageUrl = System.getProperty("staticMapBaseUrl", "https://maps.googleapis.com/maps/api/staticmap") + "?"
        + "center=" + centroV + "," + centroH + 
        "&zoom=" + zoomIntero + "&size=" + pixelH + "x" + pixelV + 
        "&scale=2&maptype=satellite"
        + "&key=" + DanasPreferences.getApiKey()
 ;
    
    
    try {
      url = new URL(imageUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    // a questo punto dovrò scalare l'immagine se era necessario
    double fattoreScala = larghezza / (double) pixelH;

    ImageIcon imageIcon = new ImageIcon(url);

    if (imageIcon.getIconWidth() <= 0) {
      System.out.println("Log:Immagine non caricata, dimensioni nulle");
    }

    // Returns null when loading gave no size. Otherwise the result has the requested width and a
    // height of pixelV scaled by larghezza/pixelH, e.g. 800/466.
    if (imageIcon.getIconWidth() > 0 && imageIcon.getIconHeight() > 0 && larghezza != 0
        && fattoreScala != 0) {
      return new ImageIcon(imageIcon.getImage().getScaledInstance(larghezza, // width
              (int) (fattoreScala * pixelV), // height
              Image.SCALE_FAST));
    }
    return null;
  }
  
  
}
