#!/usr/bin/env python3
"""Stand-in for the serial data logger (no real logger is attached to these machines).

It opens a pseudo-terminal, prints the path of its slave side (the "serial port" the program
opens) and answers the commands the program writes, for the device type chosen at start:

    DASY4, MINILAP (answers as a miniLAP2), DASY6, DASYX, CHROME (the last three speak the DASY6 protocol
    and differ only in the format of their stored data), TC, DAE, TPMS (the quick-shifter /
    TPMS-CAN unit).

Settings are kept in memory and given back as they were written, a session list is kept, the
stored data is sent in the device's own format (binary sentences for DASY6/DASYX/CHROME, text
for the others) made from a small built-in sample or from a session file (.dat) given with
--session, the live-data request gets the stored value samples one after the other, and firmware
records are acknowledged one by one.

    python3 stubs/device/logger_standin.py --type DASY6 [--session file.dat] [--link /tmp/logger]

It prints "PORT <path>" (also written to --port-file, and linked from --link). Start the program with
-Dgnu.io.rxtx.SerialPorts=<that path>, choose the port and the device type in the Dispositivo menu.
A session file's $GPS speed (knots) and $VAL channels RPM and ANALOG1 are what is stored.
"""

import argparse
import math
import os
import pty
import select
import struct
import termios
import time
import tty

TIPI = ("DASY4", "MINILAP", "DASY6", "DASYX", "CHROME", "TC", "DAE", "TPMS")
BINARI = ("DASY6", "DASYX", "CHROME")
INTESTAZIONE = {
    "DASY4": b"$DASY4,1.0,",
    "MINILAP": b"$MINILAP2,1.0,",
    "DASY6": b"$DASY6,1.0,",
    "DASYX": b"$DASY-X,1.0,",
    "CHROME": b"$CHROME,1.0,",
    "TC": b"$TCLOG,1.0,",
    "DAE": b"$DAELOG,1.0,",
    "TPMS": b"$TPMS,1.0,",
}
FINE = b"\n\r"  # every reply line ends with LF then CR


# ------------------------------------------------------------------ sessions (data model)

