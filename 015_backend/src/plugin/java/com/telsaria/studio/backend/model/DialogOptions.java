package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.dommodel.DialogModeItem;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog mode options of a screen: the dialog's width and height as written in the descriptor's
 * "dialogMode" tag (e.g. "800" or "auto"); null when not set.
 */
public class DialogOptions {

    private final String width;
    private final String height;

    public DialogOptions(@Nullable DialogModeItem dialogModeItem) {
        this.width = dialogModeItem == null ? null : dialogModeItem.getWidth().getValue();
        this.height = dialogModeItem == null ? null : dialogModeItem.getHeight().getValue();
    }

    @Nullable
    public String getWidth() {
        return width;
    }

    @Nullable
    public String getHeight() {
        return height;
    }
}
