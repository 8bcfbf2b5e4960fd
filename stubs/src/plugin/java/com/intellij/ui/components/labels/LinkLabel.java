// Stand-in for IntelliJ's com.intellij.ui.components.labels.LinkLabel (not in kotlin-compiler): a Swing
// label shown as a link (blue, hand cursor) that calls the code's listener with its data when clicked.
package com.intellij.ui.components.labels;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LinkLabel<T> extends JLabel {
    private LinkListener<T> listener;
    private T linkData;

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
        setForeground(new Color(0x589df6));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    doClick();
                }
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
        return false;
    }

    public void doClick() {
        if (listener != null) {
            listener.linkSelected(this, linkData);
        }
    }
}
