/*
 * Shared look for the xt components: dark background, near-white foreground, two Tahoma fonts, and
 * side codes 0 and 1.
 */
package ds.gui.xt;

import java.awt.Color;
import java.awt.Font;

public class xtUtils {
    public static Color defaultBgColor = new Color(40,40,40);
    public static Color defaultFrColor = new Color(250, 250, 250);
    public static Font defaultFont = new Font("Tahoma",Font.PLAIN,12);
    public static Font smallFont = new Font("Tahoma", Font.PLAIN, 11);
    public static final int LEFT_SIDE = 0;
    public static final int RIGHT_SIDE = 1;
}
