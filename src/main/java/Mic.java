/*
 * Streams microphone audio from the applet to the host it was loaded from. init reads the
 * credentials and port from applet parameters, adds a Basic authorization line to a raw HTTP
 * request, resolves the code-base host, and builds one toggle button on the event thread. Clicking
 * the button starts the Capture thread. That thread opens an 8 kHz 16-bit mono line, sends the
 * request over a plain socket, then keeps reading PCM, turning each sample into one mu-law byte
 * and writing it out. The Capture thread field also serves as the stop signal, and on any failure
 * the thread clicks the button with a "reconnect" command to restart the stream.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import biz.source_code.base64Coder.Base64Coder;

public class Mic extends JApplet implements ActionListener {
	/**
	 * When true, init ignores the applet parameters and uses fixed credentials and a fixed
	 * address, and the port stays at 80.
	 */
	private static boolean LocalTestFlag = false;
	private static boolean DebugFlag = false;

	private JButton recBtn;
	ImageIcon miconIcon = createImageIcon("/images/micon.jpg");
	ImageIcon micoffIcon = createImageIcon("/images/micoff.jpg");

	// for recording data
	Capture capture = new Capture();

	private InetAddress address;
	private String host;

	// used to write data to socket
	DataOutputStream outstream;

	// default port of target server
	int port = 80;
	Socket socket;

	// header for get command
	public static final String HTTP_HEADER = " HTTP/1.1\r\n" + "Accept: */* \r\n"
			+ "Accept-Language: zh-tw\r\n" + "Accept-Encoding: gzip, deflate\r\n"
			+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
			+ "Connection: Keep-Alive\r\n";

	/**
	 * These are the first bytes sent on each socket. init appends the authorization line, whose
	 * trailing blank line ends the header block, so init must finish before a capture starts.
	 */
	String strLogin = "Get /cgi-bin/supervisor/Audio.cgi?" + "action=transmit&mode=mono&sample_bits=8&sample_rate=8000"
			+ "  HTTP/1.1\r\n" + "Accept: */* \r\n" + "Accept-Language: zh-tw\r\n"
			+ "Accept-Encoding: gzip, deflate\r\n"
			+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
			+ "Connection: Keep-Alive\r\n";

	public void init() {
		if (DebugFlag)
			System.out.println("Applet init()");

		String username = "";
		String userpass = "";

		// applet parameters are ignored in this mode, Use following value instead.
		if (LocalTestFlag) {
			username = "admin";
			userpass = "admin";
		} else { // Get username/password from parameters
			username = this.getParameter("username");
			userpass = this.getParameter("userpass");

			// If the port parameter is missing, the default 80 stays; if it does not parse as a
			// number, the port also falls back to 80.
			String portString = this.getParameter("port");
			if (portString != null) {
				try {
					port = Integer.parseInt(portString);
				} catch (NumberFormatException e) {
					port = 80;
					System.out.println("port exception : " + e);
				}
			}

		}

		String Auth = "Authorization: Basic "
				+ Base64Coder.encodeString(username + ":" + userpass) + "\r\n\r\n";

		if (DebugFlag)
			System.out.println("user = " + username);

		// add authorization header
		strLogin += Auth;

		host = this.getCodeBase().getHost();
		if (DebugFlag)
			System.out.println("host = " + host);

		try {
			if (LocalTestFlag)
				address = InetAddress.getByName("192.168.5.203");
			else
				address = InetAddress.getByName(host);

			if (DebugFlag)
				System.out.println("address = " + address);
		} catch (UnknownHostException e) {
			System.err.println("Couldn't get Internet address: Unknown host");
		}

		try {
			// invokeAndWait ensures recBtn exists before init returns, because the capture thread
			// later clicks it to trigger reconnects.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
		}
	}

	/**
	 * Inner class to capture data from mic
	 */
	class Capture implements Runnable {
		TargetDataLine line;

		Thread thread;

		public void start() {
			thread = new Thread(this);
			thread.setName("Capture");
			thread.start();
		}

		/**
		 * Clearing the field is the only stop signal. The read loop sees the mismatch after its
		 * current read, leaves the loop, and closes the socket and the line.
		 */
		public void stop() {
			thread = null;
		}

		private void shutDown(String message) {
			System.out.println("Capture interrupt : " + message);

			if (thread != null) {
				thread = null;
			}
		}

		/**
		 * Synchronized so that a thread started by a reconnect waits until the previous run has
		 * returned and closed its line before it opens its own.
		 */
		public synchronized void run() {

			AudioFormat format = getAudioFormat();
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

			// Obtain and open the line.
			if (!AudioSystem.isLineSupported(info)) {
				shutDown("Line matching " + info + " not supported.");
				return;
			}

			try {
				line = (TargetDataLine) AudioSystem.getLine(info);
				line.open(format, line.getBufferSize());
			} catch (LineUnavailableException ex) {
				shutDown("Unable to open the line: " + ex);
				return;
			} catch (SecurityException ex) {
				shutDown(ex.toString());
				return;
			} catch (Exception ex) {
				shutDown(ex.toString());
				return;
			}

			try {
				socket = new Socket(address, port);
				if (DebugFlag)
					System.out.println("socket = " + socket);

				outstream = new DataOutputStream(socket.getOutputStream());

				// send first frame
				outstream.write(strLogin.getBytes());
				outstream.flush();

				Thread.sleep(1000);

				int frameSizeInBytes = format.getFrameSize(); // 2 bytes
				// The chunk holds a quarter of the line buffer. For example, a 16000-byte buffer
				// gives 2000 frames of 2 bytes, so 4000 bytes, about 0.25 s of audio at 8000 Hz.
				int bufferLengthInFrames = (line.getBufferSize() / 8);
				int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
				byte[] data = new byte[bufferLengthInBytes];

				int numBytesRead = 0;
				int writeCount = 0;
				line.start();

				while (thread == Thread.currentThread()) {
					if ((numBytesRead = line.read(data, 0, bufferLengthInBytes)) == -1) {
						break;
					}

					// make sure the read byte array length is multiple of 2
					numBytesRead = numBytesRead / 2;
					byte[] audioBufData = Pcm16ToUlaw8(data, numBytesRead * 2);

					// now write to socket
					outstream.write(audioBufData, 0, numBytesRead);

					if (DebugFlag) {
						System.out.printf(" [%03d]", writeCount);
						if (writeCount % 20 == 0)
							System.out.print("\n");
						writeCount++;
					}
				}
				closeSocket();

			} catch (IOException ex) {
				if (DebugFlag)
					System.out.println("IOException : " + ex);

				closeSocket();
				// retry connect
				recBtn.setActionCommand("reconnect");
				// doClick runs actionPerformed on this capture thread. The new thread it starts
				// blocks on run's lock until this run returns.
				recBtn.doClick();
			} catch (Exception e) {
				if (DebugFlag)
					System.out.println("Exception:  " + e);

				closeSocket();
				// retry connect
				recBtn.setActionCommand("reconnect");
				recBtn.doClick();
			}
		}

		private void closeSocket() {
			if (DebugFlag)
				System.out.println("\nsocket.close()");

			try {
				outstream.flush();
				outstream.close();
			} catch (Exception ex) {

			}
			try {
				socket.close();
			} catch (Exception ex) {

			}

			// Reached only after the line opened, since every failure to open returns before the
			// socket is created.
			line.stop();
			line.close();
			line = null;
		}

	} // End of Inner class Capture

	/**
	 * Defines an audio format
	 */
	private AudioFormat getAudioFormat() {
		AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
		float rate = 8000.0f;
		int sampleSize = 16; // 8000 times per second, 2 bytes long
		int channels = 1;
		// Mono 16-bit samples give 2-byte frames, and little-endian order lets Pcm16ToUlaw8 take
		// the low byte first.
		int frameSize = (sampleSize / 8) * channels;
		float frameRate = rate;
		boolean bigEndian = false;

		return new AudioFormat(encoding, rate, sampleSize, channels, frameSize,
				frameRate, bigEndian);
	}

	public void start() {
		if (DebugFlag)
			System.out.println("Applet start()");
	}

	public void stop() {
		if (DebugFlag)
			System.out.println("Applet stop()");

		capture.stop();
	}

	public void destroy() {
		if (DebugFlag)
			System.out.println("Applet destroy()");

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					getContentPane().removeAll();
				}
			});

		} catch (Exception ex) {

		}
	}

	private void createGUI() {
		recBtn = new JButton(micoffIcon);
		recBtn.setActionCommand("micOn");
		recBtn.addActionListener(this);
		add(recBtn);
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected static ImageIcon createImageIcon(String path) {
		URL imgURL = Mic.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find image in system: " + path);
			return null;
		}
	}

	/**
	 * The button cycles micOn to micOff and back. A reconnect keeps the mic-on icon and sets
	 * micOff, so the user's next click stops the new thread.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("micOn".equals(e.getActionCommand())) {
			capture.start();

			recBtn.setIcon(miconIcon);
			recBtn.setActionCommand("micOff");
		} else if ("micOff".equals(e.getActionCommand())) {
			capture.stop();

			recBtn.setIcon(micoffIcon);
			recBtn.setActionCommand("micOn");
		} else if ("reconnect".equals(e.getActionCommand())) {
			capture.stop();
			try {
				Thread.sleep(200);
			} catch (Exception e2) {

			}
			capture.start();
			recBtn.setActionCommand("micOff");

		}
	}

	// codec conversion 

	private byte[] Pcm16ToUlaw8(byte data[], int readLen) {
		int i, j;
		int pcmV;
		int high, low;

		byte tmpData[] = new byte[readLen / 2];

		// Each pair of little-endian bytes gives one sample and one output byte. An odd trailing
		// byte is skipped because the loop needs both i and i+1.
		for (i = 0, j = 0; i < readLen - 1; i += 2, j++) {
			high = data[i + 1];
			low = data[i];

			if (high < 0)
				high = (byte) (256 + high);

			if (low < 0) {
				low = (byte) (256 + low);
				high++;
			}

			pcmV = high * 256 + low;
			tmpData[j] = s16_to_ulaw(pcmV);
		}

		return tmpData;
	}

	byte s16_to_ulaw(int pcm_val) {
		int mask;

		// The value is shifted away from zero by 132, and the sign goes into the mask: 0xFF for
		// non-negative, 0x7F for negative. For example, 1000 becomes 1132, which falls in segment
		// 3. Its mantissa is (1132>>6)&0x0F = 1, so uval is 0x31, and XOR 0xFF gives 0xCE.
		if (pcm_val < 0) {
			pcm_val = 132 - pcm_val;
			mask = 0x7F;
		} else {
			pcm_val += 132;
			mask = 0xFF;
		}

		// The value is capped at 32767 so that the segment never exceeds 7 and the result fits in
		// 8 bits.
		if (pcm_val > 32767)
			pcm_val = 32767;

		int seg = val_seg(pcm_val);

		byte uval = (byte) ((seg << 4) | ((pcm_val >> (seg + 3)) & 0x0F));
		return (byte) (uval ^ mask);
	}

	int val_seg(int val) {
		int r = 0;

		// Finds the segment from the position of the highest set bit above bit 7, by binary
		// search. For example, 32767>>7 is 255: the first test shifts by 4 and adds 4, the second
		// shifts by 2 and adds 2, and the last adds 1, giving 7. For 1132 the result is 3.
		val >>= 7;
		if ((val & 0xf0) > 0) {
			val >>= 4;
			r += 4;
		}

		if ((val & 0x0c) > 0) {
			val >>= 2;
			r += 2;
		}

		if ((val & 0x02) > 0)
			r += 1;

		return r;
	}

}
