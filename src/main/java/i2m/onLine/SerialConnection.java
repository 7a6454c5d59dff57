/*
 * Wraps one serial port opened through the RXTX library for the device types listed as constants,
 * and provides line-oriented reading and character writing over it. A caller builds the object
 * with a port name, calls open with a device type (which fixes baud rate and flow control), then
 * uses read, readLine, readLineTPMS, clear and write, and finally close. The port and its two
 * streams are shared instance state that open sets and close clears. The read methods rely on the
 * receive timeout set in open, because a read that gets no data in time returns -1, which they
 * treat as the end of input.
 */
package i2m.onLine;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import i2m.Language;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class SerialConnection {

	private final static String APPLICATION_NAME = "I2M Danas2";

	// instance variables
	private String portName;
	private SerialPort port;
	private InputStream in;
	private OutputStream out;
	/**
	 * Line buffer reused by readLine and readLineTPMS; each call zeroes it first, so no characters
	 * carry over from the previous line.
	 */
	private int[] buf;
	/**
	 * Device type codes passed to open, where each one selects a baud rate and flow control mode.
	 */
	public static final int DASY4 = 0;
	public static final int MINILAP = 1;
	public static final int DASY6 = 2;
	public static final int DAE = 3;
	public static final int TC = 4;
	public static final int TPMS = 5;
	public static final int DASYPRO = 6;
	private boolean miniLAP2 = false;

	/**
	 * Only records the port name; nothing is opened until open is called.
	 */
	public SerialConnection(String port) throws UnknownPortException {

		this.portName = port;

		buf = new int[65535];

	}

	/**
	 * Walks every port identifier RXTX reports and keeps the names of serial ones only, so the
	 * list can be empty but never holds parallel ports.
	 */
	public static List<String> getAvailablePorts() {

		List<String> res = new ArrayList<>();

		Enumeration<?> en = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier id;
		while (en.hasMoreElements()) {
			id = (CommPortIdentifier) en.nextElement();

			if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
				res.add(id.getName());
		}

		return res;
	}

	/**
	 * Baud rate defaults to 115200 (DASY4, MINILAP), with 4800 for DAE, 19200 for TPMS, 38400 for
	 * TC and 921600 for DASYPRO and DASY6. DASY6 also turns on RTS/CTS input flow control. The
	 * frame is always 8 data bits, 1 stop bit and no parity.
	 */
	public void open(int tipoDispositivo) throws IOException {

		int timeOutApertura = 2000;
		int baudRate = 115200;

		if (tipoDispositivo == DAE)
			baudRate = 4800;
		if (tipoDispositivo == TPMS)
			baudRate = 19200;
		if (tipoDispositivo == TC)
			baudRate = 38400;

		if (tipoDispositivo == DASYPRO) {
			baudRate = 921600;
		}

		int flowControl = SerialPort.FLOWCONTROL_NONE;
		if (tipoDispositivo == DASY6) {
			baudRate = 921600;
			flowControl = SerialPort.FLOWCONTROL_RTSCTS_IN;
		}

		try {

			try {
				port = (SerialPort) CommPortIdentifier
						.getPortIdentifier(portName).open(APPLICATION_NAME,
								timeOutApertura);
			} catch (PortInUseException e) {
				System.out.println("Porta già aperta");
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, Language
						.string("Errore nell'apertura della porta: riavviare Danas"), Language
						.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
			}
			// After a PortInUseException the dialog is shown and execution continues into this
			// step, so any failure from here on is handled by the outer catch.
			try {
				port.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			} catch (UnsupportedCommOperationException e) {

				JOptionPane.showMessageDialog(null, Language
						.string("Errore nell'apertura della porta: riavviare Danas"), Language
						.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				throw e;
			}

			port.setFlowControlMode(flowControl);
			// A 10000 ms receive timeout lets reads return -1 when the device stays silent, which
			// ends the readLine loops and the drain loops in clear.
			port.enableReceiveTimeout(10000);

			Thread.sleep(500);
			out = port.getOutputStream();
			in = port.getInputStream();

		} catch (Exception ex) {
			ex.printStackTrace();
			if (port != null) {
				port.close();
				port = null;
			}
			throw new IOException("Opening port " + portName + ": " + ex);
		}

	}

	public void setTimeOut(int time) {
		try {
			this.port.enableReceiveTimeout(time);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}
	}

	public boolean isMinilap2() {
		return miniLAP2;
	}

	public void chiudiTutto() {

	}

	/**
	 * Streams are closed before the port. Port errors are only printed, and every field is nulled
	 * so that close can be called again.
	 */
	public void close() throws IOException {

		if (in != null)
			in.close();
		if (out != null)
			out.close();
		try {
			System.out.println("chiudo porta");
			if (port != null)
				port.close();
			port = null;
			System.out.println("porta chiusa");
		} catch (Exception e) {
			System.out.println("Errore chiusura porta");
			e.printStackTrace();
		}

		in = null;
		out = null;
	}

	/**
	 * Stops on a LF immediately followed by CR and drops both. For example, with
	 * 'O','K','\n','\r', at pos 3 the CR follows the LF, both are zeroed, pos becomes 2 and "OK"
	 * is returned. If -1 arrives first, the result is null; if it arrives mid-line, the partial
	 * text is returned, since pos then equals the number of characters read.
	 */
	public String readLine() throws IOException {
		

		Arrays.fill(buf, 0);
		int pos = 0;

		while ((buf[pos] = read()) != -1) {
			if (buf[pos] == '\r' && pos > 0 && buf[pos - 1] == '\n') {
				buf[pos] = 0;
				buf[pos - 1] = 0;
				pos--;
				break;
			}
			pos++;
		}

		if (buf[pos] == -1 && pos == 0)
			return null;
		else if (buf[pos] == -1 && pos > 0)
			buf[pos] = 0;

		return new String(buf, 0, pos);

	}
	

	
	/**
	 * Same as readLine except that the terminator is CR followed by LF.
	 */
	public String readLineTPMS() throws IOException {
		
		
		Arrays.fill(buf, 0);

		int pos = 0;

		while ((buf[pos] = read()) != -1) {
			if (buf[pos] == '\n' && pos > 0 && buf[pos - 1] == '\r') {
				buf[pos] = 0;
				buf[pos - 1] = 0;
				pos--;
				break;
			}
			pos++;
		}

		if (buf[pos] == -1 && pos == 0)
			return null;
		else if (buf[pos] == -1 && pos > 0)
			buf[pos] = 0;

		return new String(buf, 0, pos);

	}
	
	

	/** Svuota tutto il buffer di ricezione. */
	public void clear() throws IOException {
		try {
			port.enableReceiveTimeout(100);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}

		while (in.read() != -1)
			;

		try {
			port.enableReceiveTimeout(10000);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drains raw bytes, then reads lines until readLine returns null, and leaves the port with the
	 * caller's timeout instead of 10000 ms.
	 */
	public void clear(int timeoutms) throws IOException {

		try {
			port.enableReceiveTimeout(100);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}

		int letto = in.read();
		while (letto != -1) {
			letto = in.read();
		}

		String line;
		while (true) {
			line = readLine();
			if (line == null)
				break;
		}

		try {
			port.enableReceiveTimeout(timeoutms);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 instead of -1 when no byte arrives, so a real NUL byte and a timeout look the same
	 * to the caller.
	 */
	public char readChar() throws IOException {
		int data = in.read();
		if (data == -1)
			return 0;
		return (char) data;
	}

	public int read() throws IOException {
		return in.read();
	}

	/**
	 * Sends each character without the 10 ms pause that write(String) inserts between characters.
	 */
	public void writeVeloce(String s) throws IOException{
		for (int i = 0; i < s.length(); i++) {
			write(s.charAt(i));
		}
	}
	
	public void write(String s) throws IOException {

		for (int i = 0; i < s.length(); i++) {
			write(s.charAt(i));
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * OutputStream.write(int) sends only the low 8 bits, so characters above 255 are truncated.
	 */
	public void write(char c) throws IOException {

		out.write(c);
	}

	/**
	 * "-list" prints the serial port names. "-read <port>" opens at the DASY4 settings (115200
	 * baud), sends "i\r" and prints lines until a read times out. The finally block closes the
	 * connection in every case.
	 */
	public static void main(String[] args) {
		SerialConnection conn = null;

		try {
			if (args.length == 0) {
				System.err
						.println("USAGE: java danas.communication.SerialConnection -list | -read <port>");
				System.exit(1);
			}

			if (args[0].equals("-list")) {
				Collection<String> ports = SerialConnection
						.getAvailablePorts();
				if (ports.isEmpty())
					System.out
							.println("Strange: I could not find any available port.");
				else {

					System.out.println("Available ports:");
					Iterator<String> it = ports.iterator();
					while (it.hasNext())
						System.out.println("\t" + it.next());
				}
			} else if (args[0].equals("-read")) {
				conn = new SerialConnection(args[1]);

				System.out.print("Opening serial port...");
				conn.open(DASY4);
				System.out.println("done!");

				System.out.println("Parameters: " + conn.port.getBaudRate()
						+ " " + conn.port.getDataBits() + " "
						+ conn.port.getParity() + " " + conn.port.getStopBits());

				System.out.print("Writing 'i<ret>'...");
				conn.write("i\r");
				System.out.println("done!");

				System.out.println("--------------");

				String line;
				while ((line = conn.readLine()) != null) {
					System.out.println(line);
				}

				System.out.println("\n--------------");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

}
