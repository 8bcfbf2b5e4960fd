/*
 * Groups several active components in one transparent flow-layout panel and forwards each
 * activation change to all of them. This lets them be placed and toggled as a single active
 * component.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import com.intellij.ui.ActiveComponent;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class CompositeActiveComponent implements ActiveComponent {

    private final ActiveComponent[] myComponents;
    private final JPanel myComponent;

    public CompositeActiveComponent(@NotNull ActiveComponent... components) {
        this.myComponents = components;
        this.myComponent = new JPanel(new FlowLayout());
        // Non-opaque so the host's background shows through behind the grouped components.
        this.myComponent.setOpaque(false);
        for (ActiveComponent comp : components) {
            this.myComponent.add(comp.getComponent());
        }
    }

    public void setActive(boolean b) {
        for (ActiveComponent comp : this.myComponents) {
            comp.setActive(b);
        }
    }

    public JComponent getComponent() {
        return this.myComponent;
    }
}
