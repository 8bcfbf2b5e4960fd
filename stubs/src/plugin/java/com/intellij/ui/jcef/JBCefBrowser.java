// Stand-in for IntelliJ's com.intellij.ui.jcef.JBCefBrowser (not in kotlin-compiler): no browser is
// embedded here (JBCefApp.isSupported() is false); a plain panel that shows the URL it is asked to load,
// with a browser handle that keeps the zoom level and does nothing on reload.
package com.intellij.ui.jcef;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.intellij.openapi.Disposable;

import org.cef.browser.CefBrowser;

public class JBCefBrowser implements Disposable {
    private final JPanel component = new JPanel(new BorderLayout());
    private final JLabel urlLabel = new JLabel("", JLabel.CENTER);
    private final CefBrowser cefBrowser = new CefBrowser() {
        private double zoomLevel;

        @Override
        public double getZoomLevel() {
            return zoomLevel;
        }

        @Override
        public void setZoomLevel(double zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        @Override
        public void reload() {
        }
    };

    public JBCefBrowser() {
        component.add(urlLabel, BorderLayout.CENTER);
    }

    public JComponent getComponent() {
        return component;
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    public void loadURL(String url) {
        urlLabel.setText(url);
    }

    @Override
    public void dispose() {
    }
}
