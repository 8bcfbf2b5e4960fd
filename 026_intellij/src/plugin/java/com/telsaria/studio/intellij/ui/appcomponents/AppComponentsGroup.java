package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.ui.components.labels.LinkLabel;

import java.awt.Color;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A titled group of add-ons in a panel of the add-ons dialog. Its descriptors are what the panel
 * shows; ui holds the cells the panel made for them, in the same order, while the group is shown.
 */
public class AppComponentsGroup {
    private static final Comparator<AppComponentDescriptor> BY_NAME =
            (d1, d2) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(d1.getName()), String.valueOf(d2.getName()));

    final String myTitlePrefix;
    String title;
    @Nullable
    final Color myForeground;
    @Nullable
    final Icon myIcon;
    final List<AppComponentDescriptor> descriptors = new ArrayList<>();
    /**
     * The link at the right of the title ("Show All", "Update All"), if any.
     */
    @Nullable
    LinkLabel rightAction;
    @Nullable
    AppComponentsUIGroup ui;
    @Nullable
    JLabel titleLabel;

    public AppComponentsGroup(@NotNull String title) {
        this(title, null, null);
    }

    public AppComponentsGroup(@NotNull String title, @Nullable Color foreground, @Nullable Icon icon) {
        this.myTitlePrefix = title;
        this.title = title;
        this.myForeground = foreground;
        this.myIcon = icon;
    }

    public void titleWithCount() {
        title = myTitlePrefix + " (" + descriptors.size() + ")";
        updateTitle();
    }

    public void titleWithEnabled(@NotNull AppComponentsModel model) {
        long enabled = descriptors.stream().filter(model::isEnabled).count();
        title = myTitlePrefix + " (" + enabled + " of " + descriptors.size() + " enabled)";
        updateTitle();
    }

    void updateTitle() {
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }

    /**
     * Sorts the descriptors by name; a shown group's cells are put in the same order.
     */
    void sortByName() {
        descriptors.sort(BY_NAME);
        if (ui == null || ui.panel == null || ui.panel.getParent() == null) {
            return;
        }
        ui.appComponents.sort((c1, c2) -> BY_NAME.compare(c1.myAppComponent, c2.myAppComponent));
        Container parent = ui.panel.getParent();
        int index = parent.getComponentZOrder(ui.panel);
        for (AppComponentCell cell : ui.appComponents) {
            parent.remove(cell);
        }
        for (AppComponentCell cell : ui.appComponents) {
            parent.add(cell, ++index);
        }
        parent.revalidate();
        parent.repaint();
    }
}
