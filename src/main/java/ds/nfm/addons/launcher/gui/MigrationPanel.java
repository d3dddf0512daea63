/*
 * Shows migration progress as a title, a centred activity line, a progress bar and an OK button
 * over a workflow image. GameUpdater drives it with setActivity and setProgress while a migration
 * runs, then enables OK when the run ends. Pressing OK runs the callback registered with onAccept.
 */
package ds.nfm.addons.launcher.gui;

import ds.gui.xt.xtButton;
import ds.gui.xt.xtProgressBar;
import ds.gui.xt.xtUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MigrationPanel extends JPanel{

	protected JLabel lblTitle;
	protected JLabel lblTask;
	protected xtProgressBar pbrTask;
	protected xtButton btnOK;
	
	protected Image imgWorkflow;
	
	protected Runnable accepted;
	
	public MigrationPanel() {
		// Uses a null layout with double buffering; positions are fixed in doLayout.
		super(null, true);
		setBackground(xtUtils.defaultBgColor);
		initComponents();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		g.setColor(xtUtils.defaultBgColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(imgWorkflow, getWidth()/2-64, 60, this);
	}
	
	private void initComponents() {
		lblTitle = new JLabel();
		lblTitle.setFont(xtUtils.smallFont);
		add(lblTitle);
		
		lblTask = new JLabel("Preparing for migration");
		lblTask.setForeground(Color.white);
		lblTask.setHorizontalAlignment(JLabel.CENTER);
		lblTask.setFont(xtUtils.defaultFont);
		add(lblTask);
		
		pbrTask = new xtProgressBar(0, 10);
		add(pbrTask);
		
		btnOK = new xtButton("OK");
		btnOK.addActionListener(this::accept);
		// OK starts disabled and stays that way until setOkBtnEnabled(true), so the user cannot
		// leave mid-migration.
		btnOK.setEnabled(false);
		add(btnOK);
		
		imgWorkflow = new ImageIcon(MigrationPanel.class.getResource("assets/workflow.png")).getImage();
	}
	
	@Override
	public void doLayout() {
		lblTitle.setBounds(10, 8, getWidth()-20, 15);
		lblTitle.setVisible(true);
		lblTitle.setText("<html><body style='color: white; font-weight: bold;'>Migration from previous version</body></html>");
		
		// The fixed width of 425 with a 10-pixel left margin fits the 445-pixel-wide pane that
		// GameUpdater requests.
		lblTask.setBounds(10, 180, 425, 20);
		lblTask.setVisible(true);
		
		pbrTask.setBounds(10, 210, 425, 30);
		pbrTask.setVisible(true);
		
		// OK is anchored 10 pixels in from the bottom-right corner.
		btnOK.setBounds(getWidth()-80, getHeight()-35, 70, 25);
		btnOK.setVisible(true);
	}
	
	public void setActivity(String text) {
		lblTask.setText(text);
	}
	
	/**
	 * A null text keeps the current bar label, and an empty text hides it. Total is applied before
	 * done, so a smaller old maximum cannot clamp done.
	 */
	public void setProgress(String text, int done, int total) {
		pbrTask.setMaximum(total);
		pbrTask.setValue(done);
		if (text != null) {
			if (text.isEmpty()) {
				pbrTask.setStringPainted(false);
			} else {
				pbrTask.setStringPainted(true);
				pbrTask.setString(text);
			}
		}
	}
	
	public void setOkBtnEnabled(boolean enabled) {
		btnOK.setEnabled(enabled);
	}
	
	public void onAccept(Runnable callback) {
		accepted = callback;
	}
	
	/**
	 * If no callback is registered, pressing OK does nothing.
	 */
	protected void accept(ActionEvent evt) {
		if (accepted != null) accepted.run();
	}

}
