package ds.gui.xt;

import javax.swing.JButton;

/**
 * A base component which can be pushed down by a user
 */
public class xtSquishable extends JButton {
    boolean mousePressed = false;

    public xtSquishable() {
        super(null, null);
        setPrefs();
    }

    public xtSquishable(String text) {
        super(text, null);
        setPrefs();
    }

    /**
     * Every subclass starts with the shared default font and light foreground.
     */
    private void setPrefs() {
        setFont(xtUtils.defaultFont);
        setForeground(xtUtils.defaultFrColor);
    }
}
