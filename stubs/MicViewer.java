// A stand-in for the applet host (a browser's Java plug-in, or appletviewer), which no machine here has:
// it gives Mic its code base and parameters, shows it in a window, and starts and stops it as a host does.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class MicViewer {

	// MicViewer CODEBASE [name=value ...]
	public static void main(String[] args) throws Exception {
		start(args);
	}

	public static Mic start(String[] args) throws Exception {
		final URL codeBase = new URL(args[0]);
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			params.put(pair[0], pair[1]);
		}

		final Mic mic = new Mic();
		mic.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		mic.init();
		mic.start();

		final JFrame frame = new JFrame("Mic");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// destroy() waits on Swing's event thread, so leave it from a thread of our own
				new Thread() {
					public void run() {
						mic.stop();
						mic.destroy();
						System.exit(0);
					}
				}.start();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.add(mic);
				frame.pack();
				frame.setVisible(true);
			}
		});
		return mic;
	}
}
