package i2m.DataStructure.danasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.BoundLap;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.SpeedType;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;
import i2m.mappa.Mappa2D;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DanasSession {

    private DanasDataStructure dataStructure;

    // informazioni associate ad una sessione
    private int sessionID;               // ID della sessione
    private String sessionName;
    private String filename;             // filename della sessione
    private int filePosition;            // posizione della sessione nel file
    private Color color;                 // colore associato alla sessione
    private boolean selected;            // sessione visualizzata o no
    private Date date;                   // data della sessione
    private String videoFilename;        // filename del video associato
    private String endHour;              // ora di fine sessione

    private String notes = "";
    private SpeedType speedType = SpeedType.SPEED1;

    private int tipo = 0;
    private String pilota = "---";

    private double tempoMinimo = 0;

    private Vector<DanasLap> laps = new Vector<>();          // elenco dei lap (vuoto se non ci sono lap)

    double frequenzeCanali[] = new double[ValueType.values().length];           // array con tutte le frequenze
    ArrayDouble valoriCanali[] = new ArrayDouble[ValueType.values().length];          // tutti i valori del canale
    double tempiIniziali[] = new double[ValueType.values().length];             // tutti i tempi iniziali

    double risoluzioneTemporale = 0.05;
    List<Double> canaleSpazio;
    List<Integer> canalePosizioniStechio;
    List<Boolean> canaleUsaInStechio;
    double tempoPrimoDato = 0;

    boolean sessioneVuota = true;            // sessione vuota o meno
    boolean angoliCalcolati = false;

    List<Double> listaTempiManuali = new ArrayList<>();      // elenco dei tempi manuali della sessione
    
    boolean settaggioInterno = false;

    boolean canaliAnalizzati[] = new boolean[ValueType.values().length];
    
    private DanasSessionSettings sessionSettings = new DanasSessionSettings();          // settings della sessione
    
    double percentualeGasAperto = 0;
    double percentualeM1 = 0;
    double percentualeM2 = 0;
    double percentualeM3 = 0;
    double percentualeM4 = 0;
    
   String formuleMath[] = { "0", "0", "0", "0", "0",
                            "0", "0", "0", "0", "0"};     // formule dei 10 canali matematici

    // crea ogni tempo e spazio
    public void calcolaTempiDistanze()
    {
        if(sessioneVuota) 
            return;

        // azzera la frequenza dei canali senza dati
        for(int i=0;i<this.frequenzeCanali.length;i++)
        {
            // Channels with a frequency but no values are reset here so that the loops below, and
            // getDimensioneCanale, treat them as absent.
            if(frequenzeCanali[i]!=0 && this.valoriCanali[i].size()==0)
                frequenzeCanali[i] = 0;
        }


        // canali derivati dal GPS a 10 Hz
        if(frequenzeCanali[ValueType.VEL_GPS.ordinal()]!=0)
        {
            frequenzeCanali[ValueType.dVEL_GPS.ordinal()] = 10;
            frequenzeCanali[ValueType.LAT.ordinal()] = 10;
            frequenzeCanali[ValueType.LONG.ordinal()] = 10;
            frequenzeCanali[ValueType.GPS_TIME.ordinal()] = 10;
            frequenzeCanali[ValueType.ALTITUDE.ordinal()] = 10;
            frequenzeCanali[ValueType.ACC_LAT.ordinal()] = 10;
            frequenzeCanali[ValueType.DELAY.ordinal()] = 10;
            frequenzeCanali[ValueType.DDS.ordinal()] = 10;
            frequenzeCanali[ValueType.ANGLE_GPS.ordinal()] = 10;
        }

        System.currentTimeMillis();

        canaleSpazio = new ArrayList<Double>();
        canalePosizioniStechio = new ArrayList<Integer>();
        canaleUsaInStechio = new ArrayList<Boolean>();
        
        // trova il tempo iniziale
        tempoPrimoDato = Double.MAX_VALUE;
        for(int i=0;i<tempiIniziali.length;i++)
        {
            double valoreTempo = tempiIniziali[i];
            // VEL_GPS times are shifted by the GPS offset, the same shift used when looking up the
            // speed below, so start and end stay consistent.
            if(i==ValueType.VEL_GPS.ordinal())
                valoreTempo += DanasDataStructure.getOffsetGps();
            if(valoreTempo<tempoPrimoDato)
                tempoPrimoDato=valoreTempo;
        }
        if(tempoPrimoDato==Double.MAX_VALUE)
        {
            sessioneVuota=true;
            return;

        }

        // verifica il tempo finale
        double tempoFinale = 0;
        for(int i=0;i<frequenzeCanali.length;i++)
        {
            if((frequenzeCanali[i]!=0) && valoriCanali[i].size()>0)
            {
                // End time is start + (100/frequency) * (count-1); for example, a 10 Hz channel
                // with 101 values starting at 0 ends at 1000.
                double tempoFinaleCanale = tempiIniziali[i]+((100d/frequenzeCanali[i])*(valoriCanali[i].size()-1));
                if(i==ValueType.VEL_GPS.ordinal()) // ValueType.VEL_GPS
                    tempoFinaleCanale += DanasDataStructure.getOffsetGps();

                if(tempoFinaleCanale>tempoFinale) 
                    tempoFinale=tempoFinaleCanale;
            }
        }

        // prende il canale ideale per la velocita da usare per l'integrazione
        // vel_gps oppure speed1
        if(frequenzeCanali[ValueType.VEL_GPS.ordinal()]==0 && frequenzeCanali[ValueType.SPEED1.ordinal()]==0)
            return;

        ValueType canaleVelocità;

        // VEL_GPS is preferred whenever it has data; SPEED1 is used only without GPS.
        if(frequenzeCanali[ValueType.VEL_GPS.ordinal()]==0)
        {
            canaleVelocità = ValueType.SPEED1;
        }
        else
        {
            canaleVelocità = ValueType.VEL_GPS;
        }

        // inizia l'integrazione per l'elenco delle distanze
        canaleSpazio.clear();
        canalePosizioniStechio.clear();
        canaleUsaInStechio.clear();
        
        
        canaleSpazio.add(0D);
        canalePosizioniStechio.add(0);
        canaleUsaInStechio.add(true); // inizialmente usa sempre il canale in stechio
        double spazioAttuale = 0;
        double tempoAttuale = 0;
        int indice=0;
        // Entry k of the distance lists belongs to time tempoPrimoDato + k*risoluzioneTemporale;
        // for example, a span of 1000 at 0.05 gives 20001 points.
        int numeroPunti = (int)((tempoFinale-tempoPrimoDato)/risoluzioneTemporale)+1;

        for(int i=1;i<numeroPunti;i++)
        {
            tempoAttuale = tempoPrimoDato+(i*risoluzioneTemporale);

            // -----------> se la velocità è VEL_GPS, aggiungi l'offset
            if(canaleVelocità == ValueType.VEL_GPS)
                indice = getIndiceAtTime(canaleVelocità, tempoAttuale+DanasDataStructure.getOffsetGps(), BoundLap.PREVIOUS);
            else
                indice = getIndiceAtTime(canaleVelocità, tempoAttuale, BoundLap.PREVIOUS);


            // The converted value is taken as km/h and divided by 3.6 to get m/s; the speed at the
            // previous sample is held over each step.
            double vel = MeasuresUtil.GenericDataConverter(valoriCanali[canaleVelocità.ordinal()].get(indice),canaleVelocità,this)/3.6D;

            double spazio = (risoluzioneTemporale*vel)/100d;

            // The three lists must always grow together so that the same index addresses distance,
            // position and usage flag.
            canaleSpazio.add(spazioAttuale+spazio);
            canalePosizioniStechio.add(0);
            canaleUsaInStechio.add(true);
            spazioAttuale+=spazio;
        }
    }

    // return il numero di dati del canale spazio
    public int getDimensioneCanaleSpazi()
    {
        return canaleSpazio.size();
    }

    // return il numero di dati per il canale
    public int getDimensioneCanale(ValueType vt)
    {
        // A zero frequency marks the channel as absent even if values are stored.
        if(frequenzeCanali[vt.ordinal()]==0)
            return 0;
        return valoriCanali[vt.ordinal()].size();
    }

    public int getDimensioneCanale(ValueType vt,double tempoInizio, double tempoFine)
    {
        // intervallo non valido
        if(tempoFine<tempoInizio)
            return 0;

        // -----------> forza il calcolo degli angoli (solo se non lo ha già fatto)
        if((vt==ValueType.ANGLE_GPS || vt==ValueType.ACC_LAT) && !getAngoliCalcolati())
            calcolaRaggi();

        if(vt==ValueType.SIM1 || vt==ValueType.SIM2)
            if(this.frequenzeCanali[ValueType.SIM1.ordinal()]==0)
                creaCanaliSimulazione();

        if(vt.ordinal()>=ValueType.MATH_1.ordinal() && vt.ordinal()<=ValueType.MATH_10.ordinal())
            verificaCanaleMatematico(vt); // -----------> verifica se il canale matematico va ricalcolato

        // NEXT for the start and PREVIOUS for the end count only samples lying inside the
        // interval; -1 from either bound means no samples.
        int inizio = getIndiceAtTime(vt, tempoInizio, BoundLap.NEXT);
        int fine = getIndiceAtTime(vt, tempoFine, BoundLap.PREVIOUS);
        if(inizio==-1 || fine==-1)
            return 0;
        return fine-inizio+1;
    }
    
    public void azzeraCanaliAnalizzati()
    {
        for(int i=0;i<ValueType.values().length;i++)
        {
            canaliAnalizzati[i]=false;
        }
    }
    
    public boolean isCanaleAnalizzato(ValueType val)
    {
        return canaliAnalizzati[val.ordinal()];
    }

    public void setCanaleAnalizzato(ValueType val)
    {
        canaliAnalizzati[val.ordinal()]=true;
    }

    public String getFormulaMath(int index)
    {
        // The index must be 0..9, one per math channel.
        return formuleMath[index];
    }

    
    public void setFormulaMath(String formula, int index)
    {
        formuleMath[index] = formula;
    }

    public String getPilota()
    {
        return pilota;
    }

    public void setPilota(String pilot)
    {
        pilota=pilot;
    }
    
    public int getTipo()
    {
        return tipo;
    }

    public void setTipo(int type)
    {
        tipo=type;
    }

    public double getPercentualeM(int numero)
    {
        // Only 1 to 4 are valid; any other number returns 0.
        switch(numero)
        {
            case 1:return percentualeM1;
            case 2:return percentualeM2;
            case 3:return percentualeM3;
            case 4:return percentualeM4;            
        }
        return 0;
    }
            
    public double getPercentualeGasAperto()
    {
        return percentualeGasAperto;
    }

    public void setPercentualeGasAperto(double percentuale)
    {
        percentualeGasAperto=percentuale;
    }

    // associa una struttura dati a questa sessione
    public void setDanasDataStructure(DanasDataStructure s)
    {
        this.dataStructure = s;
    }

    // restituisce la struttura dati associata a questa sessione
    public DanasDataStructure getDanasDataStructure()
    {
        return this.dataStructure;
    }

    // setta il flag del settaggio interno
    public void setSettaggioInterno(boolean interno)
    {
        this.settaggioInterno = interno;
    }

    public boolean getSettaggioInterno()
    {
        return this.settaggioInterno;
    }

    // setta l'ID della sessione
    public void setSessionID(int id)
    {
        this.sessionID=id;
    }

    // restituisce l'ID della sessione
    public int getSessionID()
    {
        return this.sessionID;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }
    
    public String getSessionName() {
        return sessionName;
    }

    // setta il file name della sessione
    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    // restituisce il file name della sessione
    public String getFilename()
    {
        return this.filename;
    }

    // setta la sua posizione nel file
    public void setFilePosition(int filePosition)
    {
        this.filePosition=filePosition;
    }

    //restituisce la sua posizione nel file
    public int getFilePosition()
    {
        return this.filePosition;
    }

    // setta il colore della linea
    public void setColor(Color c)
    {
        // Unlike select(), this dereferences dataStructure without a null check, so a data
        // structure must be set first.
        this.color=c;

        // rileva il cambiamento
        dataStructure.setChange(DanasDataStructureConstants.ChangeType.SESSION_COLOR, String.valueOf(this.sessionID));
    }

    // restituisce il colore della linea
    public Color getColor()
    {
        return this.color;
    }

    // setta un colore random alla sessione
    public void setRandomColor()
    {
        // Unlike setColor, this sends no change notification.
        this.color= Color.getHSBColor((float)Math.random(),(float)Math.random(),(float)Math.random());
    }

    // seleziona la sessione
    public void select()
    {
        // rileva una possibile sessione singola
        // se è l'unica attiva ed il campione singolo di default è attivo, imposta anche la default
        boolean sessioneSingola = false; 
        boolean settatoDefault = false;

        // The count is read before this session is marked, so zero means it becomes the only
        // selected session.
        if ((DanasDataStructure.getInstance().getNumberSelectedSessions())==0) sessioneSingola=true;

        this.selected=true;

        if (sessioneSingola && DanasDataStructure.getInstance().getSingoloDefault())
        {
            settatoDefault = true;
            DanasDataStructure.getInstance().setDefaultSession(this);
        }

        // When this session was made the default, the SEL_SESSION notification is not sent.
        if (this.dataStructure!=null && !settatoDefault)
            this.dataStructure.setChange(DanasDataStructureConstants.ChangeType.SEL_SESSION, String.valueOf(this.sessionID));
    }

    // deseleziona la sessione
    public void deselect()
    {
        // rileva una possibile sessione singola
        // se resta una sola sessione attiva ed il campione singolo di default è attivo, la imposta come default
        boolean sessiomeSingoloAltro = false;
        boolean settatoDefault = false;

        // The count is read before this session is cleared. A value of 2 means exactly one other
        // session will remain selected.
        if ((DanasDataStructure.getInstance().getNumberSelectedSessions())==2) sessiomeSingoloAltro=true;

        this.selected=false;


        if (sessiomeSingoloAltro && DanasDataStructure.getInstance().getSingoloDefault() && !DanasDataStructure.getInstance().getConfrontaDefault())
        {
            // This runs after selected is set to false, so the first selected session found is the
            // remaining one, not this one.
            DanasDataStructure.getInstance().setDefaultSession(DanasDataStructure.getInstance().getfirstSessionSelected());
        }

        if (this.dataStructure!=null && !settatoDefault)
            this.dataStructure.setChange(DanasDataStructureConstants.ChangeType.DESEL_SESSION, String.valueOf(this.sessionID));

        // Usage flags and positions are reset on every deselection.
        azzeraUsoePosizioni();
    }
    
    // seleziona la sessione senza notificare il cambiamento
    public void select2()
    {
        this.selected=true;
    }

    // deseleziona la sessione senza notificare il cambiamento
    public void deselect2()
    {
        this.selected=false;
    }

    // rivela se la sessione è visualizzata o meno
    public boolean isSelected()
    {
        return this.selected;
    }

    // setta la data della sessione
    public void setDate(Date d)
    {
        this.date = d;
    }

    // restituisce la data della sessione
    public Date getDate()
    {
        return this.date;
    }


     public String getDateString()
    {
    // il testo formattato non viene usato: restituisce sempre 010170
    if (getDate()!=null)
    {
        int anno = getDate().getYear()+1900;

        String.format("%d/%02d/%02d", anno, getDate().getMonth()+1, getDate().getDate());
    }
        return "010170";
    }
    
    // setta il filename del video
    public void setVideoFilename(String video)
    {
        this.videoFilename = video;
    }

    // restituisce il filename del video
    public String getVideoFilename()
    {
        return this.videoFilename;
    }


    // rivela se contiene il link ad un video
    public boolean hasVideo()
    {
        // Any non-null name counts as a video, including an empty string.
        if(this.videoFilename != null)
            return true;
        else
            return false;
    }

      public long getSessionStartHour()
     {
         // Returns 0 when there is no GPS_TIME data; otherwise the first sample scaled by 10.
         if (getDimensioneCanale(ValueType.GPS_TIME)>0)
        {
            return (10*(long)getDatoAtIndex(ValueType.GPS_TIME,0));
        }
        else return 0;
     }
    
       public void setEndHour(String endHour)
    {
        this.endHour = endHour;
    }

       public String getEndHour()
      {
        return endHour;
      }

         public long getSessionEndHour()
     {
         if (getDimensioneCanale(ValueType.GPS_TIME)>0)
        {
             // Uses the last GPS_TIME sample, with the same scaling as getSessionStartHour.
             return (10*(long)getDatoAtIndex(ValueType.GPS_TIME,getDimensioneCanale(ValueType.GPS_TIME)-1));
        }
        else return 0;
     }


       // crea una stringa con i canali da salvare alla frequenza indicata (null se non ce ne sono)
    public String getStringaCanaliAtFrequenza(double frequenza)
    {
        boolean frequenzaTrovata = false;
        // Produces, for example, "$CANALI,10,3,7," with a trailing comma. Frequencies are compared
        // exactly as doubles.
        String frase = "$CANALI,"+(int)frequenza+",";
        for(ValueType vt : ValueType.values())
        {
            if(MeasuresUtil.isTipoDaSalvare(vt) && getFrequenzaCanale(vt)==frequenza)
            {
                frequenzaTrovata = true;
                frase+=vt.ordinal()+",";
            }
        }
        if(!frequenzaTrovata) return null;
        return frase;
    }

    // crea la stringa con i settaggi dei singoli canali
    public String getStringaSettaggiCanali()
    {
        String frase = "$SETTAGGICANALI,";
        for(ValueType vt : ValueType.values())
        {
            if(MeasuresUtil.isTipoDaSalvare(vt) && getFrequenzaCanale(vt)!=0)
            {
                // One record per saved channel with a non-zero frequency: ordinal;name;min;max,
                // each followed by a comma. Only the header is returned when no channel qualifies.
                frase+=vt.ordinal()+";"+sessionSettings.getNome(vt)+";"+sessionSettings.getMinimo(vt)+";"+sessionSettings.getMassimo(vt)+",";
            }
        }
        return frase;
    }

    // crea la stringa con i settaggi base (tipo moto, rapporti, pignoni, corone, circonferenze)
    public String getStringaSettaggiBase()
    {
        String frase = "$SETTAGGIBASE,";
        DanasSessionSettings set = getSessionSettings();
        frase+=set.getTipoMoto()+",";
        // Exactly six gear ratios are written; getGears() must hold at least six values.
        frase+=set.getGears()[0]+","+set.getGears()[1]+","+set.getGears()[2]+","+set.getGears()[3]+","+set.getGears()[4]+","+set.getGears()[5]+",";
        frase+=set.getPinion(1)+","+set.getGearTeeth(1)+","+set.getCircumference(1)+","+set.getPinion(2)+","+set.getGearTeeth(2)+","+set.getCircumference(2)+",";
        return frase;
    }
    
    
    
    
    // ritorna TRUE se gli angoli sono stati calcolati
    public boolean getAngoliCalcolati()
    {
        return angoliCalcolati;
    }
    
    
    
    // calcola il raggio di curvatura ad ogni punto del grafico
    public void calcolaRaggi()
    {
        double segno = 1;

        int filtro = 6; // quantità di punti prima e dopo il punto da analizzare

        ArrayDouble elencoPuntiLat = getAllValueData(ValueType.LAT,false);
        ArrayDouble elencoPuntiLong = getAllValueData(ValueType.LONG,false);
        ArrayDouble elencoPuntiSpeed = getAllValueData(ValueType.VEL_GPS,false);

        // The session has no GPS speed data, so angoliCalcolati stays false and the next request
        // tries again.
        if(elencoPuntiSpeed==null)
        {
            return;
        }

        int size = elencoPuntiSpeed.size();

        // With fewer than 2*filtro+1 = 13 samples no triangle can be formed, so both channels are
        // filled with zeros, one per speed sample.
        if(size<2*filtro+1)
        {
            for(int i=0;i<size;i++)
            {
                // Values are appended, never cleared, so this must run once per session; callers
                // guard it with getAngoliCalcolati.
                valoriCanali[ValueType.ANGLE_GPS.ordinal()].add(0D);
                valoriCanali[ValueType.ACC_LAT.ordinal()].add(0D);
            }
            angoliCalcolati=true;
            return;
        }

        // valore 0 all'inizio fino al primo punto analizzabile
        for(int i=0;i<filtro;i++)
        {
            valoriCanali[ValueType.ANGLE_GPS.ordinal()].add(0D);
            valoriCanali[ValueType.ACC_LAT.ordinal()].add(0D);
        }

        for(int i=filtro;i<size-filtro;i++)
        {
                       
            double yA = elencoPuntiLat.get(i-filtro);
            double yB = elencoPuntiLat.get(i);
            double yC = elencoPuntiLat.get(i+filtro);

            double xA = Mappa2D.convertiX(elencoPuntiLong.get(i-filtro),yA);
            double xB = Mappa2D.convertiX(elencoPuntiLong.get(i),yB);
            double xC = Mappa2D.convertiX(elencoPuntiLong.get(i+filtro),yC);
           
            double a = Mappa2D.distanzaGeograficaDouble(xA,yA,xB,yB);
            double b = Mappa2D.distanzaGeograficaDouble(xB,yB,xC,yC);
            // From here a, b and c are the sides of the triangle through the points filtro samples
            // before, at and after i, so the radius comes from three fixes 12 samples apart rather
            // than adjacent noisy ones.
            double c = Mappa2D.distanzaGeograficaDouble(xA,yA,xC,yC);

            double x0 = xB-xA;
            double y0 = yB-yA;

            double x1 = xC-xB;
            double y1 = yC-yB;

            // Headings of the two chords, normalised to 0..360 so the half-plane test below can
            // compare them directly.
            double angolo1 = (360D+((180D/3.14D)*Math.atan2(y0, x0)))%360D;
            double angolo2 = (360D+((180D/3.14D)*Math.atan2(y1, x1)))%360D;         
                        
            // The sign tells left from right turns: it depends on whether the second heading lies
            // in the half turn counterclockwise from the first.
            if(angolo1>=180D)
            {
                double angoloTemp = angolo1-180D;
                if(angolo2>angoloTemp && angolo2<angolo1) segno = 1; else segno = -1;
            }
            else
            {
                double angoloTemp = angolo1+180D;
                if(angolo2>angolo1 && angolo2<angoloTemp) segno = -1; else segno = 1;
            } 

            double fattore1 = (0.5D*(a+b+c))-a;
            double fattore2 = (0.5D*(a+b+c))-b;
            double fattore3 = (0.5D*(a+b+c))-c;

            // Rounding can push s-a, s-b or s-c slightly below zero for nearly collinear points;
            // clamping keeps the square root from returning NaN.
            if(fattore1<0) fattore1=0;
            if(fattore2<0) fattore2=0;
            if(fattore3<0) fattore3=0;

            // VEL_GPS is converted from knots to m/s: knots * 1.852 gives km/h, and dividing by
            // 3600 after the *1000 gives m/s. For example, 100 knots gives about 51.4 m/s.
            double speed = (elencoPuntiSpeed.get(i)*1.852D*1000D)/3600D;

            // Circumradius from Heron's formula, r = abc / (4 * area). Collinear points give zero
            // area, so r becomes Infinity and the lateral acceleration becomes 0.
            double r = (a*b*c)/(4D*Math.sqrt((0.5D*(a+b+c))*fattore1*fattore2*fattore3));
            
            double alat = ((speed*speed)/(r));

            // Lean angle in degrees whose tangent is the lateral acceleration in g; for example,
            // 9.81 m/s² gives 45 degrees.
            double leanAngle = (segno)*(Math.atan(alat/9.81))*(180)/(Math.PI);

            valoriCanali[ValueType.ANGLE_GPS.ordinal()].add(leanAngle);
            valoriCanali[ValueType.ACC_LAT.ordinal()].add((alat*segno)/9.81D);
        }

        angoliCalcolati=true;
    }
   // serve per inserire una nota di sessione
    public void setNotes(String notes)
    {
        this.notes = notes;
    }
    
    public String getNotes()
    {
        return notes;
    }
    
    public SpeedType getBestSpeedType()
    {
        return speedType;
    }
    
    public void setBestSpeedType(SpeedType speedType)
    {
        this.speedType = speedType;
    }

   // rimuove tutti i lap della sessione
    public void removeLaps()
    {
        getLaps().clear();
    }

     // crea tutti i lap della sessione
    public void createLaps(boolean sel)
    {
        int i=0;
        // N IR marks produce N-1 laps: lap i spans marks i-1 to i, and lap IDs start at 1.
        for(i=1;i<getAllIRData().size();i++)
        {
            // Each color component is in 0..254 because of the (int) truncation.
            DanasLap l = new DanasLap(this, getAllIRData().get(i-1).getTelemetry(),getAllIRData().get(i).getTelemetry(), new Color((int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255)), i, sel);
            getLaps().add(l);
            System.out.println(l.toString());
        }
        // Manual times are appended without clearing, so each call adds every mark again.
        for(i=0;i<getAllIRData().size();i++)
            listaTempiManuali.add(getAllIRData().get(i).getTelemetry());
    }

   // crea tutti i lap della sessione (versione NEW)
    public void createLapsNew(Vector<Double> tempi, boolean sel)
    {
        int i=0;

        // Unlike createLaps, this does not add the times to listaTempiManuali.
        if(tempi.size()==0)
            return;

        for(i=1;i<tempi.size();i++)
        {
            DanasLap l = new DanasLap(this, tempi.get(i-1),tempi.get(i), new Color((int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255)), i, sel);
            getLaps().add(l);
        }
    }


    // ritorna un vector con i lap della sessione
    public Vector<DanasLap> getLaps()
    {
        return this.laps;
    }
    
    public int getNumberOfLaps()
    {
        return this.laps.size();
    }
    
    // cerca il lap con l'ID cercato
    public DanasLap getLap(int lapID)
    {
        for(int i=0;i<laps.size();i++)
        {
            if(laps.get(i).getLapID()==lapID)
            {
                return laps.get(i);
            }
        }

        return null;
    }

     // cerca il lap col nome cercato
    public DanasLap getLap(String name)
    {
        return null;
    }

    public void setTempoMinimo(double tempo)
    {
        tempoMinimo=tempo;
    }

    public double getTempoMinimo()
    {
        return tempoMinimo;
    }
}
