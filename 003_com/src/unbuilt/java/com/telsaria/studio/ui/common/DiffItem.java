/*
 * Immutable record of one text change: the old and new names used in the unified diff header, the
 * old and new text, and an optional tab label. oldText and label may be null; DiffWindow shows a
 * null label as "Source".
 */
package com.telsaria.studio.ui.common;

import javax.annotation.Nullable;

public class DiffItem {
    private final String oldName;
    private final String newName;
    private final String oldText;
    private final String newText;
    private final String label;

    public DiffItem(String oldName, String newName, @Nullable String oldText, String newText, @Nullable String label) {
        this.oldName = oldName;
        this.newName = newName;
        this.oldText = oldText;
        this.newText = newText;
        this.label = label;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getOldText() {
        return oldText;
    }

    public String getNewText() {
        return newText;
    }
}
