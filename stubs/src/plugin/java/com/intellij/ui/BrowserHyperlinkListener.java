// Stand-in for IntelliJ's com.intellij.ui.BrowserHyperlinkListener (not in kotlin-compiler): opens an
// activated hyperlink of an HTML pane in the desktop's browser.
package com.intellij.ui;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserHyperlinkListener implements HyperlinkListener {
    public static final BrowserHyperlinkListener INSTANCE = new BrowserHyperlinkListener();

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null
                && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(e.getURL().toURI());
            } catch (Exception ignored) {
                // no browser to open the link in
            }
        }
    }
}
