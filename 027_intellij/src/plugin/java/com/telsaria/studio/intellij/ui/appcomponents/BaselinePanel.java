/*
 * Any component added with plain add() is redirected by addImpl into the left row, so callers
 * place the name label without knowing the inner panels. Buttons and the error line change later
 * through the add and remove methods, each of which revalidates or toggles visibility so the row
 * resizes.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.icons.AllIcons;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.panels.NonOpaquePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The first row of an installed add-on's list cell: the name (whatever is added to the panel) and
 * version labels on the left, the cell's buttons on the right, and the error line below.
 */
class BaselinePanel extends NonOpaquePanel {
    /**
     * Five pixels between items, no vertical gap.
     */
    private final NonOpaquePanel myLeft = new NonOpaquePanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    private final NonOpaquePanel myButtons = new NonOpaquePanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    private final JLabel myError = new JLabel();

    BaselinePanel() {
        super(new BorderLayout());
        add(myLeft, BorderLayout.CENTER);
        add(myButtons, BorderLayout.EAST);
        myError.setForeground(JBColor.RED);
        myError.setIcon(AllIcons.General.Error);
        // Hidden until there is an error, so it takes no height.
        myError.setVisible(false);
        add(myError, BorderLayout.SOUTH);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Only the three inner parts reach the BorderLayout; anything else goes to the left row,
        // and its constraints and index are dropped.
        if (comp == myLeft || comp == myButtons || comp == myError) {
            super.addImpl(comp, constraints, index);
        } else {
            myLeft.add(comp);
        }
    }

    void addVersionComponent(JComponent component) {
        myLeft.add(component);
    }

    void addButtonComponent(JButton button) {
        myButtons.add(button);
        // revalidate lets the button row grow; removal also repaints to clear the freed area.
        revalidate();
    }

    void removeButtonComponent(JButton button) {
        myButtons.remove(button);
        revalidate();
        repaint();
    }

    void addErrorComponents(String message) {
        myError.setText(message);
        myError.setVisible(true);
    }

    void removeErrorComponents() {
        myError.setText("");
        myError.setVisible(false);
    }

    void setListeners(EventHandler eventHandler) {
        // The handler gets the whole row, children included; with EventHandler.EMPTY nothing is
        // hooked up.
        eventHandler.addAll(this);
    }
}
