/*
 * Paints a flat, dark push button by hand. paintComponent clears the whole area with the parent's
 * background, then fills a face inset by 2 pixels whose shade depends on the state: disabled,
 * pressed under the pointer, hovered, or idle. It then centres either the icon or the text, never
 * both. Swing's paint calls paintBorder after paintComponent, so the dark outline and the blue
 * focus halo land on top of the face.
 */
package ds.gui.xt;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

public class xtButton extends xtSquishable {
    public xtButton() {

    }

    public xtButton(String text) {
        super(text);
    }

    @Override
    public void paintComponent(Graphics co) {
        int clipX = 0;
        int clipY = 0;
        int clipW = getWidth();
        int clipH = getHeight();

        co.setFont(getFont());
        FontMetrics ftm = co.getFontMetrics();

        // Render background
        co.setColor(getParent().getBackground());
        co.fillRect(clipX, clipY, clipW, clipH);

        if (!isEnabled()) {
            co.setColor(new Color(130, 130, 130));
            co.fillRect(clipX + 2, clipY + 2, clipW - 5, clipH - 5);
        } else if (getMousePosition() != null) {
            // getMousePosition is null while the pointer is outside, so a press dragged off the
            // button shows the idle shade; the darker strips along the top and left give the
            // pressed face a sunken look.
            if (getModel().isPressed()) {
                // Button pressed
                co.setColor(new Color(50, 50, 50));
                co.fillRect(clipX + 2, clipY + 2, clipW - 5, clipH - 5);
                co.setColor(new Color(30, 30, 30));
                co.fillRect(clipX + 2, clipY + 2, clipW - 5, 2);
                co.fillRect(clipX + 2, clipY + 2, 2, clipH - 5);
            } else {
                co.setColor(new Color(90, 90, 90));
                co.fillRect(clipX + 2, clipY + 2, clipW - 5, clipH - 5);
            }
        } else {
            co.setColor(new Color(60, 60, 60));
            co.fillRect(clipX + 2, clipY + 2, clipW - 5, clipH - 5);
        }

        Icon icon = getIcon();

        // Render button icon (if icon is set, text is not rendered)
        if (icon == null) {
            co.setColor(new Color(250, 250, 250));
            // The baseline sits half a font size below the vertical centre, minus one; for a
            // height of 30 and a 12-point font that is 15 + 6 - 1 = 20.
            co.drawString(getText(), clipX + clipW / 2 - ftm.stringWidth(getText()) / 2, clipY + clipH / 2 + (int) getFont().getSize2D() / 2 - 1);
        } else {
            icon.paintIcon(this, co, clipX + clipW / 2 - icon.getIconWidth() / 2, clipY + clipH / 2 - icon.getIconHeight() / 2);
        }
    }

    @Override
    public void paintBorder(Graphics co) {
        int clipX = 0;
        int clipY = 0;
        int clipW = getWidth();
        int clipH = getHeight();

        // Render border, plus focus highlight when focused
        co.setColor(new Color(30, 30, 30));
        co.drawRect(clipX + 2, clipY + 2, clipW - 5, clipH - 5);
        if (isEnabled() && isFocusOwner()) {
            co.setColor(new Color(74, 190, 247, 180));
            co.drawRect(clipX + 1, clipY + 1, clipW - 3, clipH - 3);
            co.setColor(new Color(74, 190, 247, 60));
            co.drawRect(clipX, clipY, clipW - 1, clipH - 1);
        }
    }


}