class Sessione:
    """One stored session: date ddmmyy, GPS points and value samples."""

    def __init__(self, data):
        self.data = data
        # (tempo cs, lat 1/10000 min, lon 1/10000 min, velocita 1/100 nodi, ora UTC ms)
        self.gps = []
        # (tempo cs, rpm grezzo (periodo), analogico 1 0..1023)
        self.valori = []

    def ora(self, ms):
        s = ms // 1000
        return "%02d%02d%02d" % (s // 3600, s // 60 % 60, s % 60)

    def inizio(self):
        return self.ora(self.gps[0][4]) if self.gps else "000000"

    def fine(self):
        return self.ora(self.gps[-1][4]) if self.gps else "000000"


def campione():
    """Two sessions on a circle of 50 m radius near 45°30'N 9°12'E, 10 Hz GPS, 5 Hz values."""
    sessioni = []
    for n, (durata, velocita, ora0) in enumerate(((60, 25.0, 36000), (45, 26.0, 39000))):
        s = Sessione("150624")
        lat0, lon0, r = 45.5, 9.2, 50.0
        t0 = 1000 + 500 * n
        for i in range(durata * 10):
            ang = velocita * i / 10.0 / r
            lat = lat0 + (r * math.sin(ang)) / 111320.0
            lon = lon0 + (r * (1 - math.cos(ang))) / (111320.0 * math.cos(math.radians(lat0)))
            s.gps.append((t0 + 10 * i, int(round(lat * 600000)), int(round(lon * 600000)),
                          int(round(velocita / 0.514444 * 100)), ora0 * 1000 + 100 * i))
        for i in range(durata * 5):
            rpm = 8000 + 3000 * math.sin(i / 10.0) + 1000 * n
            s.valori.append((t0 + 20 * i, int(37500000 / rpm), int(512 + 400 * math.sin(i / 7.0))))
        sessioni.append(s)
    return sessioni


def gradi_min(campo, emisfero):
    """ddmm.mmmm (or dddmm.mmmm) to 1/10000 of a minute, negative for S/W."""
    v = float(campo)
    g = int(v // 100)
    valore = int(round((g * 60 + (v - g * 100)) * 10000))
    return -valore if emisfero in ("S", "W") else valore


def leggi_sessioni(percorso):
    """Sessions of a session file: $NEW SESSION, $DATE, $GPS and $VAL (RPM and ANALOG1)."""
    sessioni = []
    canali = {}
    s = None
    with open(percorso, encoding="ascii", errors="replace") as f:
        for riga in f:
            campi = riga.strip().split(",")
            tag = campi[0]
            if tag == "$NEW SESSION":
                s = Sessione("010100")
                canali = {}
                sessioni.append(s)
            elif s is None:
                continue
            elif tag == "$DATE" and len(campi) > 1:
                s.data = campi[1]
            elif tag == "$CANALI" and len(campi) > 2:
                canali.setdefault(campi[1], []).extend(int(c) for c in campi[2:] if c)
            elif tag == "$GPS" and len(campi) > 8 and campi[2] == "A":
                hh = campi[8]
                ms = int(round((int(hh[0:2]) * 3600 + int(hh[2:4]) * 60 + float(hh[4:])) * 1000))
                s.gps.append((int(float(campi[1])), gradi_min(campi[3], campi[4]), gradi_min(campi[5], campi[6]),
                              int(round(float(campi[7]) * 100)), ms))
            elif tag == "$VAL" and len(campi) > 3:
                ordine = canali.get(campi[1], [])
                valori = dict(zip(ordine, (float(c) for c in campi[3:] if c)))
                s.valori.append((int(float(campi[2])), int(valori.get(1, 65535)), int(valori.get(4, 0))))
    return [s for s in sessioni if s.gps]


# ------------------------------------------------------------------ stored data formats

def u16(v):
    return struct.pack("<H", max(0, min(65535, v)))


def i32(v):
    return struct.pack("<i", v)


def impos_binario(impos, lunghezza):
    b = impos.encode("ascii")
    return (b + b"," * lunghezza)[:lunghezza]


def gps_binario(g):
    t, lat, lon, vel, ms = g
    # UTC time as the digits hhmmssmmm
    return b"$GPS" + b"\0" + i32(t) + i32(lon) + i32(lat) + i32(int(s_ora(ms)) * 1000 + ms % 1000) \
        + i32(vel) + b"\0\0\0"


def val_dasy6(v):
    t, rpm, an1 = v
    # front @5, rear @7, an1 @9, an2 @11, an5 @13, an6 @15, rpm @17, speed1 @19, speed2 @21, time @23
    return (b"$VAL" + b"\0" + u16(0) + u16(0) + u16(an1) + u16(0) + u16(0) + u16(0) + u16(rpm)
            + u16(65535) + u16(65535) + i32(t))


def val_dasyx(v):
    t, rpm, an1 = v
    # 5, 7, analog 9..19, can timer @21, rpm @25, speeds @27 @29, time @31
    return (b"$VAL" + b"\0" + u16(0) + u16(0) + u16(an1) + u16(0) * 5 + i32(t) + u16(rpm)
            + u16(65535) + u16(65535) + i32(t))


def data_ora(s):
    return sorted([(g[0], 0, g) for g in s.gps] + [(v[0], 1, v) for v in s.valori])


def ddmm(valore, lat):
    dato = abs(valore)
    minuti, decimi = divmod(dato, 10000)
    g, m = divmod(minuti, 60)
    return ("%02d%02d.%04d" if lat else "%03d%02d.%04d") % (g, m, decimi)


def gps_testo(g):
    t, lat, lon, vel, ms = g
    return "$GPS,%07d,A,%s,%s,%s,%s,%03d.%02d,%06d.%03d," % (
        t, ddmm(lat, True), "N" if lat > 0 else "S", ddmm(lon, False), "E" if lon > 0 else "W",
        vel // 100, vel % 100, int(s_ora(ms)), ms % 1000)


def s_ora(ms):
    s = ms // 1000
    return "%02d%02d%02d" % (s // 3600, s // 60 % 60, s % 60)


def valore_testo(v):
    return "$VALUE,%07d,0000,0000,65535,65535,%05d,0,0,%04d,0000," % v


def blocco_sessione(tipo, s, impos):
    """The bytes one session takes in the device memory."""
    if tipo in BINARI:
        out = bytearray()
        out += b"$NEW SESSION" if tipo != "DASY6" else b"$SESSION"
        out += ("$DATE,%s," % s.data).encode("ascii")
        if tipo == "DASY6":
            out += impos_binario(impos, 97)
        if tipo == "DASYX":
            out += impos_binario(impos, 103)
        for _, k, x in data_ora(s):
            if k == 0:
                out += gps_binario(x)
            else:
                out += val_dasy6(x) if tipo == "DASY6" else val_dasyx(x)
        return bytes(out)
    righe = ["$NEW SESSION", "$DATE,%s," % s.data]
    for _, k, x in data_ora(s):
        if k == 0:
            righe.append(gps_testo(x))
        elif tipo != "MINILAP":
            righe.append(valore_testo(x))
    return ("\r\n".join(righe) + "\r\n").encode("ascii")


# ------------------------------------------------------------------ the device

class Dispositivo:
    def __init__(self, tipo, sessioni, fd, slave):
        self.tipo = tipo
        self.fd = fd
        self.slave = slave
        self.velocita = 0  # bytes per second of stored data sent, 0 = as fast as the line takes it
        self.sessioni = sessioni
        # live data: the value samples of the stored sessions in turn (kept after a format)
        self.campioni = [v for s in sessioni for v in s.valori]
        self.prossimo = 0
        self.impulsi = [4, 4, 1]  # speed 1, speed 2, rpm (DASY4)
        self.impos6 = "$IMPOS,1000,10,29,5,2,1,63,65535,3,65535,300,0,0,0,1,0"
        self.interne = "$INTERNAL,0,0,0,"
        self.dae = [1, 1, 2, 1, 4, 4]
        self.dae10hz = False
        self.circuiti = []
        self.registrazione = False
        self.dop = 50
        self.registri = {"007": 0, "001": 500, "002": 500, "003": 0, "004": 500, "005": 500, "006": 0,
                         "008": 0, "014": 0, "018": 2276, "019": 2276, "020": 1, "021": 1511,
                         "022": 3058, "025": 0}
        self.attesa = None  # command waiting for its second line (i, j, p)
        self.argomenti = []
        self.conferma_formato = False
        self.firmware = False
        self.record = 0
        self.aggiorna_memoria()

    # memory image and session list
    def aggiorna_memoria(self):
        self.blocchi = [blocco_sessione(self.tipo, s, self.impos6) for s in self.sessioni]
        self.posizioni = []
        pos = 0
        for b in self.blocchi:
            self.posizioni.append((pos, pos + len(b)))
            pos += len(b)
        self.memoria = b"".join(self.blocchi)

    def intestazione(self):
        return INTESTAZIONE[self.tipo] + b"\r\n"

    def scrivi(self, dati):
        while dati:
            try:
                dati = dati[os.write(self.fd, dati):]
            except BlockingIOError:
                _, pronti, _ = select.select([], [self.fd], [], 2)
                if not pronti:
                    # the port is closed and nobody reads: drop what is left
                    termios.tcflush(self.slave, termios.TCIFLUSH)
                    log("output dropped, nobody reading")
                    return

    def riga(self, testo):
        log("<- " + testo)
        self.scrivi(testo.encode("latin-1") + FINE)

    def invia_dati(self, dati):
        self.scrivi(("Bytes to read: %d bytes" % len(dati)).encode("ascii") + FINE)
        for i in range(0, len(dati), 1024):
            self.scrivi(dati[i:i + 1024])
            if self.velocita:
                time.sleep(1024.0 / self.velocita)
        log("<- %d bytes of data" % len(dati))
        self.riga("READY")

    def elenco_sessioni(self):
        for n, (s, (a, b)) in enumerate(zip(self.sessioni, self.posizioni), 1):
            self.riga("SESS,%d,%s,%s,%s,%d,%d" % (n, s.data, s.inizio(), s.fine(), a, b))
        self.riga("READY")

    def formatta(self):
        self.sessioni = []
        self.aggiorna_memoria()

    # bare one-character commands (no carriage return)
    def comando_semplice(self, c):
        log("-> bare %r" % c)
        if c == "d":
            self.invia_dati(self.intestazione() + self.memoria)
        elif c == "a":
            self.dati_in_linea()
        elif c == "c":
            self.conferma_formato = True
            self.riga("Cancellare tutti i dati? S/N" if self.tipo == "MINILAP" else "Formattare SD? S/N")
        elif c == "s" and self.conferma_formato:
            self.conferma_formato = False
            self.formatta()
            if self.tipo == "MINILAP":
                self.riga("Cancellazione")
            self.riga("s")
            self.riga("READY")
        elif c == "l":
            self.leggi_circuiti()
        elif c == "M":
            self.riga("ATTIVA" if self.registrazione else "DISATTIVA")
        elif c == "O":
            self.riga("%03d" % self.dop)

    def dati_in_linea(self):
        self.riga(valore_testo(self.campioni[self.prossimo % len(self.campioni)]))
        self.prossimo += 1
        self.riga("READY")

    def leggi_circuiti(self):
        for r in self.circuiti:
            self.riga(r)
        self.riga("READY")

    def circuito(self, riga):
        campi = riga.split(",")
        if campi[0] in ("t", "T") and len(campi) > 1 and campi[1].strip().isdigit() and int(campi[1]) <= 1:
            self.circuiti = []
        self.circuiti.append(riga)
        if self.tipo != "TC":
            self.riga("READY")

    # lines ended by a carriage return
    def comando(self, riga):
        log("-> %r" % riga)
        tipo = self.tipo
        if self.attesa is not None:
            attesa = self.attesa
            if attesa == "i":
                self.attesa = None
                if riga == "":
                    self.riga(self.impos6)
                else:
                    self.impos6 = riga
                    self.riga(riga)
                self.riga("READY")
            elif attesa == "j":
                self.attesa = None
                if riga == "":
                    self.riga(self.interne)
                else:
                    self.interne = riga
                    self.riga(riga)
                    self.riga("READY")
            elif attesa == "p":
                self.argomenti.append(riga)
                if len(self.argomenti) == 2:
                    self.attesa = None
                    a, b = (int(x) for x in self.argomenti)
                    self.invia_dati(self.intestazione() + self.memoria[a:b])
            return
        if tipo == "TPMS":
            self.comando_tpms(riga)
            return
        if riga.startswith(("t,", "s,", "T,", "S,")):
            self.circuito(riga)
            return
        if len(riga) > 2 and riga[0] in "AV" and riga[1] == "P" and riga[2:].isdigit():
            self.registrazione = riga[0] == "A"
            self.dop = int(riga[2:])
            return
        if tipo == "DASY4" and riga == "i":
            self.riga("IMPOS,,,%d,%d,%d," % tuple(self.impulsi))
            self.riga("READY")
        elif tipo == "DASY4" and riga.startswith("IMPOS"):
            campi = riga.split(",")
            self.impulsi = [int(campi[3]), int(campi[4]), int(campi[5])]
            self.riga(riga)
            self.riga("READY")
        elif tipo in BINARI:
            self.comando_dasy6(riga)
        elif tipo == "MINILAP" or tipo == "TC":
            if riga == "S":
                self.riga("miniLAP READY")
            elif riga == "?":
                self.riga("$miniLAP2,1.0,")
                self.riga("")
            elif riga == "$DOWNL":
                self.riga("READY")
            elif riga == "r":
                self.elenco_sessioni()
            elif riga.startswith("p,"):
                n = int(riga.split(",")[1])
                dati = self.blocchi[n - 1] if 0 < n <= len(self.blocchi) else b""
                self.invia_dati(self.intestazione() + dati)
            elif riga == "l":
                self.leggi_circuiti()
            elif riga == "e" and tipo == "TC":
                self.riga("READY")
        elif tipo == "DAE":
            if riga == "$I2MSRLDAE":
                self.riga("DAE READY")
            elif riga.startswith("$IMPOSDAE,"):
                self.dae = [int(x) for x in riga.split(",")[1:7]]
                self.riga(riga)
                self.riga("READY")
            elif riga == "$IMPOSDAE":
                self.riga("$IMPOSDAE,%d,%d,%d,%d,%d,%d," % tuple(self.dae))
                self.riga("READY")
            elif riga in ("$FREQ10HZ", "$FREQ05HZ"):
                self.dae10hz = riga == "$FREQ10HZ"
                self.riga("READY")
            elif riga == "$FREQ,":
                self.riga("$FREQ10HZ" if self.dae10hz else "$FREQ05HZ")
                self.riga("READY")

    def comando_dasy6(self, riga):
        if riga == "":
            self.riga("READY")
        elif riga in ("i", "j"):
            self.attesa = riga
        elif riga == "d":
            self.invia_dati(self.intestazione() + self.memoria)
        elif riga == "s" and self.conferma_formato:
            self.conferma_formato = False
            self.formatta()
            self.riga("s")
            self.riga("READY")
        elif riga == "s":
            self.elenco_sessioni()
        elif riga == "p":
            self.attesa = "p"
            self.argomenti = []
        elif riga == "c":
            self.conferma_formato = True
            self.riga("Formattare Memoria? S/N")
        elif riga == "v":
            self.riga("v")
            self.riga("%s 1.0 stand-in" % INTESTAZIONE[self.tipo].decode("ascii").strip("$,").split(",")[0])
        elif riga == "x":
            self.riga("READY")
        elif riga == "a":
            self.dati_in_linea()
        elif riga == "?":
            self.riga("%s,1.0," % INTESTAZIONE[self.tipo].decode("ascii").split(",")[0])
        elif riga == "l":
            self.leggi_circuiti()

    def comando_tpms(self, riga):
        if riga == "":
            self.riga("Ready")
        elif riga == "$V":
            self.riga("$VER,12")
        elif riga.startswith("$RD,"):
            r = riga[4:7]
            self.riga("$RD,%s,%d" % (r, self.registri.get(r, 0)))
        elif riga.startswith("$WD,"):
            campi = riga.split(",")
            self.registri[campi[1]] = int(campi[2])
            self.riga("Ready")
        elif riga in ("$U", "$Z", "$E", "$S"):
            self.riga("Ready")

    # firmware: ':' + count, addrHi, addrLo, type, data[count], checksum (raw bytes)
    def firmware_record(self, buf):
        while buf:
            if buf[0] != ord(":"):
                buf = buf[1:]
                continue
            if len(buf) < 2 or len(buf) < 1 + buf[1] + 5:
                return buf
            n = buf[1] + 5
            rec = buf[1:1 + n]
            buf = buf[1 + n:]
            self.record += 1
            log("-> firmware record %d, type %d, %d data bytes" % (self.record, rec[3], rec[0]))
            self.scrivi(b"k")
            if rec[3] == 1:
                log("firmware received: %d records" % self.record)
                self.firmware = False
                self.record = 0
                return buf
        return buf


def log(testo):
    print(testo, flush=True)


def main():
    p = argparse.ArgumentParser(description="Stand-in serial data logger on a pseudo-terminal.")
    p.add_argument("--type", required=True, choices=TIPI)
    p.add_argument("--session", help="session file (.dat) whose sessions become the stored data")
    p.add_argument("--link", help="also make this symlink to the pseudo-terminal")
    p.add_argument("--port-file", help="write the pseudo-terminal path to this file")
    p.add_argument("--rate", type=int, default=0, help="send stored data at this many bytes per second")
    a = p.parse_args()

    sessioni = leggi_sessioni(a.session) if a.session else campione()
    master, slave = pty.openpty()
    tty.setraw(slave)
    # the slave stays open (never read) so the master does not see EIO when the program closes it
    percorso = os.ttyname(slave)
    if a.link:
        if os.path.islink(a.link):
            os.remove(a.link)
        os.symlink(percorso, a.link)
    if a.port_file:
        with open(a.port_file + ".tmp", "w") as f:
            f.write(percorso + "\n")
        os.replace(a.port_file + ".tmp", a.port_file)
    log("PORT " + percorso)
    os.set_blocking(master, False)
    dev = Dispositivo(a.type, sessioni, master, slave)
    dev.velocita = a.rate
    log("type %s, %d sessions, %d bytes stored" % (a.type, len(sessioni), len(dev.memoria)))
    semplici = set("acdlMO")
    buf = b""
    ultimo = time.monotonic()
    while True:
        pronti, _, _ = select.select([master], [], [], 0.01)
        if pronti:
            try:
                dati = os.read(master, 4096)
            except (BlockingIOError, InterruptedError):
                continue
            except OSError:
                time.sleep(0.05)
                continue
            buf += dati
            ultimo = time.monotonic()
        if dev.firmware:
            buf = dev.firmware_record(buf)
            continue
        for parola in (b"DASY6BL", b"TPMSCAN"):
            if parola in buf:
                log("-> %s: firmware loader" % parola.decode())
                buf = buf[buf.index(parola) + len(parola):]
                dev.firmware = True
                dev.record = 0
        if dev.firmware:
            continue
        while b"\r" in buf:
            i = buf.index(b"\r")
            riga = buf[:i].replace(b"\n", b"").decode("latin-1")
            buf = buf[i + 1:]
            dev.comando(riga)
        resto = buf.replace(b"\n", b"")
        if len(resto) == 1 and time.monotonic() - ultimo > 0.05:
            c = resto.decode("latin-1")
            buf = b""
            if c in semplici or (c == "s" and dev.conferma_formato):
                dev.comando_semplice(c)
        elif resto and time.monotonic() - ultimo > 0.5 and not resto.startswith(b"DASY") \
                and not resto.startswith(b"bbbb"):
            log("-> ignored %r" % resto)
            buf = b""


if __name__ == "__main__":
    main()
