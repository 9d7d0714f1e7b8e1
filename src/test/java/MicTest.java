/*
 * Tests the Mic applet by starting it through MicViewer with a code base, the admin credentials
 * and a port parameter, and by playing the camera with a ServerSocket on a free local port. talk()
 * writes SAMPLES to a WAV file and points mic.file at it, so the FileMicrophone stub serves that
 * file as the microphone. It then starts the applet and presses its one button. Each streaming
 * test accepts the applet's connection and checks its request with login(). It ends by stopping
 * the applet and draining the socket with readToEnd. closeCamera frees the port after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicTest {
	// what the microphone stand-in plays, and G.711 µ-law of each sample
	static final int[] SAMPLES = { 0, -1, 1000, -1000, 32767, 32702, -32768 };
	/**
	 * 32767 and 32702 both clip to the loudest code 0x80. For 1000 the trace is 1000 + 132 = 1132,
	 * which is segment 3, step 1, giving 0x31, inverted to 0xCE.
	 */
	static final int[] ULAW = { 0xFF, 0x7F, 0xCE, 0x4E, 0x80, 0x80, 0x00 };

	@TempDir
	File dir;
	ServerSocket camera;
	Mic mic;

	@AfterEach
	void closeCamera() throws IOException {
		if (camera != null)
			camera.close();
	}

	Mic start(String port) throws Exception {
		mic = MicViewer.start(new String[] { "http://127.0.0.1/", "username=admin", "userpass=secret", "port=" + port });
		return mic;
	}

	JButton button() {
		return (JButton) mic.getContentPane().getComponent(0);
	}

	void click() throws Exception {
		SwingUtilities.invokeAndWait(() -> button().doClick());
	}

	// the microphone plays SAMPLES, the camera listens on the port parameter, and the button is pressed
	void talk() throws Exception {
		byte[] pcm = new byte[SAMPLES.length * 2];
		for (int i = 0; i < SAMPLES.length; i++) {
			// Little-endian, to match the false big-endian flag below: -1000 is 0xFC18, stored as
			// 0x18 then 0xFC.
			pcm[2 * i] = (byte) SAMPLES[i];
			pcm[2 * i + 1] = (byte) (SAMPLES[i] >> 8);
		}
		File wav = new File(dir, "voice.wav");
		// The length is in frames, so 7 frames of 2 bytes each.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false),
				SAMPLES.length), AudioFileFormat.Type.WAVE, wav);
		// The stub's provider reads this property when the applet asks for a microphone, so it
		// must be set before start.
		System.setProperty("mic.file", wav.getPath());
		// Port 0 lets the system pick a free port. The timeout makes accept fail after 10 seconds
		// rather than hang if the applet never connects.
		camera = new ServerSocket(0);
		camera.setSoTimeout(10000);
		start(String.valueOf(camera.getLocalPort()));
		click();
	}

	// reads the login request, up to its blank line, and checks it
	static void login(Socket socket) throws IOException {
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		StringBuilder request = new StringBuilder();
		// Reading one byte at a time, and testing for the blank line before each read, stops
		// exactly at the header's end. This leaves the audio that follows unread for the caller.
		for (int c; !request.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
			request.append((char) c);
		assertTrue(request.toString().startsWith(
				"Get /cgi-bin/supervisor/Audio.cgi?action=transmit&mode=mono&sample_bits=8&sample_rate=8000"), request.toString());
		assertTrue(request.toString().endsWith(
				"\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()) + "\r\n\r\n"));
	}

	// the camera side keeps the line until the applet ends the stream, so that it does not reconnect
	static void readToEnd(Socket socket) throws IOException {
		while (socket.getInputStream().read() >= 0)
			;
	}

	@Test
	void startShowsTheMicOffButton() throws Exception {
		start("8090");
		assertEquals(1, mic.getContentPane().getComponentCount());
		assertNotNull(mic.micoffIcon);
		assertSame(mic.micoffIcon, button().getIcon());
		assertEquals("micOn", button().getActionCommand());
	}

	@Test
	void portThatIsNotANumberStaysAt80() throws Exception {
		// A port value that does not parse leaves the applet's default in place.
		assertEquals(80, start("camera").port);
	}

	@Test
	void clickLogsInAndStreamsTheMicAsUlaw() throws Exception {
		talk();
		try (Socket socket = camera.accept()) {
			login(socket);
			byte[] audio = new byte[ULAW.length];
			// The stub plays the file first and silence after it, so the first seven bytes on the
			// line are the seven samples.
			new DataInputStream(socket.getInputStream()).readFully(audio);
			for (int i = 0; i < ULAW.length; i++)
				assertEquals(ULAW[i], audio[i] & 0xFF, "sample " + SAMPLES[i]);
			assertSame(mic.miconIcon, button().getIcon());
			assertEquals("micOff", button().getActionCommand());
			mic.stop();
			readToEnd(socket);
		}
	}

	@Test
	void secondClickEndsTheStream() throws Exception {
		talk();
		try (Socket socket = camera.accept()) {
			login(socket);
			click();
			readToEnd(socket);
		}
		assertSame(mic.micoffIcon, button().getIcon());
		assertEquals("micOn", button().getActionCommand());
	}

	@Test
	void offAndQuicklyOnEndsTheFirstStreamBeforeTheNext() throws Exception {
		talk();
		try (Socket first = camera.accept()) {
			login(first);
			// Waiting for one audio byte makes sure streaming has begun before the button is
			// toggled.
			first.getInputStream().read();
			SwingUtilities.invokeAndWait(() -> {
				// Both clicks run in one event-thread task, so off and on follow with no pause
				// between them. The first line must still reach end of stream, and a fresh login
				// must then arrive.
				button().doClick(0);
				button().doClick(0);
			});
			readToEnd(first);
		}
		try (Socket socket = camera.accept()) {
			login(socket);
			mic.stop();
			readToEnd(socket);
		}
	}

	@Test
	void reconnectsWhenTheCameraDropsTheLine() throws Exception {
		talk();
		try (Socket socket = camera.accept()) {
			// Closing right after the login imitates a camera that drops the line. The next accept
			// expects the applet to log in again.
			login(socket);
		}
		try (Socket socket = camera.accept()) {
			login(socket);
			mic.stop();
			readToEnd(socket);
		}
	}

	@Test
	void leavingThePageEndsTheStreamAndEmptiesTheApplet() throws Exception {
		talk();
		try (Socket socket = camera.accept()) {
			login(socket);
			mic.stop();
			readToEnd(socket);
		}
		// destroy() comes after stop(), as a host calls them. It must leave the applet with no
		// components.
		mic.destroy();
		assertEquals(0, mic.getContentPane().getComponentCount());
	}
}
