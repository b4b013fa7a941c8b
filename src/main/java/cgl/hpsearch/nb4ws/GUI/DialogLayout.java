/*
 * A LayoutManager that places components at fixed rectangles given in font-relative dialog units,
 * converted to pixels when each rectangle is set. The constructor fixes the unit sizes from the
 * parent's font and the dialog's pixel size. setShape must be called for each component, and
 * layoutContainer then offsets each rectangle by the container's insets. A component without a
 * shape is not moved.
 */
package cgl.hpsearch.nb4ws.GUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Places each component at the shape set for it, in dialog units of the container's font (a
 * quarter of its average character width across, an eighth of its line height down), from the
 * container's insets.
 */
public class DialogLayout implements LayoutManager
{
    private Hashtable shapes = new Hashtable();
    private double unitX;
    private double unitY;
    private Dimension size;

    public DialogLayout(Container parent, int width, int height)
    {
        Font font = parent.getFont() != null ? parent.getFont() : new Font("Dialog", Font.PLAIN, 12);
        FontMetrics fm = parent.getFontMetrics(font);
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // Average width of the 52 letters, a quarter of it per unit: letters 364 pixels wide give
        // an average of 7.0 and a unit of 1.75 pixels.
        unitX = fm.stringWidth(letters) / (double) letters.length() / 4;
        // A line height of 16 gives a unit of 2.0 pixels.
        unitY = fm.getHeight() / 8.0;
        // Truncated to whole pixels: 200 by 100 units at 1.75 and 2.0 give 350 by 200.
        size = new Dimension((int) (width * unitX), (int) (height * unitY));
    }

    public void setShape(Component c, int x, int y, int w, int h)
    {
        // Units are converted now, so a later font change on the parent does not resize shapes
        // already set.
        shapes.put(c, new Rectangle((int) (x * unitX), (int) (y * unitY), (int) (w * unitX), (int) (h * unitY)));
    }

    /** The dialog's size in pixels. */
    public Dimension getDialogSize()
    {
        return size;
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        Component[] cs = parent.getComponents();
        for (int i = 0; i < cs.length; i++)
        {
            Rectangle r = (Rectangle) shapes.get(cs[i]);
            if (r != null)
            {
                cs[i].setBounds(in.left + r.x, in.top + r.y, r.width, r.height);
            }
        }
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        // Preferred and minimum sizes are both the fixed size, without insets.
        return size;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return size;
    }

    /**
     * Shapes come only from setShape, so adding by name records nothing.
     */
    public void addLayoutComponent(String name, Component c)
    {
    }

    public void removeLayoutComponent(Component c)
    {
        shapes.remove(c);
    }
}
