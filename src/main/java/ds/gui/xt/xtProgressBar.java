package ds.gui.xt;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JProgressBar;

public class xtProgressBar extends JProgressBar {
    public xtProgressBar() {

    }

    public xtProgressBar(int min, int max) {
        super(min, max);
    }

    @Override
    public void paintComponent(Graphics rd) {
        int clipX = 0;
        int clipY = 0;
        // One less than the size so that drawRect's right and bottom edges stay inside the
        // component; fillRect takes the full size.
        int clipW = getWidth()-1;
        int clipH = getHeight()-1;

        rd.setFont(getFont());
        // Render background
        rd.setColor(getParent().getBackground());
        rd.fillRect(clipX,clipY,clipW+1,clipH+1);

        // Base progressbar
        rd.setColor(new Color(25,25,25));
        rd.drawRect(clipX,clipY,clipW-1,clipH-1);

        // Background of progress indicator
        rd.setColor(new Color(60,60,60));
        rd.fillRect(clipX+1,clipY+1,clipW-2,clipH-2);

        // Progress bar
        if (!isIndeterminate() && getPercentComplete() * clipW > 3) {
            for (int i = 2; i < clipH-2; i++) {
                // Vertical gradient: c grows with the row up to 110 on the last row. Colors run
                // from near (115,184,236) at the top to (5,74,126) at the bottom.
                int c = (int)(110d * ((float) i/(clipH-3)));
                rd.setColor(new Color(115-c,184-c,236-c));
                rd.drawLine(clipX+2,clipY+i,clipX+2+(int)((clipW-4)*getPercentComplete())-1,clipY+i);
            }
            rd.setColor(new Color(104,161,199));
            rd.drawRect(clipX+1,clipY+1,(int)((clipW-3)*getPercentComplete()),clipH-3);
        }

        // Render string if set
        if (isStringPainted()) {
            rd.setColor(new Color(240, 240, 240));
            rd.setFont(xtUtils.defaultFont);
            FontMetrics ftm = rd.getFontMetrics();
            // Uses the shared default font, not getFont, with the baseline 5px below the middle.
            rd.drawString(getString(), (clipX + clipX + clipW) / 2 - ftm.stringWidth(getString()) / 2, clipY + clipH / 2 + 5);
        }
    }

    @Override
    public void paintBorder(Graphics rd) {
        // The border is drawn in the component's own coordinates, which start at 0,0.
        int clipX = 0;
        int clipY = 0;
        int clipW = getWidth()-1;
        int clipH = getHeight()-1;

        // Render main border
        rd.setColor(new Color(77,77,77,150));
        rd.drawRect(clipX,clipY,clipW,clipH);
    }


}
