package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.dommodel.DialogModeItem;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog mode options of a screen, read from the descriptor's "dialogMode" element (Screen's
 * getDialogOptions). The element is null when the descriptor has none.
 */
public class DialogOptions {

    @Nullable
    private final DialogModeItem dialogModeItem;

    public DialogOptions(@Nullable DialogModeItem dialogModeItem) {
        this.dialogModeItem = dialogModeItem;
    }

    @Nullable
    public String getWidth() {
        return dialogModeItem == null ? null : dialogModeItem.getWidth().getValue();
    }

    @Nullable
    public String getHeight() {
        return dialogModeItem == null ? null : dialogModeItem.getHeight().getValue();
    }
}
