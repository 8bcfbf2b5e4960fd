/*
 * Shows a placeholder in place of an add-ons panel's content while that content loads. A volatile
 * flag starts set, startLoading sets it and stopLoading clears it, and each call repaints. While
 * the flag is set, paintComponent fills the panel with its background and draws centered
 * "Loading..." text instead of the cells.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.ui.components.labels.LinkListener;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * An add-ons panel whose content is loaded in the background: it reads "Loading..." from its
 * creation, or from startLoading, until stopLoading.
 */
public class AppComponentsPanelWithLoading extends AppComponentsPanel {
    /**
     * Volatile so that a write from any thread is seen by the thread that paints; it starts true,
     * so the placeholder shows until the first stopLoading.
     */
    private volatile boolean myLoading = true;

    public AppComponentsPanelWithLoading(@NotNull LayoutManager layout,
                                         @NotNull EventHandler eventHandler,
                                         @NotNull LinkListener<AppComponentDescriptor> nameListener,
                                         @NotNull LinkListener<String> searchListener,
                                         @NotNull Function<AppComponentDescriptor, ? extends AppComponentCell> cellFactory) {
        super(layout, eventHandler, nameListener, searchListener, cellFactory);
    }

    public void startLoading() {
        myLoading = true;
        repaint();
    }

    public void stopLoading() {
        myLoading = false;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!myLoading) {
            super.paintComponent(g);
            return;
        }
        // The background is filled here by hand because the superclass painting, which would
        // otherwise clear the area, is skipped.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        drawCenteredText(g, "Loading...");
    }
}
