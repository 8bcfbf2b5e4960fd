// Stand-in for IntelliJ's com.intellij.util.ui.HtmlPanel (not in kotlin-compiler): a read-only HTML pane
// that shows the subclass's getBody (when it is shown) and passes link clicks to its hyperlinkUpdate.
package com.intellij.util.ui;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

public abstract class HtmlPanel extends JEditorPane implements HyperlinkListener {
    public HtmlPanel() {
        setContentType("text/html");
        setEditable(false);
        setOpaque(false);
        addHyperlinkListener(this);
    }

    @NotNull
    protected abstract String getBody();

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
    }

    /** Shows the subclass's body once the panel is on screen. */
    @Override
    public void addNotify() {
        super.addNotify();
        update();
    }

    private void update() {
        setText("<html><body>" + getBody() + "</body></html>");
        setCaretPosition(0);
    }
}
