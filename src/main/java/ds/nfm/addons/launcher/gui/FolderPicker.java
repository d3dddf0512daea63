package ds.nfm.addons.launcher.gui;

import ds.gui.xt.xtButton;
import ds.gui.xt.xtUtils;
import ds.nfm.addons.launcher.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.function.Function;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A small GUI component for picking folders, it looks like a simple text selector<br>
 * with a "Change" button on the side.
 */
public class FolderPicker extends JPanel {

	JLabel lblPath;
	xtButton btnBrowse;
	JFileChooser chooser;
	Path path; 
	Function<Path, Boolean> evaluator;

	
	/**
	 * Instantiates a new folder picker.
	 */
	public FolderPicker() {
		// Null layout: doLayout positions the children by hand.
		super(null, true);
		this.setBackground(xtUtils.defaultBgColor);
		initComponents();
	}

	private void initComponents() {
		lblPath = new JLabel();
		lblPath.setFont(xtUtils.smallFont);
		lblPath.setForeground(Color.white);
		btnBrowse = new xtButton("Change");
		btnBrowse.addActionListener(this::browse);

		this.add(lblPath);
		this.add(btnBrowse);
		lblPath.setVisible(true);
		btnBrowse.setVisible(true);

		// The dialog starts in the working directory.
		chooser = new JFileChooser(System.getProperty("user.dir"));
		chooser.setDialogTitle("Choose a folder");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}

	@Override
	public void doLayout() {
		lblPath.setBounds(3, 0, getWidth() - 76, 25);
		// The label is refreshed on every layout, and shows "(Empty)" while no path is set.
		lblPath.setText(path == null? "(Empty)" : path.toString());
		btnBrowse.setBounds(getWidth() - 65, 0, 65, 25);
	}

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(xtUtils.defaultBgColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(new Color(0x444444));
		// The box behind the label stops 72 px from the right, leaving room for the 65 px button.
		g.fillRect(1, 2, getWidth() - 72, 21);
		g.fillRect(0, 3, 1, 19);
		g.fillRect(getWidth() - 71, 3, 1, 19);
	}

	public JFileChooser getFileChooser() {
		return chooser;
	}

	public Path getPath() {
		return path;
	}

	/**
	 * Sets the path to use.
	 *
	 * @param path the folder path
	 */
	public void setPath(Path path) {
		this.path = path;
		// path must be non-null.
		lblPath.setText(path.toString());
		chooser.setSelectedFile(path.toFile());
	}

	/**
	 * Uses an evaluator to check when a folder was valid.<br>
	 * If using this, the dialog box won't auto close when the user chooses a folder, but when<br>
	 * the evaluator returns true.
	 *
	 * @param evaluator the function to use
	 */
	public void useEvaluator(Function<Path, Boolean> evaluator) {
		this.evaluator = evaluator;
	}

	/**
	 * The dialog reopens, on the event dispatch thread, while the evaluator rejects the choice.
	 * Cancelling or closing it leaves the path unchanged.
	 */
	protected void browse(ActionEvent e) {
		new Thread(() -> Utils.runInAWT(() -> {
			while(chooser.showOpenDialog(FolderPicker.this) == JFileChooser.APPROVE_OPTION) {
				Path path = chooser.getSelectedFile().toPath();
				if(evaluator == null || evaluator.apply(path)) {
					setPath(path);
					break;
				}
			}
		}), "File dialog").start();
	}
}
