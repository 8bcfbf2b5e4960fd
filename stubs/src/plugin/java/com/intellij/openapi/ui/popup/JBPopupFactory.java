// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.JBPopupFactory (not in kotlin-compiler): creates
// the popup and balloon builders.
package com.intellij.openapi.ui.popup;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;

import com.intellij.openapi.ui.MessageType;

import org.jetbrains.annotations.Nullable;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public <T> PopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
        return new PopupChooserBuilder<>(items);
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, @Nullable JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder(content, preferableFocusComponent);
    }

    public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType,
                                                      @Nullable HyperlinkListener listener) {
        return new BalloonBuilder(htmlContent, messageType);
    }
}
