/*
 * Paints a news banner, or a status line when no banner is available, under a translucent bar that
 * shows a title, a message and an icon picked by the state value. fetch loads the banner on a
 * background thread and then calls repaint; paintComponent reads banner, imgReady and text to
 * choose what to draw. setState stores the new state and repaints.
 */
package ds.nfm.addons.launcher.gui;

import ds.nfm.addons.launcher.Patcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class AnnouncePanel extends JComponent {
	
	static Image icnStablish = new ImageIcon(AnnouncePanel.class.getResource("assets/globe_process.png")).getImage();
	static Image icnDownload = new ImageIcon(AnnouncePanel.class.getResource("assets/globe_download.png")).getImage();
	static Image icnFail = new ImageIcon(AnnouncePanel.class.getResource("assets/globe_warning.png")).getImage();
	static Image icnSuccess = new ImageIcon(AnnouncePanel.class.getResource("assets/globe_ok.png")).getImage();
	
	Image banner;
	
	/**
	 * titles and msgs are both indexed by state + 2, so state -2 picks entry 0 and state 4 picks
	 * entry 6; a state outside -2..4 indexes past either array.
	 */
	String[] titles = {
			"Update failed",
			"Connection unavailable",
			"Connecting to servers",
			"Downloading resources",
			"All done!",
			"Update unavailable",
			"Game unavailable"};
	String[] msgs = {
			"There was a problem during the updating process, please restart",
			"Unable to check for updates, but you can play anyway",
			"Please wait while the updater checks the current version",
			"Downloading the necessary files for the game, please wait",
			"Everything is in order, you're ready to play online",
			"The new update isn't ready yet, you can't play online",
			"Unable to set up all the required files, try again later"};
	
	// 0 - connecting to servers
	// 1 - downloading stuff
	// 2 - ready!
	// 3 - update unavailable
	// 4 - game unavailable
	// -1 - connection unavailable, can play offline
	// -2 - update failed
	
	String text = "Fetching news...";
	/**
	 * Starts at 0, so a new panel shows "Connecting to servers" and its icon until setState is
	 * called.
	 */
	int state = 0;
	boolean imgReady = false;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		repaint();
	}
	
	public void fetch() {
		// Loading happens off the calling thread, and repaint is requested afterwards so the
		// banner or the failure text appears once loading ends.
		new Thread(()->{
			try {
				URL url = new URL(Patcher.SERVER + "banner.png");
				ImageIcon icon = new ImageIcon(url);
				// ImageIcon does not throw when loading fails; it only reports it.
				if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
					throw new IOException("Unable to load " + url);
				banner = icon.getImage();
				imgReady = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				imgReady = false;
				// Replaces "Fetching news..." so the centre area explains why no banner is drawn.
				text = "News banner unavailable";
			}
			repaint();
		}, "Image fetcher").start();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(80, 80, 80));
		g.fillRect(0, 0, getWidth(), getHeight());
		if(imgReady) {
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(banner, 0, 0, getWidth(), getHeight(), this);
		}else {
			g.setColor(Color.white);
			g.setFont(new Font("Tahoma", Font.PLAIN, 14));
			// Centres the text horizontally over the area above the 50-pixel bar; with a height of
			// 250 the baseline is (250 - 50) / 2 + 6 = 106.
			g.drawString(text,
                    getWidth() / 2 - g.getFontMetrics().stringWidth(text) / 2,
                    (getHeight() - 50) / 2 + 6);
		}
		// An alpha of 80 out of 255 lets the banner show through the bottom bar.
		g.setColor(new Color(40, 40, 40, 80));
		g.fillRect(0, getHeight() - 50, getWidth(), 50);
		g.setColor(Color.white);
		g.setFont(new Font("Tahoma", Font.PLAIN, 20));
		g.drawString(titles[state + 2], 6, getHeight() - 26);
		g.setFont(new Font("Tahoma", Font.PLAIN, 12));
		g.drawString(msgs[state + 2], 7, getHeight() - 7);
		Image img;
		// States -2, -1, 3 and 4 share the warning icon, while 0 and any unlisted value get the
		// connecting icon.
		switch(state) {
			case -2:
			case -1:
			case 3:
			case 4:
				img = icnFail;
				break;
			case 1:
				img = icnDownload;
				break;
			case 2:
				img = icnSuccess;
				break;
			case 0:
			default:
				img = icnStablish;
		}
		g.drawImage(img, getWidth() - 64, getHeight() - 64, this);
	}
	
}
