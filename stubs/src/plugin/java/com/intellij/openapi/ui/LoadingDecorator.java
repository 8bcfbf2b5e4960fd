// Stand-in for IntelliJ's com.intellij.openapi.ui.LoadingDecorator (not in kotlin-compiler): wraps a panel
// and, while loading, shows a "Loading..." label over it (after the given delay).
package com.intellij.openapi.ui;


import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import com.intellij.openapi.Disposable;

/**
 * Shows a centred label over the content once the one-shot timer fires mid-load; unlike IntelliJ,
 * it never registers with the parent Disposable and ignores takeSnapshot.
 */
public class LoadingDecorator {
    private final JPanel panel = new JPanel();
    private final JLabel loadingLabel = new JLabel("Loading...", SwingConstants.CENTER);
    private final JComponent content;
    private final Timer startTimer;
    private boolean loading;

    public LoadingDecorator(JComponent content, Disposable parent, int startDelayMs) {
        this.content = content;
        panel.setLayout(new OverlayLayout(panel));
        loadingLabel.setVisible(false);
        loadingLabel.setAlignmentX(0.5f);
        loadingLabel.setAlignmentY(0.5f);
        content.setAlignmentX(0.5f);
        content.setAlignmentY(0.5f);
        panel.add(loadingLabel);
        panel.add(content);
        startTimer = new Timer(Math.max(startDelayMs, 0), e -> {
            if (loading) {
                loadingLabel.setVisible(true);
                panel.revalidate();
                panel.repaint();
            }
        });
        startTimer.setRepeats(false);
    }

    public JComponent getComponent() {
        return panel;
    }

    public void startLoading(boolean takeSnapshot) {
        loading = true;
        startTimer.restart();
    }

    public void stopLoading() {
        loading = false;
        startTimer.stop();
        loadingLabel.setVisible(false);
        panel.revalidate();
        panel.repaint();
    }
}
