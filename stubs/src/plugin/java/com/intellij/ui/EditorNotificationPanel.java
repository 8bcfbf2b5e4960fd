// Stand-in for IntelliJ's com.intellij.ui.EditorNotificationPanel (not in kotlin-compiler): a banner panel
// with an icon and text on the left and the code's action links (myLinksPanel) beside it; a link runs the
// code's handler when clicked.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import com.intellij.codeInsight.intention.IntentionActionWithOptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorNotificationPanel extends JPanel {
    protected final JLabel myLabel = new JLabel();
    protected final JPanel myLinksPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));

    public EditorNotificationPanel() {
        this((Color) null);
    }

    public EditorNotificationPanel(@Nullable Color background) {
        super(new BorderLayout());
        JPanel content = new JPanel(new BorderLayout(10, 0));
        content.setOpaque(false);
        myLinksPanel.setOpaque(false);
        content.add(myLabel, BorderLayout.CENTER);
        content.add(myLinksPanel, BorderLayout.EAST);
        add(content, BorderLayout.CENTER);
        if (background != null) {
            setBackground(background);
        }
    }

    public void setText(String text) {
        myLabel.setText(text);
    }

    public String getText() {
        return myLabel.getText();
    }

    public EditorNotificationPanel icon(@NotNull Icon icon) {
        myLabel.setIcon(icon);
        return this;
    }

    public HyperlinkLabel createActionLabel(String text, @NotNull Runnable action) {
        HyperlinkLabel label = new HyperlinkLabel(text);
        label.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                action.run();
            }
        });
        myLinksPanel.add(label);
        return label;
    }

    /**
     * This stub always returns null, whereas IntelliJ's panel returns an intention action offering
     * its action links whenever it has any.
     */
    @Nullable
    public IntentionActionWithOptions getIntentionAction() {
        return null;
    }
}
