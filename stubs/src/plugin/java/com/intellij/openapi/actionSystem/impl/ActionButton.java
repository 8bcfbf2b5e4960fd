// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.impl.ActionButton (not in kotlin-compiler):
// a component holding a Swing button that shows an action's presentation (icon, description as
// tooltip, enabled/visible) and, when clicked, updates the action and performs it with its context
// component's data context (a group shows its children in a popup menu).
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionButton extends JComponent {
    protected final JButton myButton = new JButton();
    protected final AnAction myAction;
    protected final Presentation myPresentation;
    protected final String myPlace;
    private Component contextComponent;

    public ActionButton(@NotNull AnAction action, @Nullable Presentation presentation, @NotNull String place,
                        @NotNull Dimension minimumSize) {
        myAction = action;
        myPresentation = presentation != null ? presentation : action.getTemplatePresentation().clone();
        myPlace = place;
        setLayout(new BorderLayout());
        add(myButton, BorderLayout.CENTER);
        setMinimumSize(minimumSize);
        myButton.setFocusable(false);
        myButton.addActionListener(e -> click());
        applyPresentation();
    }

    /** Shows the presentation's state; a button without icon shows the text. */
    protected void applyPresentation() {
        myButton.setIcon(myPresentation.getIcon());
        myButton.setDisabledIcon(myPresentation.getDisabledIcon());
        myButton.setText(myPresentation.getIcon() == null ? myPresentation.getText() : null);
        myButton.setToolTipText(myPresentation.getDescription() != null ? myPresentation.getDescription() : myPresentation.getText());
        super.setEnabled(myPresentation.isEnabled());
        myButton.setEnabled(myPresentation.isEnabled());
        super.setVisible(myPresentation.isVisible());
    }

    /** The component whose data context the action is performed with (the button itself when none). */
    public void setContextComponent(@Nullable Component component) {
        contextComponent = component;
    }

    /** Performs the action; a group shows its children in a popup menu under the button. */
    public void click() {
        if (myAction instanceof ActionGroup) {
            ActionPopupMenu menu = ActionManager.getInstance().createActionPopupMenu(myPlace, (ActionGroup) myAction);
            menu.setTargetComponent(contextComponent instanceof JComponent ? (JComponent) contextComponent : this);
            menu.getComponent().show(this, 0, getHeight());
            return;
        }
        DataContext context = DataManager.getInstance().getDataContext(contextComponent != null ? contextComponent : this);
        AnActionEvent event = new AnActionEvent(null, context, myPlace, myPresentation, null, 0);
        ActionManager.performIfEnabled(myAction, event);
        applyPresentation();
    }

    public void setIconInsets(@Nullable Insets insets) {
        myButton.setMargin(insets);
    }

    @NotNull
    public AnAction getAction() {
        return myAction;
    }

    @NotNull
    public Presentation getPresentation() {
        return myPresentation;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (myPresentation != null) {
            myPresentation.setEnabled(enabled);
        }
        super.setEnabled(enabled);
        if (myButton != null) {
            myButton.setEnabled(enabled);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (myPresentation != null) {
            myPresentation.setVisible(visible);
        }
        super.setVisible(visible);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        Dimension min = getMinimumSize();
        return new Dimension(Math.max(size.width, min.width), Math.max(size.height, min.height));
    }
}
