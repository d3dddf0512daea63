/*
 * Lets the user choose how the game's Java runtime is selected, cycling through four named modes
 * with the < and > buttons. In the Custom mode it also shows a path row where a runtime folder is
 * picked with a directory chooser. mode serves both as the index into names and descs and as the
 * value compared with PatcherSettings.CUSTOM_JRE. doLayout rebuilds the label text and resizes the
 * panel, and prev and next lay out the parent so the surrounding form can reflow to the new
 * height.
 */
package ds.nfm.addons.launcher.gui;

import ds.gui.xt.xtButton;
import ds.gui.xt.xtUtils;
import ds.nfm.addons.launcher.PatcherSettings;
import ds.nfm.addons.launcher.Utils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JrePicker extends JPanel{
	
	JLabel lblDesc;
	JLabel lblPath;
	xtButton btnPrev, btnNext, btnBrowse;
	
	/**
	 * instMode is only stored and returned here. prev and next keep mode between 0 and
	 * names.length-1.
	 */
	int instMode = 0,
		mode = 0;
	/**
	 * Stays null until a runtime is picked or set, and is then shown as "(Empty)".
	 */
	Path jrePath;
	String[] names = {
		"Inherited", "System Default", "Bundled", "Custom"
	},
			 descs = {
		"Use the same Java runtime that is running this launcher for the game.",
		"Use the system's default runtime via the <b>java</b> command.",
		"Use a dedicated Java 8 runtime that will be downloaded by the launcher.",
		"Use a Java runtime of your own choosing. Remember, <b>Java 8</b> is needed."
	};
	JFileChooser chooser;
	
	public JrePicker() {
		// Uses a null layout manager with double buffering; every child is placed by hand in
		// doLayout.
		super(null, true);
		setBackground(xtUtils.defaultBgColor);
		initComponents();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		g.setColor(xtUtils.defaultBgColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		// In Custom mode, draws a dark box behind the path label, 21 pixels high at y 32 and
		// ending 72 pixels short of the right edge to leave room for Change. One-pixel side
		// columns, two pixels shorter than the box, give it clipped corners.
		if (mode == PatcherSettings.CUSTOM_JRE) {
			g.setColor(new Color(0x444444));
			g.fillRect(1, 32, getWidth()-72, 21);
			g.fillRect(0, 33, 1, 19);
			g.fillRect(getWidth()-71, 33, 1, 19);
		}
	}
	
	private void initComponents() {
		lblDesc = new JLabel();
		lblDesc.setFont(xtUtils.smallFont);
		
		lblPath = new JLabel();
		lblPath.setFont(xtUtils.smallFont);
		lblPath.setForeground(Color.white);
		
		btnPrev = new xtButton("<");
		btnPrev.addActionListener(this::prev);
		
		btnNext = new xtButton(">");
		btnNext.addActionListener(this::next);
		
		btnBrowse = new xtButton("Change");
		btnBrowse.addActionListener(this::pickJre);
		
		add(lblDesc);
		add(lblPath);
		add(btnPrev);
		add(btnNext);
		add(btnBrowse);
		
		// The chooser opens in user.dir, which main may have pointed at the launcher jar's folder.
		chooser = new JFileChooser(System.getProperty("user.dir"));
		chooser.setDialogTitle("Choose a Java runtime");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}
	
	@Override
	public void doLayout() {
		// The label text is rebuilt on every layout, so a mode change shows up once refresh lays
		// out the parent.
		lblDesc.setText("<html><body style='color: white; font-weight: normal;'><b>Java runtime:</b>&nbsp;&nbsp;[ " + names[mode]+ " ]<br/>"
				+ "<span style='color: #AAAAAA;'>"+descs[mode]+"</span></body></html>");
		lblDesc.setBounds(0, 0, getWidth(), 30);
		btnPrev.setBounds(getWidth()-55, 0, 25, 29);
		btnNext.setBounds(getWidth()-25, 0, 25, 29);
		lblDesc.setVisible(true);
		btnPrev.setVisible(true);
		btnNext.setVisible(true);
		
		int py = 30;
		if (mode == PatcherSettings.CUSTOM_JRE) {
			lblPath.setBounds(3, py, getWidth()-76, 25);
			lblPath.setText(jrePath == null ? "(Empty)" : jrePath.toString());
			btnBrowse.setBounds(getWidth()-65, py, 65, 25);
			lblPath.setVisible(true);
			btnBrowse.setVisible(true);
			py += 25;
		} else {
			lblPath.setVisible(false);
			btnBrowse.setVisible(false);
		}
		
		// The height becomes 30 normally and 55 in Custom mode, when the 25-pixel path row is
		// added.
		setSize(getWidth(), py);
	}
	
	public int getInstMode() {
		return instMode;
	}
	
	public void setInstMode(int instMode) {
		this.instMode = instMode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public Path getJrePath() {
		return jrePath;
	}
	
	public void setJrePath(Path jrePath) {
		this.jrePath = jrePath;
	}
	
	/**
	 * Wraps around, so going back from 0 gives 3 (Custom).
	 */
	protected void prev(ActionEvent e) {
		mode--;
		if (mode < 0)
			mode = names.length-1;
		refresh();
	}
	
	protected void next(ActionEvent e) {
		mode++;
		if (mode >= names.length)
			mode = 0;
		refresh();
	}
	
	/**
	 * Lays out the parent rather than this panel, because doLayout changes this panel's height and
	 * the siblings may need to move.
	 */
	private void refresh() {
		Container parent = getParent();
		parent.doLayout();
		parent.repaint();
	}

	/**
	 * Keeps reopening the chooser, on the event dispatch thread, until a valid runtime is picked
	 * or the dialog is cancelled. Cancelling keeps the previous jrePath. Change stays disabled
	 * meanwhile, so two choosers cannot be open at once.
	 */
	protected void pickJre(ActionEvent e) {
		new Thread(() -> {
			Utils.runInAWT(() -> btnBrowse.setEnabled(false));
			Utils.runInAWT(() -> {
				while (chooser.showOpenDialog(JrePicker.this) == JFileChooser.APPROVE_OPTION) {
					Path jre = chooser.getSelectedFile().toPath();
					// The chosen folder must contain a regular-file java executable at the path
					// Utils.jreToJavaExec derives from it.
					Path javaExec = Utils.jreToJavaExec(jre);
					if (!Files.isRegularFile(javaExec)) {
						showWarning("This folder does not seem to contain a compatible runtime.\nPlease choose another.");
						continue;
					}
					try {
						String version = Utils.getJavaVersion(javaExec);
						// Only a version string of exactly "1.8" is accepted; for example "11"
						// gets the message "This runtime is not Java 8, but 11".
						if (!"1.8".equals(version)) {
							showWarning("This runtime is not Java 8, but " + version + ".\nPlease choose another.");
							continue;
						}
					} catch (Exception ex) {
						showWarning("This folder does not seem to contain a compatible runtime.\nPlease choose another.");
						continue;
					}
					jrePath = jre;
					lblPath.setText(jre.toString());
					break;
				}
			});
			// Change is enabled again only after the chooser loop has ended.
			Utils.runInAWT(() -> btnBrowse.setEnabled(true));
		}, "JRE Search").start();
	}
	
	private void showWarning(String warn) {
		JOptionPane.showMessageDialog(this, warn, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
