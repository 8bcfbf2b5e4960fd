// Stand-in for IntelliJ's com.intellij.openapi.ui.ComponentWithBrowseButton (not in kotlin-compiler): a
// panel holding the given component with a "..." button beside it; the button runs the listeners added.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Puts the given component in the center and the browse button at the east, two pixels apart; the
 * icon, hover icon and tool tip hooks are read in addNotify, each time the panel joins a
 * displayable hierarchy.
 */
public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
    private final Comp childComponent;
    private final FixedSizeButton browseButton;

    public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
        super(new BorderLayout(2, 0));
        this.childComponent = component;
        this.browseButton = new FixedSizeButton(component);
        add(component, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
        if (browseActionListener != null) {
            browseButton.addActionListener(browseActionListener);
        }
    }

    /** The button's icon; null shows "...". */
    @Nullable
    protected Icon getDefaultIcon() {
        return null;
    }

    /** The button's icon under the mouse; null keeps the default icon. */
    @Nullable
    protected Icon getHoveredIcon() {
        return null;
    }

    @Nullable
    protected String getIconTooltip() {
        return null;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Icon icon = getDefaultIcon();
        if (icon != null) {
            setButtonIcon(icon);
            Icon hovered = getHoveredIcon();
            if (hovered != null) {
                browseButton.setRolloverIcon(hovered);
            }
        }
        String toolTip = getIconTooltip();
        if (toolTip != null) {
            browseButton.setToolTipText(toolTip);
        }
    }

    public final Comp getChildComponent() {
        return childComponent;
    }

    public FixedSizeButton getButton() {
        return browseButton;
    }

    public void addActionListener(ActionListener listener) {
        browseButton.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        browseButton.removeActionListener(listener);
    }

    public void setButtonEnabled(boolean enabled) {
        browseButton.setEnabled(enabled);
    }

    private void setButtonIcon(Icon icon) {
        browseButton.setIcon(icon);
        browseButton.setText(icon == null ? "..." : null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        childComponent.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }
}
