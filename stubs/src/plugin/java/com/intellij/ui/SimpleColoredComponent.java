// Stand-in for IntelliJ's com.intellij.ui.SimpleColoredComponent (not in kotlin-compiler): a Swing label
// that shows the text fragments the code appends, each in its own style and colour (as HTML), and an icon.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

public class SimpleColoredComponent extends JLabel {
    private final List<String> fragments = new ArrayList<>();
    private final List<SimpleTextAttributes> attributes = new ArrayList<>();

    public SimpleColoredComponent() {
        setOpaque(true);
    }

    /** The padding inside the component, around its text and icon. */
    public Insets getIpad() {
        return getInsets();
    }

    public void setIpad(@NotNull Insets ipad) {
        setBorder(new EmptyBorder(ipad));
    }

    public void append(@NotNull String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
        fragments.add(fragment);
        this.attributes.add(attributes);
        setText(toHtml());
    }

    /**
     * isMainText is dropped here, so getCharSequence(true) still returns every fragment, unlike
     * IntelliJ, which keeps main and secondary text apart.
     */
    public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes, boolean isMainText) {
        append(fragment, attributes);
    }

    public void clear() {
        fragments.clear();
        attributes.clear();
        setText(null);
        setIcon(null);
        setToolTipText(null);
    }

    /**
     * Both focus border settings are ignored in this stub; IntelliJ's component uses them when
     * painting its focus border.
     */
    public void setPaintFocusBorder(boolean paintFocusBorder) {
    }

    public void setFocusBorderAroundIcon(boolean focusBorderAroundIcon) {
    }

    public CharSequence getCharSequence(boolean mainOnly) {
        return String.join("", fragments);
    }

    @Override
    public String toString() {
        return String.join("", fragments);
    }

    private String toHtml() {
        StringBuilder html = new StringBuilder("<html><nobr>");
        for (int i = 0; i < fragments.size(); i++) {
            SimpleTextAttributes a = attributes.get(i);
            String text = fragments.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            Color color = a.getFgColor();
            if (color != null) {
                text = String.format("<font color=\"#%06x\">%s</font>", color.getRGB() & 0xffffff, text);
            }
            if ((a.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0) text = "<b>" + text + "</b>";
            if ((a.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0) text = "<i>" + text + "</i>";
            if ((a.getStyle() & SimpleTextAttributes.STYLE_UNDERLINE) != 0) text = "<u>" + text + "</u>";
            if ((a.getStyle() & SimpleTextAttributes.STYLE_STRIKEOUT) != 0) text = "<s>" + text + "</s>";
            html.append(text);
        }
        return html.append("</nobr></html>").toString();
    }
}
