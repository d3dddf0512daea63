/*
 * Draws a check box as a JButton subclass: the component listens to its own action events and
 * flips a boolean on each one. It paints the label 18 pixels from the left and a 10 by 10 box
 * shaded by state, with a tick when the value is true. No border is drawn.
 */
package ds.gui.xt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class xtCheckBox extends xtSquishable implements ActionListener {
    /**
     * The checked state; setValue changes it without firing an action, while a click changes it
     * through actionPerformed.
     */
    boolean value;

    public xtCheckBox() {
        this("Text", false);
    }

    public xtCheckBox(String text) {
        this(text, false);
    }

    public xtCheckBox(String text, boolean value) {
        super(text);
        this.value = value;
        setPrefs();
    }

    private void setPrefs() {
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        value = !value;
    }

    public boolean getValue() {return value;}
    public void setValue(boolean value) {this.value = value;}

    @Override
    public void paintComponent(Graphics co) {
        int clipX = 0;
        int clipY = 0;
        int clipW = getWidth();
        int clipH = getHeight();

        co.setFont(getFont());

        // Render background
        co.setColor(getParent().getBackground());
        co.fillRect(clipX, clipY, clipW, clipH);

        // Render text
        co.setColor(new Color(250, 250, 250));
        co.drawString(getText(), clipX + 18, clipY + clipH / 2 + (int) getFont().getSize2D() / 2 - 1);

        // Render checkbox
        if (!isEnabled()) {
            co.setColor(new Color(130, 130, 130));
        } else if (getMousePosition() != null) {
            if (getModel().isPressed()) {
                co.setColor(new Color(50, 50, 50));
            } else {
                co.setColor(new Color(90, 90, 90));
            }
        } else {
            co.setColor(new Color(60, 60, 60));
        }

        // Top of the box, centred vertically: a height of 20 gives i = 5, so the box covers rows 5
        // to 14.
        int i = clipH / 2 - 5;
        co.fillRect(3, i, 10, 10);

        // Check the box
        if (value) {
            co.setColor(new Color(200, 200, 200));
            co.drawLine(4, i + 5, 4, i + 6);
            co.drawLine(5, i + 6, 5, i + 7);
            // The tick is a short two-step stroke at x 4 and 5, then seven 2-pixel segments
            // climbing from x 6 to x 12.
            for (int k = 0; k < 7; k++)
                co.drawLine(6 + k, i + 7 - k, 6 + k, i + 8 - k);
        }
    }

    @Override
    public void paintBorder(Graphics co) {
        // No border
    }


}
