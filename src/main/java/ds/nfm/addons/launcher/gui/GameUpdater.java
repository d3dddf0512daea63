/*
 * Runs the game launcher window. main prepares the process (working directory, leftover update
 * kit, fonts, look and feel) and then builds the frame and calls open on the event queue. open
 * picks one of three screens: the migration panel when legacy add-ons sit in the working
 * directory, the launcher panel plus a patch run when the game is installed, or the setup panel
 * otherwise. The three panels share one frame and are swapped with setContentPane. The Patcher and
 * Migrator report back through event callbacks that hand their work to Utils.runInAWT, and both
 * the first setup and a migration end in start, which loads settings, passes them to the Launcher
 * and begins patching.
 */
package ds.nfm.addons.launcher.gui;

import ds.nfm.addons.launcher.Launcher;
import ds.nfm.addons.launcher.Migrator;
import ds.nfm.addons.launcher.PatchEvent;
import ds.nfm.addons.launcher.PatchException;
import ds.nfm.addons.launcher.Patcher;
import ds.nfm.addons.launcher.PatcherSettings;
import ds.nfm.addons.launcher.Utils;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public final class GameUpdater extends JFrame {
	
	/**
	 * Shared by all handlers: patcher supplies the settings read by settingsChanged, openSettings
	 * and the PATCH_READY case, and migrator is only assigned once a migration begins.
	 */
	Patcher patcher;
	Launcher launcher;
	Migrator migrator;
	
	/**
	 * Each panel is created once in the constructor and reused, so moving between screens only
	 * changes which one is the content pane.
	 */
	GameClientPanel launcherPanel;
	SetupPanel setupPanel;
	MigrationPanel migrPanel;
	
	public GameUpdater() {
		patcher = new Patcher();
		launcher = new Launcher();
		launcherPanel = contentPane(new GameClientPanel());
		setupPanel = contentPane(new SetupPanel());
		setupPanel.onCancel(this::settingsCancelled);
		setupPanel.onSettingsChange(this::settingsChanged);
		migrPanel = contentPane(new MigrationPanel());
		migrPanel.onAccept(this::migrationEnded);
		// Runs after all panels exist, because it wires launcherPanel's callbacks and packs the
		// frame around launcherPanel.
		initComponents();
		// Comes after pack in initComponents, so the frame already has its final size when it is
		// centred on the screen.
		setLocationRelativeTo(null);
	}
	
	/**
	 * Gives every screen the same 445 by 310 preferred size, so the frame packed around
	 * launcherPanel also fits the setup and migration panes on this non-resizable window.
	 */
	private <T extends JPanel>T contentPane(T pane) {
		pane.setPreferredSize(new Dimension(445, 310));
		return pane;
	}
	
	public void settingsCancelled() {
		setContentPane(launcherPanel);
	}
	
	/**
	 * Registered on setupPanel, and called when the user confirms settings, either during first
	 * setup or later from the settings screen.
	 */
	public void settingsChanged(PatcherSettings settings) {
		// Null settings means no setup has been done yet. MANAGED sets up a managed install in the
		// chosen directory; any other mode sets up a portable install.
		if (patcher.getSettings() == null) {	//initial set up
			
			switch(settings.getInstMode()) {
				case PatcherSettings.MANAGED:
					patcher.setupManaged(Paths.get(settings.getInstDir()), settings);
					break;
				default:
					patcher.setupPortable(settings);
			}
			
			// Settings are read again after patcher.load, and their install directory becomes the
			// migration target. start is not called here; it runs from migrationEnded once the
			// user presses OK.
			if (setupPanel.isMigrationRequired()) {
				setContentPane(migrPanel);
				patcher.load();
				settings = patcher.getSettings();
				migrator = new Migrator()
						.from(setupPanel.getMigrationSource())
						.to(Paths.get(settings.getInstDir()));
				migrator.dispatchEventsTo(this::handleMigrationEvent);
				migrator.start();
			} else {
				setContentPane(launcherPanel);
				start();
			}
			
		} else {								//settings changed after set up
			// Later edits only save the settings and restart patching. Unlike start, this does not
			// call launcher.setSettings or dispatchEventsTo again.
			setContentPane(launcherPanel);
			patcher.save();
			patcher.start();
		}
	}
	
	private void initComponents() {
		// Closing the window does nothing by itself; the listener below routes it to close, which
		// exits the whole process.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setTitle("NfmM DS-addons pack game launcher");
		setResizable(false);
		launcherPanel.onLaunch(this::launchGame);
		launcherPanel.onSettings(this::openSettings);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				close();
			}
		});
		setContentPane(launcherPanel);
		pack();
		
		// Loads one icon for each size from assets next to this class, for example
		// assets/icon_16px.png for 16.
		ArrayList<Image> icons = new ArrayList<>();
		int[] resols = new int[]{16,24,32,48};
		for (int res : resols)
			icons.add(Toolkit.getDefaultToolkit().createImage(GameUpdater.class.getResource("assets/icon_" + res + "px.png")));		
		setIconImages(icons);
	}
	
	/**
	 * System.exit follows dispose, so any patch or migration still running ends with the window.
	 */
	public void close() {
		dispose();
		System.exit(0);
	}	
	
	public void open() {
		launcherPanel.panel.fetch();
		// A legacy add-ons install is migrated in place: a portable setup with default settings is
		// made, and the migrator copies from its install folder back into the same folder.
		if (Utils.hasLegacyDsAddons(Utils.getWorkingDir())) {
			patcher.setupPortable(new PatcherSettings());
			setContentPane(migrPanel);
			patcher.load();
			PatcherSettings settings = patcher.getSettings();
			Path folder = Paths.get(settings.getInstDir());
			migrator = new Migrator().from(folder).to(folder);
			migrator.dispatchEventsTo(this::handleMigrationEvent);
			migrator.start();
		} else if (patcher.isInstalled()) {
			setContentPane(launcherPanel);
			start();
		} else {
			// The Java 8 warning appears only on the fresh-install path, just before the setup
			// screen.
			if (!Utils.isCurrentJre8())
				JOptionPane.showMessageDialog(null, "<html><body style='width: 320px; font-weight: normal;'>"
						+ "The Java environment the game launcher is running on does not seem to be version 8."
						+ " This may cause compatibility issues.<br/><br/>Also, the game will very likely not start with the <span style='font-weight: bold;'>Inherited JRE</span> "
						+ "setting, as Java 8 was the last version NfmM supported."
						+ "</body></html>", "NfmM DS-addons pack", 
						JOptionPane.WARNING_MESSAGE);
			setupPanel.showSetup();
			setContentPane(setupPanel);
		}
		// The frame becomes visible only after the right pane is chosen, so the user never sees a
		// switch between screens.
		setVisible(true);
	}
	
	/**
	 * patcher.load has to run before getSettings. The event handler is registered before
	 * patcher.start so the launcher panel receives the patch run's first events.
	 */
	protected void start() {
		patcher.load();
		launcher.setSettings(patcher.getSettings());
		patcher.dispatchEventsTo(this::handlePatchEvent);
		patcher.start();
	}
	
	/**
	 * On success the launcher exits at once. On a PatchException it shows the message and stays
	 * open; other exceptions are not caught here.
	 */
	protected void launchGame() {
		try {
			launcher.launchGame();
			close();
		} catch (PatchException ex) {
			JOptionPane.showMessageDialog(this, "<html><body style='width: 360px; font-weight: normal;'>Unable to start the game.<br>"
					+ ex.getMessage()
					+ "</body></html>", "Game launch failed!", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected void openSettings() {
		setupPanel.showSettings(patcher.getSettings());
		setContentPane(setupPanel);
	}
	
	/**
	 * Turns patch events into launcher panel states and progress text. Stage headers reset the
	 * main bar to 0 of 10, DOWNLOAD_FILE moves the main bar to done of total and resets the task
	 * bar, and DOWNLOAD_PROGRESS fills only the task bar.
	 */
	protected void handlePatchEvent(PatchEvent evt) {
		Utils.runInAWT(() -> {
			switch(evt.getType()) {
				case PatchEvent.GET_INDEX:
					launcherPanel.setState(0);
					launcherPanel.setMainProgress("Fetching patch info", 0, 10);
					break;
				case PatchEvent.CHECK_FILES:
					launcherPanel.setState(1);
					launcherPanel.setMainProgress("Writing download list", 0, 10);
					break;
				case PatchEvent.INSTALL_BUNDLES:
					launcherPanel.setState(1);
					launcherPanel.setMainProgress("Downloading game packages", 0, 10);
					break;
				case PatchEvent.PATCH_FILES:
					launcherPanel.setState(1);
					launcherPanel.setMainProgress("Patch in progress", 0, 10);
					break;
				case PatchEvent.DOWNLOAD_FILE:
					launcherPanel.setMainProgress(evt.getDone(), evt.getTotal());
					launcherPanel.setTaskProgress(evt.getText(), 0, 10);
					break;
				case PatchEvent.DOWNLOAD_PROGRESS:
					launcherPanel.setTaskProgress(evt.getDone(), evt.getTotal());
					break;
				case PatchEvent.CHECK_JRE:
					launcherPanel.setState(1);
					launcherPanel.setMainProgress("Checking bundled runtime", 0, 10);
					launcherPanel.setTaskProgress(null, 0, 10);
					break;
				case PatchEvent.DOWNLOAD_JRE:
					launcherPanel.setMainProgress("Downloading bundled runtime", 0, 10);
					launcherPanel.setTaskProgress(evt.getText(), 0, 10);
					break;
				case PatchEvent.DOWNLOAD_LAUNCHER:
					launcherPanel.setState(1);
					launcherPanel.setMainProgress("Launcher patch", 0, 10);
					break;
				// The modal dialog and the log write each run on their own thread, so this AWT
				// task returns without waiting for either one.
				case PatchEvent.PATCH_ERROR:
					launcherPanel.setState(-2);
					launcherPanel.setTaskProgress("", 0, 10);
					launcherPanel.setMainProgress("Error", 0, 10);
					Throwable t = evt.getError();
					if (t instanceof PatchException) {
						new Thread(() -> JOptionPane.showMessageDialog(this, t.getMessage(), "Patch error", JOptionPane.ERROR_MESSAGE)).start();
					} else {
						new Thread(() -> JOptionPane.showMessageDialog(this, "There was an unexpected error:\n" + t.toString(),
								"Patch error", JOptionPane.ERROR_MESSAGE)).start();
					}
					new Thread(() -> logError(t)).start();
					break;
				case PatchEvent.PATCH_READY:
					launcherPanel.setState(2);
					launcherPanel.setTaskProgress("", 10, 10);
					launcherPanel.setMainProgress("", 10, 10);
					// The countdown starts only when the saved settings ask for auto start.
					if (patcher.getSettings().isAutoStart())
						launcherPanel.startTimer();
					break;
				case PatchEvent.PATCH_OFFLINE:
					launcherPanel.setState(-1);
					launcherPanel.setTaskProgress("", 10, 10);
					launcherPanel.setMainProgress("Offline", 10, 10);
					break;
				case PatchEvent.PATCH_NOT_READY:
					launcherPanel.setState(4);
					launcherPanel.setTaskProgress("", 10, 10);
					launcherPanel.setMainProgress("", 10, 10);
					break;
				// Both bars are filled before deployUpdate starts the updater and closes the
				// launcher.
				case PatchEvent.UPDATE_RESTART:
					launcherPanel.setMainProgress(10, 10);
					launcherPanel.setTaskProgress(10, 10);
					deployUpdate();
					break;
			}
			
			launcherPanel.repaint();
		});
	}
	
	protected void deployUpdate() {
		launcher.launchUpdater();
		close();
	}
	
	/**
	 * synchronized keeps entries from separate error threads from interleaving in the log. Each
	 * entry is an 80-character line of '=', a zoned ISO date-time, an 80-character line of '-',
	 * then the stack trace, appended to log_error.txt in the working directory. A failed write is
	 * only printed to standard error.
	 */
	protected synchronized void logError(Throwable t) {
		Path file = Utils.getWorkingDir().resolve("log_error.txt");
		try (
			OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
			PrintStream printer = new PrintStream(out, false, StandardCharsets.UTF_8.displayName());
		) {
			for (int i = 0; i < 80; i++) printer.print("=");
			printer.println();
			printer.println(DateTimeFormatter.ISO_DATE_TIME.format(Instant.now().atZone(ZoneId.systemDefault())));
			for (int i = 0; i < 80; i++) printer.print("-");
			printer.println();
			t.printStackTrace(printer);
			printer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only CHECK_FILES, PATCH_FILES, DOWNLOAD_FILE, PATCH_ERROR and PATCH_READY are handled. Error
	 * and completion both enable OK, which leads to migrationEnded.
	 */
	protected void handleMigrationEvent(PatchEvent evt) {
		Utils.runInAWT(() -> {
			switch(evt.getType()) {
				case PatchEvent.CHECK_FILES:
					migrPanel.setActivity("Searching for files");
					break;
				case PatchEvent.PATCH_FILES:
					migrPanel.setActivity("Copying files");
					break;
				case PatchEvent.DOWNLOAD_FILE:
					migrPanel.setProgress(evt.getText(), evt.getDone(), evt.getTotal());
					break;
				case PatchEvent.PATCH_ERROR:
					migrPanel.setActivity("Error detected");
					migrPanel.setOkBtnEnabled(true);
					Throwable t = evt.getError();
					if (t instanceof PatchException) {
						new Thread(() -> JOptionPane.showMessageDialog(this, t.getMessage(), "Patch error", JOptionPane.ERROR_MESSAGE)).start();
					} else {
						// Only errors that are not a PatchException add the advice to copy the
						// files into the data folder by hand.
						new Thread(() -> JOptionPane.showMessageDialog(this, "There was an unexpected error:\n" + t.toString() + "\n"
								+ "You will have to copy your files manually into the \"data\" folder.",
								"Patch error", JOptionPane.ERROR_MESSAGE)).start();
					}
					break;
				case PatchEvent.PATCH_READY:
					migrPanel.setActivity("Migration completed");
					migrPanel.setProgress("", 10, 10);
					migrPanel.setOkBtnEnabled(true);
					break;
			}
			
			launcherPanel.repaint();
		});
	}
	
	/**
	 * Runs from the migration panel's OK button, which is enabled only after the migration reports
	 * an error or completion.
	 */
	protected void migrationEnded() {
		setContentPane(launcherPanel);
		start();
	}
	
	public static void main(String[] args) {
		// http.agent sets the User-Agent header that the JDK's HTTP URL connections send.
		System.setProperty("http.agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		//Outside Windows, use the folder of the launcher jar as working directory
		if (!Utils.arrayContains(args, "-noenforce") && !System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			// Passing -noenforce skips this block and keeps the inherited working directory.
			ProtectionDomain domain = GameUpdater.class.getProtectionDomain();
			CodeSource src = domain.getCodeSource();
			if (src != null) {
				URL loc = src.getLocation();
				if (loc != null) {
					try {
						String jarPath = loc.toURI().getPath();
						// user.dir changes only when the class came from a local file ending in
						// .jar; a run from a class directory leaves it unchanged.
						if (loc.getProtocol().contains("file") && jarPath.endsWith(".jar")) {
							System.setProperty("user.dir", Paths.get(jarPath).getParent().toString());
						}
					} catch (Exception ex) {
						//Just skip this
					}
				}
			}
		}
		// With -cleanUp, the launcher waits one second and then deletes UpdateKit.jar from the
		// working directory; any failure is shown in a dialog.
		if (Utils.arrayContains(args, "-cleanUp")) {
			try {
				Thread.sleep(1000);
				Files.deleteIfExists(Paths.get(System.getProperty("user.dir"), "UpdateKit.jar"));
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, ex.toString());
			}
		}
		try {
			// Outside Windows, the bundled Tahoma regular and bold fonts are registered. Any
			// failure stops the loop and is ignored.
			if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				String[] fontFiles = {"tahoma.ttf", "tahomabd.ttf"};
				for (String fontFile : fontFiles) {
					try (InputStream in = GameUpdater.class.getResourceAsStream("assets/" + fontFile)) {
						Font font = Font.createFont(Font.TRUETYPE_FONT, in);
						if (ge.registerFont(font)) {
							System.out.println("Registered font: " + fontFile);
						}
					}
				}
			}
		} catch (Exception ex) {
			
		}
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}
		
		// The frame is built and opened on the event dispatch thread.
		EventQueue.invokeLater(() -> new GameUpdater().open());
	}

}
