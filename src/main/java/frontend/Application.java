package frontend;

import jakarta.xml.bind.JAXB;

import java.io.File;

import javax.swing.SwingUtilities;

import pipeline.GlobalSettings;

/**
 * The start of the methylation analysis program: holds the one GlobalSettings, loaded from the
 * file the settings dialogs save (defaults when there is none), and opens the main window.
 */
public class Application {

	private GlobalSettings gps;

	public Application() {
		// Settings live in .BiqHTSettings in the user's home directory. Without that file, the
		// defaults apply.
		File settingsFile = new File(System.getProperty("user.home") + "/.BiqHTSettings/", "BiqHTGlobalSettings.xml");
		gps = settingsFile.exists() ? JAXB.unmarshal(settingsFile, GlobalSettings.class) : new GlobalSettings();
	}

	public GlobalSettings getGps() {
		return gps;
	}

	public static void main(String[] args) {
		// The window is built and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new MainFrame(new Application()).setVisible(true);
			}
		});
	}
}
