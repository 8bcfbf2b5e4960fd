// Stand-in for IntelliJ's com.intellij.ui.HyperlinkLabel (not in kotlin-compiler): a Swing label showing
// text with a link in it; a click on it opens the link target in the browser or runs the code's listeners.
package com.intellij.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
    private final List<HyperlinkListener> listeners = new ArrayList<>();
    private String target;

    public HyperlinkLabel() {
        this("");
    }

    public HyperlinkLabel(String text) {
        setHyperlinkText("", text, "");
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click anywhere on the label fires here, not only a click on the link text;
                // IntelliJ's label reacts only when the pointer is over the link.
                if (isEnabled()) {
                    fire();
                }
            }
        });
    }

    public void setHyperlinkText(String text) {
        setHyperlinkText("", text, "");
    }

    public void setHyperlinkText(String beforeLinkText, String linkText, String afterLinkText) {
        setText("<html>" + escape(beforeLinkText) + "<a href=\"\">" + escape(linkText) + "</a>"
                + escape(afterLinkText) + "</html>");
    }

    public void setHyperlinkTarget(String url) {
        target = url;
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        listeners.add(listener);
    }

    private void fire() {
        if (target != null && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(target));
            } catch (Exception ignored) {
                // no browser to open the link in
            }
        }
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, target);
        for (HyperlinkListener listener : new ArrayList<>(listeners)) {
            listener.hyperlinkUpdate(event);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
