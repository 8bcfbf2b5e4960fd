// Stand-in for IntelliJ's com.intellij.util.ui.JBUI (IDE platform, not in kotlin-compiler): insets,
// borders, fonts, panels and theme colours as plain AWT/Swing values (the host does no HiDPI
// scaling: scale returns its argument).
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import com.intellij.util.ui.components.BorderLayoutPanel;

public class JBUI {
    public static JBInsets insets(int top, int left, int bottom, int right) {
        return new JBInsets(top, left, bottom, right);
    }

    public static JBInsets insets(int all) {
        return new JBInsets(all, all, all, all);
    }

    public static JBInsets insets(int topBottom, int leftRight) {
        return new JBInsets(topBottom, leftRight, topBottom, leftRight);
    }

    public static JBInsets emptyInsets() {
        return new JBInsets(0, 0, 0, 0);
    }

    public static JBInsets insetsTop(int top) {
        return new JBInsets(top, 0, 0, 0);
    }

    public static JBInsets insetsLeft(int left) {
        return new JBInsets(0, left, 0, 0);
    }

    public static JBInsets insetsBottom(int bottom) {
        return new JBInsets(0, 0, bottom, 0);
    }

    public static JBInsets insetsRight(int right) {
        return new JBInsets(0, 0, 0, right);
    }

    public static int scale(int i) {
        return i;
    }

    public static float scale(float f) {
        return f;
    }

    /**
     * Always 1 in this stub, unlike IntelliJ, which gives the screen's system scale factor, such
     * as 2 on a HiDPI display.
     */
    public static float sysScale() {
        return 1f;
    }

    public static class Borders {
        public static JBEmptyBorder empty() {
            return new JBEmptyBorder(0);
        }

        public static JBEmptyBorder empty(int offsets) {
            return new JBEmptyBorder(offsets);
        }

        public static JBEmptyBorder empty(int topAndBottom, int leftAndRight) {
            return new JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
        }

        public static JBEmptyBorder empty(int top, int left, int bottom, int right) {
            return new JBEmptyBorder(top, left, bottom, right);
        }

        public static JBEmptyBorder emptyLeft(int offset) {
            return new JBEmptyBorder(0, offset, 0, 0);
        }

        public static JBEmptyBorder emptyBottom(int offset) {
            return new JBEmptyBorder(0, 0, offset, 0);
        }

        public static Border customLine(Color color, int top, int left, int bottom, int right) {
            return new MatteBorder(top, left, bottom, right, color);
        }

        public static Border customLine(Color color) {
            return new MatteBorder(1, 1, 1, 1, color);
        }

        public static Border merge(Border source, Border extra, boolean extraIsOutside) {
            if (source == null) {
                return extra;
            }
            return extraIsOutside ? new CompoundBorder(extra, source) : new CompoundBorder(source, extra);
        }
    }

    public static class Panels {
        public static BorderLayoutPanel simplePanel() {
            return new BorderLayoutPanel();
        }

        public static BorderLayoutPanel simplePanel(java.awt.Component comp) {
            return simplePanel().addToCenter(comp);
        }
    }

    public static class Fonts {
        public static JBFont label(float size) {
            return JBFont.create(UIManager.getFont("Label.font").deriveFont(size));
        }
    }

    public static class CurrentTheme {
        public static class Link {
            public static Color linkColor() {
                return Foreground.ENABLED;
            }

            public static class Foreground {
                /**
                 * A fixed colour in this stub, unlike IntelliJ, which takes the link colour from
                 * the current theme, so it changes under a dark theme.
                 */
                public static final Color ENABLED = new Color(0x2470B3);
            }
        }

        public static class Label {
            public static Color foreground() {
                // This one and disabledForeground give null when the look and feel defines no such
                // key, unlike IntelliJ, which falls back to a built-in colour.
                return UIManager.getColor("Label.foreground");
            }

            public static Color disabledForeground() {
                return UIManager.getColor("Label.disabledForeground");
            }
        }

        public static class ToolWindow {
            public static Color headerBackground() {
                Color color = UIManager.getColor("Panel.background");
                return color != null ? color : Color.LIGHT_GRAY;
            }

            public static Color headerBorderBackground() {
                Color color = UIManager.getColor("Separator.foreground");
                return color != null ? color : Color.GRAY;
            }
        }

        public static class Advertiser {
            public static Color background() {
                Color color = UIManager.getColor("Panel.background");
                return color != null ? color : Color.LIGHT_GRAY;
            }
        }
    }
}
