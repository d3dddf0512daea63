package ds.nfm.addons.launcher.gui;

import ds.gui.xt.xtButton;
import ds.gui.xt.xtProgressBar;
import ds.gui.xt.xtUtils;
import ds.nfm.addons.launcher.Utils;

import java.awt.EventQueue;
import java.awt.Graphics;

import javax.swing.JPanel;

public class GameClientPanel extends JPanel {

	/**
	 * Uses the same state codes as AnnouncePanel.
	 */
	private int state;
	
	protected xtProgressBar taskProg;
	protected xtProgressBar allProg;
	protected xtButton btnStart; 
	protected xtButton btnOptions;
	protected AnnouncePanel panel;
	
	protected Runnable launchTarget;
	protected Runnable settingsTarget;
	
	Thread autostartTimer;
	
	public GameClientPanel() {
		super(null, true);
		this.setBackground(xtUtils.defaultBgColor);
		initComponents();
	}
	
	/**
	 * Sets the update's task progress, which won't display text.
	 *
	 * @param done the amount of jobs done
	 * @param total the total jobs to do
	 */
	public void setTaskProgress(int done, int total) {
		setTaskProgress(null, done, total);
	}
	
	/**
	 * Sets the update's task progress.
	 *
	 * @param text the text to display
	 * @param done the amount of jobs done
	 * @param total the total jobs to do
	 */
	public void setTaskProgress(String text, int done, int total) {
		taskProg.setMaximum(total);
		taskProg.setValue(done);
		// Null text leaves the label unchanged; empty text hides it.
		if(text != null) {
			if(text.isEmpty()) {
				taskProg.setStringPainted(false);
			}else {
				taskProg.setStringPainted(true);
				taskProg.setString(text);
			}
		}
	}

	/**
	 * Sets the update's main job progress, which won't display text.
	 *
	 * @param done the amount of jobs done
	 * @param total the total jobs to do
	 */
	public void setMainProgress(int done, int total) {
		setMainProgress(null, done, total);
	}
	
	/**
	 * Sets the update's main job progress.
	 *
	 * @param text the text to display
	 * @param done the amount of jobs done
	 * @param total the total jobs to do
	 */
	public void setMainProgress(String text, int done, int total) {
		allProg.setMaximum(total);
		allProg.setValue(done);
		if(text != null) {
			if(text.isEmpty()) {
				allProg.setStringPainted(false);
			}else {
				allProg.setStringPainted(true);
				allProg.setString(text);
			}
		}
	}
		
	public int getState() {
		return state;
	}
	
	public void setState(int stat) {
		// The field updates at once. UI changes are queued on the event dispatch thread, so this
		// may be called from any thread.
		state = stat;
		EventQueue.invokeLater(() -> {
			panel.setState(state);
			// Start is enabled for states 2, 3 and -1; Settings is disabled only while connecting
			// (0) or downloading (1).
			if(state == 2 || state == 3) {
				btnStart.setEnabled(true);
				btnStart.requestFocus();
			}else if(state == -1) {
				btnStart.setText("Play offline");
				btnStart.setEnabled(true);
				btnStart.requestFocus();
			}else{
				btnStart.setEnabled(false);
			}
			btnOptions.setEnabled(state != 0 && state != 1);
		});
	}

	/**
	 * Sets the target of the "Start Game" button.
	 *
	 * @param launchTarget the launch target
	 */
	public void onLaunch(Runnable launchTarget) {
		this.launchTarget = launchTarget;
	}

	/**
	 * Sets the target of the "Settings" button.
	 *
	 * @param settingsTarget the settings target
	 */
	public void onSettings(Runnable settingsTarget) {
		this.settingsTarget = settingsTarget;
	}

	private void initComponents() {
		panel = new AnnouncePanel();
		taskProg = new xtProgressBar(0, 100);
		allProg = new xtProgressBar(0, 100);
		btnStart = new xtButton("Start Game");
		btnOptions = new xtButton("Settings");
		// Keeps focus on Start, which requestFocus targets when the state changes.
		btnOptions.setFocusable(false);
		
		btnStart.setEnabled(false);

		this.add(panel);
		this.add(taskProg);
		this.add(allProg);
		this.add(btnStart);
		this.add(btnOptions);
		allProg.setStringPainted(true);
		allProg.setString("Preparing");
		
		btnStart.addActionListener((e) -> {
			// Any button press cancels a running autostart countdown.
			stopTimer();
			if(launchTarget != null) {
				launchTarget.run();
			}
		});
		btnOptions.addActionListener((e) -> {
			stopTimer();
			if(settingsTarget != null) {
				settingsTarget.run();
			}
		});
	}

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(xtUtils.defaultBgColor);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	@Override
	public void doLayout() {
		panel.setBounds(10, 10, getWidth() - 20, getHeight() - 100);
		btnStart.setBounds(getWidth() - 90, getHeight() - 80, 80, 46);
		btnOptions.setBounds(getWidth() - 90, getHeight() - 35, 80, 25);
		taskProg.setBounds(10, getHeight() - 80, getWidth() - 110, 30);
		allProg.setBounds(10, getHeight() - 40, getWidth() - 110, 30);
	}

	/**
	 * Starts a 5 seconds timer before triggering the "Start Game" event.
	 */
	public synchronized void startTimer() {
		// Synchronized so only one countdown thread runs at a time.
		if(autostartTimer == null) {
			autostartTimer = new Thread(this::timer, "Autostart timer");
			autostartTimer.start();
		}
	}

	/**
	 * Stops the timer until {@link #startTimer()} is called again.
	 */
	public synchronized void stopTimer() {
		if(autostartTimer != null) {
			autostartTimer.interrupt();
			autostartTimer = null;
		}
	}

	protected void timer() {
		boolean stopped = false;
		// Shows 5 down to 1 on the button, one second each, so launch comes about five seconds
		// later.
		for(int countdown = 5; countdown > 0; countdown--) {
			btnStart.setText(String.valueOf(countdown));
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
				stopped = true;
				break;
			}
			// Catches an interrupt that arrives after sleep has returned.
			if (Thread.currentThread().isInterrupted()){
				stopped = true;
				break;
			}
		}
		// The label is restored whether or not the countdown was stopped.
		Utils.runInAWT(()->btnStart.setText("Start Game"));
		if(!stopped) {
			// The launch target runs on the event dispatch thread, and this thread waits for it.
			Utils.runInAWT(()->{
				if (launchTarget != null) {
					launchTarget.run();
				}
			});
		}
		// Clearing the reference lets startTimer start a new countdown, unless stopTimer and
		// startTimer have already replaced this one.
		synchronized (this) {
			if (autostartTimer == Thread.currentThread())
				autostartTimer = null;
		}
	}
	
}
