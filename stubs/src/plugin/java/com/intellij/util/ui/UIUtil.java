// Stand-in for IntelliJ's com.intellij.util.ui.UIUtil (not in kotlin-compiler): the look and feel's
// colours, fonts and icons from Swing's UIManager, and the Swing helpers the callers use.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import com.intellij.util.containers.JBIterable;

import org.jetbrains.annotations.Nullable;

public class UIUtil {
    public static final String HTML_MIME = "text/html";
    public static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);
    public static final Insets PANEL_REGULAR_INSETS = new Insets(8, 12, 8, 12);
    /** Client property of a component: which border sides to keep (read by IntelliJ's borders; ignored here). */
    public static final String KEEP_BORDER_SIDES = "keepBorderSides";

    private static Color color(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    private static Font font(String key) {
        Font font = UIManager.getFont(key);
        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    }

    /**
     * A plain Swing kit, without the IDE styles that IntelliJ's own HTML editor kit applies.
     */
    public static HTMLEditorKit getHTMLEditorKit() {
        return new HTMLEditorKit();
    }

    public static Color getTreeSelectionBackground(boolean focused) {
        // focused is ignored here and in getTreeSelectionForeground, so an unfocused tree keeps
        // the focused selection colours, unlike IntelliJ, which has separate colours for an
        // unfocused selection.
        return color("Tree.selectionBackground", new Color(0x3875D7));
    }

    public static Color getTreeSelectionForeground(boolean focused) {
        return color("Tree.selectionForeground", Color.WHITE);
    }

    public static Color getTreeSelectionForeground() {
        return getTreeSelectionForeground(true);
    }

    public static Color getTreeForeground() {
        return color("Tree.foreground", Color.BLACK);
    }

    public static Color getTreeForeground(boolean selected, boolean focused) {
        return selected ? getTreeSelectionForeground(focused) : getTreeForeground();
    }

    public static Color getTreeBackground(boolean selected, boolean focused) {
        return selected ? getTreeSelectionBackground(focused) : getTreeBackground();
    }

    public static Color getTreeBackground() {
        return color("Tree.background", Color.WHITE);
    }

    public static Color getTableBackground() {
        return color("Table.background", Color.WHITE);
    }

    public static Color getTextFieldBackground() {
        return color("TextField.background", Color.WHITE);
    }

    public static Color getListForeground() {
        return color("List.foreground", Color.BLACK);
    }

    public static Color getListBackground() {
        return color("List.background", Color.WHITE);
    }

    public static Color getLabelForeground() {
        return color("Label.foreground", Color.BLACK);
    }

    public static Color getInactiveTextColor() {
        return color("Label.disabledForeground", Color.GRAY);
    }

    public static Color getContextHelpForeground() {
        return color("Label.disabledForeground", Color.GRAY);
    }

    public static Color getBorderColor() {
        return color("Separator.foreground", Color.GRAY);
    }

    public static Font getLabelFont() {
        return font("Label.font");
    }

    public static Font getToolTipFont() {
        return font("ToolTip.font");
    }

    public static Font getTitledBorderFont() {
        return font("TitledBorder.font");
    }

    public static int getTreeLeftChildIndent() {
        Object value = UIManager.get("Tree.leftChildIndent");
        return value instanceof Integer ? (Integer) value : 7;
    }

    public static int getTreeRightChildIndent() {
        Object value = UIManager.get("Tree.rightChildIndent");
        return value instanceof Integer ? (Integer) value : 13;
    }

    public static Icon getTreeNodeIcon(boolean expanded, boolean selected, boolean focused) {
        return UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon");
    }

    public static Icon getErrorIcon() {
        return UIManager.getIcon("OptionPane.errorIcon");
    }

    public static boolean isUnderDarcula() {
        // Always false in this stub, so callers take their light-theme branch, unlike IntelliJ,
        // which gives true while the Darcula theme is in use.
        return false;
    }

    public static void setLineStyleAngled(JTree tree) {
        tree.putClientProperty("JTree.lineStyle", "Angled");
    }

    public static void setCursor(Component component, Cursor cursor) {
        component.setCursor(cursor);
    }

    public static void invokeLaterIfNeeded(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /** The component and its parents, nearest first (self included unless strict). */
    public static JBIterable<Component> uiParents(@Nullable Component component, boolean strict) {
        List<Component> parents = new ArrayList<>();
        for (Component c = strict && component != null ? component.getParent() : component; c != null; c = c.getParent()) {
            parents.add(c);
        }
        return JBIterable.from(parents);
    }

    /** A CSS rule setting the body's font, colour and link colour. */
    public static String getCssFontDeclaration(Font font, @Nullable Color fgColor, @Nullable Color linkColor,
                                               @Nullable String liImg) {
        // liImg is ignored, so no list bullet image is set, unlike IntelliJ, which adds a
        // list-style-image rule for it.
        StringBuilder css = new StringBuilder("<style>body, div, td, p {font-family: ")
                .append(font.getFamily()).append("; font-size: ").append(font.getSize()).append("pt;");
        if (fgColor != null) {
            css.append(" color: ").append(hex(fgColor)).append(';');
        }
        css.append("}");
        if (linkColor != null) {
            css.append(" a {color: ").append(hex(linkColor)).append(";}");
        }
        return css.append("</style>").toString();
    }

    private static String hex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
