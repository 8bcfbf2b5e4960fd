// Stand-in for IntelliJ's com.intellij.ui.components.labels.LinkLabel (not in kotlin-compiler): a Swing
// label shown as a link (hand cursor, in the normal, hover or visited colour, which subclasses may change)
// that calls the code's listener with its data when clicked. It draws no underline.
package com.intellij.ui.components.labels;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LinkLabel<T> extends JLabel {
    private static final Color LINK = new Color(0x589df6);

    private LinkListener<T> listener;
    private T linkData;
    private boolean hovering;
    private boolean visited;

    public LinkLabel() {
        this("", null);
    }

    public LinkLabel(String text, Icon icon) {
        this(text, icon, null, null);
    }

    public LinkLabel(String text, Icon icon, LinkListener<T> listener) {
        this(text, icon, listener, null);
    }

    public LinkLabel(String text, Icon icon, LinkListener<T> listener, T linkData) {
        super(text, icon, LEADING);
        this.listener = listener;
        this.linkData = linkData;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    visited = true;
                    doClick();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                hovering = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovering = false;
                repaint();
            }
        });
    }

    public static LinkLabel<?> create(String text, Runnable action) {
        return new LinkLabel<Object>(text, null, (source, data) -> action.run());
    }

    public void setListener(LinkListener<T> listener, T linkData) {
        this.listener = listener;
        this.linkData = linkData;
    }

    public boolean isHovering() {
        return hovering;
    }

    protected Color getNormal() {
        return LINK;
    }

    protected Color getHover() {
        return LINK;
    }

    protected Color getVisited() {
        return LINK;
    }

    public void setPaintUnderline(boolean paintUnderline) {
        // the stand-in draws no underline, so there is nothing to turn on or off
    }

    protected Color getTextColor() {
        return isHovering() ? getHover() : visited ? getVisited() : getNormal();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color color = getTextColor();
        if (color != null && !color.equals(getForeground())) {
            setForeground(color);
        }
        super.paintComponent(g);
    }

    public void doClick() {
        if (listener != null) {
            listener.linkSelected(this, linkData);
        }
    }
}
