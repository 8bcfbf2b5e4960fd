package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.util.ui.JBUI;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An add-on's tag shown on a coloured background; clicked, it searches the add-ons with that tag
 * (its listener is given the tag's query).
 */
public class TagComponent extends LinkLabel<String> {

    public TagComponent(@NotNull String name, @Nullable String tooltip, @NotNull Color background) {
        super(name, null);
        setToolTipText(tooltip);
        setOpaque(true);
        setBackground(background);
        setBorder(JBUI.Borders.empty(1, 6));
    }
}
