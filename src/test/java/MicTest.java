import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class MicTest {

	static Mic start(String port) throws Exception {
		return MicViewer.start(new String[] { "http://127.0.0.1/", "username=admin", "userpass=secret", "port=" + port });
	}

	static JButton button(Mic mic) {
		return (JButton) mic.getContentPane().getComponent(0);
	}

	@Test
	void startShowsTheMicOffButton() throws Exception {
		Mic mic = start("8090");
		assertEquals(1, mic.getContentPane().getComponentCount());
		assertNotNull(mic.micoffIcon);
		assertSame(mic.micoffIcon, button(mic).getIcon());
		assertEquals("micOn", button(mic).getActionCommand());
	}

	@Test
	void portThatIsNotANumberStaysAt80() throws Exception {
		assertEquals(80, start("camera").port);
	}
}
